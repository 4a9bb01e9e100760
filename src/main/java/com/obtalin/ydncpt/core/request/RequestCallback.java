/*
 * Receives a request's outcome tagged with its id: parsed data through success, error details
 * through fail.
 */
package com.obtalin.ydncpt.core.request;

public interface RequestCallback {

	public void acceptData(short requestType, Object datas);

	public void success(short requestType, Object datas);

	public void fail(short requestType, Object extraInfos);

}
