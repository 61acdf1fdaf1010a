/*
 * Callback that IntentDispatcher invokes with each broadcast it routes.
 */
package app.messaging;

import android.content.Intent;

public interface IntentHandler {
    void onIntent(Intent intent);
}
