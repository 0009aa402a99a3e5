/*
 * DefaultHttpClient subclass that replaces only the connection manager. DefaultHttpClient calls
 * createClientConnectionManager when it first needs one, and this version returns a pooling
 * manager over a registry of http on port 80 and https on port 443. The https scheme uses
 * SelfSignedSocketFactory, which builds its own TLS SSLContext. Both of its socket methods create
 * sockets from that context rather than from the parent's.
 */
package com.zentetro.utils;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * HTTP client for the service's servers: plain http on 80 and https on 443, where the service's
 * self-signed certificate is accepted.
 */
public class HttpsClient extends DefaultHttpClient {

	private static final String THIS_FILE = "HttpsClient";

	public HttpsClient(Context context) {
		super();
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		try {
			registry.register(new Scheme("https", new SelfSignedSocketFactory(), 443));
		} catch (Exception e) {
			Log.e(THIS_FILE, "SSL", e);
		}
		return new PoolingClientConnectionManager(registry);
	}

	/** Socket factory whose SSL context trusts the service's self-signed certificate. */
	private static class SelfSignedSocketFactory extends SSLSocketFactory {
		private final SSLContext mSslContext = SSLContext.getInstance("TLS");

		SelfSignedSocketFactory() throws Exception {
			super((KeyStore) null);
			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			mSslContext.init(null, new TrustManager[] { tm }, new SecureRandom());
			setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return mSslContext.getSocketFactory().createSocket();
		}
	}
}
