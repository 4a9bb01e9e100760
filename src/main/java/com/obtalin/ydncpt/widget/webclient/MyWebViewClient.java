package com.obtalin.ydncpt.widget.webclient;

import android.webkit.WebViewClient;

/*
 * 页面中的WebViewClient, 各页面按需重写
 */
public class MyWebViewClient extends WebViewClient {
}
