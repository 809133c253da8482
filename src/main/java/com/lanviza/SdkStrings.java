package com.lanviza;

/**
 * Names and log texts that the capture code looks up or prints.
 */
public class SdkStrings {

	/**
	 * SurfaceView's field that holds its SurfaceHolder.
	 */
	public static final String SURFACE_HOLDER_FIELD = "mSurfaceHolder";

	/**
	 * The surface class whose holder is wrapped and drawn through an OverlayView.
	 */
	public static final String HOLDER_SURFACE_CLASS = "android.view.SurfaceView";

	/**
	 * Type of the field that holds a view's GL thread queue.
	 */
	public static final String QUEUE_FIELD_TYPE = "java.util.concurrent.ConcurrentLinkedQueue";

	/**
	 * The Unity player's own GL surface, which is no GLSurfaceView.
	 */
	public static final String GL_OVERLAY_SURFACE_CLASS = "com.unity3d.player.UnityGLSurfaceView";

	/**
	 * The tag that marks a view to be reported with its bounds.
	 */
	public static final String MARKED_VIEW_KEY = "lanviza-marked-view";

	public static final String WRAPPING_HOLDER_MESSAGE = "Wrapping the surface holder";
	public static final String WRAPPED_HOLDER_MESSAGE = "Wrapped the surface holder ";
	public static final String BITMAP_ALLOCATION_FAILED_MESSAGE = "Could not allocate the capture bitmap";
}
