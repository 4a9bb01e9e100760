/*
 * Builds the URL for each server call and passes it to the inherited requesturl, returning the
 * reply text that method gives back. One shared instance serves all callers. Every query value
 * except the registration name goes through encode, so reserved characters survive. Most calls go
 * under DEFAULT_BASEURL, while the version and push-token calls use BASIC_URL.
 */
package com.obtalin.ydncpt.core.request;

import com.obtalin.core.http.HttpConnection;
import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.model.RegisterUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Request extends HttpConnection {

	private static final Request instance = new Request();

	public static Request getInstance() {

		return instance;
	}

	/**
	 * String.valueOf turns null into the text "null", so a missing value is sent rather than
	 * dropped. For example, "a b&c" becomes "a+b%26c". Java always supports UTF-8, so the raw-text
	 * fallback is not reached in practice.
	 */
	private static String encode(Object value) {
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return text;
		}
	}

	/*
	 * 登陆
	 */
	public String login(String account, String password) {
		String urlString = Configuration.DEFAULT_BASEURL + "webService.do?method=login"; // 地址
		// For example, account "a b" and password "x&y" give
		// ...method=login&account=a+b&password=x%26y.
		urlString += "&account=" + encode(account); // 账号
		urlString += "&password=" + encode(password); // 密码

		return super.requesturl(urlString, false);
	}

	/*
	 * 注册
	 */
	public String register(RegisterUser user) {
		String urlString = Configuration.DEFAULT_BASEURL + "webService.do?method=volRegister"; // 地址
		try {
			urlString += "&zjlx=" + encode(user.getZjlx()); // 证件类型
			urlString += "&zjhm=" + encode(user.getZjhm()); // 证件号码
			// Encoded directly rather than through encode, so a null name throws
			// NullPointerException instead of being sent as "null", and this catch does not cover
			// that exception.
			urlString += "&name=" + URLEncoder.encode(user.getName(), "UTF-8"); // 用户名
			urlString += "&phone=" + encode(user.getPhone()); // 手机号
			urlString += "&areaId=" + encode(user.getAreaId()); // 地区id
			urlString += "&password=" + encode(user.getPassword()); // 密码
			urlString += "&code=" + encode(user.getCode()); // 验证码
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return super.requesturl(urlString, false);
	}

	/*
	 * 验证码获取
	 */
	public String codeGet(String phone) {
		String urlString = Configuration.DEFAULT_BASEURL + "webService.do?method=codeGet"; // 地址
		urlString += "&phone=" + encode(phone); // 手机号

		return super.requesturl(urlString, false);
	}

	/*
	 * 短信验证码
	 */
	public String phoneCode(String account) {
		String urlString = Configuration.DEFAULT_BASEURL + "webService.do?method=phoneCode"; // 地址
		urlString += "&account=" + encode(account); // 账号

		return super.requesturl(urlString, false);
	}

	/*
	 * 密码修改
	 */
	public String pwdUpdate(String userId, String oldPwd, String newPwd) {
		String urlString = Configuration.DEFAULT_BASEURL + "webService.do?method=pwdUpdate"; // 地址
		urlString += "&userId=" + encode(userId); // 用户id
		urlString += "&oldPwd=" + encode(oldPwd); // 旧密码
		urlString += "&newPwd=" + encode(newPwd); // 新密码

		return super.requesturl(urlString, false);
	}

	/*
	 * 找回密码
	 */
	public String retrievePassword(String account, String securityCode, String passWord) {
		// Resets the password through the phoneCodeCheck method, sending the code and the new
		// password together.
		String urlString = Configuration.DEFAULT_BASEURL + "webService.do?method=phoneCodeCheck"; // 地址
		urlString += "&account=" + encode(account); // 账号
		urlString += "&securityCode=" + encode(securityCode); // 验证码
		urlString += "&passWord=" + encode(passWord); // 新密码

		return super.requesturl(urlString, false);
	}

	/*
	 * 更新版本
	 */
	public String updateVersion() {
		String urlString = Configuration.BASIC_URL + "api/app.do?method=getVersion&type=0"; // 地址

		return super.requesturl(urlString, false);
	}

	/*
	 * 推送
	 */
	public String saveToken(String token) {
		String urlString = Configuration.BASIC_URL + "api/app.do?method=saveToken&type=0"; // 地址
		urlString += "&token=" + encode(token); // 推送token

		return super.requesturl(urlString, false);
	}

	/*
	 * 标题
	 */
	public String title() {
		// Fixed path with no query string, so nothing is encoded.
		String urlString = Configuration.DEFAULT_BASEURL + "title/list.htm"; // 地址

		return super.requesturl(urlString, false);
	}
}
