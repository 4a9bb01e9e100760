/*
 * Connects screens to the request layer. Each request method packs its arguments and starts a
 * numbered mission through RequestDistribute, with this object as the RequestCallback. success
 * stores the typed result in a field and fail packs the error into a Message, and both post to
 * myHandler, which runs on the thread that built this object. The handler either shows the error
 * as a toast or tells the per-mission UICallback and the current UICallback which mission
 * finished. The screen then reads the result through the matching getter.
 */
package com.obtalin.ydncpt.core.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtalin.ydncpt.WelcomeActivity;
import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.common.LocalData;
import com.obtalin.ydncpt.model.RegisterUser;
import com.obtalin.ydncpt.model.response.BaseRes;
import com.obtalin.ydncpt.model.response.TitleRes;
import com.obtalin.ydncpt.model.response.UpdateVersionRes;
import com.obtalin.ydncpt.model.response.UserRes;
import com.obtalin.ydncpt.model.response.VerificationCodeRes;

import java.util.HashMap;
import java.util.Map;

public class Global implements RequestCallback {

	public static int DEFAULT_COUNT = 10;

	/**
	 * Set to the user id from a login reply whose code is 1; stays empty until then.
	 */
	public static String ACCESSTOKEN = "";

	/**
	 * Maps a mission id written as text to the notifier registered for it; for example, 10003
	 * becomes "10003". Only the last notifier put for an id is kept.
	 */
	private Map<String, UICallback> uICallbacks = new HashMap<String, UICallback>();

	private String isFail = "notFail"; // 请求是否失败
	public static String VERSION = "";

	private UserRes userResponse;

	private BaseRes registerResponse;

	private VerificationCodeRes codeGetResponse;

	private VerificationCodeRes phoneCodeResponse;

	private BaseRes pwdUpdateResponse;

	private BaseRes retrievePasswordResponse;

	private UpdateVersionRes updateVersionResponse;

	private BaseRes saveTokenResponse;

	private TitleRes titleResponse;

	/**
	 * Last Global constructed; instance() returns it or makes a new one, whose constructor then
	 * sets it.
	 */
	private static Global global;

	/**
	 * Notified of every successful mission, in addition to any per-mission notifier.
	 */
	private UICallback curCallBack;

	private Context myContext;

	/**
	 * Non-null only while a dialog made by showProgressDialog exists. Every closing path sets it
	 * back to null so the next login can show a new one.
	 */
	private ProgressDialog dialog;

	public Global() {
		global = this;
	}

	/**
	 * Any call to the public constructor replaces the instance that later calls return.
	 */
	public static Global instance() {
		if (global != null) {
			return global;
		}
		return new Global();
	}

	public void init(UICallback curCallBack) {
		this.curCallBack = curCallBack;
	}

	public void init(Context context, UICallback curCallBack) {
		this.myContext = context;
		this.curCallBack = curCallBack;
	}

	/**
	 * Registers a notifier for one mission id without touching curCallBack; the handler calls both
	 * when that mission succeeds.
	 */
	public void init(Context context, UICallback notifier, short missionId) {
		this.myContext = context;
		this.uICallbacks.put(missionId + "", notifier);
	}

	public Context getMyContext() {
		return myContext;
	}

	public void setMyContext(Context myContext) {
		this.myContext = myContext;
	}

	public void setCurCallBack(UICallback curCallBack) {
		this.curCallBack = curCallBack;
	}

	public UICallback getCurCallBack() {
		return curCallBack;
	}

	private void showNotice(String notice) {
		Toast.makeText(myContext, notice, 2000).show();
	}

	public ProgressDialog getDialog() {
		return dialog;
	}

	public void setDialog(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Shows at most one dialog, and never while myContext is a WelcomeActivity. myContext must
	 * already be set through an init overload or setMyContext.
	 */
	private void showProgressDialog() {
		if (dialog == null && !(myContext instanceof WelcomeActivity)) {
			dialog = new ProgressDialog(myContext);
			dialog.setMessage("正在加载数据，请稍候...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			// The cancel button closes the dialog, stops every mission through RequestDistribute
			// and clears the field, so a later success finds no dialog to close.
			dialog.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						RequestDistribute.getInstance().stopAllMission();
						dialog = null;
					}
				}
			});
			dialog.show();
		}
	}

	public void acceptData(short requestType, Object datas) {

	}

	/**
	 * Called from the request thread. The error reaches the handler as a message with arg1 set to
	 * 1, and a null extraInfos is replaced by an empty string so the toast text is never null.
	 */
	public void fail(short requestType, Object extraInfos) {
		isFail = "Fail";
		Message myMessage = new Message();
		myMessage.what = requestType;
		myMessage.arg1 = 1; // 失败随消息传递, 排队中的成功消息不受影响
		myMessage.obj = extraInfos == null ? "" : extraInfos;
		myHandler.sendMessage(myMessage);
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs Global; constructing it on a thread without a Looper throws.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Failure messages stop here. A success notifies the per-mission notifier first, then
			// curCallBack, then closes any open dialog.
			if (!doFailEvent((short) msg.what, msg)) {
				if (uICallbacks.get(msg.what + "") != null) {
					uICallbacks.get(msg.what + "").call((short) msg.what);
				}
				if (curCallBack != null) {
					curCallBack.call((short) msg.what);
				}

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}

			}
		};
	};

	/**
	 * Returns true and shows obj as a toast only when arg1 is 1, which only fail sets; messages
	 * from success keep the default arg1 of 0.
	 */
	private boolean doFailEvent(short mission, Message msgError) {
		boolean isFailure = true;
		if (msgError.arg1 == 1) {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog = null;
			}

			String errorMSG = msgError.obj == null ? "" : msgError.obj.toString();
			if (Configuration.TIME_OUT_ALEART.equals(errorMSG)) {
				showNotice(errorMSG);
				isFail = "notFail";
			} else {
				showNotice(errorMSG);
				isFail = "notFail";

			}

		} else {
			isFailure = false;
		}
		return isFailure;
	}

	public UserRes getUserResponse() {
		return userResponse;
	}

	public void setUserResponse(UserRes userResponse) {
		this.userResponse = userResponse;
	}

	public BaseRes getRegisterResponse() {
		return registerResponse;
	}

	public void setRegisterResponse(BaseRes registerResponse) {
		this.registerResponse = registerResponse;
	}

	public VerificationCodeRes getCodeGetResponse() {
		return codeGetResponse;
	}

	public void setCodeGetResponse(VerificationCodeRes codeGetResponse) {
		this.codeGetResponse = codeGetResponse;
	}

	public VerificationCodeRes getPhoneCodeResponse() {
		return phoneCodeResponse;
	}

	public void setPhoneCodeResponse(VerificationCodeRes phoneCodeResponse) {
		this.phoneCodeResponse = phoneCodeResponse;
	}

	public BaseRes getPwdUpdateResponse() {
		return pwdUpdateResponse;
	}

	public void setPwdUpdateResponse(BaseRes pwdUpdateResponse) {
		this.pwdUpdateResponse = pwdUpdateResponse;
	}

	public BaseRes getRetrievePasswordResponse() {
		return retrievePasswordResponse;
	}

	public void setRetrievePasswordResponse(BaseRes retrievePasswordResponse) {
		this.retrievePasswordResponse = retrievePasswordResponse;
	}

	public UpdateVersionRes getUpdateversionResponse() {
		return updateVersionResponse;
	}

	public void setUpdateversionResponse(UpdateVersionRes updateVersionResponse) {
		this.updateVersionResponse = updateVersionResponse;
	}

	public BaseRes getSaveTokenResponse() {
		return saveTokenResponse;
	}

	public void setSaveTokenResponse(BaseRes saveTokenResponse) {
		this.saveTokenResponse = saveTokenResponse;
	}

	public TitleRes getTitleResponse() {
		return titleResponse;
	}

	public void setTitleResponse(TitleRes titleResponse) {
		this.titleResponse = titleResponse;
	}

	/*
	 * 请求成功回调：保存结果并通知界面
	 */
	public void success(short requestType, Object datas) {
		Message myMessage = null;
		// A null datas, or an id not listed here, sends no message, so no UICallback hears about
		// that mission.
		switch (requestType) {
			case 101 :
				if (datas != null) {
					// Expects a UserRes for id 101; any other type throws ClassCastException here.
					userResponse = (UserRes) datas;
					// getData() must be non-null whenever the code is 1, because its user id
					// becomes the new ACCESSTOKEN.
					if (userResponse.getCode() == 1) {
						Global.ACCESSTOKEN = userResponse.getData().getUserId();
					}
					myMessage = new Message();
					myMessage.what = 101;
					myHandler.sendMessage(myMessage);
				}
				break;
			case 102 :
				if (datas != null) {
					registerResponse = (BaseRes) datas;
					myMessage = new Message();
					myMessage.what = 102;
					myHandler.sendMessage(myMessage);
				}
				break;
			case 106 :
				if (datas != null) {
					codeGetResponse = (VerificationCodeRes) datas;
					myMessage = new Message();
					myMessage.what = 106;
					myHandler.sendMessage(myMessage);
				}
				break;
			case 107 :
				if (datas != null) {
					phoneCodeResponse = (VerificationCodeRes) datas;
					myMessage = new Message();
					myMessage.what = 107;
					myHandler.sendMessage(myMessage);
				}
				break;
			case 104 :
				if (datas != null) {
					pwdUpdateResponse = (BaseRes) datas;
					myMessage = new Message();
					myMessage.what = 104;
					myHandler.sendMessage(myMessage);
				}
				break;
			case 108 :
				if (datas != null) {
					retrievePasswordResponse = (BaseRes) datas;
					myMessage = new Message();
					myMessage.what = 108;
					myHandler.sendMessage(myMessage);
				}
				break;
			case 10001 :
				if (datas != null) {
					updateVersionResponse = (UpdateVersionRes) datas;
					myMessage = new Message();
					myMessage.what = 10001;
					myHandler.sendMessage(myMessage);
				}
				break;
			case 10002 :
				if (datas != null) {
					saveTokenResponse = (BaseRes) datas;
					myMessage = new Message();
					myMessage.what = 10002;
					myHandler.sendMessage(myMessage);
				}
				break;
			case 10003 :
				if (datas != null) {
					try {
						// The title reply is first written to LocalData as Gson JSON. If that
						// throws, the error is printed and the result is still stored and
						// announced.
						LocalData.saveTitle(myContext, new Gson().toJson(datas));
					} catch (Exception e) {
						e.printStackTrace();
					}
					titleResponse = (TitleRes) datas;
					myMessage = new Message();
					myMessage.what = 10003;
					myHandler.sendMessage(myMessage);
				}
				break;
		}
	}

	public void requestLogin(String account, String password) {
		// Only login shows the progress dialog; the other request methods start their mission
		// without one.
		showProgressDialog();
		Object[] params = {account, password};
		// Mission ids are 101 login, 102 register, 106 code, 107 phone code, 104 password update,
		// 108 password reset, 10001 version, 10002 token and 10003 title. success must switch on
		// the same numbers.
		RequestDistribute.getInstance().startMission((short) 101, params, this);
	}

	public void requestRegister(RegisterUser user) {
		Object[] params = {user};
		RequestDistribute.getInstance().startMission((short) 102, params, this);
	}

	public void requestCodeGet(String phone) {
		Object[] params = {phone};
		RequestDistribute.getInstance().startMission((short) 106, params, this);
	}

	public void requestPhoneCode(String account) {
		Object[] params = {account};
		RequestDistribute.getInstance().startMission((short) 107, params, this);
	}

	public void requestPwdUpdate(String userId, String oldPwd, String newPwd) {
		Object[] params = {userId, oldPwd, newPwd};
		RequestDistribute.getInstance().startMission((short) 104, params, this);
	}

	public void requestRetrievePassword(String account, String securityCode, String passWord) {
		Object[] params = {account, securityCode, passWord};
		RequestDistribute.getInstance().startMission((short) 108, params, this);
	}

	public void requestUpdateVersion() {
		// No arguments are needed, but the mission still receives a two-element array of nulls.
		Object[] params = new Object[2];
		RequestDistribute.getInstance().startMission((short) 10001, params, this);
	}

	public void requestSaveToken(String token) {
		Object[] params = {token};
		RequestDistribute.getInstance().startMission((short) 10002, params, this);
	}

	public void requestTitle() {
		Object[] params = new Object[2];
		RequestDistribute.getInstance().startMission((short) 10003, params, this);
	}

	/**
	 * Receives only the mission id; the screen then pulls the stored result through the matching
	 * getter, such as getUserResponse.
	 */
	public interface UICallback {
		void call(short mission);
	}
}
