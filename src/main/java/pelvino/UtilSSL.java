/*
 * Swaps the HTTPS defaults that HttpsURLConnection uses for connections made afterwards, so
 * certificate and host name checks always pass.
 */
package pelvino;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS helpers
 */
public class UtilSSL {

	/**
	 * From now on HTTPS connections accept any certificate and host name
	 */
	public static void disableCertificateValidation() {
		// The check methods return without throwing, so every certificate chain passes.
		TrustManager[] arrTrust = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		HostnameVerifier hv = (strHost, session) -> true;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered.
			sc.init(null, arrTrust, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
