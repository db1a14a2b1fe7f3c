package net.dalritec.scnet_android;

/**
 * Server session events, delivered on the session's own threads.
 */
public interface SCNetClientCallback {
    /**
     * onAttaching comes before every connect attempt, including each retry.
     */
    void onAttaching();
    void onAttached();
    void onAttachFailed();
    void onDetach();
    void onTimedOut();
}
