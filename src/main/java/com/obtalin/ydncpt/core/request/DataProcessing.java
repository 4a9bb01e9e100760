/*
 * Runs one server request at a time and turns each raw reply into a typed result for a
 * RequestCallback. The requests cover login, registration, verification codes, password changes,
 * version checks, push tokens and titles. Every request method is synchronized on the class, so
 * calls from different threads queue behind each other. cancel and resume use a separate lock, so
 * they can run while a request is in progress. Each method takes the same path: clear the cancel
 * flag, call the matching Request method, parse the text through HttpJsonAdapter into one response
 * type, then report success or failure with the caller's missionId.
 */
package com.obtalin.ydncpt.core.request;

import com.obtalin.core.json.HttpJsonAdapter;
import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.model.RegisterUser;
import com.obtalin.ydncpt.model.response.BaseRes;
import com.obtalin.ydncpt.model.response.TitleRes;
import com.obtalin.ydncpt.model.response.UpdateVersionRes;
import com.obtalin.ydncpt.model.response.UserRes;
import com.obtalin.ydncpt.model.response.VerificationCodeRes;

public class DataProcessing {
	
	/**
	 * cancel and resume write this under cancelLock, but each request method resets it to false on
	 * entry without that lock. So only a cancel landing between that reset and the check that
	 * follows it skips the network call.
	 */
	public static boolean isCancel = false;

	/**
	 * Guards isCancel in cancel and resume; it is not the class monitor, so those two never wait
	 * behind a running request.
	 */
	private static Object cancelLock = new Object();

	/**
	 * True only while a Request call is in progress; read through isbIsRunning.
	 */
	private static boolean bIsRunning = false;

	public static boolean isbIsRunning() {
		return bIsRunning;
	}

	public static void setbIsRunning(boolean bIsRunning) {
		DataProcessing.bIsRunning = bIsRunning;
	}

	private static void hold() {
	}

	public static void resume() {
		synchronized (cancelLock) {
			isCancel = false;
		}
	}

	/**
	 * Sets the flag and asks the shared Request to cancel, both under cancelLock so a concurrent
	 * resume cannot slip in between.
	 */
	public static void cancel() {
		synchronized (cancelLock) {
			isCancel = true;
			Request.getInstance().cancel();
		}
	}

	/*
	 * 登陆
	 */
	public synchronized static void login(String account, String password, RequestCallback callback, short missionId) {
		// Clears any earlier cancel, so one stopped request does not also stop the next one.
		isCancel = false;
		hold();
		try {
			// A cancel() from another thread after the reset above returns here, and neither
			// callback method is called.
			if (isCancel) {
				return;
			}
			// bIsRunning brackets only the blocking network call; parsing and the callbacks run
			// with it already false.
			bIsRunning = true;
			String response = Request.getInstance().login(account, password);
			bIsRunning = false;
			// Null or empty text is reported as NETWORKERROR, and text the adapter turns into null
			// is reported as REQUESTERROR. For example, an empty body gives fail(missionId,
			// Configuration.NETWORKERROR).
			if (response != null && !response.equals("")) {
				UserRes uRes = HttpJsonAdapter.getInstance().get(response, UserRes.class);
				if (uRes != null) {
					// missionId goes back unchanged so the callback can tell which request
					// finished.
					callback.success(missionId, uRes);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			// Any exception, including one thrown by the callback itself, is only printed; the
			// caller then hears nothing for this missionId.
			e.printStackTrace();
		}
	}

	/*
	 * 注册
	 */
	public synchronized static void register(RegisterUser user, RequestCallback callback, short missionId) {
		isCancel = false;
		hold();
		try {
			if (isCancel) {
				return;
			}
			bIsRunning = true;
			String response = Request.getInstance().register(user);
			bIsRunning = false;
			if (response != null && !response.equals("")) {
				// Same steps as login, but the reply only needs the BaseRes shape.
				BaseRes baseRes = HttpJsonAdapter.getInstance().get(response, BaseRes.class);
				if (baseRes != null) {
					callback.success(missionId, baseRes);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 验证码获取
	 */
	public synchronized static void codeGet(String phone, RequestCallback callback, short missionId) {
		isCancel = false;
		hold();
		try {
			if (isCancel) {
				return;
			}
			bIsRunning = true;
			String response = Request.getInstance().codeGet(phone);
			bIsRunning = false;
			if (response != null && !response.equals("")) {
				// Parsed as VerificationCodeRes, the same type phoneCode uses.
				VerificationCodeRes vcRes = HttpJsonAdapter.getInstance().get(response,
						VerificationCodeRes.class);
				if (vcRes != null) {
					callback.success(missionId, vcRes);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 手机验证码获取
	 */
	public synchronized static void phoneCode(String account, RequestCallback callback, short missionId) {
		isCancel = false;
		hold();
		try {
			if (isCancel) {
				return;
			}
			bIsRunning = true;
			// Differs from codeGet only in the Request call, which sends an account instead of a
			// phone number.
			String response = Request.getInstance().phoneCode(account);
			bIsRunning = false;
			if (response != null && !response.equals("")) {
				VerificationCodeRes vcRes = HttpJsonAdapter.getInstance().get(response,
						VerificationCodeRes.class);
				if (vcRes != null) {
					callback.success(missionId, vcRes);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 密码修改
	 */
	public synchronized static void pwdUpdate(String userId, String oldPwd, String newPwd, RequestCallback callback, short missionId) {
		isCancel = false;
		hold();
		try {
			if (isCancel) {
				return;
			}
			bIsRunning = true;
			// Passes the user id and both passwords straight through to Request.
			String response = Request.getInstance().pwdUpdate(userId, oldPwd, newPwd);
			bIsRunning = false;
			if (response != null && !response.equals("")) {
				BaseRes baseRes = HttpJsonAdapter.getInstance().get(response, BaseRes.class);
				if (baseRes != null) {
					callback.success(missionId, baseRes);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 重置密码
	 */
	public synchronized static void retrievePassword(String account, String securityCode, String passWord, RequestCallback callback,
			short missionId) {
		isCancel = false;
		hold();
		try {
			if (isCancel) {
				return;
			}
			bIsRunning = true;
			// The code and the new password go to the server in one call.
			String response = Request.getInstance().retrievePassword(account, securityCode, passWord);
			bIsRunning = false;
			if (response != null && !response.equals("")) {
				BaseRes baseRes = HttpJsonAdapter.getInstance().get(response, BaseRes.class);
				if (baseRes != null) {
					callback.success(missionId, baseRes);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 检查版本更新
	 */
	public synchronized static void updateVersion(RequestCallback callback, short missionId) {
		// 检查是否升级
		isCancel = false;
		hold();
		try {
			if (isCancel) {
				return;
			}
			bIsRunning = true;
			// Takes no input; the query is fixed inside Request.updateVersion.
			String response = Request.getInstance().updateVersion();
			bIsRunning = false;
			if (response != null && !response.equals("")) {
				UpdateVersionRes updateversionRes = HttpJsonAdapter.getInstance().get(response,
						UpdateVersionRes.class);
				if (updateversionRes != null) {
					callback.success(missionId, updateversionRes);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 推送相关
	 */
	public synchronized static void saveToken(String token, RequestCallback callback, short missionId) {
		isCancel = false;
		hold();
		try {
			if (isCancel) {
				return;
			}
			bIsRunning = true;
			String response = Request.getInstance().saveToken(token);
			bIsRunning = false;
			if (response != null && !response.equals("")) {
				BaseRes baseRes = HttpJsonAdapter.getInstance().get(response, BaseRes.class);
				if (baseRes != null) {
					callback.success(missionId, baseRes);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 标题相关
	 */
	public synchronized static void title(RequestCallback callback, short missionId) {
		isCancel = false;
		hold();
		try {
			if (isCancel) {
				return;
			}
			bIsRunning = true;
			String response = Request.getInstance().title();
			bIsRunning = false;
			if (response != null && !response.equals("")) {
				// Parsed as TitleRes; the other steps match login.
				TitleRes res = HttpJsonAdapter.getInstance().get(response, TitleRes.class);
				if (res != null) {
					callback.success(missionId, res);
				} else {
					callback.fail(missionId, Configuration.REQUESTERROR);
				}
			} else {
				callback.fail(missionId, Configuration.NETWORKERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
