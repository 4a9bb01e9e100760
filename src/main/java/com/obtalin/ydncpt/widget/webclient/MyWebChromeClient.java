/*
 * Routes a page's file-chooser request to an OpenFileChooserCallBack that returns at most one Uri;
 * without a callback, WebView's default handling applies.
 */
package com.obtalin.ydncpt.widget.webclient;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient {

	private OpenFileChooserCallBack mOpenFileChooserCallBack;

	public MyWebChromeClient() {
	}

	public MyWebChromeClient(OpenFileChooserCallBack openFileChooserCallBack) {
		mOpenFileChooserCallBack = openFileChooserCallBack;
	}

	/*
	 * 5.0以上页面选择文件时调用: 交给OpenFileChooserCallBack, 它回的一个Uri(或null)再交回页面
	 */
	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		if (mOpenFileChooserCallBack == null) {
			// The default returns false, so the page gets no chooser.
			return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		}
		String[] acceptTypes = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
		String acceptType = acceptTypes == null ? "" : TextUtils.join(",", acceptTypes);
		mOpenFileChooserCallBack.openFileChooserCallBack(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri uri) {
				// A null answer is passed on as null, which tells the page that the choice was
				// cancelled.
				filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
			}
		}, acceptType);
		// Returning true means filePathCallback must eventually be called, here through the
		// wrapper above.
		return true;
	}

	public interface OpenFileChooserCallBack {
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
	}
}
