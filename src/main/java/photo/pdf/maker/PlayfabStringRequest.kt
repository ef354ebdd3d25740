/*
 * Volley string request for PlayFab whose only override is the header set: each call sends a
 * secret key and a JSON content type.
 */
package photo.pdf.maker

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

class PlayfabStringRequest constructor(private val fetch: BaseActivity.RedirectInfoFetch, private val url: String, method: Int, requestUrl: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, requestUrl, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // A new map is built on each call, so edits to a returned map don't carry over.
        val headers = HashMap<String, String>()
        headers["X-SecretKey"] = Constants.PLAYFAB_SECRET_KEY
        headers["Content-Type"] = "application/json"
        return headers
    }
}
