/*
 * Acts as the launch gate that either opens DocsActivity directly or asks for a PIN or biometric
 * check first. In init, if the PIN feature is active it tries the biometric prompt and wires the
 * keypad; otherwise it hides the keypad and starts the app after two seconds. Digits entered on
 * KeyPad build mEnteredPassword, which is compared with config.pin once four digits are in. A
 * forgotten PIN can be mailed to config.pinEmail through a Volley GET request, with
 * ProgressDialogFragment shown until a response or error arrives.
 */
package photo.pdf.maker

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.net.URLEncoder
import java.util.concurrent.Executor
import photo.pdf.maker.Utils.Companion.log
import photo.pdf.maker.activity.DocsActivity
import photo.pdf.maker.extensions.config
import photo.pdf.maker.extensions.toast
import photo.pdf.maker.view.KeyPad

class SplashScreen : BaseActivity() {
  lateinit var mHandler: Handler
  private lateinit var executor: Executor
  private lateinit var biometricPrompt: BiometricPrompt
  private lateinit var promptInfo: BiometricPrompt.PromptInfo
  lateinit var mProgressDialogFragment: ProgressDialogFragment

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_splash)
    init()
    // Logs the locale country and the network country ISO; neither value is used further here.
    log("country ${resources.configuration.locale.country}")
    val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
    val countryCode = telephonyManager.networkCountryIso
    log("Nw country iso $countryCode")

    RedirectInfoFetch().execute()
  }

  /**
   * Looks up the system status_bar_height dimension by name; getIdentifier returns 0 when it is
   * missing, so the method then returns 0 rather than throwing.
   */
  fun getStatusBarHeight(): Int {
    var result = 0
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
      result = resources.getDimensionPixelSize(resourceId)
    }
    return result
  }


  fun init() {
    // mHandler must exist before the delayed startApp post below and before onDestroy clears it,
    // so it is created first.
    mHandler = Handler()
    try {
      // Any failure reading the package info only leaves the version label unset.
      val pInfo = packageManager.getPackageInfo(packageName, 0)
      val version = findViewById<TextView>(R.id.version)
      version.text = String.format(getString(R.string.version_number), pInfo.versionName)
    } catch (e: Exception) {
    }
    checkAccountType()
    val isPinEnabled = mFeaturesList.contains(FEATURE_APPLOCK_PIN)
    // The lock applies only when all three hold: PIN enabled in config, a non-empty stored PIN,
    // and FEATURE_APPLOCK_PIN in mFeaturesList. If the lock applies but no biometric is available,
    // nothing is launched and the visible keypad is the only way in.
    if (config.enablePin && !TextUtils.isEmpty(config.pin) && isPinEnabled) {
      if (isBiometricAvailable()) {
        launchBiometricPrompt()
      }
    } else {
      val keypad = findViewById<RelativeLayout>(R.id.keypad_holder)
      keypad.visibility = View.INVISIBLE
      // Without the lock the splash stays for 2000 ms before moving on.
      mHandler.postDelayed({ startApp() }, 2000)
    }

    // Both the biometric link and the kaddi view are hidden together when no biometric or
    // fingerprint path exists.
    if (!isBiometricAvailable()) {
      findViewById<TextView>(R.id.use_biometric).visibility = View.GONE
      findViewById<TextView>(R.id.kaddi).visibility = View.GONE
    } else {
      findViewById<TextView>(R.id.use_biometric).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          launchBiometricPrompt()
        }
      })
    }
    findViewById<TextView>(R.id.forgot_pin).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        sendEmailConfirmation()
      }
    })

    findViewById<KeyPad>(R.id.keypad).setKeyPadListener(object : KeyPad.KeypadListener {
      override fun onKeyDown(value: Int) {
        var length = mEnteredPassword.length
        // 99 is the keypad's delete key
        if (value == 99) {
          if (length > 0) {
            mEnteredPassword = mEnteredPassword.substring(0, length - 1)
            updatePinIndicator()
          }
        } else if (value != 100) {
          // Three digits already entered means this key is the fourth, so the PIN is checked now,
          // e.g. "123" plus 4 gives "1234" compared with config.pin; a mismatch clears the entry
          // so the next attempt starts from zero.
          if (length == 3) {

            mEnteredPassword = mEnteredPassword + value
            if (TextUtils.equals(mEnteredPassword, config.pin)) {
              startApp()
            } else {
              showError(R.string.pin_mismatch)
              mEnteredPassword = ""
            }
            updatePinIndicator()
          } else if (length <= 4) {
            mEnteredPassword = mEnteredPassword + value
            updatePinIndicator()
          }
        }
      }
    })
  }

  override fun onDestroy() {
    // Drops the pending delayed startApp so it cannot fire after the activity is gone.
    mHandler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  fun startApp() {
    startActivity(Intent(this, DocsActivity::class.java))
    // finish removes the splash so Back from DocsActivity does not return to it.
    finish()
  }

  fun launchBiometricPrompt() {
    executor = ContextCompat.getMainExecutor(this)
    biometricPrompt = BiometricPrompt(
        this, executor,
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationError(
              errorCode: Int, errString: CharSequence
          ) {
            super.onAuthenticationError(errorCode, errString)
            // Pressing the negative button ends the prompt through this error callback with the
            // button's own text, so matching that text against use_pin tells a deliberate switch
            // to PIN from other errors.
            if (getString(R.string.use_pin) == errString) {
              showKeyPad()
            }
          }

          override fun onAuthenticationSucceeded(
              result: BiometricPrompt.AuthenticationResult
          ) {
            super.onAuthenticationSucceeded(result)
            toast("Authentication succeeded!")
            startApp()
          }

          override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            // A failed attempt only shows a toast; the prompt stays open for another try.
            toast("Authentication failed")
          }
        })

    promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(getString(R.string.app_name))
        .setSubtitle("Log in using your biometric credential")
        .setNegativeButtonText(getString(R.string.use_pin))
        .build()

    biometricPrompt.authenticate(promptInfo)
  }

  fun isBiometricAvailable(): Boolean {
    var available = true
    val biometricManager = BiometricManager.from(this)
    // Any result other than BIOMETRIC_SUCCESS marks the device as unavailable here.
    when (biometricManager.canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
      BiometricManager.BIOMETRIC_SUCCESS -> log("App can authenticate using biometrics.")

      BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->  {
        log("No biometric features available on this device.")
        available = false
      }

      BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
        log("Biometric features are currently unavailable.")
        available = false
      }

      BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
        {
          log("Biometric not enrolled.")
          available = false
        }

      else -> available = false
    }
    // A negative result from BiometricManager is retried through the FingerprintManager check, so
    // either source can make this true.
    if (!available) available = isFingerServicesAvailable()
    return available
  }

  private fun isFingerServicesAvailable(): Boolean {
    val fingerPrintManager: FingerprintManager?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // FingerprintManager exists only from API 23 and needs USE_FINGERPRINT; without either the
      // result is false.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
        val manager = getSystemService(Context.FINGERPRINT_SERVICE)
        if (manager != null && manager is FingerprintManager) {
          fingerPrintManager = manager
          // Hardware alone is not enough; at least one fingerprint must be enrolled.
          return fingerPrintManager.isHardwareDetected() && fingerPrintManager.hasEnrolledFingerprints()
        }
      }
    }
    return false
  }

  fun sendEmailConfirmation() {
    // Shows the target address and fires sendEmail only when the user taps the send button.
    showError(String.format(
        getString(R.string.pin_sending_message), config.pinEmail), getString(R.string.send),
      object : DialogInterface.OnClickListener {
      override fun onClick(
          dialog: DialogInterface?, which: Int
          ) {
        sendEmail()
      }
    }

    )
  }

  /**
   * Holds the digits typed so far; reset to empty on a wrong PIN.
   */
  var mEnteredPassword = ""

  /**
   * Draws one symbol per stored PIN digit, filled for entered ones, e.g. a 4-digit PIN with 2
   * entered shows "●●○○".
   */
  private fun updatePinIndicator() {
    val enteredLength = mEnteredPassword.length
    val pinLength = config.pin.length
    var displayString = ""
    for (i in 0..<pinLength) {
      displayString = displayString + (if (i < enteredLength) "●" else "○")
    }
    val indicator = findViewById<TextView>(R.id.pin_indicator)
    indicator.text = displayString
  }


  fun sendEmail() {
    // The progress dialog is dismissed in both the success and error listeners.
    mProgressDialogFragment = ProgressDialogFragment(getString(R.string.sending_pin))
    mProgressDialogFragment.show(supportFragmentManager, "")

    val queue = Volley.newRequestQueue(this)

    val requestUrl =
        "https://mail-relay.example/webserver/email_generic.php?email=%s&subject=%s&body=%s&from=%s"
    val requestBody = String.format(
        getString(R.string.forgot_pin_email), config.pin
    )
    // Every query value is URL-encoded separately so spaces or ampersands in the message, address
    // or app name cannot break the query string.
    val body = URLEncoder.encode(requestBody, "UTF-8")

    val url = String.format(
        requestUrl, URLEncoder.encode(config.pinEmail, "UTF-8"), URLEncoder.encode(
            getString(R.string.forgot_pin), "UTF-8"
        ), body, URLEncoder.encode(getString(R.string.app_name), "UTF-8")
    )
    val stringRequest: StringRequest = object : StringRequest(
        Method.GET, url, Response.Listener<String> { response ->
          log("mail success response : $response")
          // Only the exact text SUCCESS counts as sent; any other body is reported as a send
          // error.
          if ("SUCCESS" == response) {
            showError(R.string.pin_sent)
          } else {
            showError(R.string.pin_send_error)
          }
          mProgressDialogFragment.dismiss()
        },
        Response.ErrorListener { error ->
          val errorResponse = error.networkResponse
          log("mail error response : " + errorResponse?.statusCode)
          log("mail error response : " + error.message)
          mProgressDialogFragment.dismiss()
          showError(R.string.pin_send_error)

        }

    ) {
      // Returns an empty map, so the request carries no extra headers.
      override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        return params
      }
    }

    queue.add<String>(stringRequest)
  }

  private fun showKeyPad() {
  }

  fun mailSendingPrompt() {

  }

}
