/*
 * Stand-in for the Tencent XG push SDK, which no registry serves and whose push service can't be had
 * here (see README). Only the members that the app calls: registering hands the app this device's
 * token (made once and kept in the app's preferences) through onSuccess, on the main thread.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {

	public static void registerPush(Context context, final XGIOperateCallback callback) {
		SharedPreferences preferences = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
		String token = preferences.getString("token", null);
		if (token == null) {
			// Makes its token locally and never calls onFail, unlike the XG SDK, which gets tokens
			// from its push service.
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("token", token).commit();
		}
		if (XGPushConfig.debug) {
			Log.d("XGPush", "register token " + token);
		}
		final String deviceToken = token;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(deviceToken, 0);
			}
		});
	}
}
