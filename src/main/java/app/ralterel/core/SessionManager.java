package app.ralterel.core;

import androidx.annotation.NonNull;

import java.util.UUID;

public class SessionManager {
    public static SessionManager instance;

    @NonNull
    public static SessionManager getInstance(){
        if(instance == null)
            instance = new SessionManager();
        return instance;
    }

    public SessionManager(){
        newSession();
    }

    public long lastPauseTime = 0;
    public long lastClosedTime = 0;

    // Starts a new session when the app stayed paused for at least 30 minutes
    public void checkSession(){
        long now = System.currentTimeMillis();
        // Zero means no pause was recorded, so the first resume never starts a new session.
        if(lastPauseTime != 0){
            long diff = now - lastPauseTime;
            // 1800000 ms is 30 minutes, i.e. 30 * 60 * 1000.
            if(diff >= 1800000L)
                newSession();
        }
        // Cleared on every check so one pause can trigger at most one new session.
        lastPauseTime = 0;
    }

    // The generated session id is not kept
    public final void newSession(){
        UUID sessionId = UUID.randomUUID();
    }
}
