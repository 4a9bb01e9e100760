/*
 * Stand-in for the Tencent XG push SDK, which no registry serves and whose push service can't be had
 * here (see README). Only the members that the app calls.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
