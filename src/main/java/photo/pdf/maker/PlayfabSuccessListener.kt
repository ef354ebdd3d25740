/*
 * On success, stamps the fetch time and passes the response to the activity.
 */
package photo.pdf.maker

import com.android.volley.Response

internal class PlayfabSuccessListener<T> constructor(private val fetch: BaseActivity.RedirectInfoFetch) : Response.Listener<String> {

    override fun onResponse(response: String) {
        Utils.log("playfab success response : " + response)
        // Saved synchronously before handling, so the timestamp stays even if handling throws.
        fetch.activity.mSP.edit().putLong("lastfetch_info", System.currentTimeMillis()).commit()
        fetch.activity.handlePlayfabRespone(response)
    }
}
