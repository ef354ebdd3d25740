/*
 * Gathers app-wide constants: the preference keys Config reads, single-bit sort flags, a
 * photo-extension list, a regex for stripping accents, a server URL template and labels for
 * calculator keys. The preference keys are the names stored on disk, so renaming one makes Config
 * miss values already saved under the old name. Sort options are meant to be combined with or and
 * tested with and.
 */
package photo.pdf.maker.helpers

const val PREFS_KEY = "Prefs"
const val SHOW_BRUSH_SIZE = "show_brush_size"
const val BRUSH_COLOR = "brush_color"
const val BRUSH_SIZE = "brush_size_2"
const val CANVAS_BACKGROUND_COLOR = "canvas_background_color"
const val LAST_SAVE_FOLDER = "last_save_folder"
const val LAST_SAVE_EXTENSION = "last_save_extension"
const val ALLOW_ZOOMING_CANVAS = "allow_zooming_canvas"
const val FORCE_PORTRAIT_MODE = "force_portrait_mode"
const val PREVENT_PHONE_FROM_SLEEPING = "prevent_phone_from_sleeping"
const val TITLE = "pdf_title"
const val AUTHOR = "pdf_author"
const val SUBJECT = "pdf_subject"
const val KEYWORDS = "pdf_keywords"
const val PDF_PASSWORD = "pdf_password"
const val ENABLE_PDF_PASSWORD = "enable_pdf_password"
const val ENABLE_PDF_MARGIN = "page_margin"
const val ENABLE_PAGE_NUMBER = "page_numbers"
const val APP_RECOMMENDATION = "app_recommendation"
const val ENABLE_PIN = "enable_pin"
const val PIN = "pin"
const val PIN_EMAIL = "pin_email"
const val USER_COUNTRY = "user_country"
const val TEXT_COLOR = "text_color"
const val ACTIVE_SUBSCRIPTION = "active_subscription"
const val REWARDED_VIDEO_WATCH = "rewarded_video_WATCH"
const val SHUTTER_SOUND = "shutter_sound"

const val ADMOB_DAILY_LIMIT = 100
const val SAVE_DISCARD_PROMPT_INTERVAL = 1000L

/**
 * 0xFF333333 is a Long literal above Int.MAX_VALUE; toInt() keeps the low 32 bits, giving an
 * opaque ARGB colour as a negative Int.
 */
val DARK_GREY = 0xFF333333.toInt()

/**
 * A getter, not a stored val, so each access builds a fresh array and no caller can alter a shared
 * copy; entries are lowercase with the leading dot.
 */
val photoExtensions: Array<String>
    get() = arrayOf(".jpg", ".png", ".jpeg", ".bmp", ".webp", ".heic", ".heif")

const val NOMEDIA = ".nomedia"
const val MD5 = "MD5"
const val SORT_FOLDER_PREFIX = "sort_folder_"

const val SORT_ORDER = "sort_order"
/**
 * Equals 1 shl 15, a bit none of the SORT_BY flags uses, so it can be ORed onto any of them.
 */
const val SORT_USE_NUMERIC_VALUE = 32768

/**
 * Each option is a distinct power of two, not in declaration order (size is 4, date modified is
 * 2). For example, SORT_BY_NAME or SORT_DESCENDING = 1 + 1024 = 1025, and value and
 * SORT_DESCENDING != 0 reads the direction back.
 */
const val SORT_BY_NAME = 1
const val SORT_BY_SIZE = 1 shl 2
const val SORT_BY_DATE_MODIFIED = 1 shl 1
const val SORT_BY_DATE_TAKEN = 1 shl 3
const val SORT_BY_EXTENSION = 1 shl 4
const val SORT_BY_PATH = 1 shl 5
const val SORT_BY_NUMBER = 1 shl 6
const val SORT_BY_FIRST_NAME = 1 shl 7
const val SORT_BY_MIDDLE_NAME = 1 shl 8
const val SORT_BY_SURNAME = 1 shl 9
const val SORT_DESCENDING = 1 shl 10
const val SORT_BY_ARTIST = 1 shl 12
const val SORT_BY_TITLE = 1 shl 11
const val SORT_BY_DURATION = 1 shl 13
const val SORT_BY_RANDOM = 1 shl 14
const val SORT_BY_CUSTOM = 1 shl 17
const val SORT_BY_FULL_NAME = 1 shl 16

/**
 * Matches runs of Unicode combining marks. Removing its matches from NFD-normalised text leaves
 * the base letters, so é, decomposed into e plus an accent, becomes e.
 */
val normalizeRegex = "\\p{InCombiningDiacriticalMarks}+".toRegex()

/**
 * Four %s slots, filled in order by String.format: email, subject, body, from.
 */
const val SERVER_URL = "https://mailer.example/webserver/email_generic.php?email=%s&subject=%s&body=%s&from=%s"
const val JPG = "jpg"
const val PNG = "png"
const val SVG = "svg"

/**
 * Plain string labels for calculator keys and operations, plus NAN for a not-a-number result; they
 * carry no numeric value.
 */
const val ZERO = "zero"
const val ONE = "one"
const val TWO = "two"
const val THREE = "three"
const val FOUR = "four"
const val FIVE = "five"
const val SIX = "six"
const val SEVEN = "seven"
const val EIGHT = "eight"
const val NINE = "nine"
const val DIGIT = "digit"
const val NAN = "NaN"
const val PLUS = "plus"
const val MINUS = "minus"
const val MULTIPLY = "multiply"
const val DIVIDE = "divide"
const val EQUALS = "equals"
const val POWER = "power"
const val ROOT = "root"
const val PERCENT = "percent"
const val DECIMAL = "decimal"
const val CLEAR = "clear"
const val RESET = "reset"
