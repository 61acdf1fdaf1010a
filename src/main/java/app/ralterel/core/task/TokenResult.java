/*
 * Built from an advertising ID string and a limit-ad-tracking flag.
 */
package app.ralterel.core.task;

public final class TokenResult {
    public TokenResult(String advertisingId, boolean limitAdTrackingEnabled) {
    }

}
