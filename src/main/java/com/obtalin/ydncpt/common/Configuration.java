/*
 * Holds server addresses and error texts. The three URLs are concatenated once when the class
 * loads, so changing BASIC_URL later leaves the other two unchanged unless they are reassigned as
 * well.
 */
package com.obtalin.ydncpt.common;

public class Configuration {

	// 服务器地址(指向本机的服务器, 见README)
	public static String BASIC_URL = "http://localhost:8089/";

	// 网站地址
	public static String DEFAULT_BASEURL = BASIC_URL + "wap/";

	// 首页
	public static String DEFAULT_BASIC_URL = DEFAULT_BASEURL + "index.htm";

	public static final String REQUESTERROR = "数据请求失败，请稍后重试";

	public static final String NETWORKERROR = "网络连接失败，请检查网络";

	public static final String TIME_OUT_ALEART = "请求超时，请稍后重试";
}
