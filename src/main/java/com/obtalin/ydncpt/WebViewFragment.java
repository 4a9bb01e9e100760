/*
 * Embeds a WebView showing the "url" argument and opens every link the page follows in a separate
 * WebViewActivity. Because of this, the fragment's own URL never changes and retry always reloads
 * it. Links to the re-login or logout-success pages instead clear the stored access token and load
 * the base index page in place. Load errors hide the WebView and show an error panel whose retry
 * button calls loadUrl again.
 */
package com.obtalin.ydncpt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.common.LocalData;
import com.obtalin.ydncpt.core.request.Global;
import com.obtalin.ydncpt.widget.webclient.MyWebChromeClient;

public class WebViewFragment extends Fragment{
	private WebView webView;
	private LinearLayout network;
	private ProgressBar progressBar;
	private TextView descriptionContent;
	private TextView retry;
	private String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if( bundle!=null ){
			// Without arguments, url stays null.
			url = bundle.getString("url");
		}
		
		View views = inflater.inflate(R.layout.frame_web_view, null);
		
		progressBar = (ProgressBar) views.findViewById(R.id.progressBar);
		webView = (WebView) views.findViewById(R.id.webView);
		network = (LinearLayout) views.findViewById(R.id.network);
		descriptionContent = (TextView) views.findViewById(R.id.descriptionContent);
		retry = (TextView) views.findViewById(R.id.retry);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		try {
			// The cache is cleared when the server's publish time differs from Global.VERSION; an
			// exception from missing response data is logged and loading continues.
			if( Global.instance().getUpdateversionResponse() != null && !Global.VERSION.equals( Global.instance().getUpdateversionResponse().getData().getPublishtime() ) ){
				webView.clearCache(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		loadUrl(webView, url);

		webView.setWebChromeClient(new MyWebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			} 
		});
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 点开的链接另开页面, 本页的url不变, 重试仍载入本页
				
				if( url.contains("my/reLogin.htm?Url=my/index.htm") || url.contains("my/unloginSucceed.htm") ){
					Global.ACCESSTOKEN = "";
					LocalData.delAccesstoken( getActivity() );
					loadUrl( view , Configuration.DEFAULT_BASEURL+"my/index.htm" );
				}else{
					Intent intent = new Intent();
					
					intent.setClass(getActivity(), WebViewActivity.class);

					Bundle b = new Bundle();
					b.putString("url", url );
					intent.putExtras(b);
					
					// Every other link opens in WebViewActivity with request code 12.
					startActivityForResult(intent , 12);
				}
				// Returning true keeps the WebView from loading the link itself.
				return true; 
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				System.out.println("=================================errorCode="+errorCode);
				System.out.println("=================================description="+description);
				System.out.println("=================================failingUrl="+failingUrl);
				
				// No error flag is kept here; loadUrl makes the WebView visible again on retry.
				webView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				network.setVisibility(View.VISIBLE);
				if( errorCode == WebViewClient.ERROR_HOST_LOOKUP ){
					descriptionContent.setText( R.string.ERR_INTERNET_DISCONNECTED );
				}else if( errorCode == WebViewClient.ERROR_TIMEOUT ){
					descriptionContent.setText( R.string.ERR_CONNECTION_TIMED_OUT );
				}else{
					descriptionContent.setText( R.string.ERR_INTERNET );
				}
				
				// Loads an empty document over the failed page.
				webView.loadData("", "text/html", "utf-8");
				
				super.onReceivedError(view, errorCode, description, failingUrl);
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
					// Retry always reloads the argument url, not the link that failed.
					loadUrl(webView, url);
					break;
				}
				return true;
			}
		});
		
		return views;
	}
	
	/**
	 * URL加载方法
	 * @param webView
	 * @param url
	 */
	private void loadUrl(WebView webView, String url) {
		// Shows the WebView again, since onReceivedError hid it, and shows the progress bar until
		// progress reaches 100.
		webView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		network.setVisibility(View.GONE);
		webView.loadUrl(url);
	}
}
