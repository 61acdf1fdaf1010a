/*
 * Stand-in for Google's FCM registration service and Google Play services, which can't be had here.
 * Listed as a Firebase ComponentRegistrar in the app's component discovery meta-data, it provides
 * FirebaseInstanceIdInternal, Firebase's own extension point, so that firebase-messaging gets its
 * registration tokens offline: a new random token for each install, kept until deleteToken.
 */
package stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FcmTokenStandIn implements ComponentRegistrar, FirebaseInstanceIdInternal {

    private final String id = UUID.randomUUID().toString();
    private String token;

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .factory(container -> new FcmTokenStandIn())
                .build());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = id + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }

    @Override
    public Task<String> getTokenTask() {
        return Tasks.forResult(getToken());
    }

    @Override
    public synchronized void deleteToken(String senderId, String scope) {
        token = null;
    }

    @Override
    public void addNewTokenListener(NewTokenListener listener) {
        // A token changes here only through deleteToken, which its caller asked for: no one to tell.
    }
}
