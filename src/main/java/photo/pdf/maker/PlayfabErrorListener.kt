/*
 * Singleton error callback that only logs the failed request's HTTP status.
 */
package photo.pdf.maker

import com.android.volley.Response
import com.android.volley.VolleyError

internal object PlayfabErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        // With no network response, as on a timeout, the status prints as null.
        Utils.log("playfab error response : " + error.networkResponse?.statusCode)
    }
}
