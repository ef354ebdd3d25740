/*
 * Shows the result screen for a generated PDF, whose path arrives as the "path" intent extra, and
 * offers share, view and save-to-device. Saving opens the system document creator, and the chosen
 * URI comes back in onActivityResult. There it is handed to Exporter, which writes the PDF off the
 * main thread behind a progress dialog and then reports success or failure.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button

import java.io.File

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R

class PrintOutputActivity : BaseActivity() {

    /**
     * Set once in init from the intent. init throws when the extra is missing, so every button
     * handler can rely on a path.
     */
    var mFile = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_result)
        init()
    }

    fun init() {
        setSupportActionBar(findViewById(R.id.toolbar_result))
        mFile = intent?.getStringExtra("path") ?: throw NullPointerException()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.share_file).setOnClickListener { shareFile(mFile,"application/pdf") }
        findViewById<Button>(R.id.view_file).setOnClickListener { viewFile(mFile) }
        findViewById<Button>(R.id.save_to_device).setOnClickListener { createFilePicker() }
    }

    /**
     * Suggests the source file's name as the new document title. It returns false when no app
     * handles ACTION_CREATE_DOCUMENT, and the click listener ignores that result.
     */
    private fun createFilePicker(): Boolean {
        val sourceFile = File(mFile)
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "application/pdf"
        intent.putExtra(Intent.EXTRA_TITLE, sourceFile.name)

        return try {
            startActivityForResult(intent, ACTIVITY_CREATE_DOCUMENT)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {


        // Cancelled pickers, other request codes and a result without a URI all fall through
        // without starting an export.
        if (requestCode == ACTIVITY_CREATE_DOCUMENT && resultCode == Activity.RESULT_OK) {
            resultData?.let { data ->

                data.data?.let { uri ->
                    val export = Exporter()
                    // docUri is lateinit, so it must be set before execute or doInBackground would
                    // throw.
                    export.docUri = uri
                    export.execute()
                }
            }
        }


        super.onActivityResult(requestCode, resultCode, resultData)
    }

    /**
     * AsyncTask order: onPreExecute shows the dialog on the UI thread, doInBackground writes the
     * file, and onPostExecute dismisses the dialog and shows the outcome.
     */
    inner class Exporter: AsyncTask<Void, Void, Boolean>() {

        lateinit var mProgressDialog: ProgressDialog
        lateinit var docUri : Uri

        override fun doInBackground(vararg params: Void?): Boolean {

            return writePdfToFile(mFile, docUri)
        }


        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@PrintOutputActivity)
            mProgressDialog.setMessage(getString(R.string.saving_pdf))

            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun onPostExecute(result: Boolean?) {
            mProgressDialog.dismiss()
            // Comparing with true makes a null result count as a failure.
            if (result == true) {
                val message = getString(R.string.pdf_save_done)
                // When an interstitial is ready and the account shows interstitials, the success
                // message mentions it and closing the dialog shows the ad.
                if (isInterstitialLoaded() && !hasFeature(FEATURE_NO_INTERSTITIAL)) {
                    val adMessage = getString(R.string.full_screen_ad_nessage)
                    val messageWithAd = "$message\n\n$adMessage"
                    showError(messageWithAd, DialogInterface.OnClickListener { _, _ ->
                        mIPApplication.showInterstitialBase()

                    })
                } else {
                    showError(getString(R.string.pdf_save_done),null)
                }
            } else {
                showError(getString(R.string.problem_pdf),null)
            }
            super.onPostExecute(result)
        }
    }


}
