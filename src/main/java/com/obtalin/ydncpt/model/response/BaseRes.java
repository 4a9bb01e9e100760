/*
 * Read-only numeric reply code; with no setter, only reflection sets it, otherwise it stays 0.
 */
package com.obtalin.ydncpt.model.response;

public class BaseRes {
	private int code;

	public int getCode() {
		return code;
	}
}
