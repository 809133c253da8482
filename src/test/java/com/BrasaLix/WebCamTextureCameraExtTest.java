/*
 * Tests the WebCamTextureCameraExt calls against a camera opened through
 * UnityPlayer.playWebCamTexture on a fresh Unity activity. Before each test, the camera is loaded
 * with one flattened parameter string listing flash, focus, ISO, effect, size, zoom and exposure
 * options. Helpers overwrite single keys or the whole string and read the parameters back, so each
 * test can narrow what the camera supports, call the plug-in, then check what it wrote. Sent
 * messages are cleared after setup, and the static log switches are turned off after each test.
 */
package com.BrasaLix;

import android.hardware.Camera;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in's calls, made as the game's scripts make them, on a camera opened through Unity's
 * stand-in as WebCamTexture opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCamTextureCameraExtTest {

    /**
     * Parsed by unflatten as key=value pairs split by semicolons. The preview is 1280x720 (16:9),
     * the four picture sizes mix 4:3 and 16:9, zoom starts at 3 and compensation runs from -6 to
     * 6; the tests below depend on these values.
     */
    private static final String PARAMETERS = "flash-mode-values=off,auto,on,torch;flash-mode=off;"
            + "focus-mode-values=auto,continuous-picture,continuous-video;focus-mode=auto;"
            + "iso-values=auto,100,200,400;iso=auto;effect-values=none,mono;effect=none;"
            + "preview-size-values=1280x720,640x480;preview-size=1280x720;"
            + "picture-size-values=640x480,1280x720,1920x1080,4000x3000;picture-size=640x480;"
            + "zoom-supported=true;max-zoom=10;zoom=3;auto-exposure-lock-supported=true;"
            + "min-exposure-compensation=-6;max-exposure-compensation=6;exposure-compensation=0";

    private UnityPlayer player;
    /**
     * Fresh before each test; the resolve tests compare the plug-in's objects with these by
     * identity.
     */
    private Camera camera;

    @Before
    public void openCamera() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        camera = player.playWebCamTexture(0);
        setParameters(PARAMETERS);
        // Cleared after setup so each test counts only the messages its own calls send.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void quiet() {
        // The switches are static, so they are turned off here to keep one test's logging out of
        // the next test's log checks.
        WebCamTextureCameraExt.SetVerboseEnabled(false);
        WebCamTextureCameraExt.SetDebuggingEnabled(false);
    }

    private void setParameters(String flat) {
        Camera.Parameters params = camera.getParameters();
        params.unflatten(flat);
        camera.setParameters(params);
    }

    /**
     * Changes one key; a change to Parameters only takes effect once it is passed back to
     * setParameters.
     */
    private void set(String key, String value) {
        Camera.Parameters params = camera.getParameters();
        params.set(key, value);
        camera.setParameters(params);
    }

    private Camera.Parameters params() {
        return camera.getParameters();
    }

    /**
     * Only the Unity tag is searched, with a substring match on each message.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void resolveFindsTheCameraThatWebCamTextureOpened() {
        WebCamTextureCameraExt.ResolveObjectsResult ret = WebCamTextureCameraExt.UnityCaptureResolveObjects();

        assertTrue(ret.ok);
        assertSame(camera, ret.camera);
        assertSame(player, ret.player);
        assertEquals(0, ret.cameraId);
    }

    @Test
    public void resolveWithNoCameraOpenGivesANullCamera() {
        // A second Unity activity with no camera played on it is set up, after which the resolve
        // is expected to give no camera and id -1.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        WebCamTextureCameraExt.ResolveObjectsResult ret = WebCamTextureCameraExt.UnityCaptureResolveObjects();

        assertNull(ret.camera);
        assertEquals(-1, ret.cameraId);
    }

    @Test
    public void testResolvePicksAPictureSizeOfThePreviewAspectThenByArea() {
        // 800x600 is nearest to 640x480 in area, but only 16:9 sizes share the preview's aspect.
        WebCamTextureCameraExt.UnityCaptureTestResolve(800, 600);
        // Of the 16:9 picture sizes, 1280x720 (921600) is 441600 from 800x600's 480000 in area and
        // 1920x1080 (2073600) is 1593600 from it, so 1280x720 wins.
        assertEquals(1280, params().getPictureSize().width);

        WebCamTextureCameraExt.UnityCaptureTestResolve(1920, 1080);
        assertEquals(1920, params().getPictureSize().width);
        // An exact size of the preview's aspect leaves the zoom at the 3 it started at.
        assertEquals(3, params().getZoom());
        assertFalse(logged("could not be resolved"));
    }

    @Test
    public void testResolveWithNoSizeOfThePreviewAspectZoomsAndPicksByArea() {
        set("preview-size", "1000x1000");

        WebCamTextureCameraExt.UnityCaptureTestResolve(1920, 1080);

        assertEquals(1920, params().getPictureSize().width);
        // A square preview shares no picture size's aspect, so area alone picks 1920x1080, and the
        // zoom is expected to move from 3 to 5.
        assertEquals(5, params().getZoom());
    }

    @Test
    public void previewAndPictureSizesAreSetForTheScreen() {
        // 640x480 is the preview size nearest to 700x500 in area.
        WebCamTextureCameraExt.UnityCamera_SetPreviewSize(700, 500);
        // 700x500 is 350000 in area: 640x480 is 42800 away and 1280x720 is 571600 away.
        assertEquals(640, params().getPreviewSize().width);

        // The last picture size in list order whose area is not above 1366x768's.
        set("picture-size-values", "640x480,1920x1080,1280x720,800x600");
        WebCamTextureCameraExt.UnityCamera_SetBestPictureSize(1366, 768);
        // 1366x768 is 1049088. 640x480, 1280x720 and 800x600 are not above it, and 800x600 is last
        // in the list, so it wins over the larger 1280x720.
        assertEquals(800, params().getPictureSize().width);
    }

    @Test
    public void torchTurnsOnAndOff() {
        assertTrue(WebCamTextureCameraExt.UnityCamera_HasTorch());

        WebCamTextureCameraExt.UnityCamera_SetTorchEnabled(true);
        assertEquals(1, WebCamTextureCameraExt.UnityCamera_IsTorchEnabled());

        WebCamTextureCameraExt.UnityCamera_SetTorchEnabled(false);
        assertEquals(0, WebCamTextureCameraExt.UnityCamera_IsTorchEnabled());
        // Torch on reads as 1 and off as 0, and turning it off leaves the flash mode at off.
        assertEquals("off", params().getFlashMode());
    }

    @Test
    public void torchIsLeftAloneWhereTheCameraHasNone() {
        set("flash-mode-values", "off,on");

        assertFalse(WebCamTextureCameraExt.UnityCamera_HasTorch());
        WebCamTextureCameraExt.UnityCamera_SetTorchEnabled(true);
        // With no torch listed, enabling it changes nothing.
        assertEquals("off", params().getFlashMode());
    }

    @Test
    public void flashModeIsSetAndReadBack() {
        assertEquals("off,auto,on,torch", WebCamTextureCameraExt.Android_GetSupportedFlashModeNames());
        assertTrue(WebCamTextureCameraExt.UnityCamera_GetFlashModeSupported(2));

        WebCamTextureCameraExt.UnityCamera_SetFlashMode(2);
        assertEquals(2, WebCamTextureCameraExt.UnityCamera_GetFlashMode());

        WebCamTextureCameraExt.UnityCamera_SetFlashMode(1);
        // With all four modes listed, indexes 2 and 1 both read back as set.
        assertEquals(1, WebCamTextureCameraExt.UnityCamera_GetFlashMode());
    }

    @Test
    public void flashModeTheCameraDoesNotListIsNotApplied() {
        set("flash-mode-values", "off,torch");

        assertFalse(WebCamTextureCameraExt.UnityCamera_GetFlashModeSupported(2));
        assertFalse(WebCamTextureCameraExt.UnityCamera_GetFlashModeSupported(7));
        WebCamTextureCameraExt.UnityCamera_SetFlashMode(2);

        // Index 7 is also reported unsupported, and the refused set leaves the mode reading 0, as
        // before the call.
        assertEquals(0, WebCamTextureCameraExt.UnityCamera_GetFlashMode());
    }

    @Test
    public void autofocusStartsOnlyInAutoFocusMode() {
        assertTrue(WebCamTextureCameraExt.UnityCapture_IsFocusSupported());

        set("focus-mode", "continuous-video");
        WebCamTextureCameraExt.UnityCaptureAutofocus();
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        set("focus-mode", "auto");
        WebCamTextureCameraExt.UnityCaptureAutofocus();
        // The mode is written directly; the shadow records a focus request only once the mode is
        // auto.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void enableAutofocusTakesTheFirstSupportedModeOfThePreference() {
        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(2);
        assertEquals("continuous-video", params().getFocusMode());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(0);
        assertEquals("auto", params().getFocusMode());
        // Preference 2 gives continuous-video with no focus run, 0 gives auto and starts one, and
        // 1 gives continuous-picture.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(1);
        assertEquals("continuous-picture", params().getFocusMode());

        set("focus-mode-values", "continuous-video,auto");
        set("focus-mode", "continuous-video");
        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(1);
        // Without continuous-picture, preference 1 is expected to fall back to auto rather than
        // keep the current continuous-video.
        assertEquals("auto", params().getFocusMode());
    }

    @Test
    public void propertiesAreReportedAsJson() throws Exception {
        JSONObject json = new JSONObject(WebCamTextureCameraExt.UnityCamera_GetProperties());

        assertEquals("none", json.getJSONObject("ColorEffect").getString("value"));
        assertEquals("mono", json.getJSONObject("ColorEffect").getJSONArray("avail").getString(1));
        assertEquals("auto", json.getJSONObject("FocusModes").getString("value"));
        assertEquals(3, json.getJSONObject("FocusModes").getJSONArray("avail").length());
        assertEquals(4, json.getJSONObject("SupportedFlashModes").getJSONArray("avail").length());
        assertEquals("true", json.getJSONObject("AutoExposureLock").getJSONArray("avail").getString(0));
        assertEquals("1280x720", json.getJSONObject("PreviewSizes").getString("value"));
        // Each property is an object with the current value and an avail array in the camera's
        // list order; AutoExposureLock's avail holds the supported flag as the string true.
        assertEquals("[\"1280x720\",\"640x480\"]", json.getJSONObject("PreviewSizes").getJSONArray("avail").toString());
    }

    @Test
    public void takePictureAnswersTheUnityObjectAndPopGivesTheBytesOnce() throws Exception {
        WebCamTextureCameraExt.UnityCamera_TakePicture("PhotoTaker");

        assertEquals(1, UnityPlayer.sentMessages.size());
        String[] message = UnityPlayer.sentMessages.peek();
        assertEquals("PhotoTaker", message[0]);
        assertEquals("CallDelegateFromNative", message[1]);
        // The answer goes to the named object's CallDelegateFromNative, with a JSON payload whose
        // ok is true.
        assertTrue(new JSONObject(message[2]).getBoolean("ok"));
        // The picture size nearest to the 1280x720 preview in area.
        assertEquals(1280, WebCamTextureCameraExt.UnityCamera_GetLastCapturedWidth());
        assertEquals(720, WebCamTextureCameraExt.UnityCamera_GetLastCapturedHeight());
        // The picture is taken at JPEG quality 50.
        assertEquals(50, params().getJpegQuality());

        assertArrayEquals(new byte[0], WebCamTextureCameraExt.UnityCamera_PopCapturedPicture());
        // The shadow camera delivers no bytes, so pop gives an empty array, and the stored picture
        // is null afterwards, so it cannot be popped twice.
        assertNull(WebCamTextureCameraExt._capturedPicture);

        camera.stopPreview();
        WebCamTextureCameraExt.UnityCamera_StartPreview();
        // The preview is stopped by hand so that StartPreview is seen restarting it.
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void isoIsSetOnlyToAListedValueUnderTheCameraKey() {
        assertEquals("auto,100,200,400", WebCamTextureCameraExt.UnityCamera_GetSupportedISOValues());

        WebCamTextureCameraExt.UnityCamera_SetISO("200");
        assertEquals("200", WebCamTextureCameraExt.UnityCamera_GetISO());

        WebCamTextureCameraExt.UnityCamera_SetISO("800");
        // 800 is not listed, so the ISO stays 200.
        assertEquals("200", WebCamTextureCameraExt.UnityCamera_GetISO());
        setParameters(PARAMETERS.replace("iso-values=auto,100,200,400;iso=auto",
                "nv-picture-iso-values=auto,100,400;nv-picture-iso=auto"));
        assertEquals("auto,100,400", WebCamTextureCameraExt.UnityCamera_GetSupportedISOValues());
        WebCamTextureCameraExt.UnityCamera_SetISO("400");
        // Under the nv-picture-iso keys, the calls read and write those keys; the list without 200
        // shows the values come from them.
        assertEquals("400", WebCamTextureCameraExt.UnityCamera_GetISO());
    }

    @Test
    public void exposureCompensationIsClampedToTheCameraRange() {
        assertTrue(WebCamTextureCameraExt.UnityCamera_IsAutoExposureLockSupported());
        WebCamTextureCameraExt.UnityCamera_SetAutoExposureLock(true);
        assertTrue(params().getAutoExposureLock());

        WebCamTextureCameraExt.UnityCamera_SetExposureCompensation(99);
        // 99 is clamped to the maximum the plug-in reports.
        assertEquals(WebCamTextureCameraExt.UnityCamera_GetMaxExposureCompensation(), params().getExposureCompensation());

        WebCamTextureCameraExt.UnityCamera_SetExposureCompensation(-99);
        // -99 is clamped to the camera's minimum of -6.
        assertEquals(-6, params().getExposureCompensation());
    }

    @Test
    public void shutterSoundIsSwitchedOnlyWhereTheCameraAllowsIt() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        assertFalse(WebCamTextureCameraExt.UnityCamera_CanEnableAndDisableShutterSound());
        WebCamTextureCameraExt.UnityCamera_EnableShutterSound(false);
        // A fresh CameraInfo has canDisableShutterSound false, so the switch is refused and the
        // shutter sound stays on.
        assertTrue(shadowOf(camera).isShutterSoundEnabled());

        info.canDisableShutterSound = true;
        assertTrue(WebCamTextureCameraExt.UnityCamera_CanEnableAndDisableShutterSound());
        WebCamTextureCameraExt.UnityCamera_EnableShutterSound(false);
        // Setting the flag on the same registered info lets the switch go through.
        assertFalse(shadowOf(camera).isShutterSoundEnabled());
    }

    @Test
    public void pictureQualityPicksAnIndexOfTheSupportedSizes() {
        // Four sizes: a step of one size a level.
        WebCamTextureCameraExt.UnityCamera_SetPictureQuality(2, true, true);
        assertEquals(1920, params().getPictureSize().width);
        // Level 2 takes index 2 of the four sizes, 1920x1080, and with both flags the preview
        // takes the same size.
        assertEquals(1920, params().getPreviewSize().width);

        // Past the top level: clamped to level 4, past the list's end, so its last size.
        WebCamTextureCameraExt.UnityCamera_SetPictureQuality(9, false, true);
        assertEquals(4000, params().getPictureSize().width);
        // The preview flag is false, so the preview keeps 1920 from the call before.
        assertEquals(1920, params().getPreviewSize().width);
    }

    @Test
    public void logSwitchesGateTheLogs() {
        WebCamTextureCameraExt.UnityCamera_HasTorch();
        WebCamTextureCameraExt.UnityCamera_GetFlashModeSupported(0);
        assertFalse(logged("UnityCamera_HasTorch"));
        // With both switches off, neither text is logged.
        assertFalse(logged("Supported flashmode"));

        WebCamTextureCameraExt.SetVerboseEnabled(true);
        WebCamTextureCameraExt.SetDebuggingEnabled(true);
        WebCamTextureCameraExt.UnityCamera_HasTorch();
        WebCamTextureCameraExt.UnityCamera_GetFlashModeSupported(0);
        assertTrue(logged("UnityCamera_HasTorch"));
        // With both switches on, both texts are logged.
        assertTrue(logged("Supported flashmode"));
    }
}
