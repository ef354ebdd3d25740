/*
 * Lets the user turn PDF password protection on or off and set the password, stored in the app
 * config. The checkbox and both password fields start from the stored values. savePassword always
 * stores the checkbox state, then validates and saves the password before closing.
 */
package photo.pdf.maker.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.CheckBox
import android.widget.ImageButton

import com.google.android.material.textfield.TextInputEditText

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R
import photo.pdf.maker.extensions.getConfig
import photo.pdf.maker.extensions.toast

class PdfPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_password)
        init()
    }

    fun init(){
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<CheckBox>(R.id.enable_password).isChecked = getConfig(this).enablePdfPassword

        // Both fields get the stored password so that saving without edits passes the match check.
        findViewById<TextInputEditText>(R.id.password_1).setText(getConfig(this).pdfPassword)
        findViewById<TextInputEditText>(R.id.repeat_password).setText(getConfig(this).pdfPassword)

        findViewById<ImageButton>(R.id.doneButton).setOnClickListener { savePassword() }
    }

    fun savePassword(){
        getConfig(this).enablePdfPassword = findViewById<CheckBox>(R.id.enable_password).isChecked

        if (findViewById<CheckBox>(R.id.enable_password).isChecked) {
            val password = findViewById<TextInputEditText>(R.id.password_1).text?.trim()
            val password2 = findViewById<TextInputEditText>(R.id.repeat_password).text?.trim()
            // The comparison uses trimmed text, so " abc" and "abc " count as equal;
            // TextUtils.equals also treats two nulls as equal.
            if (TextUtils.equals(password, password2)) {
                getConfig(this).pdfPassword = findViewById<TextInputEditText>(R.id.password_1).text?.trim().toString()
                toast(this, R.string.pwd_enabled)
                finish()
            } else {
                // On mismatch the activity stays open. The enable flag has already been stored at
                // this point, but the password has not.
                showError(getString(R.string.password_mismatch), null)
            }
        } else {
            // Turning protection off also erases the stored password, so re-enabling it means
            // typing the password again.
            getConfig(this).pdfPassword = ""
            toast(this, R.string.pwd_disabled)
            finish()
        }
    }


}
