/*
 * Stand-in for the Tencent XG push SDK, which no registry serves and whose push service can't be had
 * here (see README). Only the members that the app calls.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

	static boolean debug;

	public static void enableDebug(Context context, boolean debug) {
		XGPushConfig.debug = debug;
	}
}
