/*
 * Replaces an HTTPS connection's socket factory with one from a new SSLContext that is seeded with
 * a fresh SecureRandom; if any step throws, the exception is ignored and the connection is left as
 * it was.
 */
package com.pelvino.tritonsdk;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class SslUtils
{
	private static final String TAG = "ao";
	
	protected static void configureSsl(HttpsURLConnection connection)
	{
		try
		{
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			// Default trust managers keep the platform's certificate checks in force
			sslContext.init(null, null, new SecureRandom());
			
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
		}
		catch (Exception e)
		{
		}
	}
}
