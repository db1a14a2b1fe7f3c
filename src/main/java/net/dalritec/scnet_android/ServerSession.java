/*
 * Runs a reconnect loop on its own thread. Each round reports onAttaching, opens a Stream, and
 * starts a RequestSender and a ResponseReceiver on it. It waits for the receiver to end, then
 * tears everything down, reports onDetach and sleeps the retry interval. request and interrupt are
 * called from other threads and see the current connection only through the volatile fields.
 */
package net.dalritec.scnet_android;

import android.util.Log;

import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Keeps one TCP connection to the server: connects, runs a sender and a receiver on it until it
 * ends, then connects again after the retry interval, until interrupted.
 */
public class ServerSession extends Thread {
    /**
     * Milliseconds, handed to Stream as the socket connect time-out.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private final String mIp;
    private final int mPort;
    /**
     * Milliseconds slept after a failed attach and after each detach.
     */
    private final int mRetryInterval;
    private final SCNetClientCallback mCallback;

    /**
     * These fields are null between connections and non-null only while a connection's objects are
     * in use.
     */
    private volatile Stream mStream;
    private volatile RequestSender mRequestSender;
    private volatile ResponseReceiver mResponseReceiver;

    public ServerSession(String ip, int port, int retryInterval, SCNetClientCallback callback) {
        this.mIp = ip;
        this.mPort = port;
        this.mRetryInterval = retryInterval;
        this.mCallback = callback;
    }

    /**
     * Queues the message on the current connection; while none is attached it is dropped.
     */
    public void request(MessageLite message) {
        // The field is read once into a local because the loop may null it between the check and
        // the call.
        RequestSender requestSender = mRequestSender;
        if (requestSender != null)
            requestSender.request(message);
        else
            Log.d("scnet_android", "Not attached, dropped " + message.getClass().getSimpleName());
    }

    @Override
    public void run() {
        Log.d("scnet_android", "ServerSession Thread Start");
        while (!isInterrupted()) {
            mCallback.onAttaching();

            Stream stream;
            try {
                stream = new Stream(mIp, mPort, CONNECT_TIMEOUT);
            } catch (IOException e) {
                Log.d("scnet_android", "Attach to " + mIp + ":" + mPort + " failed: " + e);
                // A connect failure that coincides with an interrupt ends the loop without
                // reporting onAttachFailed.
                if (isInterrupted())
                    break;
                mCallback.onAttachFailed();
                if (!waitRetryInterval())
                    break;
                continue;
            }

            RequestSender requestSender = new RequestSender();
            ResponseReceiver responseReceiver = new ResponseReceiver(mCallback);
            // The objects are published before the interrupt check. An interrupt after this point
            // finds and closes them, and one that came earlier is caught by the check just below.
            mStream = stream;
            mRequestSender = requestSender;
            mResponseReceiver = responseReceiver;
            if (isInterrupted()) {
                stream.close();
                break;
            }

            requestSender.start(stream, responseReceiver);
            responseReceiver.start(stream, requestSender);
            try {
                // The receiver ending marks the end of the connection; the sender is stopped
                // afterwards.
                responseReceiver.join();
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the while condition exits; this override also
                // stops both threads and closes the stream.
                interrupt();
            }

            // Cleared first so that request drops new messages instead of queuing them on a sender
            // that is about to stop.
            mRequestSender = null;
            mResponseReceiver = null;
            mStream = null;
            requestSender.interrupt();
            responseReceiver.interrupt();
            stream.close();
            mCallback.onDetach();

            if (!waitRetryInterval())
                break;
        }
        Log.d("scnet_android", "Finished ServerSession Thread");
    }

    private boolean waitRetryInterval() {
        try {
            Thread.sleep(mRetryInterval);
            return true;
        } catch (InterruptedException e) {
            // An interrupt during the wait returns false, and both callers then leave the loop.
            return false;
        }
    }

    /**
     * Ends the session: the sender, the receiver and the socket.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        RequestSender requestSender = mRequestSender;
        if (requestSender != null)
            requestSender.interrupt();
        ResponseReceiver responseReceiver = mResponseReceiver;
        if (responseReceiver != null)
            responseReceiver.interrupt();
        Stream stream = mStream;
        if (stream != null)
            stream.close();
    }
}
