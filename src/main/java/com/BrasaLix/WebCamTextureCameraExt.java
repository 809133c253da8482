package com.BrasaLix;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCamTextureCameraExt  {
    /**
     * When true, routine progress messages are logged, such as torch switching, the UI-thread test
     * and autofocus callbacks; errors and most size logs are written whatever this flag says.
     */
    public static boolean verbose=false;
    /**
     * When true, OldResolve logs the types it meets during reflection and
     * UnityCamera_GetFlashModeSupported logs each supported flash mode and the flags it derives.
     */
    public static boolean dbg = false;

    public static void SetVerboseEnabled(boolean value){
        verbose = value;
    }

    public static void SetDebuggingEnabled(boolean value ){
        dbg = value;
    }


    //--------------------------------------------------------------------------------------------
    //
    // Unity Player Resolver code
    //
    // These methods are used to attempt to get a reference to the unity player, used as the UI thread
    // and to resolve a camera instance used by unity ( for subclassing android plugins )
    //
    //--------------------------------------------------------------------------------------------

    /**
     * attempt to resolve the mUnityPlayer member of the current activity if it exists
     */
    static UnityPlayer GetUnityPlayer(){
        UnityPlayer p = null;

        //
        // get the unity player from the activity, this is a non public member
        //
        try {
            // getDeclaredField searches only the runtime class of the activity, not its
            // superclasses, so a field declared in a parent class gives NoSuchFieldException, a
            // log line and a null return.
            Field fPlayer = UnityPlayer.currentActivity.getClass().getDeclaredField("mUnityPlayer");
            fPlayer.setAccessible(true);
            p = (UnityPlayer) fPlayer.get(UnityPlayer.currentActivity);
        } catch ( NoSuchFieldException e){
            Log.d("Unity","BrasaLix: Cannot get unity player : "+e.toString());
        } catch ( IllegalAccessException e){
            Log.d("Unity","BrasaLix: Cannot get unity player : "+e.toString());
        }

        return p;
    }



    // resolves the camera through the player's "y" field ( camera container list )
    static Camera OldResolve(UnityPlayer player){
        // Any failure along the chain, whether a missing field, a refused access or a value of an
        // unexpected type in a cast, is logged with its stack trace and falls through to the final
        // return null.
        try {


            Field f = player.getClass().getDeclaredField("y");

            if (f == null) {
                Log.d("Unity", "Cannot resovle camera instance");
            }

            // setAccessible is needed because the field need not be public; without it get would
            // throw IllegalAccessException.
            f.setAccessible(true);

            if (dbg) {
                Log.d("Unity", "BrasaLix : y fieldType=" + f.getType().getName());
            }

            // The value is cast to a raw ArrayList; a value of another type throws
            // ClassCastException, which the general catch turns into a null return.
            ArrayList cameraArrays = (ArrayList)f.get(player);
            int sz = cameraArrays.size();
            // An empty list returns nothing from this branch, so control reaches the final return
            // null.
            if (sz==0){
                Log.d("Unity","BrasaLix: Error cannot resolve Unity camera! - Maybe Unity has crashed and restarted?");
            }else {
                // Only the first element of the list is examined; any later elements are never
                // looked at.
                Object cameraContainer = cameraArrays.get(0);
                if (dbg) {
                    Log.d("Unity", "BrasaLix : cameraContainer fieldType=" + cameraContainer.getClass().getName());
                }
                Field fName = cameraContainer.getClass().getDeclaredField("h");
                fName.setAccessible(true);

                // The Camera is read from field a of that first element, looked up on the
                // element's runtime class only, just as y is looked up on the player's class.
                Field fCameraInst = cameraContainer.getClass().getDeclaredField("a");
                if (dbg) {
                    Log.d("Unity", "BrasaLix : a fieldType=" + fCameraInst.getClass().getName());
                }
                fCameraInst.setAccessible(true);

                return (Camera) fCameraInst.get(cameraContainer);


            }
        } catch(NoSuchFieldException x ){
            Log.d("Unity","BrasaLixExt: NoSuchFieldException: "+x.toString());
            x.printStackTrace();
        } catch(IllegalAccessException x){
            Log.d("Unity","BrasaLixExt: IllegalAccessException: "+x.toString());
            x.printStackTrace();
        } catch(Exception x ){
            Log.d("Unity","BrasaLixExt: Exception: "+x.toString());
            x.printStackTrace();
        }

        return null;
    }



    // returns the camera if it is found
    static Camera DeepResolve(Object obj,int level){
        // The indent grows by one space per recursion level and only shapes the log output; at
        // level 2 two spaces precede the class name.
        String indent = "";
        for ( int j = 0; j < level; j++ ) indent+=" ";

        Class classToResolve = obj.getClass();
        Log.d("Unity",""+indent+"deep resolve : "+classToResolve.getName());

        // Only fields declared on the object's runtime class are searched, because
        // getDeclaredFields leaves out inherited members.
        Field[] fields = classToResolve.getDeclaredFields();
        // First pass: a field whose declared type name is exactly android.hardware.Camera. Its
        // value is returned at once even when it is null, so a null camera field ends the search
        // with null and the list pass below never runs for this object.
        for ( Field field : fields) {
            String fieldTypeName = field.getType().getName();
            // direct reference
            if ( fieldTypeName.equals("android.hardware.Camera") ){
                // setAccessible lets get read a private field; if get still throws
                // IllegalAccessException, the stack trace is printed and the loop moves on to the
                // next field.
                field.setAccessible(true);
                try {
                    // get the contents of the field, converted to Camera
                    return (Camera) field.get(obj);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // Second pass, reached only when no Camera-typed field exists: fields declared as exactly
        // java.util.List or java.util.ArrayList are opened and every element is searched depth
        // first, one level deeper. Fields of other collection types, arrays, maps and plain object
        // fields are not followed.
        try {
            fields = classToResolve.getDeclaredFields();
            for (Field field : fields) {
                String fieldTypeName = field.getType().getName();
                // search the elements of list fields
                if ( fieldTypeName.equals("java.util.List")  ){
                    field.setAccessible(true);
                    // A null list field, or a null element passed to the recursive call, throws
                    // NullPointerException; only IllegalAccessException is caught here, so it
                    // propagates up to UnityCaptureResolveObjects, which logs it and reports ok
                    // false.
                    List container = (List)field.get(obj);
                    for ( int i = 0; i < container.size(); i++ ){
                        Object object = container.get(i);
                        // The first non-null camera found in element order is returned; later
                        // elements and later fields are not visited.
                        Camera camera =  DeepResolve(object, level+1);
                        if( camera != null ){
                            return camera;
                        }
                    }
                } else if ( fieldTypeName.equals("java.util.ArrayList")  )
                {
                    field.setAccessible(true);
                    ArrayList container = (ArrayList)field.get(obj);
                    for ( int i = 0; i < container.size(); i++ ){
                        Object object = container.get(i);
                        Camera camera =  DeepResolve(object, level+1);
                        if( camera != null ) return camera;
                    }

                }
            }
        } catch ( IllegalAccessException x )
        {
            // An access failure in the list pass abandons the remaining fields and the method
            // returns null.
            Log.d("Unity","BrasaLixExt: Exception getting Y field of UnityPlayer - IllegalAccess");
            x.printStackTrace();
        }

        return null;
    }

    /**
     * Result bundle of UnityCaptureResolveObjects; fields keep their defaults until set, so a
     * failure part-way leaves the earlier fields filled and the later ones at null, -1 or false.
     */
    public static class ResolveObjectsResult{
        /**
         * The resolved camera, or null when neither DeepResolve nor OldResolve found one.
         */
        public Camera camera;
        /**
         * Value of the activity's mUnityPlayer field; null when that field holds null.
         */
        public UnityPlayer player;
        /**
         * Starts at -1; it becomes 0 when a camera is found and also when the player is null, and
         * the shutter sound methods pass it to Camera.getCameraInfo.
         */
        public int cameraId = -1;
        /**
         * True once the lookup ran without throwing, even when player or camera is null, so
         * callers must check those fields separately.
         */
        public boolean ok = false;
        /**
         * The activity read from UnityPlayer.currentActivity; the UI-thread methods post their
         * tasks through it.
         */
        public Activity playerActivity;
    }

    /**
     * Runs the whole lookup on every call with no caching, so each method sees the camera object
     * the player holds at that moment. A thrown exception is logged and leaves ok false with
     * whatever fields were already set. Most methods below read ret.camera and ret.playerActivity
     * without checking them, so they need a camera resolved when they are called.
     */
    public static ResolveObjectsResult UnityCaptureResolveObjects(){
        ResolveObjectsResult ret = new ResolveObjectsResult();
        ret.ok = false;

        try {
            // When UnityPlayer.currentActivity is null, the getClass call below throws and the
            // catch returns ok false with playerActivity null.
            Activity currentActivity = UnityPlayer.currentActivity;
            ret.playerActivity = currentActivity;

            // get the unity player from the activity, this is a non public member
            Field fPlayer = currentActivity.getClass().getDeclaredField("mUnityPlayer");
            fPlayer.setAccessible(true);
            UnityPlayer player = (UnityPlayer)fPlayer.get(currentActivity);
            ret.player = player;
            if ( player == null ){
                Log.d("Unity","Error getting mUnityPlayer of Unity Activity.");
                // cameraId is set to 0 on this path even though no camera is present.
                ret.cameraId = 0;
                ret.camera = null;
            }else{
                //
                // Resolve the camera used by unity, could be multiple cameras, find a good place to choose the right one.
                // This only encorperates front and back facing camera though, so it might be safe to assume that the value is always zero.
                //
                Camera cm = DeepResolve(player, 0);

                //
                // fall back to the older resolve method
                //
                if ( cm == null ){
                    // OldResolve runs only when the recursive search returned null, which includes
                    // the case where a Camera-typed field held null.
                    cm = OldResolve(player);
                }

                if ( cm == null ) {
                    Log.d("Unity","New method of resolving the camera instance failed.");
                } else {

                    // The id is fixed at 0 rather than derived from the camera that was found.
                    ret.cameraId = 0;
                    ret.camera = cm;
                }

            }
            // Reached whenever no exception was thrown, whether or not a camera was found.
            ret.ok = true;

        }catch(Exception x ){
            Log.d("Unity","BrasaLixExt: Exception: "+x.toString());
            x.printStackTrace();
        }

        return ret;
    }



    /**
     * Tests the resolved objects and the runOnUiThread() callback, then picks a picture size close to the given screen size
     */
    public static void UnityCaptureTestResolve( final int scr_width, final int scr_height )
    {
        // The checks run in order and return at the first failure, so only one problem is logged
        // per call.
        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        if ( ret.ok == false ){
            Log.d("Unity","BrasaLix: Error the Android camera used by unity could not be resolved");
            return;
        } else if ( ret.player == null ){
            Log.d("Unity","BrasaLix: Error the Android Unity player instance could not be resolved");
            return;
        } else if ( ret.camera == null ){
            Log.d("Unity","BrasaLix: Error the Camera Unity player could not be resolved.");
            return;
        } else if ( ret.playerActivity == null ){
            Log.d("Unity","BrasaLix: Error the playerActivity could not be resolved..");
            return;
        }

        // runOnUiThread receives a Thread used only as a Runnable; it is never started, and its
        // run() calls the inner Runnable on the UI thread. The posted code only logs, so it
        // confirms the UI-thread path without touching the camera.
        ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if ( verbose ) Log.d("Unity","BrasaLix: run(OnUiThread) - test succeeded");
            }
        }));



        // Get all supported preview sizes of the camera
        ret.camera.getParameters().getSupportedPreviewSizes();

        // Get all supported picture sizes of the camera
        List<Camera.Size> pictureList = ret.camera.getParameters().getSupportedPictureSizes();

        // get all candidates with the target aspect of the camera, if there are any candidates
        List<Camera.Size> candidates = new ArrayList();


        // The current preview size sets the target aspect; each supported picture size is compared
        // to it as height divided by width.
        Camera.Size psize = ret.camera.getParameters().getPreviewSize();

        for( int i = 0; i < pictureList.size(); i++ ){

            Camera.Size test = pictureList.get(i);

            // Worked case: a 1280x720 preview gives 720/1280 = 0.5625; a 1920x1080 picture also
            // gives 0.5625, a difference of 0, so it becomes a candidate, while 640x480 gives
            // 0.75, a difference of 0.1875, and is left out by the 0.01 tolerance.
            double aPreview = (double)psize.height / psize.width;
            double aTest = (double)test.height / test.width;

            double aDiff = aPreview - aTest;
            if ( aDiff < 0 ) aDiff *= -1;

            if ( aDiff < 0.01 ){
                candidates.add(test);
            }
        }
        // With at least one aspect match, the candidate whose pixel area is closest to the screen
        // area wins; otherwise the else branch chooses among all picture sizes by area alone.
        if ( candidates != null && candidates.size() > 0 ){
            // The start value bounds the search: a size is taken only if its area differs from the
            // target by less than 9999999, so when every size is farther away setSize stays null
            // and the candidate error is logged. Ties keep the earlier size because the comparison
            // is strict.
            float smallestDiff = 9999999;
            Camera.Size setSize = null;
            for( int i = 0; i < candidates.size(); i++ ){

                Camera.Size test = candidates.get(i);

                // The area difference is computed in int and then held as float. Example: a
                // 1080x1920 screen is 2073600 pixels; a 1920x1080 candidate gives 0 and a 1280x720
                // candidate gives 2073600 - 921600 = 1152000, so 1920x1080 is chosen.
                float diff = test.width*test.height - scr_width*scr_height;
                if ( diff < 0 ) diff *= -1;
                if ( diff < smallestDiff )
                {
                    smallestDiff = diff;
                    setSize = test;
                }

            }
            if ( setSize != null ){
                Log.d("Unity","BrasaLix: Final Picture Size : "+setSize.width+", "+setSize.height+" ( set value based on candidates with similar aspect. ) " );
                // Fresh parameters are fetched, changed and written back; edits to a Parameters
                // object reach the camera only through setParameters.
                Camera.Parameters params = ret.camera.getParameters();


                params.setPictureSize(setSize.width,setSize.height);
                ret.camera.setParameters(params);
            }else{
                Log.d("Unity","BrasaLix: Could not find a candidate.");
            }
        }else{



            ret.camera.getParameters().getPictureSize();

            float smallestDiff = 9999999;
            Camera.Size setSize = null;
            for( int i = 0; i < pictureList.size(); i++ ){

                Camera.Size test = pictureList.get(i);

                float diff = test.width*test.height - scr_width*scr_height;
                if ( diff < 0 ) diff *= -1;
                if ( diff < smallestDiff )
                {
                    smallestDiff = diff;
                    setSize = test;
                }

            }
            if ( setSize != null ){
                Log.d("Unity","BrasaLix: Final Picture Size : "+setSize.width+", "+setSize.height+" ( set value based on available sizes, there is no picture size with similar aspect as the preview. ) " );
                Camera.Parameters params = ret.camera.getParameters();

                // Zoom and picture size are edited on the same Parameters object and sent in the
                // one setParameters call below.
                if ( params.isZoomSupported() ){
                    int max = params.getMaxZoom();
                    int current = params.getZoom();
                    current++;
                    // Zoom rises by two steps: at zoom 3 with max 10, current becomes 4 and zoom 5
                    // is set, while that stays within max. This happens only on the path where no
                    // picture size matched the preview aspect.
                    if ( max >= current+1 ){
                        params.setZoom(current+1);
                    }
                }

                params.setPictureSize(setSize.width,setSize.height);
                ret.camera.setParameters(params);
            }else{
                Log.d("Unity","BrasaLix: Could not find a candidate.");
            }

        }


    }

    /**
     * Posts the torch change to the UI thread and returns at once; the two branches differ only in
     * the value passed, and the Impl resolves the camera again when the task runs.
     * ret.playerActivity must be non-null here.
     */
    public static void UnityCamera_SetTorchEnabled(boolean value){
        if ( verbose ) Log.d("Unity","BrasaLix: setting torch enabled 1 : "+value);
        if ( value == true ) {
            // the torch is set on the UI thread
            ResolveObjectsResult ret = UnityCaptureResolveObjects();
            ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {

                    UnityCamera_SetTorchEnabledImpl(true);

                }
            }));
        } else if ( value == false ){

            ResolveObjectsResult ret = UnityCaptureResolveObjects();
            ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    UnityCamera_SetTorchEnabledImpl(false);
                }
            }));
        }
    }

    /**
     * Works on the calling thread: on writes FLASH_MODE_TORCH and off writes FLASH_MODE_OFF, but
     * neither is written unless the camera lists FLASH_MODE_TORCH among its flash modes. Without
     * that entry only a warning is logged, for both on and off.
     */
    public static void UnityCamera_SetTorchEnabledImpl(boolean value){

        if ( verbose ) Log.d("Unity","BrasaLix: setting torch enabled 2 : "+value);

        ResolveObjectsResult ret = UnityCaptureResolveObjects();

        Camera.Parameters params = ret.camera.getParameters();

        // supported flash modes
        boolean supported = false;

        // getSupportedFlashModes returns null on cameras without flash, so this check keeps
        // contains from being called on null.
        if ( params.getSupportedFlashModes() != null ) {

            if (params.getSupportedFlashModes().contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
                if ( verbose ) Log.d("Unity", "BrasaLix: FLASH_MODE_TORCH supported.");
                supported = true;
            }
        }

        // apply the camera parameters on or off
        if ( supported == true ){

            if ( value == true ){
                if ( verbose ) Log.d("Unity","BrasaLix: turning torch on");
                params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                ret.camera.setParameters(params);
            } else {
                if ( verbose ) Log.d("Unity","BrasaLix: turning torch off");
                params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                ret.camera.setParameters(params);
            }
        } else{
            // warning torch is not supported
            Log.d("Unity","BrasaLix: Warning Torch not supported");
        }



    }

    /**
     * enum CamFlashMode { Off=0, On=1, Auto=2}
     */
    public static int UnityCamera_GetFlashMode(){

        // parse string into int flash mode
        int flashModeValue = 0;

        // Maps the camera's flash mode string to 0 off, 1 on or 2 auto; the result starts at 0, so
        // a null or unrecognised mode also yields 0.
        ResolveObjectsResult ret = UnityCaptureResolveObjects();


        Camera.Parameters p = ret.camera.getParameters();
        String flashMode = p.getFlashMode();

        // The tests run in order off, on, auto, torch, each by case-insensitive equality or
        // substring, so the first match decides. A null mode stays 0, "torch" contains none of
        // off, on or auto and reaches its own branch, and a mode such as "red-eye" matches
        // nothing, is logged and also gives 0.
        if ( flashMode == null ){
            // null means off?
        } else

        if ( flashMode.equalsIgnoreCase( android.hardware.Camera.Parameters.FLASH_MODE_OFF.toLowerCase() ) ||
             flashMode.equalsIgnoreCase(android.hardware.Camera.Parameters.FLASH_MODE_OFF) ||
             flashMode.toLowerCase().contains("off") ){

            flashModeValue = 0;

        } else if ( flashMode.equalsIgnoreCase( android.hardware.Camera.Parameters.FLASH_MODE_ON.toLowerCase() ) ||
                    flashMode.equalsIgnoreCase(android.hardware.Camera.Parameters.FLASH_MODE_ON) ||
                    flashMode.toLowerCase().contains("on") ){

            flashModeValue = 1;

        } else if ( flashMode.equalsIgnoreCase( android.hardware.Camera.Parameters.FLASH_MODE_AUTO.toLowerCase() ) ||
                    flashMode.equalsIgnoreCase(android.hardware.Camera.Parameters.FLASH_MODE_AUTO) ||
                    flashMode.toLowerCase().contains("auto") ){

            flashModeValue = 2;

        } else if ( flashMode.equalsIgnoreCase( android.hardware.Camera.Parameters.FLASH_MODE_TORCH.toLowerCase() ) ){
            // Torch is reported as 0 here; UnityCamera_IsTorchEnabled is the method that reports
            // torch.
            flashModeValue = 0;
        } else {

            Log.d("Unity","BrasaLix: unexpected flash mode: ->"+flashMode+"<-");
        }


        return flashModeValue;

    }


    /**
     * Joins the supported flash mode names with commas, so off, auto and torch give
     * "off,auto,torch"; a null or empty list gives an empty result.
     */
    public static String Android_GetSupportedFlashModeNames(){

        ResolveObjectsResult resolveCam = UnityCaptureResolveObjects();
        Camera.Parameters params = resolveCam.camera.getParameters();

        String ret = "";
        if ( params.getSupportedFlashModes()!= null && params.getSupportedFlashModes().size() > 0 ){

            for ( String mode : params.getSupportedFlashModes() ) {
                ret += (ret!=""?",":"") + mode;
            }
        }

        return ret;
    }

    /**
     * Returns 1 when the current flash mode names torch and 0 otherwise, including when the mode
     * is null.
     */
    public static int UnityCamera_IsTorchEnabled(){

        int ret = 0;

        ResolveObjectsResult resolveCam = UnityCaptureResolveObjects();

        Camera.Parameters p = resolveCam.camera.getParameters();
        String flashMode = p.getFlashMode();



        if ( flashMode!= null ){



            boolean result = false;

            // Any one test is enough: "torch" in any letter case passes the equalsIgnoreCase test,
            // and the substring tests also accept longer names that contain "orch".
            if ( flashMode == android.hardware.Camera.Parameters.FLASH_MODE_TORCH ||
                    flashMode.equalsIgnoreCase(android.hardware.Camera.Parameters.FLASH_MODE_TORCH) ||
                    flashMode.contains("torch") ||
                    flashMode.contains("orch")
                    ) {

                if ( verbose ) Log.d("Unity","BrasaLix : Setting torchmode to enabled.");
                result = true;
            }

            if ( verbose ) Log.d("Unity","BrasaLix : current torchmode = "+flashMode+" UnityCamera_IsTorchEnabled="+result);

            if ( result == false ) ret = 0;
            else ret = 1;
        }


        return ret;
    }

    /**
     * Torch support means FLASH_MODE_TORCH is listed among the supported flash modes; a null or
     * empty list gives false. UnityCamera_SetTorchEnabledImpl applies the same test before
     * switching.
     */
    public static boolean UnityCamera_HasTorch(){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();


        Camera.Parameters params = ret.camera.getParameters();

        // supported flash modes
        boolean supported = false;

        if ( params.getSupportedFlashModes() != null )
        if ( params.getSupportedFlashModes().size() > 0 ) {

            if (params.getSupportedFlashModes().contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
                supported = true;
            }
        }
        if ( verbose ) Log.d("Unity","BrasaLix : UnityCamera_HasTorch = "+supported);
        return supported;


    }



    /**
     * A null focus mode list gives false; these three modes are the ones
     * UnityCaptureEnableAutofocusImpl chooses among.
     */
    public static boolean UnityCapture_IsFocusSupported()
    {
        ResolveObjectsResult ret = UnityCaptureResolveObjects();

        Camera.Parameters params = ret.camera.getParameters();

        boolean supported = false;

        if ( params.getSupportedFocusModes() != null ) {

            // Any one of auto, continuous picture or continuous video counts as focus support.
            if ( params.getSupportedFocusModes().contains( android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) ){
                supported = true;
            }

            if ( params.getSupportedFocusModes().contains( android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) ){
                supported = true;
            }

            if ( params.getSupportedFocusModes().contains( android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO ) ){
                supported = true;
            }

        }

        return supported;
    }



    /**
     * Adds one entry to dict under str_name, shaped as name, value and avail, where avail is a
     * JSON array of the given strings and is empty when available is null. Any exception is logged
     * before dict.put runs, so dict is left unchanged; putting a name already present replaces the
     * earlier entry.
     */
    static void CreatePropertyAsJSONObject(JSONObject dict, String str_name, String str_value, String[] available){
        try{
            // create json object for individual field
            JSONObject j_obj = new JSONObject();
            j_obj.put("name",str_name); // <- this is just for debugging ( you could comment it out )
            j_obj.put("value", str_value);

            // create json string array of available values
            JSONArray avail = new JSONArray();
            if ( available != null ){
                for( String str : available ){
                    avail.put(str);
                }
            }
            // append the available JSONArray to the resulting object
            j_obj.put("avail",avail);

            dict.put(str_name, j_obj );
        }catch( JSONException e){
            Log.d("Unity","BrasaLix: JSONException:"+e.toString());
        }catch(Exception e){
            Log.d("Unity","BrasaLix: Exception:"+e.toString());
        }
    }

    /**
     * Same as the array overload but takes a List, the form in which the Camera.Parameters getters
     * return supported values.
     */
    static void CreatePropertyAsJSONObject(JSONObject dict, String str_name, String str_value, List<String> available){
        try{
            // create json object for individual field
            JSONObject j_obj = new JSONObject();
            j_obj.put("name",str_name); // <- this is just for debugging ( you could comment it out )
            j_obj.put("value", str_value);

            // create json string array of available values
            JSONArray avail = new JSONArray();
            if ( available != null ){
                for( String str : available ){
                    avail.put(str);
                }
            }
            // append the available JSONArray to the resulting object
            j_obj.put("avail",avail);

            dict.put(str_name, j_obj );
        }catch( JSONException e){
            Log.d("Unity","BrasaLix: JSONException:"+e.toString());
        }catch(Exception e){
            Log.d("Unity","BrasaLix: Exception:"+e.toString());
        }
    }

    /**
     * Returns the camera properties as a JSON string.
     */
    public static String UnityCamera_GetProperties(){


        // Builds one JSON entry per property; for example VideoStabilization becomes an object
        // with name "VideoStabilization", value "false" and avail ["true"].
        JSONObject objret = new JSONObject();

            ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();

            // For the boolean properties the avail array holds one string, the supported flag,
            // rather than a list of choices.
            CreatePropertyAsJSONObject(objret, "VideoStabilization", params.getVideoStabilization()+"", new String[]{params.isVideoStabilizationSupported()+""});
            CreatePropertyAsJSONObject(objret, "ColorEffect", params.getColorEffect()+"", params.getSupportedColorEffects());
            CreatePropertyAsJSONObject(objret, "FocusModes", params.getFocusMode()+"", params.getSupportedFocusModes());
            // Concatenating with an empty string turns a null value into the text "null".
            CreatePropertyAsJSONObject(objret, "SupportedFlashModes", params.getFlashMode()+"", params.getSupportedFlashModes());
            CreatePropertyAsJSONObject(objret, "Antibanding", params.getAntibanding()+"", params.getSupportedAntibanding());

            String[] AutoExposureLock_availVals = new String[]{params.isAutoExposureLockSupported()+""};

            CreatePropertyAsJSONObject(objret, "AutoExposureLock", params.getAutoExposureLock()+"", AutoExposureLock_availVals );

            String[] AutoWhiteBalanceLock_availVals = new String[]{params.isAutoWhiteBalanceLockSupported()+""};

            CreatePropertyAsJSONObject(objret, "AutoWhiteBalanceLock", params.getAutoWhiteBalanceLock()+"", AutoWhiteBalanceLock_availVals );


            // Supported preview sizes become "WxH" strings such as "1280x720", and the current
            // preview size uses the same form.
            List<String> supported_preview_sizes = new ArrayList();
            for ( Camera.Size sz : params.getSupportedPreviewSizes() ){
                supported_preview_sizes.add( sz.width+"x"+sz.height );
            }

            CreatePropertyAsJSONObject(objret, "PreviewSizes", params.getPreviewSize().width+"x"+params.getPreviewSize().height, supported_preview_sizes.toArray(new String[0]) );

            // These two calls repeat keys written above, so their entries replace the earlier
            // Antibanding and FocusModes entries, and they pass the raw value instead of the
            // concatenated string.
            CreatePropertyAsJSONObject(objret, "Antibanding", params.getAntibanding(), params.getSupportedAntibanding() );

            CreatePropertyAsJSONObject(objret, "FocusModes", params.getFocusMode(), params.getSupportedFocusModes() );

        return objret.toString();
    }


    /**
     * Returns true if the given flash mode ( 0 off, 1 on, 2 auto ) is supported
     */
    public static boolean UnityCamera_GetFlashModeSupported(int mode){
        boolean supported = false;

        ResolveObjectsResult ret = UnityCaptureResolveObjects();


        // Classifies every supported mode and then answers for the requested one; mode codes are 0
        // off, 1 on and 2 auto.
        Camera.Parameters params = ret.camera.getParameters();

        // supported flash modes
        boolean hasOn = false;
        boolean hasOff = false;
        boolean hasAuto = false;

        // Each mode lands in one class by the first substring match in the order on, off, auto, so
        // a name containing "on" counts as on even if it also contains "auto". Torch and unmatched
        // names set no flag.
        if ( params.getSupportedFlashModes() != null )
        if ( params.getSupportedFlashModes().size() > 0 ) {


            for( String flashMode : params.getSupportedFlashModes() ){

                if ( dbg ) Log.d("Unity","BrasaLix: Supported flashmode :"+flashMode);

                if ( flashMode == "on" || flashMode.toLowerCase().contains("on") ) {
                    hasOn = true;
                } else
                if ( flashMode == "off" || flashMode.toLowerCase().contains("off") ) {
                    hasOff = true;
                } else

                if ( flashMode == "auto" || flashMode.toLowerCase().contains("auto") ) {
                    hasAuto = true;
                }else

                if ( flashMode == "torch" || flashMode.toLowerCase().contains("torch") ) {
                }

            }
        }

        if ( dbg ) Log.d("Unity","BrasaLix : off="+hasOff+" on="+hasOn+" auto="+hasAuto);

        // off 0
        // on 1
        // auto 2
        if ( mode == 0 ){
            // Codes outside 0..2 are logged and reported as unsupported.
            supported = hasOff;
        } else if ( mode == 1 ){
            supported = hasOn;
        } else if ( mode == 2 ){
            supported = hasAuto;
        } else
        {
            Log.d("Unity","BrasaLix: Error checking if unknown flash mode is supportd : "+mode);
            supported = false;
        }

        return supported;
    }

    // Set the Unity camera Flash mode
    public static void UnityCamera_SetFlashMode(int value){

        // smode only labels the log line; values other than 0, 1 and 2 keep "?".
        String smode = "?";
        if ( value == 0 ) smode = "Off";
        if ( value == 1 ) smode = "On";
        if ( value == 2 ) smode = "Auto";

        Log.d("Unity","BrasaLix: Native, Setting flash mode = "+value + " ( "+smode+" ) ");

        // Each valid value posts UnityCamera_SetFlashModeImpl with that value to the UI thread,
        // and this call returns before the mode is set; an invalid value is only logged.
        if ( value == 0 ){
            ResolveObjectsResult ret = UnityCaptureResolveObjects();
            ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    UnityCamera_SetFlashModeImpl(0);
                }
            }));
        }else
        if ( value == 1 ){
            ResolveObjectsResult ret = UnityCaptureResolveObjects();
            ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    UnityCamera_SetFlashModeImpl(1);
                }
            }));
        }
        else
        if ( value == 2 ){
            ResolveObjectsResult ret = UnityCaptureResolveObjects();
            ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    UnityCamera_SetFlashModeImpl(2);
                }
            }));
        }
        else{
            Log.d("Unity","BrasaLix: Error unknown flash mode : "+value);
        }

    }

    /**
     * Resolves the camera again, classifies its supported modes as
     * UnityCamera_GetFlashModeSupported does, and writes FLASH_MODE_OFF, FLASH_MODE_ON or
     * FLASH_MODE_AUTO only when a supported mode of that class exists. Otherwise nothing is
     * written and an error is logged; a camera listing off and torch accepts 0 but rejects 1 and
     * 2.
     */
    public static void UnityCamera_SetFlashModeImpl(int value){


        ResolveObjectsResult ret = UnityCaptureResolveObjects();


        Camera.Parameters params = ret.camera.getParameters();

        // supported flash modes
        boolean hasOn = false;
        boolean hasOff = false;
        boolean hasAuto = false;

        String smode = "?";
        if ( value == 0 ) smode = "Off";
        if ( value == 1 ) smode = "On";
        if ( value == 2 ) smode = "Auto";

        Log.d("Unity","BrasaLix: Native, Setting flash mode = "+value + " ( "+smode+" ) ");

        if ( params.getSupportedFlashModes() != null )
        if ( params.getSupportedFlashModes().size() > 0 ) {


            for( String flashMode : params.getSupportedFlashModes() ){

                Log.d("Unity","BrasaLix: Supported flashmode :"+flashMode + " android.hardware.Camera.Parameters.FLASH_MODE_ON = on");




                if ( flashMode == "on" || flashMode.toLowerCase().contains("on") ) {
                    hasOn = true;
                } else
                if ( flashMode == "off" || flashMode.toLowerCase().contains("off") ) {
                    hasOff = true;
                } else

                if ( flashMode == "auto" || flashMode.toLowerCase().contains("auto") ) {
                    hasAuto = true;
                }else

                if ( flashMode == "torch" || flashMode.toLowerCase().contains("torch") ) {
                }

            }
        }else{
            Log.d("Unity","BrasaLix: No supported flash modes");
        }

        if (  value == 0  && hasOff == true ){
            params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
            ret.camera.setParameters(params);
        }else if( value == 1 && hasOn == true ){
            params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_ON);
            ret.camera.setParameters(params);
        }else if( value == 2 && hasAuto == true ){
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            ret.camera.setParameters(params);
        }else{
            Log.d("Unity","CameraCapureKit: Error invalid flash mode  : "+value);
        }

        if ( verbose ) Log.d("Unity","BrasaLix: Applying Camera parameters");

    }

    /**
     * Starts a single autofocus run, and only when the camera is already in FOCUS_MODE_AUTO; in
     * any other mode it just logs when verbose is set. The run is posted to the UI thread, so this
     * returns before focusing starts and the outcome only reaches the callback's log.
     */
    public static void UnityCaptureAutofocus()
    {
        ResolveObjectsResult ret = UnityCaptureResolveObjects();

        Camera.Parameters params = ret.camera.getParameters();
        // This is the same auto test as in UnityCapture_IsFocusSupported. Without auto focus, the
        // method returns before anything is posted to the UI thread.
        if ( params.getSupportedFocusModes().contains( android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) == false  ){
            Log.d("Unity","BrasaLix: autofocus not available");
            return;
        }

        // resolved latest
        ret = UnityCaptureResolveObjects();

        // The camera is resolved again, so the focus mode is read from a freshly fetched
        // Parameters object.
        String focusMode = ret.camera.getParameters().getFocusMode();

        // check if the focus mode is auto
        if ( !android.hardware.Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) ){
            if (verbose) {
                Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not set.");
            }
        } else {

            ResolveObjectsResult resolveObjectsResult = UnityCaptureResolveObjects();
            resolveObjectsResult.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    if (verbose) {
                        Log.d("Unity", "BrasaLix: run(OnUiThread)");
                    }
                    // Resolve the camera decvice and trigger from the UI thread.
                    ResolveObjectsResult resolveObjectsResult = UnityCaptureResolveObjects();
                    // The camera used is the one resolved inside the UI-thread task, and the
                    // callback only logs the success flag.
                    resolveObjectsResult.camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (verbose) {
                                Log.d("Unity", "BrasaLix: AutoFocus Callback ok=" + success);
                            }
                        }
                    });
                }
            }));
        }
    }

    /**
     * Holds the latest JPEG bytes from jpegCallback until UnityCamera_PopCapturedPicture or
     * UnityCamera_StartPreview sets it back to null.
     */
    public static byte[] _capturedPicture;
    /**
     * Size chosen for the latest capture, set by UnityCamera_TakePicture before the shot and read
     * by the two getters; 0 until the first capture.
     */
    static int lastCaptureWidth = 0;
    static int lastCaptureHeight=0;

    /**
     * Shared by every capture: reset with the caller's id at the start of UnityCamera_TakePicture
     * and called from jpegCallback with the result.
     */
    static PlayerCallback cbTakePicture = new PlayerCallback();
    /**
     * Start time in milliseconds of the latest capture, used only for the durations the callbacks
     * log.
     */
    static long tsTakePicture = 0;

    /**
     * Raw picture callback handed to takePicture; it logs the elapsed time and keeps no data.
     */
    static Camera.PictureCallback rawCallback = new Camera.PictureCallback(){

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // Whole seconds, truncated by integer division, so 2500 ms gives 2.
            long durUntilTakePictureReturned = (System.currentTimeMillis() - tsTakePicture) / 1000;

            Log.d("Unity","BrasaLix: Take Photo - Raw Callback ( jpeg ); dur="+durUntilTakePictureReturned+" secs");
            return;
        }
    };

    /**
     * Stores the image bytes and signals success, or signals failure with a message when data is
     * null; on failure any earlier _capturedPicture stays as it was.
     */
    static Camera.PictureCallback jpegCallback = new Camera.PictureCallback(){

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            long durUntilTakePictureReturned = (System.currentTimeMillis() - tsTakePicture) / 1000;

            Log.d("Unity","BrasaLix: Take Photo - JPEG Callback ( jpeg ); dur="+durUntilTakePictureReturned+" secs");
            if ( data == null ){
                cbTakePicture.Call(false,"failed to capture image");
                return;
            }else
            {
                _capturedPicture = data;
            }
            // The bytes are stored before this call, so they are in place when success is
            // signalled.
            cbTakePicture.Call(true);
        }
    };


    /**
     * Starts a capture and returns without waiting; the result arrives later through jpegCallback.
     * Before shooting it sets JPEG quality 50 and the supported picture size whose area is closest
     * to the preview area, and records that size in lastCaptureWidth and lastCaptureHeight.
     */
    public static void UnityCamera_TakePicture( String cbid ){
        Log.d("Unity","BrasaLix: UnityCamera_TakePicture.");



        // The timestamp and callback reset come before takePicture, so the callbacks see this
        // capture's values.
        tsTakePicture = System.currentTimeMillis();
        cbTakePicture.Reset(cbid);


        Camera cam = UnityCaptureResolveObjects().camera;

        Camera.Parameters params = cam.getParameters();
        // changed is set to true and never altered, so the parameters are written on every
        // capture.
        boolean changed = true;



        Log.d("Unity","BrasaLix: setting JPEG quality to 50, last captured Picture Size = "+lastCaptureWidth+" , "+lastCaptureHeight);
        params.setJpegQuality(50);

        Camera.Size psize = params.getPreviewSize();

        Log.d("Unity","BrasaLix: Preview Size : "+psize.width+", "+psize.height);
        List<Camera.Size> sizeList = params.getSupportedPictureSizes();

        float smallestDiff = 9999999;
        // The search starts from the current picture size, so with an empty list, or with every
        // size more than 9999999 pixels away in area, the current size is kept instead of null.
        Camera.Size setSize = params.getPictureSize();
        for( int i = 0; i < sizeList.size(); i++ ){

            Camera.Size test = sizeList.get(i);

            Log.d("Unity","BrasaLix: Supported Picture Size : "+test.width+", "+test.height);

            // Example: a 1280x720 preview is 921600 pixels; among 1920x1080 (diff 1152000),
            // 1280x720 (diff 0) and 640x480 (diff 614400), 1280x720 wins.
            float diff = test.width*test.height - psize.width*psize.height;
            if ( diff < 0 ) diff *= -1;
            if ( diff < smallestDiff )
            {
                smallestDiff = diff;
                setSize = test;
            }

        }
        Log.d("Unity","BrasaLix: Final Picture Size : "+setSize.width+", "+setSize.height);
        params.setPictureSize(setSize.width,setSize.height);

        // Recorded before setParameters, so these hold the chosen size even when applying the
        // parameters fails and is caught below.
        lastCaptureWidth = setSize.width;
        lastCaptureHeight = setSize.height;


        if ( changed ) {
            Log.d("Unity","BrasaLix: Updating Camera Parameters");
            try {
                // A failure to apply is logged and the capture still goes ahead with whatever
                // parameters the camera kept.
                cam.setParameters(params);
            }catch(Exception e){
                Log.d("Unity","BrasaLix: Exception setting Camera Parameters. "+e.toString());
            }
        }else{
            Log.d("Unity","BrasaLix: Ignored updating parameters.");
        }

        Log.d("Unity","BrasaLix: Start capturing picture.");

        // take the picture, the result arrives in jpegCallback
        cam.takePicture(null, rawCallback, jpegCallback);

        // The call has returned by this point; the picture itself comes only through the
        // callbacks.
        Log.d("Unity","BrasaLix: Waiting for picture to be captured.");


    }


    /**
     * Hands over the stored JPEG bytes and clears the field so the same picture is not returned
     * twice. It must follow a successful capture: the log line reads _capturedPicture.length, so a
     * null field throws NullPointerException.
     */
    public static byte[] UnityCamera_PopCapturedPicture(){
        Log.d("Unity","BrasaLix: UnityCamera_PopCapturedPicture, returning : "+_capturedPicture.length+" bytes");
        byte[] tmp = _capturedPicture;
        _capturedPicture=null;
        return tmp;
    }

    /**
     * Width of the picture size chosen by the latest UnityCamera_TakePicture, or 0 before any
     * capture.
     */
    static int UnityCamera_GetLastCapturedWidth(){
        return lastCaptureWidth;
    }

    /**
     * Height of the picture size chosen by the latest UnityCamera_TakePicture, or 0 before any
     * capture.
     */
    static int UnityCamera_GetLastCapturedHeight(){
        return lastCaptureHeight;
    }


    /**
     * Drops any picture bytes not yet popped, then restarts the preview on the currently resolved
     * camera, on the calling thread.
     */
    public static void UnityCamera_StartPreview(){
        Log.d("Unity","BrasaLix: start Preview");

        ResolveObjectsResult ret = null;
        _capturedPicture = null;

        // refresh video after taking a picture
        ret = UnityCaptureResolveObjects();
        ret.camera.startPreview();
    }

    /**
     * For 0, 1 and 2 posts UnityCaptureEnableAutofocusImpl to the UI thread with that preference;
     * the three branches are identical apart from the value. Any other value does nothing, not
     * even a log line.
     */
    public static void UnityCaptureEnableAutofocus( final int preferFocusMode )
    {
        Log.d("Unity","BrasaLix: enableAutofocus; preferFocusMode = "+preferFocusMode);

        if ( preferFocusMode == 0 )
        {
            ResolveObjectsResult ret = UnityCaptureResolveObjects();
            ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {

                    if ( verbose ) Log.d("Unity","BrasaLix: run(OnUiThread)");

                    // resolved latest
                    ResolveObjectsResult ret = UnityCaptureResolveObjects();

                    // The camera is resolved again on the UI thread when the task runs, not taken
                    // from the outer lookup.
                    UnityCaptureEnableAutofocusImpl( ret.camera, preferFocusMode );
                }
            }));
        } else
        if ( preferFocusMode == 1 )
        {
            ResolveObjectsResult ret = UnityCaptureResolveObjects();
            ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {

                    if ( verbose ) Log.d("Unity","BrasaLix: run(OnUiThread)");

                    // resolved latest
                    ResolveObjectsResult ret = UnityCaptureResolveObjects();

                    UnityCaptureEnableAutofocusImpl( ret.camera, preferFocusMode );
                }
            }));
        }
        else if ( preferFocusMode == 2 )
        {
            ResolveObjectsResult ret = UnityCaptureResolveObjects();
            ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {

                    if ( verbose ) Log.d("Unity","BrasaLix: run(OnUiThread)");

                    // resolved latest
                    ResolveObjectsResult ret = UnityCaptureResolveObjects();

                    UnityCaptureEnableAutofocusImpl( ret.camera, preferFocusMode );
                }
            }));
        }
    }
    /**
     * Chooses a focus mode by a fixed fallback order per preference, taking the first one the
     * camera lists: 0 tries auto, continuous picture, continuous video; 1 tries continuous
     * picture, auto, continuous video; 2 tries continuous video, continuous picture, auto. It also
     * enables video stabilization when supported, logs effects and flash modes, applies everything
     * in one setParameters call, and only then starts autofocus if auto was chosen. Other
     * preferences change no focus mode but still apply the rest.
     */
    public static void UnityCaptureEnableAutofocusImpl( Camera cam, int preferFocusMode )
    {
        Camera.Parameters params = cam.getParameters();


        // Set once a mode is chosen, so the later steps in the order are skipped.
        boolean autofocusEnabled = false;
        // True only when FOCUS_MODE_AUTO is chosen; the continuous modes get no autoFocus call.
        boolean needToStartAutofocus = false;

        // prefer autofocus, this is equivalent to Camera.Parameters.FOCUS_MODE_AUTO
        if ( preferFocusMode == 0 ) {

            Log.d("Unity", "BrasaLix: Prefer autofocus : FOCUS_MODE_AUTO");

            // 1. try auto ( local auto focus mode, involves the tap to focus callback )
            if (!autofocusEnabled) {
                // The supported focus modes are fetched again at each step, and each contains test
                // decides one step of the order.
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
                    autofocusEnabled = true;

                    // only do this if the auto focus mode is auto itself
                    needToStartAutofocus = true;
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO turned on");
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not available");
                }
            }

            // 2. user continuous picture ( don't use it )
            if (!autofocusEnabled) {
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE turned on");
                    autofocusEnabled = true;
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE not available");
                }
            }
            // 3. Use continuous video if there is no auto mode
            if (!autofocusEnabled) {
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO turned on");
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO not available");
                }
            }

        } else if ( preferFocusMode == 1  )
        {

            Log.d("Unity", "BrasaLix: Prefer autofocus : FOCUS_MODE_CONTINUOUS_PICTURE");

            // 1. user continuous picture ( don't use it )
            if (!autofocusEnabled) {
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE turned on");
                    autofocusEnabled = true;
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE not available");
                }
            }


            // 2. try auto ( local auto focus mode, involves the tap to focus callback )
            if (!autofocusEnabled) {
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
                    autofocusEnabled = true;

                    // only do this if the auto focus mode is auto itself
                    needToStartAutofocus = true;
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO turned on");
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not available");
                }
            }

            // 3. Use continuous video if there is no auto mode
            if (!autofocusEnabled) {
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO turned on");
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO not available");
                }
            }

        } else if ( preferFocusMode == 2 )
        {
            Log.d("Unity", "BrasaLix: Prefer autofocus : FOCUS_MODE_CONTINUOUS_VIDEO");

            // 1. user continuous video
            if (!autofocusEnabled) {
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    autofocusEnabled = true;
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO turned on");
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO not available");
                }
            }


            // 2. try pucture ( don't use it )
            if (!autofocusEnabled) {
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE turned on");
                    autofocusEnabled = true;
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE not available");
                }
            }


            // 3. try auto ( local auto focus mode, involves the tap to focus callback )
            if (!autofocusEnabled) {
                // Last step for preference 2; autofocusEnabled is not set here because no later
                // step remains to skip.
                if (params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);

                    // only do this if the auto focus mode is auto itself
                    needToStartAutofocus = true;
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO turned on");
                } else {
                    Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not available");
                }
            }



        }



        // Stabilization is turned on whenever supported, whatever focus preference was given.
        if ( params.isVideoStabilizationSupported() ){
            params.setVideoStabilization(true);
            Log.d("Unity","BrasaLix: VideoStabilization turned on.");
        } else {
            Log.d("Unity","BrasaLix: VideoStabilization not supported.");
        }

        boolean monoColorSupported = false;

        // Effects are only logged here; the color effect is not changed.
        List<String> effects = params.getSupportedColorEffects();
        if ( effects != null && effects.size() > 0 ){

            for( String effect : effects ){

                Log.d("Unity","BrasaLix: Supported effect :"+effect);


                if ( effect.equalsIgnoreCase(android.hardware.Camera.Parameters.EFFECT_MONO) ){
                    monoColorSupported = true;
                }
            }
        } else {
            Log.d("Unity","BrasaLix: No supported effects");
        }


        if ( params.getSupportedFlashModes() != null )
        if ( params.getSupportedFlashModes().size() > 0 ) {


            for( String flashMode : params.getSupportedFlashModes() ){

                Log.d("Unity","BrasaLix: Supported flashmode :"+flashMode);
            }
        }else{
            Log.d("Unity","BrasaLix: No supported flash modes");
        }


        Log.d("Unity","BrasaLix: Applying Camera parameters");
        // The parameters are applied before autoFocus below, so the run happens with
        // FOCUS_MODE_AUTO already set.
        cam.setParameters(params);

        // The callback only logs the success flag.
        if ( needToStartAutofocus ) {
            cam.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera c) {
                    Log.d("Unity", "BrasaLix: AutoFocus Callback ok=" + success);
                }
            });
        }
    }


    /**
     * Writes an ISO value under the key the camera reports, after checking it against the list
     * from UnityCamera_GetSupportedISOValues; an unlisted value, or a camera with no ISO key, is
     * logged and nothing is written.
     */
    public static void UnityCamera_SetISO(String newValue){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();

        // flatten() gives the parameters as key=value pairs joined by semicolons, so a substring
        // test shows which values key the camera reports. The first match in this order picks the
        // key that is written. nv-picture-iso-values comes first, as it contains "iso-values".
        String flat = params.flatten();
        String iso_keyword = null;
        if (flat.contains("nv-picture-iso-values")) {
            iso_keyword = "nv-picture-iso";
        } else if (flat.contains("iso-values")) {
            iso_keyword = "iso";
        } else if (flat.contains("iso-mode-values")) {
            iso_keyword = "iso";
        } else if (flat.contains("iso-speed-values")) {
            iso_keyword = "iso-speed";
        }

        if ( iso_keyword != null ){

            // The list comes from a second lookup and is split on commas: "auto,100,200,400" gives
            // four entries, so "200" passes and "250" is rejected.
            String strSupportedIsoValues = UnityCamera_GetSupportedISOValues();

            // trying to check of the users passed value is found inside the supported iso values.
            ArrayList<String> supportedIsoValues = new ArrayList<String>(Arrays.asList(strSupportedIsoValues.split(",")));
            boolean exists = false;
            for ( String val : supportedIsoValues ){
                // The match is exact, so newValue, written as given, is always a listed entry.
                if ( val.equals(newValue) ){
                    exists = true;
                    break;
                }
            }
            if ( !exists ){
                Log.d("Unity","BrasaLix: failed to set ISO, the value "+newValue+" is not supported. ( "+strSupportedIsoValues+" )");
                return;
            }


            // we found it
            params.set(iso_keyword, newValue);

            // The value is written as given under the chosen key, for example "200" under "iso",
            // and then applied.
            ret.camera.setParameters(params);
        }else{
            Log.d("Unity","BrasaLix: It looks like there was no support for iso on the device.");
        }

    }

    /**
     * returns empty string if not supported, else returns the current iso value
     */
    public static String UnityCamera_GetISO()
    {
        String ret = "";

        ResolveObjectsResult resolveResult = UnityCaptureResolveObjects();
        Camera.Parameters params = resolveResult.camera.getParameters();

        // Same key choice as UnityCamera_SetISO; the current value is read under that key, and the
        // result stays empty when no ISO key is found.
        String flat = params.flatten();
        String iso_keyword = null;
        if (flat.contains("nv-picture-iso-values")) {
            iso_keyword = "nv-picture-iso";
        } else if (flat.contains("iso-values")) {
            iso_keyword = "iso";
        } else if (flat.contains("iso-mode-values")) {
            iso_keyword = "iso";
        } else if (flat.contains("iso-speed-values")) {
            iso_keyword = "iso-speed";
        }
        if ( iso_keyword != null ){
            ret = params.get(iso_keyword);
        }

        return ret;
    }

    /**
     * Returns a comma delimited list of supported iso values ( or an empty string if not supported )
     */
    public static String UnityCamera_GetSupportedISOValues(){

        String ret = "";

        ResolveObjectsResult resolveResult = UnityCaptureResolveObjects();
        Camera.Parameters params = resolveResult.camera.getParameters();

        // Picks the values key and its matching value key together, in the same order as the other
        // ISO methods, and returns the camera's raw text for the values key, e.g. "auto,100,200".
        String flat = params.flatten();
        String valuesKeys = null;
        String iso_keyword = null;
        if (flat.contains("nv-picture-iso-values")) {
            valuesKeys = "nv-picture-iso-values";
            iso_keyword = "nv-picture-iso";
        } else if (flat.contains("iso-values")) {
            valuesKeys = "iso-values";
            iso_keyword = "iso";
        } else if (flat.contains("iso-mode-values")) {
            valuesKeys = "iso-mode-values";
            iso_keyword = "iso";
        } else if (flat.contains("iso-speed-values")) {
            valuesKeys = "iso-speed-values";
            iso_keyword = "iso-speed";
        }
        if ( valuesKeys != null  && iso_keyword != null) {

            ret = params.get(valuesKeys);
        }else{
            Log.d("Unity","BrasaLix: It looks like there was no support for iso on the device.");
        }

        return ret;
    }



    /**
     * Writes the lock only when the camera supports it; otherwise logs and leaves the parameters
     * untouched.
     */
    public static void UnityCamera_SetAutoExposureLock( boolean value ){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();
        if ( params.isAutoExposureLockSupported() ) {
            params.setAutoExposureLock(value);
            ret.camera.setParameters(params);
        }else {
            Log.d("Unity","BrasaLix: exposure lock cannot be set becaurse its not supported on the open camera.");
        }

    }

    /**
     * Support is read from a freshly resolved camera on every call.
     */
    public static boolean UnityCamera_IsAutoExposureLockSupported(){
        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();

        return params.isAutoExposureLockSupported();
    }



    // raw values
    public static int UnityCamera_GetMinExposureCompensation(){
        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();

        // The Camera API counts compensation in steps; multiplying by getExposureCompensationStep
        // gives the value in EV.
        return params.getMinExposureCompensation();
    }
    // raw values
    public static int UnityCamera_GetMaxExposureCompensation(){
        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();

        return params.getMaxExposureCompensation();

    }

    /**
     * Note: exposure compensation must be in the range of min and max compensation
     */
    public static void UnityCamera_SetExposureCompensation(int value){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();


        // Clamps to the camera's range before writing: with min -3 and max 3, a request of 5
        // becomes 3 and -4 becomes -3, each with a warning.
        int minVal = params.getMinExposureCompensation();
        int maxVal = params.getMaxExposureCompensation();

        if ( value < minVal ){
            value = minVal;
            Log.d("Unity","BrasaLix:Warning cannot set exposure compensation to something less than "+minVal);
        }
        if ( value > maxVal ){
            value = maxVal;
            Log.d("Unity","BrasaLix:Warning cannot set exposure compensation to something more than "+maxVal);
        }


        // When the camera reports both bounds as 0, any request is clamped to 0 before this write.
        params.setExposureCompensation( value );
        ret.camera.setParameters(params);

    }

    /**
     * Reads CameraInfo for the stored cameraId and returns its canDisableShutterSound flag; any
     * exception gives false.
     */
    public static boolean UnityCamera_CanEnableAndDisableShutterSound(){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();


        boolean result = false;

        try {

            Camera.CameraInfo info = new Camera.CameraInfo();
            // ret.cameraId is 0 whenever a camera was resolved and -1 when it was not.
            Camera.getCameraInfo( ret.cameraId, info );

            if ( info.canDisableShutterSound ) result = true;

        }catch( Exception e ){
            Log.d("Unity", "BrasaLix: Exception getting CameraInfo");
        }

        return result;
    }

    /**
     * Changes the shutter sound only when the camera info says it can be disabled, otherwise logs.
     * Exceptions from getCameraInfo or enableShutterSound are logged and not rethrown.
     */
    public static void UnityCamera_EnableShutterSound( boolean value ){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();

        try {

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( ret.cameraId, info );

            if ( info.canDisableShutterSound ){

                ret.camera.enableShutterSound(value);

            }else{
                Log.d("Unity", "BrasaLix: Cannot enable/disable shutter sound on this camera");
            }


        }catch( Exception e ){
            Log.d("Unity", "BrasaLix: Exception enabling/disabling shutter sound");
        }
    }




    public static void UnityCamera_GetCameraInfo( boolean value ){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo( ret.cameraId, info );

    }



    /**
     * Keeps the last supported size in list order whose area does not exceed the screen area, so
     * the result depends on the camera's list order; if none fits, the first size stays. Example:
     * sizes 640x480, 1280x720, 1920x1080 and a 1280x800 screen (1024000 pixels) let the first two
     * qualify, so 1280x720 is set. An empty list throws IndexOutOfBoundsException at get(0).
     */
    public static void UnityCamera_SetBestPictureSize(int scr_width, int scr_height){
        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();

        List<Camera.Size> sizeList = params.getSupportedPictureSizes();

        Camera.Size bestSize = sizeList.get(0);
        for( int i = 0; i < sizeList.size(); i++ ){

            Camera.Size test = sizeList.get(i);

            Log.d("Unity","BrasaLix: Supported Size : "+test.width+", "+test.height);

            if ( test.width*test.height <= scr_width*scr_height  ){
                bestSize = test;
            }
        }
        Log.d("Unity","BrasaLix: Best Size : "+bestSize.width+", "+bestSize.height);
        params.setPictureSize(bestSize.width, bestSize.height);
        ret.camera.setParameters(params);
    }

    /**
     * Sets the supported preview size whose area is closest to the screen area, with the same
     * strict comparison and 9999999 bound as the picture size searches; with no size inside that
     * bound, the preview size is left as it was.
     */
    public static void UnityCamera_SetPreviewSize(int scr_width, int scr_height){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();

        List<Camera.Size> sizeList = params.getSupportedPreviewSizes();

        float smallestDiff = 9999999;
        Camera.Size setSize = null;
        for( int i = 0; i < sizeList.size(); i++ ){

            Camera.Size test = sizeList.get(i);

            // Example: a 720x1280 screen (921600 pixels) against 1280x720 and 1920x1080 gives
            // diffs 0 and 1152000, so 1280x720 is set.
            float diff = test.width*test.height - scr_width*scr_height;
            if ( diff < 0 ) diff *= -1;
            if ( diff < smallestDiff )
            {
                smallestDiff = diff;
                setSize = test;
            }
        }

        boolean hadSetSize = setSize != null;
        if ( hadSetSize ){
            Log.d("Unity","BrasaLix: Set Preview Size : "+setSize.width+", "+setSize.height+" ( set value based on candidates with similar aspect. ) " );
            params.setPreviewSize(setSize.width,setSize.height);
            ret.camera.setParameters(params);
        }

        ret.camera.setParameters(params);

    }

    /**
     * @param qualityLevel 0 is the lowest ( fastest ) 1 is low, 2 is medium, 3 is high, 4 is the highest ( longest to capture picture )
     *
     */
    public static void UnityCamera_SetPictureQuality(int qualityLevel,boolean setPreview, boolean setPicture){

        ResolveObjectsResult ret = UnityCaptureResolveObjects();
        Camera.Parameters params = ret.camera.getParameters();

        // clamp values to within 0 and 4
        if ( qualityLevel <= 0 ) qualityLevel = 0; // clamp to 0
        // After both lines qualityLevel lies in 0..4; -2 becomes 0 and 7 becomes 4.
        if ( qualityLevel >= 4 ) qualityLevel = 4; // clamp to 4

        List<Camera.Size> sizeList = params.getSupportedPictureSizes();
        // The level picks an index into the supported picture size list, so what each level means
        // depends on the order the camera lists its sizes.
        int totalSizes = sizeList.size();

        // Integer division: 10 sizes give stepAt 2, so levels 0..4 map to indexes 0, 2, 4, 6, 8;
        // with fewer than 4 sizes stepAt is 0 and every level maps to index 0.
        int stepAt = totalSizes / 4;

        int index = stepAt * qualityLevel;

        // True only at level 4 when the count is a multiple of 4, which moves the index to the
        // last size, e.g. 8 sizes give 8 then 7; with an empty list the index becomes -1 and get
        // below throws.
        if ( index >= totalSizes ){
            Log.d("Unity","BrasaLix: Error unsupported index: "+index+" of supporte picture size");
            index = totalSizes - 1;
        }

        Camera.Size sz = sizeList.get(index);

        if ( sz == null )
        {
            Log.d("Unity","CaptureCameraKit: Error unsupported size set");
        }
        else
        {


            // The chosen picture size is used for the preview as well when setPreview is true, and
            // both edits go out in one setParameters call.
            if ( setPreview == true ) {
                Log.d("Unity","BrasaLix: Setting preview size = "+sz.width+", "+sz.height);
                params.setPreviewSize(sz.width, sz.height);
            }
            if ( setPicture == true ) {
                Log.d("Unity","BrasaLix: Setting picture size = "+sz.width+", "+sz.height);
                params.setPictureSize(sz.width, sz.height);
            }

            ret.camera.setParameters(params);
        }
    }



    /**
     * Only writes a log line and changes nothing on the camera.
     */
    public static void UnityCamera_LGFIX_Apply()
    {
        Log.d("Unity","BrasaLix: This is not meant to be called, it's an experimental feature.");
    }
}
