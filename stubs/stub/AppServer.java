/*
 * Stand-in for the app's server, which can't be had here (see README): a small HTTP server on this
 * machine that answers the URLs that core.request.Request builds, from the state it keeps: accounts,
 * the codes it "sends" by SMS (it prints them), push tokens, its version record with the update file,
 * and the title map. webService.do answers code 1 for success, api/app.do code 0.
 */
package stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppServer {

	private static final String DOWNLOAD = "/download/ydncpt.apk";

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	// 账号(手机号) -> {密码, userId}
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	// 手机号 -> 短信验证码
	private final Map<String, String> codes = new HashMap<String, String>();
	private final List<String> tokens = new ArrayList<String>();
	private final Map<String, String> titles = new LinkedHashMap<String, String>();
	private int nextUserId = 1001;
	private String version = "1.0.1";
	private String publishtime = "2026-12-01";
	private byte[] updateFile = "update 1.0.1".getBytes();

	public AppServer(int port) throws IOException {
		titles.put("index.htm", "首页");
		titles.put("my/index.htm", "我的");
		titles.put("my/wmoney.htm", "我的钱包");
		titles.put("my/sqykOne.htm", "申请###onlyClose");
		titles.put("my/login.htm", "登录###unableGoBack");
		titles.put("my/close.htm", "关闭###finish");
		titles.put("news/detail.htm", "详情###blank");
		titles.put("help/service.htm", "客服###external");
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last code "sent" by SMS to this phone, as the user would read it. */
	public synchronized String codeSentTo(String phone) {
		return codes.get(phone);
	}

	public synchronized List<String> getTokens() {
		return new ArrayList<String>(tokens);
	}

	/** A new release: its version name and the file that downloadurl serves. */
	public synchronized void setVersion(String version, String publishtime, byte[] updateFile) {
		this.version = version;
		this.publishtime = publishtime;
		this.updateFile = updateFile;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		Object body;
		if (path.endsWith("/webService.do")) {
			body = webService(query.get("method"), query);
		} else if (path.endsWith("/api/app.do")) {
			body = app(query.get("method"), query, exchange.getRequestHeaders().getFirst("Host"));
		} else if (path.endsWith("/title/list.htm")) {
			body = result(1, "", titles);
		} else if (path.equals(DOWNLOAD)) {
			send(exchange, "application/vnd.android.package-archive", updateFile);
			return;
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		send(exchange, "application/json;charset=UTF-8", gson.toJson(body).getBytes("UTF-8"));
	}

	private Object webService(String method, Map<String, String> q) {
		String[] account = accounts.get(q.get("account"));
		if ("login".equals(method)) {
			if (account != null && account[0].equals(q.get("password"))) {
				Map<String, String> user = new HashMap<String, String>();
				user.put("userId", account[1]);
				return result(1, "登录成功", user);
			}
			return result(0, "账号或密码错误", null);
		} else if ("codeGet".equals(method)) {
			sendCode(q.get("phone"));
			return result(1, "验证码已发送", null);
		} else if ("volRegister".equals(method)) {
			String phone = q.get("phone");
			if (accounts.containsKey(phone)) {
				return result(0, "该手机号已注册", null);
			}
			if (!checkCode(phone, q.get("code"))) {
				return result(0, "验证码错误", null);
			}
			accounts.put(phone, new String[] { q.get("password"), String.valueOf(nextUserId++) });
			return result(1, "注册成功", null);
		} else if ("phoneCode".equals(method)) {
			if (account == null) {
				return result(0, "账号不存在", null);
			}
			sendCode(q.get("account"));
			return result(1, "验证码已发送", null);
		} else if ("phoneCodeCheck".equals(method)) {
			if (account == null || !checkCode(q.get("account"), q.get("securityCode"))) {
				return result(0, "验证码错误", null);
			}
			account[0] = q.get("passWord");
			return result(1, "密码已重置", null);
		} else if ("pwdUpdate".equals(method)) {
			for (String[] a : accounts.values()) {
				if (a[1].equals(q.get("userId")) && a[0].equals(q.get("oldPwd"))) {
					a[0] = q.get("newPwd");
					return result(1, "密码已修改", null);
				}
			}
			return result(0, "原密码错误", null);
		}
		return result(0, "unknown method", null);
	}

	private Object app(String method, Map<String, String> q, String host) {
		if ("getVersion".equals(method)) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("version", version);
			data.put("downloadurl", "http://" + host + DOWNLOAD);
			data.put("publishtime", publishtime);
			return result(0, "", data);
		} else if ("saveToken".equals(method) && q.get("token") != null) {
			tokens.add(q.get("token"));
			return result(0, "", null);
		}
		return result(-1, "unknown method", null);
	}

	private void sendCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("[SMS to " + phone + "] 验证码 " + code);
	}

	// 验证码只能用一次
	private boolean checkCode(String phone, String code) {
		if (code == null || !code.equals(codes.get(phone))) {
			return false;
		}
		codes.remove(phone);
		return true;
	}

	private static Map<String, Object> result(int code, String msg, Object data) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("code", code);
		result.put("msg", msg);
		if (data != null) {
			result.put("data", data);
		}
		return result;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		send(exchange, 200, type, body);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
