/*
 * Routes each broadcast by its "action" string extra to the handler registered under that key in
 * the constructor-supplied map; actions with no entry are ignored.
 */
package app.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class IntentDispatcher extends BroadcastReceiver {

    public Map<String, IntentHandler> listeners;

    public IntentDispatcher(Map<String, IntentHandler> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RalterelClientReceiver", "onReceive: ");
        String action = intent.getStringExtra("action");
        if(listeners.containsKey(action))
            listeners.get(action).onIntent(intent);
    }
}
