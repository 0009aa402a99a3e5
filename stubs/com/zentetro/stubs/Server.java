/*
 * Stand-in for the service's servers and the carriers' sites, which these machines cannot reach:
 * HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 (stubs/hosts maps the host names here). Every
 * answer is computed from the request and the data files in stubs/data.
 */
package com.zentetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server implements HttpHandler {

	private static final String DATA = "stubs/data/";
	private static final char[] STORE_PASSWORD = "stubpass".toCharArray();
	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	private static HttpServer sHttp;
	private static HttpsServer sHttps;

	/** While set, the service info answers with an error code, as during maintenance. */
	public static volatile boolean maintenance = false;

	/** The address of every request, with its scheme and host. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	private final Map<String, String> mSktSessions = new HashMap<String, String>();

	public static synchronized void start() throws Exception {
		if (sHttp != null) return;
		Server handler = new Server();
		sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sHttp.createContext("/", handler);
		sHttp.start();
		sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		sHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		sHttps.createContext("/", handler);
		sHttps.start();
	}

	public static synchronized void stop() {
		if (sHttp == null) return;
		sHttp.stop(0);
		sHttps.stop(0);
		sHttp = null;
		sHttps = null;
	}

	/** A self-signed key pair made once per build with the JDK's keytool. */
	private static SSLContext sslContext() throws Exception {
		File store = new File("target/stub-server.p12");
		if (!store.exists()) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD),
					"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=api.example").inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static JSONObject data(String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(DATA + name).toPath()), "UTF-8"));
	}

	/** The parameters of the address and of a form body. */
	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		q = (q == null ? "" : q) + "&" + new String(ex.getRequestBody().readAllBytes(), "US-ASCII");
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static JSONObject response(int code, String type, String desc) throws Exception {
		JSONObject res = new JSONObject();
		res.put("RES_CODE", code);
		res.put("RES_TYPE", type);
		res.put("RES_DESC", desc);
		return new JSONObject().put("RESPONSE", res);
	}

	private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	public void handle(HttpExchange ex) throws IOException {
		requests.add((ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host")
				+ ex.getRequestURI());
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			if (host.equals("cs.show.co.kr")) {
				send(ex, ktf(query(ex)).getBytes(EUC_KR), "text/html; charset=EUC-KR");
			} else if (host.equals("m.tworld.co.kr")) {
				send(ex, skt(ex, path, query(ex)).getBytes(EUC_KR), "text/html; charset=EUC-KR");
			} else {
				JSONObject body = service(ex, path, query(ex));
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				send(ex, body.toString().getBytes("UTF-8"), "application/json; charset=UTF-8");
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	private JSONObject service(HttpExchange ex, String path, Map<String, String> params) throws Exception {
		if (path.equals("/cn/gcall_info.json")) {
			if (maintenance) return response(9, "GCALL_INFO", "SERVICE MAINTENANCE");
			if (!"GCALL/Android".equals(ex.getRequestHeaders().getFirst("User-Agent"))) {
				return response(1, "GCALL_INFO", "UNKNOWN CLIENT");
			}
			return response(0, "GCALL_INFO", "OK").put("GCALL_INFO", data("gcall_info.json"));
		} else if (path.equals("/cn/roaming.json")) {
			return response(0, "ROAMING", "OK").put("ROAMING_INFO", data("roaming.json"));
		} else if (path.equals("/cn/country.json")) {
			return response(0, "COUNTRY", "OK").put("COUNTRY_INFO", data("country.json"));
		} else if (path.equals("/cn/get_cdr_info.php")) {
			JSONArray items = data("cdr.json").optJSONArray(String.valueOf(params.get("caller_id")));
			JSONObject cdr = new JSONObject().put("ITEMS", items == null ? new JSONArray() : items);
			return response(0, "CDR", "OK").put("CDR_INFO", cdr);
		} else if (path.equals("/req_balance_cn.php")) {
			JSONObject balance = data("balance.json").optJSONObject(String.valueOf(params.get("caller_id")));
			if (balance == null) return response(2, "BALANCE", "UNKNOWN CALLER");
			return response(0, "BALANCE", "OK").put("BALANCE_INFO", balance);
		} else if (path.equals("/cn/get_number_cn.php")) {
			JSONArray numbers = data("access_numbers.json").optJSONArray(String.valueOf(params.get("country")));
			JSONObject info = new JSONObject();
			for (int i = 0; numbers != null && i < numbers.length(); i++) {
				info.put("GET_NUMBER" + (i + 1), numbers.getString(i));
			}
			return response(0, "GET_NUMBER", "OK").put("BALANCE_INFO", info);
		}
		return null;
	}

	private static JSONObject account(String carrier, String id) throws Exception {
		JSONArray accounts = data("carriers.json").getJSONArray(carrier);
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("ID").equals(id)) return accounts.getJSONObject(i);
		}
		return null;
	}

	/** pwd1 holds the password's character codes, pwd2 the running length of pwd1 after each. */
	private static String decodeKtfPassword(String pwd1, String pwd2) {
		StringBuilder pwd = new StringBuilder();
		int start = 0, prev = 0, i = 0;
		while (i < pwd2.length()) {
			int j = i + 1;
			while (Integer.parseInt(pwd2.substring(i, j)) <= prev) j++;
			int end = Integer.parseInt(pwd2.substring(i, j));
			pwd.append((char) Integer.parseInt(pwd1.substring(start, end)));
			start = prev = end;
			i = j;
		}
		return pwd.toString();
	}

	private static String ktf(Map<String, String> params) throws Exception {
		JSONObject account = account("ktf", params.get("id"));
		if (account == null) return "<html><body><script>alert('입력하신 id는 존재하지 않습니다.');</script></body></html>";
		String pwd = decodeKtfPassword(String.valueOf(params.get("pwd1")), String.valueOf(params.get("pwd2")));
		if (!account.getString("PASSWORD").equals(pwd)) {
			return "<html><body><script>alert('제공된 정보가 정확하지 않아 로그인이 불가능합니다.');</script></body></html>";
		}
		return "<html><body><div id=\"te3\">무료통화</div><div id=\"te4\">" + account.getString("REMAIN") + "</div></body></html>";
	}

	private synchronized String skt(HttpExchange ex, String path, Map<String, String> params) throws Exception {
		if (path.equals("/loginssoservlet.do")) {
			JSONObject account = account("skt", params.get("ID"));
			if (account != null && account.getString("PASSWORD").equals(params.get("PASSWORD"))) {
				String session = UUID.randomUUID().toString();
				mSktSessions.put(session, account.getString("REMAIN"));
				ex.getResponseHeaders().add("Set-Cookie", "TWSESSION=" + session + "; Path=/");
				return "<html><body>login</body></html>";
			}
			return "<html><body>로그인 정보가 일치하지 않습니다.</body></html>";
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String remain = null;
		if (cookie != null && cookie.contains("TWSESSION=")) {
			remain = mSktSessions.get(cookie.replaceFirst(".*TWSESSION=([^;]*).*", "$1"));
		}
		if (remain == null || !"V_CENT0261".equals(params.get("viewId"))) {
			return "<html><body><form action=\"/loginssoservlet.do\">로그인</form></body></html>";
		}
		return "<html><body><div id=\"V_CENT0261\"><h6>국내음성통화</h6><ul><li>기본제공</li><li>잔여량" + remain
				+ "</li></ul></div></body></html>";
	}
}
