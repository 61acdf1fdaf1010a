/*
 * Volley JSON-object request that sends the stored cookie in its headers and passes any Set-Cookie
 * response header to CookieManager, which saves the token. It also copies the response headers
 * into the parsed JSON under "headers". The builder collects the method, URL, body map, headers
 * and cookie manager. It then builds either a request wired to the caller's listeners or one bound
 * to a RequestFuture.
 */
package app.ralterel.core.network;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaJsonRequest extends JsonObjectRequest{

    /**
     * Set only by the builder's non-synchronous branch; otherwise null.
     */
    public RequestFuture<JSONObject> future;
    public Map<String, String> headers = new HashMap<>();
    /**
     * When null, no cookie is sent or saved.
     */
    public CookieManager cookieManager;

    public MetaJsonRequest(int requestMethod,
                       String url,
                       JSONObject jsonRequest,
                       Response.Listener<JSONObject> response_listener,
                       Response.ErrorListener errorListener) {
        super(requestMethod, url, jsonRequest, response_listener, errorListener);
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String cookies = null;
            try {
                // Volley's headers map keeps one value per name, so when several Set-Cookie
                // headers arrive only one reaches the cookie manager here.
                cookies = response.headers.get("Set-Cookie");
            } catch (Exception ignore){}
            if(this.cookieManager != null && cookies != null) this.cookieManager.saveCookie(cookies);

            // The charset comes from the Content-Type header, with utf-8 when none is given.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The whole body goes to the log, where Logger trims it to 399 characters.
            Logger.info("MetaJsonRequest", json);
            JSONObject tmp = new JSONObject(json);
            // A body {"ok":true} is delivered as {"ok":true,"headers":{...}}; a body key named
            // "headers" is replaced.
            tmp.put("headers", new JSONObject(response.headers));
            return Response.success(tmp, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // A body that is not a JSON object, such as an array or plain text, reaches the error
            // listener as a ParseError.
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Guards against a caller having set the public field to null.
        if(this.headers == null) this.headers = new HashMap<>();
        // Without a cookie manager the map goes out as copied from the builder, with neither the
        // Cookie nor the Content-Type entry below.
        if(this.cookieManager == null) return headers;
        // The value is what saveCookie stored last, for example "ralterel_token=xyz;".
        this.headers.put("Cookie", this.cookieManager.loadCookie());
        this.headers.put("Content-Type", "application/json");
        return headers;
    }

    public static class JsonRequestBuilder {
        public int method = Request.Method.GET;
        public Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.info("MetaJsonRequest", "no response listener.");
            }
        };

        public Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("MetaJsonRequest", "no error listener.");
            }
        };

        public String url;
        /**
         * Values go through JSONObject.put, so maps, strings, numbers and booleans are accepted.
         */
        public Map<String,Object> body = new HashMap<>();
        public Map<String,String> headers = new HashMap<>();
        public boolean synchronous;
        public CookieManager cookieManager;

        @NonNull
        public final JSONObject buildBody(){
            JSONObject ret = new JSONObject();
            for (String key : body.keySet()) {
                try {
                    // A key whose put throws, such as a NaN double, is left out and the rest are
                    // still sent.
                    ret.put(key, body.get(key));
                } catch (JSONException e) {
                }
            }
            return ret;
        }

        @NonNull
        public MetaJsonRequest build() {
            // The true branch uses the builder's listeners and whatever retry policy the request
            // gets later.
            if (this.synchronous) {
                MetaJsonRequest ojRequest =  new MetaJsonRequest(
                        this.method,
                        this.url,
                        this.buildBody(),
                        this.responseListener,
                        this.errorListener
                );
                // Headers are copied into the request's own map, so later changes to the builder
                // don't reach a built request.
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    ojRequest.headers.put(key, value);
                }
                if(this.cookieManager == null) Logger.debug("MetaJsonRequest","CookieManager is null");
                ojRequest.cookieManager = this.cookieManager;
                return ojRequest;
            } else {
                // The false branch routes the response and the error through a RequestFuture so
                // the caller can block on future.get().
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                MetaJsonRequest ojRequest = new MetaJsonRequest(
                        this.method,
                        this.url,
                        this.buildBody(),
                        future,
                        future
                );
                // Sets a 60-second timeout, no retries and no backoff; RequestManager.addRequest
                // replaces this with its own policy when the request goes through it.
                ojRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0,0));
                ojRequest.future = future;
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    ojRequest.headers.put(key, value);
                }
                if(this.cookieManager == null) Logger.debug("MetaJsonRequest","CookieManager is null");
                ojRequest.cookieManager = this.cookieManager;
                return ojRequest;
            }
        }
    }

}
