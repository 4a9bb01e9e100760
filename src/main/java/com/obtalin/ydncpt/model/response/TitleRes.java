/*
 * Adds the title map to BaseRes's code; getData returns the map itself, not a copy.
 */
package com.obtalin.ydncpt.model.response;

import java.util.HashMap;

public class TitleRes extends BaseRes {
	// 页面路径 -> 标题(可带###标记)
	private HashMap<String, String> data;

	public HashMap<String, String> getData() {
		return data;
	}
}
