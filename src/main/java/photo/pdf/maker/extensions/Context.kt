package photo.pdf.maker.extensions

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import photo.pdf.maker.Utils
import photo.pdf.maker.helpers.Config

/**
 * The app's main prefs file, the same one BaseActivity.mSP opens, so Config and the Settings
 * screen share keys such as page_margin and page_numbers.
 */
fun Context.getSharedPrefs(): SharedPreferences = getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE)

val Context.config: Config get() = Config.newInstance(this)

fun Context.toast(id: Int, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, id, length).show()
}

fun Context.toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, length).show()
}

fun toast(context: Context, id: Int) {
    context.toast(id)
}

fun log(context: Context, message: String) {
    Log.d(context.javaClass.simpleName, message)
}
