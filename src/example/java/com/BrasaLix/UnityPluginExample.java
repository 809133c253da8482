/*
 * Drives the plug-in end to end under Robolectric, in the order a game would. It builds Unity's
 * activity, takes the UnityPlayer from the content view and registers camera 0's info. It opens
 * that camera through playWebCamTexture, loads it with fixed supported values, then calls the
 * WebCamTextureCameraExt and Documents entry points and prints each result. The camera calls act
 * on that open camera, and later reads of camera.getParameters() show what they changed. Logs go
 * to stdout before the calls, so the plug-in's log lines appear among the results.
 */
package com.BrasaLix;

import android.hardware.Camera;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Plays Unity's part, then calls the plug-in as the game's C# scripts would.
 * Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {

    // A 1x1 PNG.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP438AAAAQBAYDFKhhdAAAAAElFTkSuQmCC";

    /**
     * Builds the line by string concatenation, so an array would print only as its identity;
     * message arrays go through Arrays.toString first.
     */
    private static void print(String what, Object result) {
        System.out.println("==> " + what + ": " + result);
    }

    @Test
    public void run() {
        // Unity's part: its activity, the device's camera 0, and WebCamTexture.Play on it.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Camera 0's info is registered before the plug-in asks whether the shutter sound can be
        // switched. With canDisableShutterSound true, the shutter-sound step below may turn it
        // off, as the tests check.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, info);
        // Opened the way WebCamTexture.Play opens it, so the plug-in resolves this same Camera
        // object, as the tests assert by identity.
        Camera camera = player.playWebCamTexture(0);
        Camera.Parameters params = camera.getParameters();
        params.set("flash-mode-values", "off,auto,on,torch");
        params.set("flash-mode", "off");
        params.set("focus-mode-values", "auto,continuous-picture,continuous-video");
        params.set("iso-values", "auto,100,200,400");
        params.set("iso", "auto");
        params.set("picture-size-values", "640x480,1280x720,1920x1080,2592x1944");
        params.set("preview-size-values", "640x480,1280x720");
        params.set("preview-size", "1280x720");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "10");
        params.set("zoom", "0");
        params.set("auto-exposure-lock-supported", "true");
        camera.setParameters(params);
        ShadowLog.stream = System.out;

        // The game's scripts.
        System.out.println("==> Verbose logs on, and the resolve for a 1920x1080 screen");
        WebCamTextureCameraExt.SetVerboseEnabled(true);
        WebCamTextureCameraExt.UnityCaptureTestResolve(1920, 1080);

        System.out.println("==> Torch");
        print("has torch", WebCamTextureCameraExt.UnityCamera_HasTorch());
        WebCamTextureCameraExt.UnityCamera_SetTorchEnabled(true);
        print("torch enabled", WebCamTextureCameraExt.UnityCamera_IsTorchEnabled());

        System.out.println("==> Flash");
        print("flash modes", WebCamTextureCameraExt.Android_GetSupportedFlashModeNames());
        print("auto supported", WebCamTextureCameraExt.UnityCamera_GetFlashModeSupported(2));
        WebCamTextureCameraExt.UnityCamera_SetFlashMode(2);
        print("flash mode", WebCamTextureCameraExt.UnityCamera_GetFlashMode());

        System.out.println("==> Focus");
        print("focus supported", WebCamTextureCameraExt.UnityCapture_IsFocusSupported());
        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(1);
        WebCamTextureCameraExt.UnityCaptureAutofocus();

        System.out.println("==> Properties");
        print("properties", WebCamTextureCameraExt.UnityCamera_GetProperties());

        System.out.println("==> ISO");
        print("ISO values", WebCamTextureCameraExt.UnityCamera_GetSupportedISOValues());
        WebCamTextureCameraExt.UnityCamera_SetISO("200");
        print("ISO after 200", WebCamTextureCameraExt.UnityCamera_GetISO());
        // 800 is not in iso-values, so this set is refused and 200 is read back.
        WebCamTextureCameraExt.UnityCamera_SetISO("800");
        print("ISO after 800, refused", WebCamTextureCameraExt.UnityCamera_GetISO());

        System.out.println("==> Exposure");
        print("lock supported", WebCamTextureCameraExt.UnityCamera_IsAutoExposureLockSupported());
        WebCamTextureCameraExt.UnityCamera_SetAutoExposureLock(true);
        print("min compensation", WebCamTextureCameraExt.UnityCamera_GetMinExposureCompensation());
        print("max compensation", WebCamTextureCameraExt.UnityCamera_GetMaxExposureCompensation());
        // No compensation range is set in this setup, so 99 is clamped into whatever range the
        // parameters report, and the result is read from the camera itself.
        WebCamTextureCameraExt.UnityCamera_SetExposureCompensation(99);
        print("compensation after 99, clamped", camera.getParameters().getExposureCompensation());

        System.out.println("==> Shutter sound");
        print("can switch", WebCamTextureCameraExt.UnityCamera_CanEnableAndDisableShutterSound());
        WebCamTextureCameraExt.UnityCamera_EnableShutterSound(false);

        System.out.println("==> Sizes for a 1280x700 screen");
        // 1280x700 is 896000 in area. Of the preview sizes, 1280x720 (921600) is 25600 away and
        // 640x480 (307200) is 588800 away, so 1280x720 is expected.
        WebCamTextureCameraExt.UnityCamera_SetPreviewSize(1280, 700);
        Camera.Size size = camera.getParameters().getPreviewSize();
        print("preview size", size.width + "x" + size.height);
        // The picture size is the last in list order whose area is not above 896000; here only
        // 640x480 qualifies, so 640x480 is expected.
        WebCamTextureCameraExt.UnityCamera_SetBestPictureSize(1280, 700);
        size = camera.getParameters().getPictureSize();
        print("picture size", size.width + "x" + size.height);

        System.out.println("==> Picture quality 2 for preview and picture");
        WebCamTextureCameraExt.UnityCamera_SetPictureQuality(2, true, true);

        System.out.println("==> Take a picture for PhotoTaker");
        WebCamTextureCameraExt.UnityCamera_TakePicture("PhotoTaker");
        // UnityPlayer records each message sent to Unity as the object name, the method and a JSON
        // payload, and the picture's answer is listed from that record.
        for (String[] message : UnityPlayer.sentMessages) {
            print("Unity received", Arrays.toString(message));
        }
        // Popping clears the stored picture, as the tests check, so the bytes are handed over only
        // once.
        print("picture bytes", WebCamTextureCameraExt.UnityCamera_PopCapturedPicture().length);
        print("last captured size", WebCamTextureCameraExt.UnityCamera_GetLastCapturedWidth() + "x"
                + WebCamTextureCameraExt.UnityCamera_GetLastCapturedHeight());
        // Android stops the preview after a picture is taken, so it is restarted before the game
        // goes on.
        WebCamTextureCameraExt.UnityCamera_StartPreview();

        System.out.println("==> Gallery");
        // Saves the PNG under /Example and loads it back by the same name and folder. It then
        // loads a name never saved, which the tests expect to give an empty array.
        print("saved", Documents.saveImageToExternal("example.png", PNG, "/Example"));
        print("loaded bytes", Documents.loadImageFromExternal("example.png", "/Example").length);
        print("missing file bytes", Documents.loadImageFromExternal("missing.png", "/Example").length);
    }
}
