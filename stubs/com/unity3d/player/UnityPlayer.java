// Stand-in for Unity's player view, not the engine: Unity itself is not rebuilt here. It holds only
// what the plug-in and the examples use; a Unity project brings the real class.
package com.unity3d.player;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /**
     * Each message sent to a Unity object, in order: { gameObject, method, message }. A Queue, not a
     * List, so that the plug-in's camera search does not walk it.
     */
    public static final Queue<String[]> sentMessages = new ConcurrentLinkedQueue<String[]>();

    /**
     * The cameras that WebCamTexture opened, in the shape the plug-in's resolvers read.
     */
    private ArrayList<CameraHolder> y = new ArrayList<CameraHolder>();

    /**
     * The tasks queued for the player's GL thread. No GL thread runs here: EGL has no native
     * library on this host, so nothing takes them.
     */
    public final ConcurrentLinkedQueue<Runnable> glThreadQueue = new ConcurrentLinkedQueue<Runnable>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[] {gameObject, method, message});
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }

    /**
     * What WebCamTexture.Play does: opens the camera and starts its preview.
     */
    public Camera playWebCamTexture(int cameraId) {
        Camera camera = Camera.open(cameraId);
        camera.startPreview();
        y.add(new CameraHolder(camera, "Camera " + cameraId));
        return camera;
    }

    static class CameraHolder {
        private final Camera a;
        private final String h;

        CameraHolder(Camera a, String h) {
            this.a = a;
            this.h = h;
        }
    }
}
