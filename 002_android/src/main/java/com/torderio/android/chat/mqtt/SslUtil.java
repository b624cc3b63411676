/*
 * Builds a TLS socket factory for a mutually authenticated connection from three asset files. The
 * CA certificate goes into an in-memory trust store, and the private key goes with its client
 * certificate into an in-memory key store. Both stores then initialise one SSLContext. The key's
 * algorithm is taken from the client certificate's public key, so the key file has to match that
 * certificate.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The socket factory of an "ssl" broker connection, from the app's assets: the CA certificate the
 * broker's certificate is checked against, the client's certificate and its PKCS#8 PEM private key.
 */
public class SslUtil {

	/**
	 * The same password locks the key entry and unlocks the key manager, so only its agreement
	 * between the two calls matters. A null password throws at toCharArray. A missing asset or an
	 * unparsable certificate or key reaches the caller as an exception, and no factory is
	 * returned.
	 */
	public SSLSocketFactory getSocketFactory(Context context, String caCrtFile, String crtFile, String keyFile,
			String password) throws Exception {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Certificate caCert = readCertificate(context, certificateFactory, caCrtFile);
		Certificate clientCert = readCertificate(context, certificateFactory, crtFile);
		// The certificate's public key names the algorithm, for example "RSA" or "EC", and that
		// name selects the KeyFactory, so a key of another kind fails to parse.
		PrivateKey key = readPrivateKey(context, keyFile, clientCert.getPublicKey().getAlgorithm());

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream and null password creates an empty store, and a KeyStore must
		// be loaded before entries can be set.
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ca-certificate", caCert);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry("private-key", key, password.toCharArray(), new Certificate[] { clientCert });
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password.toCharArray());

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider use its default source of randomness.
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}

	private Certificate readCertificate(Context context, CertificateFactory factory, String name) throws Exception {
		InputStream in = context.getAssets().open(name);
		try {
			return factory.generateCertificate(in);
		} finally {
			in.close();
		}
	}

	private PrivateKey readPrivateKey(Context context, String name, String algorithm) throws Exception {
		String pem = new String(readAll(context.getAssets().open(name)), "UTF-8");
		// Strips every armour line such as the BEGIN and END markers, then all whitespace, which
		// leaves only the base64 body. Only PKCS#8 DER is accepted by the next steps, so a key in
		// another layout survives the stripping but fails in generatePrivate.
		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		byte[] der = Base64.decode(base64, Base64.DEFAULT);
		return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	private byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Copies in 4096-byte chunks until read returns -1, so the whole file is held in
			// memory. The stream is closed even when reading throws.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
