/*
 * Keeps a stack with one entry per created activity, pushed when an activity is created and popped
 * when one is destroyed. It uses that stack only as a gate for session bookkeeping on the
 * SessionManager singleton. Pausing records the pause time there, and the next resume lets
 * checkSession compare against it. Both steps run only while the stack holds at least one entry.
 */
package app.ralterel.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Stack;

public class ActivityStackTracker
        extends Stack<ActivityStackTracker.ActivityEntry>
        implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        // getShortClassName keeps a leading dot for classes in the app's package, so
        // ".MainActivity" becomes "MainActivity" and ".ui.Home" becomes "uiHome".
        String className = activity.getComponentName().getShortClassName().replace(".", "");
        push(new ActivityEntry(className));
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // peek() throws on an empty stack, which skips the session check
            this.peek();
            SessionManager.getInstance().checkSession();
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // Like resume, an empty stack makes peek throw, so no pause time is stamped.
            this.peek();
            SessionManager.getInstance().lastPauseTime = System.currentTimeMillis();
        } catch (Exception e) {
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        try {
            // pop removes the most recent entry, not one matched to this activity; on an empty
            // stack the EmptyStackException is swallowed.
            this.pop();
        } catch (Exception e) {
            return;
        }

    }

    public class ActivityEntry {

        public ActivityEntry(String shortClassName) {
        }


    }
}
