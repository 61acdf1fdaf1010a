/*
 * Defines a Volley string request that hands every argument to MetaStringRequest, plus a builder
 * that holds the settings for such a request. Those settings are the method, URL, form params,
 * headers, cookie manager and synchronous flag.
 */
package app.ralterel.core.network;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class FormRequest extends MetaStringRequest {

    public FormRequest(int requestMethod,
                       String url,
                       Response.Listener<String> response_listener,
                       @Nullable Response.ErrorListener errorListener) {
        super(requestMethod, url, response_listener, errorListener);
    }

    /**
     * Fields start as GET with listeners that only log, so a caller sets just what differs.
     */
    public static class FormRequestBuilder {
        public int method = Request.Method.GET;
        public Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.info("MetaFormRequest", "no response listener.");
            }
        };
        public Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("MetaFormRequest", "no error listener.");
                // networkResponse is null when no response arrived, for example on a timeout, so
                // only server replies have a body to log; it is decoded with the platform charset.
                if (error.networkResponse != null) {
                    Logger.debug("MetaFormRequest", "Error: "+new String(error.networkResponse.data));
                }
            }
        };
        public String url;
        /**
         * params and headers are final, so callers fill them in place instead of replacing them.
         */
        public final Map<String,String> params = new HashMap<>();
        public final Map<String,String> headers = new HashMap<>();
        public boolean synchronous;
        public CookieManager cookieManager;
    }

}
