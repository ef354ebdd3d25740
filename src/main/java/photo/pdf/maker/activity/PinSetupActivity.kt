/*
 * Lets the user set a PIN, choose an email and turn the PIN lock on or off, keeping each value in
 * config. init copies the stored values into the views and attaches the switch, done-button and
 * email-button handlers. The email comes from one of two sources: on API 23 and above, the system
 * account chooser, whose result reaches onActivityResult; below that, a dialog listing the
 * email-shaped account names. Both paths end in updateEmail. savePin refuses to run until an email
 * is stored, and pinEnabled refuses to enable the lock until a PIN is stored.
 */
package photo.pdf.maker.activity

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R
import photo.pdf.maker.Utils
import photo.pdf.maker.extensions.config
import photo.pdf.maker.extensions.toast

class PinSetupActivity : BaseActivity() {

    /**
     * Backing list for createEmailPicker; the dialog's click handler indexes into this field
     * rather than its parameter, so it must hold the same list that was shown.
     */
    var mEmails = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_setup)
        init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {

            // Only a successful pick is handled, so cancelling the chooser leaves the stored email
            // as it was.
            ACTIVITY_ACCOUNT_PICK -> if (resultCode == Activity.RESULT_OK) {
                data ?: throw NullPointerException()
                val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                val accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
                Utils.log("account type : $accountType")
                // An account whose name is not email-shaped is rejected with an error instead of
                // being stored.
                if (Patterns.EMAIL_ADDRESS.matcher(accountName).matches()) {
                    updateEmail(accountName.toString())
                } else {
                    showError(getString(R.string.select_valid_email),null)
                }
            }
        }
    }

    /**
     * The views are filled from config before any listener is attached, so setting isChecked here
     * does not call pinEnabled.
     */
    fun init() {

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (findViewById<View>(R.id.pin1) as TextInputEditText).setText(config.pin)
        (findViewById<View>(R.id.email_button) as Button).text = config.pinEmail

        (findViewById<View>(R.id.pin_switch) as Switch).isChecked = config.enablePin

        (findViewById<View>(R.id.pin_switch) as Switch).setOnCheckedChangeListener { compoundButton, isChecked ->
            pinEnabled(isChecked)
        }

        (findViewById<View>(R.id.doneButton) as ImageButton).setOnClickListener { savePin() }

        (findViewById<View>(R.id.email_button) as Button).setOnClickListener { configureAccountPicker() }

    }

    /**
     * The checks run in order. With no stored PIN, the switch is forced back off, which re-enters
     * this method with false, so enablePin is written false and the disabled toast appears. A
     * BASIC account gets the upgrade message and config.enablePin is left unchanged.
     */
    fun pinEnabled(enabled: Boolean) {
        if (enabled && TextUtils.isEmpty(config.pin)) {
            showError(R.string.set_pin_message)
            (findViewById<View>(R.id.pin_switch) as Switch).isChecked = false
        } else if (enabled && BaseActivity.mAccountType === AccountType.BASIC) {
            val message = getString(R.string.upgrade_required)
            upgradeMessage(message)
        } else if (enabled) {
            config.enablePin = enabled
            toast(R.string.pin_enabled)
        } else {
            config.enablePin = enabled
            toast(R.string.pin_disabled)
        }

    }


    fun updateEmail(email: String) {
        (findViewById<View>(R.id.email_button) as Button).text = email
        config.pinEmail = email
    }

    /**
     * Compares both PIN fields. "1234"/"1234" saves the PIN and closes the screen. ""/"" stores an
     * empty PIN and turns the switch off. "1234"/"1243" clears the repeat field and leaves config
     * untouched.
     */
    fun savePin() {
        if (TextUtils.isEmpty(config.pinEmail)) {
            showError(R.string.select_email)
        } else {
            val repeatedPin = (findViewById<View>(R.id.pin2) as TextInputEditText).text
            val pin = (findViewById<View>(R.id.pin1) as TextInputEditText).text
            if (TextUtils.equals(pin, repeatedPin)) {
                if (TextUtils.isEmpty(pin)) {
                    toast(R.string.pin_cleared)
                    (findViewById<View>(R.id.pin_switch) as Switch).isChecked = false
                } else {
                    toast(R.string.pin_saved)
                    finish()
                }
                // Runs for both matching cases, so two empty fields overwrite any earlier PIN with
                // an empty string.
                config.pin = (findViewById<View>(R.id.pin1) as TextInputEditText).text.toString()
            } else {
                (findViewById<View>(R.id.pin2) as TextInputEditText).setText("")
                showError(R.string.pin_mismatch)
            }
        }
    }


    /**
     * Without GET_ACCOUNTS, the permission is requested and no picker is shown on this call. Once
     * it is granted, API 23+ uses the system chooser and older versions read the accounts
     * directly.
     */
    fun configureAccountPicker() {


        if (ContextCompat.checkSelfPermission(this@PinSetupActivity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this@PinSetupActivity,
                            Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(this@PinSetupActivity,
                        arrayOf(Manifest.permission.GET_ACCOUNTS), PERMISSION_ACCOUNT_PICK)
            } else {
                ActivityCompat.requestPermissions(this@PinSetupActivity,
                        arrayOf(Manifest.permission.GET_ACCOUNTS), PERMISSION_ACCOUNT_PICK)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                createAccountPickerNew()
            } else {
                // Assigned before the dialog is built because the dialog's click handler reads
                // mEmails by index.
                mEmails = accountEmails
                createEmailPicker(mEmails)
            }
        }


    }


    /**
     * Limits the system chooser to the listed account types. The choice returns under
     * ACTIVITY_ACCOUNT_PICK to onActivityResult. Because of the version check, this method does
     * nothing below API 23.
     */
    fun createAccountPickerNew() {
        val accountTypes = arrayOf("com.google", "com.dropbox.android.account", "com.evernote", "com.dropbox.android.account")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = AccountManager.newChooseAccountIntent(
                    null, null, accountTypes, null, null, null, null)
            startActivityForResult(intent, ACTIVITY_ACCOUNT_PICK)
        }
    }

    fun createEmailPicker(emails: ArrayList<String>) {
        val adapter = ArrayAdapter<String>(this@PinSetupActivity, android.R.layout.select_dialog_multichoice)
        for (item in emails) {
            adapter.add(item)
        }
        val builder = MaterialAlertDialogBuilder(this@PinSetupActivity)
        builder.setTitle(getString(R.string.select_email))
        // i is the position of the tapped row, which matches mEmails only because the adapter was
        // filled from that same list in order.
        builder.setAdapter(adapter) { di, i -> val email = mEmails[i]
            updateEmail(email)}
        builder.show()

    }

    /**
     * Builds a new list on every read from all accounts AccountManager returns, keeping names that
     * match the email pattern. It is empty when no account qualifies.
     */
    val accountEmails: ArrayList<String>
        get() {
            val emails = ArrayList<String>()
            val emailPattern = Patterns.EMAIL_ADDRESS
            val manager = AccountManager.get(this@PinSetupActivity)
            val accounts = manager.accounts
            Utils.log("Account size : " + accounts.size)
            for (account in accounts) {
                val possibleEmail = account.name
                Utils.log("email : $possibleEmail")

                if (emailPattern.matcher(possibleEmail).matches()) {
                    emails.add(possibleEmail)
                }
            }

            return emails
        }
}
