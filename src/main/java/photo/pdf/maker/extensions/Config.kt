package photo.pdf.maker.extensions

import android.content.Context
import photo.pdf.maker.helpers.Config

// Kept apart from Context.config, which compiles to the same static getConfig(Context).
fun getConfig(context: Context): Config = Config.newInstance(context)

