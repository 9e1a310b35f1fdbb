package com.privitra.network;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory that accepts any server certificate. It serves sessions that do not ask
 * to check the certificate (RDP servers commonly use self-signed ones).
 */
public final class SSLFactoryInstance {
	private static SSLSocketFactory factory;

	private SSLFactoryInstance() {
	}

	/** The shared factory, created on first use. */
	public static synchronized SSLSocketFactory get() throws NoSuchAlgorithmException, KeyManagementException {
		if (factory == null) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new AcceptAll() }, new SecureRandom());
			factory = context.getSocketFactory();
		}
		return factory;
	}

	/** Trust manager that takes every certificate chain. */
	private static final class AcceptAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
