/*
 * Hosts one WebView that loads the configured base URL, keeps every link inside it, and swaps to
 * an error panel with a retry control when a load fails. When the page asks for a file, the user
 * picks camera or gallery and the chosen picture's file Uri goes back to the waiting callback. On
 * start it registers for push, passing the token to Global, and asks Global for version data.
 * call(10001) then compares versions and can offer an update, which a worker thread streams to
 * external storage while the handler shows progress. The package installer opens the APK only if
 * its package name and signatures match the installed app.
 */
package com.obtalin.ydncpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.common.PhoneInfoTools;
import com.obtalin.ydncpt.core.request.Global;
import com.obtalin.ydncpt.model.response.UpdateVersionRes;
import com.obtalin.ydncpt.widget.webclient.ImageUtil;
import com.obtalin.ydncpt.widget.webclient.MyWebChromeClient;
import com.obtalin.ydncpt.widget.webclient.MyWebViewClient;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class MainWebViewActivity extends Activity implements Global.UICallback,
		MyWebChromeClient.OpenFileChooserCallBack {
	private boolean canGoBack = true;
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * exits.
	 */
	private long exitTime = 0;
	private WebView webView;
	private LinearLayout network;
	private ProgressBar progressBar;
	private TextView retry;
	/**
	 * Page last requested; shouldOverrideUrlLoading updates it so that retry reloads where the
	 * user had navigated, not the start page.
	 */
	private String url;
	/**
	 * Reset by loadUrl and set by onReceivedError; keeps the WebView hidden when progress still
	 * reaches 100 after a failed load.
	 */
	private boolean receivedError;
	private TextView descriptionContent;
	private boolean isRetry;
	/**
	 * Callback the page is waiting on; it is answered once, with a Uri or null, and then cleared.
	 */
	private ValueCallback<Uri> mUploadMsg;
	/**
	 * Intent last launched for a picture, handed to ImageUtil.retrievePath together with the
	 * result intent.
	 */
	private Intent mSourceIntent;
	private static final int REQUEST_CODE_PICK_IMAGE = 10;// 照片本地存储的标识
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 11;// 拍照的标识
	private Global global;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private String updatePath;
	private Context mContext;

	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private String mSavePath;
	/**
	 * Percentage written by the download thread and read by the handler on the main thread.
	 */
	private int progress;
	/**
	 * Set by the cancel button; the download loop checks it after each chunk it writes.
	 */
	private boolean cancelUpdate = false;

	/**
	 * Fixed when the activity is created, so the download thread and installApk use the same file
	 * name.
	 */
	private String apkFileName = "efengshou_"
			+ String.valueOf(System.currentTimeMillis()) + ".apk";

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * download thread run the progress update and install on the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_web_view);
		url = Configuration.DEFAULT_BASIC_URL;
		global = Global.instance();
		// The activity serves as both context and UICallback, which is how call() receives mission
		// codes.
		global.init(this, this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) this.findViewById(R.id.webView);
		network = (LinearLayout) this.findViewById(R.id.network);
		descriptionContent = (TextView) this
				.findViewById(R.id.descriptionContent);
		retry = (TextView) this.findViewById(R.id.retry);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 设置支持javascript
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);// 正常的cache模式。
		loadUrl(webView, url, false);
		webView.setWebChromeClient(new MyWebChromeClient(this) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The spinner is hidden only when loading completes; the WebView is shown unless
				// an error arrived during this load.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					if (!receivedError) {
						webView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		webView.setWebViewClient(new MyWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps navigation in this WebView, and going through loadUrl
				// resets the error state for the new page.
				MainWebViewActivity.this.url = url;
				loadUrl(view, url, false);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The panel text depends on the error code: a host lookup failure shows the
				// disconnected message, a timeout shows the timed-out message, and any other code
				// shows the generic one.
				receivedError = true;
				canGoBack = false;
				webView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				network.setVisibility(View.VISIBLE);
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
					descriptionContent.setText(R.string.ERR_INTERNET_DISCONNECTED);
				} else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					descriptionContent.setText(R.string.ERR_CONNECTION_TIMED_OUT);
				} else {
					descriptionContent.setText(R.string.ERR_INTERNET);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		retry.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch stream, so ACTION_UP arrives and the reload
				// happens when the finger lifts, after the pressed background is restored.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					retry.setBackgroundResource(R.drawable.bt_press);
					break;
				case MotionEvent.ACTION_UP:
					retry.setBackgroundResource(R.drawable.bt_normal);
					loadUrl(webView, url, true);
					break;
				}
				return true;
			}
		});
		// 打开信鸽调式开关
		XGPushConfig.enableDebug(this, true);
		XGPushManager.registerPush(this, new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				// On success the data object is cast to the String token and sent through Global;
				// failures are ignored.
				global.requestSaveToken((String) data);

			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
			}
		});

		// 检查版本更新
		global.requestUpdateVersion();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the page history first. Otherwise, for example, a press at t=10000
		// shows the toast and stores that time; a press at 11500 is 1500 ms later and exits, while
		// one at 12500 shows the toast again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",// 显示的内容 
							   Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each attempt starts clean: the error flag is cleared, the spinner is shown and the error
	 * panel hidden before the request.
	 */
	private void loadUrl(WebView webView, String url, boolean isRetry) {
		MainWebViewActivity.this.isRetry = isRetry;
		receivedError = false;
		progressBar.setVisibility(View.VISIBLE);
		network.setVisibility(View.GONE);
		webView.loadUrl(url);
	}

	@Override
	public void call(short mission) {
		switch (mission) {
		// Only mission 10001 is handled; other codes do nothing.
		case 10001:
			updateversion();
			break;
		}

	}

	/**
	 * Used when the options dialog is dismissed without a choice; the pending callback gets null
	 * and is cleared.
	 */
	private class ReOnCancelListener implements
			DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			if (mUploadMsg != null) {
				mUploadMsg.onReceiveValue(null);
				mUploadMsg = null;
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only the two picture request codes are handled here; a result other than RESULT_OK
		// answers the callback with null.
		if (requestCode == REQUEST_CODE_PICK_IMAGE
				|| requestCode == REQUEST_CODE_IMAGE_CAPTURE) {

			if (resultCode != RESULT_OK) {
				if (mUploadMsg != null) {
					mUploadMsg.onReceiveValue(null);
					mUploadMsg = null;
				}
				return;
			}

			switch (requestCode) {
			case REQUEST_CODE_PICK_IMAGE:
			case REQUEST_CODE_IMAGE_CAPTURE:
				// Without a picture file the callback is answered with null; either way it is
				// cleared, so the page is not left waiting.
				Uri newUri = null;
				try {
					if (mUploadMsg != null) {
						// imagePath为最后要获得的图片的绝对路径名字
						String imagePath = ImageUtil.retrievePath(this,
								mSourceIntent, intent);

						if (!TextUtils.isEmpty(imagePath)) {
							File file = new File(imagePath);
							if (file.exists()) {
								newUri = Uri.fromFile(file);
							}
						}
					} else {
						return;
					}
				} catch (Exception e) {
					// An exception from path lookup leaves newUri null, so the callback below
					// still receives null.
					e.printStackTrace();
				}
				mUploadMsg.onReceiveValue(newUri);
				mUploadMsg = null;
				break;

			default:
				break;
			}

		}
		// Other request codes, and handled picture results once the switch breaks, are passed to
		// the base class.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg,
			String acceptType) {
		// Stored before the dialog opens, so either the picture result or the cancel listener can
		// answer it.
		mUploadMsg = uploadMsg;
		showOptions();

	}

	/**
	 * 选择上传图片方式
	 */

	public void showOptions() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setOnCancelListener(new ReOnCancelListener());

		alertDialog.setItems(R.array.options,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 这里item是根据选择的方式
						if (which == 0) {

							mSourceIntent = ImageUtil.takeBigPicture();
							startActivityForResult(mSourceIntent,
									REQUEST_CODE_IMAGE_CAPTURE);
						} else {

							mSourceIntent = ImageUtil.choosePicture();
							startActivityForResult(mSourceIntent,
									REQUEST_CODE_PICK_IMAGE);
						}
					}
				});
		alertDialog.show();

	}

	/**
	 * 更新版本
	 */
	private void updateversion() {
		try {
			// Uses the response Global cached for the version request; the prompt appears only
			// when its code is 0.
			final UpdateVersionRes updateVersionResponse = Global.instance()
					.getUpdateversionResponse();
			if (updateVersionResponse != null
					&& updateVersionResponse.getCode() == 0) {
				// An update is offered only when the server version is strictly greater than the
				// installed one. Any exception along the way skips the prompt silently.
				if (compareVersion(PhoneInfoTools.getVersionName(this), updateVersionResponse
						.getData().getVersion()) < 0) {
					new AlertDialog.Builder(this)
							.setMessage("检测到新版本")
							.setPositiveButton("立即更新",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The download URL is read when the user confirms and
											// kept in updatePath for the worker thread.
											updatePath = updateVersionResponse
													.getData().getDownloadurl();
											showDownloadDialog();
										}
									})
							.setNegativeButton("稍后再说",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the dot-separated parts in turn as integers, so "1.10.0" comes after "1.9.2" and
	 * before "2.0"; a missing part counts as 0. A non-numeric part throws NumberFormatException,
	 * which the catch in updateversion swallows, so no prompt is shown.
	 */
	private int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// A negative result means the installed version is older; for "1.2" against "1.2.1",
			// parts 0 and 1 match and part 2 gives 0 - 1 = -1.
			int d = parseInt(i < x.length ? x[i] : "0") - parseInt(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private int parseInt(String n) {
		// An empty part, as from "1..2", makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(n.replaceAll("\\.", ""));
	}

	/**
	 * 显示下载的进度条
	 */

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("正在下载中");
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.update_progress, null);
		// mProgress is assigned before downloadApk starts the thread, because the handler writes
		// to it on each DOWNLOAD message.
		mProgress = (ProgressBar) v.findViewById(R.id.updateProgressBar);
		builder.setView(v);
		builder.setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

		downloadApk();
	}

	private void downloadApk() {
		new downloadApkThread().start();
	}

	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// Nothing is downloaded unless external storage is mounted; the dialog is still
				// dismissed at the end.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					URL url = new URL(updatePath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// The header length is the denominator of the percentage: with 2048 bytes, the
					// first 1024-byte read gives progress 50.
					int length = conn.getContentLength();
					InputStream ins = conn.getInputStream();
					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(mSavePath, apkFileName);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte buf[] = new byte[1024];
					do {
						// Each read sends DOWNLOAD; a read of zero or less sends DOWNLOAD_FINISH
						// and leaves before writing. When cancelUpdate stops the loop, no
						// DOWNLOAD_FINISH is sent, so nothing is installed.
						int numread = ins.read(buf);
						count += numread;
						progress = (int) (((float) count / length) * 100);
						handler.sendEmptyMessage(DOWNLOAD);
						if (numread <= 0) {
							handler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);
					fos.close();
					ins.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after a finished, cancelled or failed download, and when storage is missing.
			mDownloadDialog.dismiss();
		}
	};

	/**
	 * Runs on the main thread through the handler. A missing file is ignored, and a file whose
	 * signing does not match is deleted instead of being installed.
	 */
	private void installApk() {
		File apkfile = new File(mSavePath, apkFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeThisApp(apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);

	}

	/**
	 * True only when the archive parses, declares this app's package name and carries at least one
	 * signature, and its signature array equals the installed one element by element; a
	 * NameNotFoundException gives false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return archive != null && getPackageName().equals(archive.packageName)
					&& archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
