/*
 * Holds one process-wide Volley queue, created on the first getInstance call from that call's
 * context; contexts passed later are ignored. addRequest gives each request a retry policy and a
 * shared tag, which Volley's cancelAll(tag) can match, before queueing it.
 */
package app.ralterel.core.network;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    public RequestQueue requestQueue;
    public Object requestTag;

    public static RequestManager instance;

    public RequestManager(Context context){
        this.requestTag = new Object();
        this.requestQueue = Volley.newRequestQueue(context);
    }

    public static RequestManager getInstance(@NonNull Context context){
        if(instance == null){
            instance = new RequestManager(context);
        }
        return instance;
    }

    public void addRequest(Request<?> request){
        // Sets a 60 s timeout, 3 retries and the default multiplier of 1, so each retry doubles
        // the timeout: 60, 120, 240 and 480 s over up to four attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                1*60*1000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this.requestTag);
        this.requestQueue.add(request);
    }
}
