/*
 * Fetches the advertising ID through CookieFileReader.fetchAdvertisingId on AsyncTask's background
 * thread. Any exception becomes a null result, so the result reaching onPostExecute may be null.
 */
package app.ralterel.core.task;

import android.content.Context;
import android.os.AsyncTask;

import app.messaging.CookieFileReader;

public class TokenLoadTask extends AsyncTask<Void, Void, TokenResult> {
    public Context context;

    public TokenLoadTask(Context context) {
        this.context = context;
    }

    @Override
    public TokenResult doInBackground(Void... params) {
        TokenResult token;
        try {
            token = CookieFileReader.fetchAdvertisingId(this.context);
        } catch (Exception e) {
            e.printStackTrace();
            token = null;
        }
        return token;
    }

    @Override
    public void onPostExecute(TokenResult result) {
        super.onPostExecute(result);
    }
}
