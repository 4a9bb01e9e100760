/*
 * Keeps the title and access token in the app-private SharedPreferences file named by NAME. The
 * keys TITLE and ACCESSTOKEN are public so that readers can use the same keys.
 */
package com.obtalin.ydncpt.common;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalData {

	private static final String NAME = "ydncpt";

	public static final String TITLE = "title";

	public static final String ACCESSTOKEN = "accesstoken";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/*
	 * 保存标题
	 */
	public static void saveTitle(Context context, String title) {
		// commit() writes synchronously, so the value is stored by the time the call returns.
		preferences(context).edit().putString(TITLE, title).commit();
	}

	/*
	 * 保存accesstoken
	 */
	public static void saveAccesstoken(Context context, String accesstoken) {
		preferences(context).edit().putString(ACCESSTOKEN, accesstoken).commit();
	}

	/*
	 * 删除accesstoken
	 */
	public static void delAccesstoken(Context context) {
		preferences(context).edit().remove(ACCESSTOKEN).commit();
	}
}
