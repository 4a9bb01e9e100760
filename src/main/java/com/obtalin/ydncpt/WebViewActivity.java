/*
 * Hosts one WebView page opened from the "url" extra, and sends every link the page follows
 * through a per-path title map held by Global. setTitleAndUrl turns a URL into a path key, then
 * sets the header title and the canGoBack flag from the map's marker-tagged value. It returns the
 * URL with the current accesstoken appended, and loadUrl then shows the progress bar and loads it.
 * Markers in the title value decide whether a clicked link closes this screen, opens a new
 * WebViewActivity, goes to an external viewer or loads in place. A file-chooser request stores a
 * ValueCallback that onActivityResult or a dialog cancel must answer exactly once, then clear.
 */
package com.obtalin.ydncpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.common.LocalData;
import com.obtalin.ydncpt.core.request.Global;
import com.obtalin.ydncpt.widget.webclient.ImageUtil;
import com.obtalin.ydncpt.widget.webclient.MyWebChromeClient;
import com.obtalin.ydncpt.widget.webclient.MyWebViewClient;

import java.io.File;
import java.util.HashMap;

public class WebViewActivity extends Activity implements Global.UICallback, MyWebChromeClient.OpenFileChooserCallBack{
	/** FileChooser */
	private final static int REQUEST_CODE_PICK_IMAGE = 0x000A;
	private final static int REQUEST_CODE_IMAGE_CAPTURE = 0x000B;
	/**
	 * Pending upload callback from the page; every path (result, cancel, dialog cancel) answers it
	 * once and sets it to null.
	 */
	private ValueCallback<Uri> mUploadMsg;
	/**
	 * Intent that launched the camera or picker, kept so ImageUtil.retrievePath can resolve the
	 * image path from it together with the returned intent.
	 */
	private Intent mSourceIntent;
	
	private WebView webView;
	private LinearLayout network;
	private ProgressBar progressBar;
	private TextView descriptionContent;
	private TextView retry;
	/**
	 * Current page URL; each intercepted link updates it, and both retry and the 9997 result
	 * reload reuse it.
	 */
	private String url;
	private ImageView back;
	private ImageView add;
	private TextView topTitle;
	/**
	 * Whether Back walks WebView history; set from title markers, and forced false after a load
	 * error so Back closes the screen instead.
	 */
	private boolean canGoBack = true;
	/**
	 * Set by onReceivedError and cleared by loadUrl; keeps the WebView hidden when progress
	 * reaches 100 after a failure.
	 */
	private boolean receivedError;
	private boolean isRetry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		
		// The "url" extra is required, because the contains check below dereferences it.
		url = getIntent().getStringExtra("url");
		back = (ImageView) this.findViewById(R.id.back);
		topTitle = (TextView) this.findViewById(R.id.topTitle);
		add = (ImageView) this.findViewById(R.id.add);
		
		if( url.contains("my/wmoney.htm") ){
			add.setVisibility(View.VISIBLE);
		}else{
			add.setVisibility(View.GONE);
		}
		
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		webView = (WebView) this.findViewById(R.id.webView);
		network = (LinearLayout) this.findViewById(R.id.network);
		descriptionContent = (TextView) this.findViewById(R.id.descriptionContent);
		retry = (TextView) this.findViewById(R.id.retry);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		loadUrl( webView , setTitleAndUrl(url) , false );
		
		webView.setWebChromeClient(new MyWebChromeClient(this){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only the final progress event hides the bar, and after an error the WebView
				// stays hidden so the error panel remains on screen.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					if ( receivedError==false ) {
						webView.setVisibility(View.VISIBLE);
					}
				}
			} 
		});
		
		webView.setWebViewClient(new MyWebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url2) {
				// Stores the new target so that retry and the 9997 result reload use it.
				url = url2;
				// The key is the path without base URL and query, e.g. base+"my/a.htm?x=1" gives
				// "my/a.htm".
				String key = url.replaceAll(Configuration.DEFAULT_BASEURL, "");
				int nIndex = key.indexOf("?");
				if( nIndex > -1 ){
					key = key.substring( 0, nIndex );
				}
				String title = null;
				if( Global.instance().getTitleResponse() != null ){
					HashMap<String, String> titleHashMap = Global.instance().getTitleResponse().getData();
					if( titleHashMap != null ){
						title = titleHashMap.get( key );
					}
				}
				// ###finish closes this screen; the checks below still run for the same link.
				if( title!=null && title.contains("###finish") ){
					finish();
				}
				// ###unableGoBack hides the header back button and disables history navigation.
				if( title!=null && title.contains("###unableGoBack") ){
					back.setVisibility(View.GONE);
					canGoBack = false;
				}else{
					back.setVisibility(View.VISIBLE);
				}
				
				//判断是否是登录成功
				if( url.contains("my/loginSucceed.htm") ){
					// The token comes from the login-success URL's query and is kept globally and
					// persisted. Result 9997 tells the opener's onActivityResult to reload its
					// page with the new token.
					Global.ACCESSTOKEN = getAccesstokenOfUrl(url);
					LocalData.saveAccesstoken(WebViewActivity.this, Global.ACCESSTOKEN);
					Intent intent = new Intent();
					setResult( 9997 , intent );
					finish();
				}else{
					//如果是###blank就用新的webview打开页面
					if( title!=null && title.contains("###blank") ){
						// ###blank opens the link in a new WebViewActivity with request code 1, so
						// a login completed there returns 9997 here.
						Intent intent = new Intent();
						intent.setClass(WebViewActivity.this, WebViewActivity.class);

						Bundle bundle = new Bundle();
						bundle.putString("url", url );
						intent.putExtras(bundle);
						
						WebViewActivity.this.startActivityForResult( intent ,1 );
					}else if( title!=null && title.contains("###external") ){
						// ###external hands the URL to whichever app handles ACTION_VIEW.
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}else{
						// Any other link loads in place, with title, canGoBack and token updated.
						loadUrl( view , setTitleAndUrl(url) , false );
					}
				}
				
				// Returning true stops the WebView from loading the link itself; the branches
				// above decide where it goes.
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Error state: the WebView is hidden, the error panel is shown, and Back closes
				// the screen.
				receivedError = true;
				canGoBack = false;
				webView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				network.setVisibility(View.VISIBLE);
				// DNS failure maps to the disconnected message, timeout to timed out, and every
				// other code to the generic message.
				if( errorCode == WebViewClient.ERROR_HOST_LOOKUP ){
					descriptionContent.setText( R.string.ERR_INTERNET_DISCONNECTED );
				}else if( errorCode == WebViewClient.ERROR_TIMEOUT ){
					descriptionContent.setText( R.string.ERR_CONNECTION_TIMED_OUT );
				}else{
					descriptionContent.setText( R.string.ERR_INTERNET );
				}
				
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		
		// Press swaps the drawable; release opens the sqykOne page in a new WebViewActivity for
		// result.
		add.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						add.setBackgroundResource(R.drawable.add_press);
						break;
					case MotionEvent.ACTION_UP:
						add.setBackgroundResource(R.drawable.add_normal);
						
						Intent intent = new Intent();
						intent.setClass(WebViewActivity.this, WebViewActivity.class);

						Bundle bundle = new Bundle();
						bundle.putString("url", Configuration.DEFAULT_BASEURL+"my/sqykOne.htm" );
						intent.putExtras(bundle);
						
						WebViewActivity.this.startActivityForResult( intent ,1 );
						
						break;
				}
				// Returning true consumes every touch event, so only these handlers react.
				return true;
			}
		});
		
		back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						back.setBackgroundResource(R.drawable.back_press);
						break;
					case MotionEvent.ACTION_UP:
						back.setBackgroundResource(R.drawable.back_normal);
						
						// Back walks history only when the WebView has history and the current
						// page allows it; otherwise the screen closes.
						if (webView.canGoBack() && canGoBack == true) {
							back();
						} else {
							finish();
						}
						break;
				}
				return true;
			}
		});
		
		retry.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					retry.setBackgroundResource(R.drawable.bt_press);
					break;
				case MotionEvent.ACTION_UP:
					retry.setBackgroundResource(R.drawable.bt_normal);
					// Retry reloads the current url with a freshly appended token.
					loadUrl( webView , setTitleAndUrl(url) , true );
					break;
				}
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Back key mirrors the header back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack() && canGoBack == true) { // 表示按返回键时的操作
				back();
				return true; // 已处理
			}else{
				// When history can't be used the screen finishes, and the event still passes to
				// the superclass.
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 后退
	 */
	private void back() {
		// Callers check webView.canGoBack() first, so currentIndex-1 is at least 0. The URL
		// returned by setTitleAndUrl is discarded; only its title and canGoBack updates are used.
		WebBackForwardList history = webView.copyBackForwardList();
		webView.goBack();// 后退, 异步执行: 标题取后退前记录里的上一页
		setTitleAndUrl(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
	}

	/**
	 * URL加载方法
	 * @param webView
	 * @param url
	 * @param isRetry
	 */
	private void loadUrl(WebView webView, String url, boolean isRetry) {
		this.isRetry = isRetry;
		// Clearing the flag lets the coming progress-100 event show the WebView again, and the
		// error panel is hidden for the new attempt.
		receivedError = false ;
		progressBar.setVisibility(View.VISIBLE);
		network.setVisibility(View.GONE);
		webView.loadUrl(url);
	}
	
	/**
	 * 通过URL设置标题
	 * @param url
	 */
	private String setTitleAndUrl( String url ){
		// The lookup key has the base URL removed and the query cut off, e.g. base+"my/x.htm?a=1"
		// gives "my/x.htm".
		String key = url.replaceAll(Configuration.DEFAULT_BASEURL, "");
		int nIndex = key.indexOf("?");
		if( nIndex > -1 ){
			key = key.substring( 0, nIndex );
		}
		if( Global.instance().getTitleResponse() != null ){
			HashMap<String, String> titleHashMap = Global.instance().getTitleResponse().getData();
			if( titleHashMap != null ){
				String title = titleHashMap.get( key );
				// ###onlyClose and ###unableGoBack both disable history navigation; any other
				// title, or none, re-enables it.
				if( title!=null && ( title.contains("###onlyClose") || title.contains("###unableGoBack") ) ){
					canGoBack = false;
				}else{
					canGoBack = true;
				}
				
				// Everything from the first ### on is a marker, e.g. "Wallet###blank" shows
				// "Wallet".
				if( title!=null && title.contains("###") ){
					title = title.split("###")[0];
				}
				topTitle.setText( title );
			}
		}else{
			// If titles haven't been fetched yet they are requested, and the title and canGoBack
			// stay as they were for this page.
			Global.instance().requestTitle();
		}
		
		//放在最后执行
		url = removeAccesstokenOfUrl(url);
		if( url.startsWith(Configuration.DEFAULT_BASEURL) ){
			if( url.contains("?") ){
				url += "&accesstoken="+Global.ACCESSTOKEN;
			}else{
				url += "?accesstoken="+Global.ACCESSTOKEN;
			}
		}
		return url;
	}
	
	/**
	 * 获取URL的accesstoken
	 * @param url
	 * @return
	 */
	private String getAccesstokenOfUrl( String url ){
		String accesstoken = "";
		
		// Parses the text after the first ?; with no ?, indexOf gives -1 and the whole URL is
		// scanned. The first parameter containing accesstoken that splits into exactly a name and
		// a value supplies the token; otherwise the result is empty.
		String parameterOfUrl = url.substring( url.indexOf("?") +1 );
		
		String[] parameter = parameterOfUrl.split("&");
		for ( int i=0; i<parameter.length; i++ ) {
			if( parameter[i].contains("accesstoken") ){
				String[] arr = parameter[i].split("=");
				if( arr.length==2 ){
					accesstoken = arr[1];
					break;
				}
			}
		}
		
		return accesstoken;
	}
	
	/**
	 * 移除URL的accesstoken
	 * @param url
	 * @return
	 */
	private String removeAccesstokenOfUrl( String url ){
		// Splits around "accesstoken=", drops a trailing & or ? from the front part, and
		// reattaches any parameters after the token value. E.g. "p?a=1&accesstoken=T&b=2" gives
		// front "p?a=1" and after "b=2", so the result is "p?a=1&b=2"; "p?accesstoken=T" gives
		// "p".
		if( url.contains("accesstoken=") ){
			String urlArr[] = url.split("accesstoken=");
			String frontUrl = urlArr[0];
			
			if( frontUrl.lastIndexOf("&") == frontUrl.length()-1 ){
				frontUrl = frontUrl.substring( 0 , frontUrl.lastIndexOf("&") );
			}
			
			if( frontUrl.lastIndexOf("?") == frontUrl.length()-1 ){
				frontUrl = frontUrl.substring( 0 , frontUrl.lastIndexOf("?") );
			}
			
			if( urlArr.length==2 && urlArr[1].contains("&") ){
				String afterUrl = urlArr[1].substring( urlArr[1].indexOf("&")+1 );
				
				if( frontUrl.contains("?") ){
					url = frontUrl + "&" + afterUrl;
				}else{
					url = frontUrl + "?" + afterUrl;
				}
			}else{
				url = frontUrl;
			}
		}
		return url;
	}

	/**
	 * Global.UICallback notifications are ignored here.
	 */
	@Override
	public void call(short mission) {
	}

	/**
	 * FileChooser对接
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result 9997 comes from a child screen that completed login, and the current page reloads
		// so setTitleAndUrl appends the new token. This check runs whatever the request code.
		if( resultCode == 9997 ){
			loadUrl( webView , setTitleAndUrl(url) , false );
		}

		if (requestCode == REQUEST_CODE_PICK_IMAGE || requestCode == REQUEST_CODE_IMAGE_CAPTURE) {

			if (resultCode == RESULT_OK) {
				Uri uri = null;
				try {
					switch (requestCode) {
					case REQUEST_CODE_PICK_IMAGE:
					case REQUEST_CODE_IMAGE_CAPTURE: {
						// Without a pending callback there is nothing to answer, so the result is
						// dropped without reaching super.
						if (mUploadMsg == null)
							return;
						// 获取原生回应后的路径
						String imagePath = ImageUtil.retrievePath(this, mSourceIntent, intent);
						
						// A URI is delivered only when the path resolves to an existing file;
						// otherwise it stays null.
						if (!TextUtils.isEmpty(imagePath)) {
							// 验证文件是否生成
							if (new File(imagePath).exists()) {
								uri = Uri.fromFile(new File(imagePath));
                            }
						}
					}
						break;
					}
				} catch (Exception e) {
					// Failures while resolving the path are logged, and the callback still
					// receives null below.
					e.printStackTrace();
				}
				// 没有图片文件时回应null, 回应后清除, 页面不会一直等待
				mUploadMsg.onReceiveValue(uri);
				mUploadMsg = null;
			} else {//取消点击
				// A cancelled picker or camera answers null, so the page's file input is released.
				if (mUploadMsg != null) {
					mUploadMsg.onReceiveValue(null);
					mUploadMsg = null;
				}
				return;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
		// The callback is stored before the dialog; the choice made there starts the camera or
		// picker whose result answers it.
		mUploadMsg = uploadMsg;
		showOptions();
	}
	public void showOptions() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Dismissing the dialog without a choice answers null through ReOnCancelListener.
		alertDialog.setOnCancelListener(new ReOnCancelListener());
		alertDialog.setItems(R.array.options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 of R.array.options starts the camera; any other item starts the gallery
				// picker.
				if (which == 0) {
					// Take Picture
					mSourceIntent = ImageUtil.takeBigPicture();
					startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
				} else {
					// Choose Image
					mSourceIntent = ImageUtil.choosePicture();
					startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
				}
			}
		});
		alertDialog.show();
	}

	private class ReOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			if (mUploadMsg != null) {
				mUploadMsg.onReceiveValue(null);
				mUploadMsg = null;
			}
		}
	}

}
