/*
 * A TextureView built on ZoomableTextureView that can be used as one process-wide instance and
 * carries the connection details of the camera it shows. Callers either hand in ready Camera or
 * CameraEx objects or fill them field by field through the setCamera overloads, which create the
 * object on first use and overwrite it afterwards. enableZoom ties the view's visibility to the
 * zoom flag.
 */
package net.dalritec.viewer.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CameraSurfaceView extends ZoomableTextureView {
    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void updateVideoDimens(int height, int width) {
        super.updateVideoDimens(height, width);
    }

    private static volatile CameraSurfaceView uniqueInstance;
    /**
     * Camera and CameraEx are held independently: setting one leaves the other as it was, and
     * either may be null until it is set.
     */
    private VideoStreamer.Camera mCamera;
    private VideoStreamer.CameraEx mCameraEx;

    private CameraSurfaceView(Context context) {
        super(context);
    }

    /**
     * Double-checked lazy singleton. The volatile field makes the second null check see a fully
     * constructed view. It is built on the application context, so it keeps no activity alive.
     * The context passed on later calls is ignored once an instance exists.
     */
    public static CameraSurfaceView getInstance(Context context) {
        if(uniqueInstance == null){
            synchronized (CameraSurfaceView.class){
                if (uniqueInstance == null) {
                    uniqueInstance = new CameraSurfaceView(context.getApplicationContext());
                }
            }
        }
        return uniqueInstance;
    }
    
    public void setCamera(VideoStreamer.Camera camera) {
        mCamera = camera;
    }

    public void setCameraEx(VideoStreamer.CameraEx camera) {
        mCameraEx = camera;
    }

    /**
     * Fills the plain Camera in place, so an object given earlier to setCamera(Camera) is modified
     * rather than replaced.
     */
    public void setCamera(int sessionID, String nick, String IP, int port, int channel){
        if (mCamera == null) {
            mCamera = new VideoStreamer.Camera();
        }
        mCamera.mSessionID = sessionID;
        mCamera.mNick = nick;
        mCamera.mIP = IP;
        mCamera.mPort = port;
        mCamera.mChannel = channel;
    }

    public void setCamera(int sessionID, String nick, String intIP, String extIP, String mac, int port, int channel){
        // Same lazy creation as above, but for the CameraEx, with separate internal and external
        // addresses and a MAC.
        if (mCameraEx == null) {
            mCameraEx = new VideoStreamer.CameraEx();
        }
        mCameraEx.mSessionID = sessionID;
        mCameraEx.mNick = nick;
        mCameraEx.mIntIP = intIP;
        mCameraEx.mExtIP = extIP;
        mCameraEx.mMAC = mac;
        mCameraEx.mPort = port;
        mCameraEx.mChannel = channel;
    }

    public VideoStreamer.Camera getCamera() {
        return mCamera;
    }

    public VideoStreamer.CameraEx getCameraEx() {
        return mCameraEx;
    }

    /**
     * Zoom on shows the view and zoom off removes it from layout; in both cases the inherited
     * matrix is reapplied and a redraw is requested after initView runs.
     */
    public void enableZoom(boolean zoomEnable) {
        initView(zoomEnable);

        if (zoomEnable) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }

        setTransform(matrix);
        invalidate();
    }
}
