/*
 * Holds one menu entry read from JSON: title, subtitle, icon URL, link, warning dialog text,
 * action and side menu flags, sort order and analytics event name. getMenuItem copies only the
 * keys that are present, so any absent key leaves its field at the default.
 */
package photo.pdf.maker.model

import org.json.JSONObject

class CustomMenuItem {
    var mId: Int = 0
    var mTitle: String = ""
    var mSubTitle: String = ""
    var mIconUrl: String = ""
    var mDestination: String = ""
    var mWarning = ""
    /**
     * These defaults stay when the JSON lacks warning_title or warning_accept.
     */
    var mWarningTitle = "Note"
    var mWarningAccept = "Ok"
    var mAnalyticsEvent: String = ""
    var mActionMenu: Boolean = false
    var mSideMenu: Boolean = false
    var mOrder: Int = 0

    companion object {
        fun getMenuItem(json: JSONObject) : CustomMenuItem {
            val item = CustomMenuItem()
            // Current milliseconds truncated to Int, so the value wraps and repeats for items
            // built in the same millisecond.
            item.mId = System.currentTimeMillis().toInt()
            if (json.has("title")) {
                item.mTitle = json.getString("title")
            }

            if (json.has("subtitle")) {
                item.mSubTitle = json.getString("subtitle")
            }

            if (json.has("icon")) {
                item.mIconUrl = json.getString("icon")
            }

            if (json.has("link")) {
                item.mDestination = json.getString("link")
            }

            // getBoolean and getInt throw JSONException when the value can't be read as that type,
            // failing the whole item.
            if (json.has("actionmenu")) {
                item.mActionMenu = json.getBoolean("actionmenu")
            }

            if (json.has("sidemenu")) {
                item.mSideMenu = json.getBoolean("sidemenu")
            }

            if (json.has("warning")) {
                item.mWarning = json.getString("warning")
            }

            if (json.has("warning_title")) {
                item.mWarningTitle = json.getString("warning_title")
            }

            if (json.has("warning_accept")) {
                item.mWarningAccept = json.getString("warning_accept")
            }

            if (json.has("order")) {
                item.mOrder = json.getInt("order")
            }

            if (json.has("event")) {
                item.mAnalyticsEvent = json.getString("event")
            }

            return item

        }
    }

}
