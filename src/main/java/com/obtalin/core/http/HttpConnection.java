/*
 * Fetches a URL with a blocking GET and returns the body decoded as UTF-8, or null on any non-200
 * status or I/O error. While requesturl runs, the open connection sits in a volatile field, so
 * cancel() called from another thread can disconnect it. requesturl clears that field and
 * disconnects in finally, whether or not the request succeeded.
 */
package com.obtalin.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {

	private static final int TIMEOUT = 15000;

	// 正在进行的请求, cancel()断开它
	private volatile HttpURLConnection connection;

	/*
	 * GET请求, 返回应答内容; 没有应答(网络错误、非200、已取消)时返回null
	 */
	public String requesturl(String url, boolean useCaches) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(useCaches);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Reads until read returns -1, so the whole body is buffered in memory before it is
			// decoded.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			connection = null;
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/*
	 * 取消正在进行的请求
	 */
	public void cancel() {
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}
}
