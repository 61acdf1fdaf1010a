/*
 * Receives a bound service's binder and hands it over through a one-slot blocking queue, so
 * another thread can wait on the queue until the connection arrives.
 */
package app.ralterel.core.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class TokenServiceConnection implements ServiceConnection {
    /**
     * Capacity 1 means a second put blocks until the first binder has been taken.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
    public boolean bound = false;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            this.binderQueue.put(service);
        } catch (InterruptedException e) {
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
