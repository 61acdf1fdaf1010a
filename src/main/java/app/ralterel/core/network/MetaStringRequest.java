package app.ralterel.core.network;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MetaStringRequest extends StringRequest {
    public CookieManager cookieManager;
    public Map<String, String> params = new HashMap<>();
    public Map<String, String> headers = new HashMap<>();
    public RequestFuture<String> future;

    public MetaStringRequest(int requestMethod,
                             String url,
                             Response.Listener<String> responseListener,
                             @Nullable Response.ErrorListener errorListener) {
        super(requestMethod, url, responseListener, errorListener);
        logUrl(url);
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        // A missing header map makes get throw; it is caught and the all-headers loop still runs.
        Map<String, String> responseHeaders = response.headers;
        try {
            // Only the single merged Set-Cookie value is seen here; the loop below reads each
            // header.
            String cookie = responseHeaders.get("Set-Cookie");
            if(this.cookieManager != null)
                this.cookieManager.saveCookie(cookie);
        } catch (Exception ignore){}
        // Each Set-Cookie header is saved in turn, and each save overwrites the file, so the last
        // header with ralterel_token wins.
        for(Header header:response.allHeaders){
            if(header.getName().equalsIgnoreCase("Set-Cookie") && this.cookieManager != null){
                this.cookieManager.saveCookie(header.getValue());
            }
        }
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without a cookie manager the headers map filled by the caller is sent as it is.
        if (null == this.cookieManager)
            return this.headers;
        this.headers.put("Cookie", this.cookieManager.loadCookie());
        return this.headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Only the parameter names go to the log file; their values may be credentials.
        Logger.debug("Request",params.keySet().toString());
        return params;
    }

    public final void logUrl(String url){
        Logger.debug("MetaRequest", "url: "+url);
    }
}
