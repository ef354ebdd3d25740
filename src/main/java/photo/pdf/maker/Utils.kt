package photo.pdf.maker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import java.io.File

/**
 * Shared helpers. Java reaches the functions through Utils.Companion and the keys as static
 * fields.
 */
class Utils {
    companion object {
        const val PREFS_FILE_NAME = "pdf_maker_prefs"
        const val ATTACHMENT_WIFI_ONLY = "attachment_wifi_only"
        const val MAX_INTER_PREFS = "maxinter"

        fun log(message: String) {
            Log.d("PdfMaker", message)
        }

        /**
         * Readable size such as "512 B", "1.5 KB" or "2.3 MB".
         */
        fun getFileSize(size: Long): String {
            if (size < 1024) return "$size B"
            val units = arrayOf("KB", "MB", "GB", "TB")
            var value = size / 1024.0
            var unit = 0
            while (value >= 1024 && unit < units.size - 1) {
                value /= 1024
                unit++
            }
            return String.format("%.1f %s", value, units[unit])
        }

        /**
         * Copies the bytes of src over dest.
         */
        fun copyFile(src: String, dest: String) {
            File(src).copyTo(File(dest), true)
        }

        /**
         * Replaces dest with src; src is deleted afterwards. A missing src changes nothing.
         */
        fun moveFile(src: File, dest: File) {
            if (src.exists()) {
                if (dest.exists()) {
                    dest.delete()
                }
                copyFile(src.absolutePath, dest.absolutePath)
                src.delete()
            }
        }

        /**
         * The active network, or null when offline.
         */
        fun getNetworkInfo(context: Context): NetworkInfo? {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo
        }

        fun isConnectedWifi(context: Context): Boolean {
            val info = getNetworkInfo(context)
            return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
        }
    }
}
