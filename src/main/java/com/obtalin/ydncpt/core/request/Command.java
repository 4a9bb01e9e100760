/*
 * Groups one request's mission id, its parameters, a cancel flag and the callback that receives
 * its result.
 */
package com.obtalin.ydncpt.core.request;

public class Command {
	//引用RequestDistribute的Mission
	public short missionId = -1;
	//Activity的参数
	public Object[] params;
	//是否已取消
	public boolean isCancel = false;
	
	public RequestCallback callback;
}
