package com.lanviza;

/**
 * SDK related constants
 */
public class SdkConstants {

	/**
	 * Log tag used by the SDK's log calls.
	 */
	public static final String TAG = "TESTFAIRYSDK";

	/**
	 * Identifying constants for this SDK build.
	 */
	public static final String SDK_NAME = "SDK-TEST";
	public static final String BUILD_ID = "20160720-d6f91f1";

	/**
	 * LanviZa User-Agent string.
	 */
	public static final String AGENT_NAME = "LanviZa-Agent-20160720-d6f91f1";

	/**
	 * Current client SDK version
	 */
	public final static String VERSION = "1.3.2";

}
