package app.location;

/**
 * Follows the device location and uploads it for the subscriber.
 */
public interface LocationController {

    /**
     * Starts following the device location, if the configuration and permissions allow it.
     */
    void start();

    /**
     * Queues an upload of the latest known location, if there is one.
     */
    void scheduleLocationWork();
}
