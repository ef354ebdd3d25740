/*
 * Wraps the app's shared preferences as typed Kotlin properties, so every setting is read from the
 * store on each access instead of being kept in fields. Each getter passes a default to the
 * preferences call, so a key that was never saved yields that default. Each setter opens an editor
 * and calls apply(), which updates the in-memory values at once and writes to disk in the
 * background. removePdfMetadata is the only member that deletes keys, and it commits
 * synchronously. Keys come from the constants file, so each property and its key must stay paired.
 */
package photo.pdf.maker.helpers

import android.content.Context
import android.graphics.Color
import photo.pdf.maker.R
import photo.pdf.maker.extensions.getSharedPrefs

/**
 * Open so that subclasses can add settings backed by the same store; newInstance in the companion
 * only calls this constructor.
 */
open class Config(val context: Context) {
    /**
     * Fetched once at construction; protected so subclasses read and write the same preferences
     * object that every property here goes through.
     */
    protected val prefs = context.getSharedPrefs()

    var showBrushSize: Boolean
        get() = prefs.getBoolean(SHOW_BRUSH_SIZE, true)
        set(showBrushSize) {
            prefs.edit().putBoolean(SHOW_BRUSH_SIZE, showBrushSize).apply()
        }

    /**
     * While nothing is stored, the default colour is looked up from resources on every read;
     * nothing is saved until the setter runs.
     */
    var brushColor: Int
        get() = prefs.getInt(BRUSH_COLOR, context.resources.getColor(R.color.purple_500))
        set(brushColor) {
            prefs.edit().putInt(BRUSH_COLOR, brushColor).apply()
        }

    /**
     * Stored as a Float, so reading it with getInt elsewhere would not match; 40f comes back when
     * unset.
     */
    var brushSize: Float
        get() = prefs.getFloat(BRUSH_SIZE, 40f)
        set(brushSize) {
            prefs.edit().putFloat(BRUSH_SIZE, brushSize).apply()
        }

    var canvasBackgroundColor: Int
        get() = prefs.getInt(CANVAS_BACKGROUND_COLOR, Color.WHITE)
        set(canvasBackgroundColor) {
            prefs.edit().putInt(CANVAS_BACKGROUND_COLOR, canvasBackgroundColor).apply()
        }

    /**
     * The !! holds because the default passed in is non-null and the setter only stores non-null
     * Strings.
     */
    var lastSaveFolder: String
        get() = prefs.getString(LAST_SAVE_FOLDER, "")!!
        set(lastSaveFolder) {
            prefs.edit().putString(LAST_SAVE_FOLDER, lastSaveFolder).apply()
        }

    var lastSaveExtension: String
        get() = prefs.getString(LAST_SAVE_EXTENSION, "")!!
        set(lastSaveExtension) {
            prefs.edit().putString(LAST_SAVE_EXTENSION, lastSaveExtension).apply()
        }

    var allowZoomingCanvas: Boolean
        get() = prefs.getBoolean(ALLOW_ZOOMING_CANVAS, true)
        set(allowZoomingCanvas) {
            prefs.edit().putBoolean(ALLOW_ZOOMING_CANVAS, allowZoomingCanvas).apply()
        }

    var forcePortraitMode: Boolean
        get() = prefs.getBoolean(FORCE_PORTRAIT_MODE, false)
        set(forcePortraitMode) {
            prefs.edit().putBoolean(FORCE_PORTRAIT_MODE, forcePortraitMode).apply()
        }

    var preventPhoneFromSleeping: Boolean
        get() = prefs.getBoolean(PREVENT_PHONE_FROM_SLEEPING, false)
        set(preventPhoneFromSleeping) {
            prefs.edit().putBoolean(PREVENT_PHONE_FROM_SLEEPING, preventPhoneFromSleeping).apply()
        }

    /**
     * While the key is absent the built-in default text is returned. removePdfMetadata deletes
     * this key together with author, subject and keywords, so all four go back to their defaults
     * at once.
     */
    var pdfTitle: String
        get() = prefs.getString(TITLE, "CamScanner by Sample Studio LLP")!!
        set(pdfTitle) {
            prefs.edit().putString(TITLE, pdfTitle).apply()
        }

    var pdfAuthor: String
        get() = prefs.getString(AUTHOR, "https://play.google.com/store/apps/details?id=photo.pdf.maker")!!
        set(pdfAuthor) {
            prefs.edit().putString(AUTHOR, pdfAuthor).apply()
        }

    var pdfSubject: String
        get() = prefs.getString(SUBJECT, "The No. 1 tool to scan documents and create PDF on Android devices.")!!
        set(pdfSubject) {
            prefs.edit().putString(SUBJECT, pdfSubject).apply()
        }

    var pdfKeywords: String
        get() = prefs.getString(KEYWORDS, "Download now for free. Essential tool for every Android device!")!!
        set(pdfKeywords) {
            prefs.edit().putString(KEYWORDS, pdfKeywords).apply()
        }

    var pdfPassword: String
        get() = prefs.getString(PDF_PASSWORD, "")!!
        set(pdfPassword) {
            prefs.edit().putString(PDF_PASSWORD, pdfPassword).apply()
        }

    /**
     * Defaults to true, so password use is on until turned off, independent of whether pdfPassword
     * has been set.
     */
    var enablePdfPassword: Boolean
        get() = prefs.getBoolean(ENABLE_PDF_PASSWORD, true)
        set(enablePdfPassword) {
            prefs.edit().putBoolean(ENABLE_PDF_PASSWORD, enablePdfPassword).apply()
        }

    var enablePdfMargin: Boolean
        get() = prefs.getBoolean(ENABLE_PDF_MARGIN, true)
        set(enablePdfMargin) {
            prefs.edit().putBoolean(ENABLE_PDF_MARGIN, enablePdfMargin).apply()
        }

    var enablePageNo: Boolean
        get() = prefs.getBoolean(ENABLE_PAGE_NUMBER, true)
        set(enablePageNo) {
            prefs.edit().putBoolean(ENABLE_PAGE_NUMBER, enablePageNo).apply()
        }

    var enablePin: Boolean
        get() = prefs.getBoolean(ENABLE_PIN, false)
        set(enablePin) {
            prefs.edit().putBoolean(ENABLE_PIN, enablePin).apply()
        }

    var appRecommendation: Boolean
        get() = prefs.getBoolean(APP_RECOMMENDATION, true)
        set(appRecommendation) {
            prefs.edit().putBoolean(APP_RECOMMENDATION, appRecommendation).apply()
        }

    var pin: String
        get() = prefs.getString(PIN, "")!!
        set(pin) {
            prefs.edit().putString(PIN, pin).apply()
        }

    var pinEmail: String
        get() = prefs.getString(PIN_EMAIL, "")!!
        set(pinEmail) {
            prefs.edit().putString(PIN_EMAIL, pinEmail).apply()
        }

    /**
     * Clears the four metadata keys in a single editor so they are removed together.
     */
    fun removePdfMetadata() {
        // With a lambda argument this apply is Kotlin's scope function on the editor, not
        // Editor.apply(); the write happens through the explicit commit() inside.
        prefs.edit().apply {
            remove(TITLE)
            remove(AUTHOR)
            remove(SUBJECT)
            remove(KEYWORDS)
            // commit() writes to disk before returning, unlike the setters' apply(); its Boolean
            // result is ignored.
            commit()
        }
    }

    var userCountry: String
        get() = prefs.getString(USER_COUNTRY, "")!!
        set(userCountry) {
            prefs.edit().putString(USER_COUNTRY, userCountry).apply()
        }

    /**
     * Like brushColor, the default is resolved from a colour resource on each read until a value
     * is stored.
     */
    var textColor: Int
        get() = prefs.getInt(TEXT_COLOR, context.resources.getColor(R.color.default_text_color))
        set(textColor) {
            prefs.edit().putInt(TEXT_COLOR, textColor).apply()
        }

    var activeSubscription: String
        get() = prefs.getString(ACTIVE_SUBSCRIPTION, "")!!
        set(activeSubscription) {
            prefs.edit().putString(ACTIVE_SUBSCRIPTION, activeSubscription).apply()
        }

    /**
     * Stored as a Long, defaulting to 0L when nothing has been saved.
     */
    var rewardedWatch: Long
        get() = prefs.getLong(REWARDED_VIDEO_WATCH, 0L)
        set(rewardedWatch) {
            prefs.edit().putLong(REWARDED_VIDEO_WATCH, rewardedWatch).apply()
        }

    var shutterSound: Boolean
        get() = prefs.getBoolean(SHUTTER_SOUND, true)
        set(shutterSound) {
            prefs.edit().putBoolean(SHUTTER_SOUND, shutterSound).apply()
        }

    companion object {
        /**
         * Returns a new Config on each call. Instances hold no values of their own, so every
         * instance reads and writes the same stored settings.
         */
        fun newInstance(context: Context) = Config(context)
    }
}
