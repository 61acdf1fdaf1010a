package app.ralterel.core.network;

import android.content.Context;
import android.util.Log;

import app.messaging.CookieFileReader;

public class CookieManager {

    public Context context;

    public CookieManager(Context context){
        this.context = context;
    }

    /**
     * Extracts "ralterel_token=...;" from a Set-Cookie value, keeping the trailing semicolon, and
     * stores it as the cookie file.
     */
    public void saveCookie(String response){
        if(context == null) return;
        if(response == null || !response.contains("ralterel_token")){
            return;
        }
        // A token that ends the value gets the semicolon that the loop below stops at.
        response = response.concat(";");
        String tokenPrefix = "ralterel_token=";
        int index = response.indexOf(tokenPrefix);
        int semicolonindex = index;
        int j = 0;
        char cha = response.charAt(index + j);
        while (cha != ';') {
            j++;
            cha = response.charAt(index + j);
        }
        semicolonindex += j;
        // For "a=1; ralterel_token=xyz; Path=/" this stores "ralterel_token=xyz;".
        String cookies = response.substring(index, semicolonindex+1);
        Log.d("CookieManager", "cookie saved");
        CookieFileReader.writeFile(this.context, "ralterelCookie.txt", cookies);
    }

    public String loadCookie(){
        String cookies = CookieFileReader.readFile(this.context, "ralterelCookie.txt");
        Logger.debug("CookieManager", "cookies loaded: " + (cookies != null));
        return cookies;
    }

}
