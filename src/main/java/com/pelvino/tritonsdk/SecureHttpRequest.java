/*
 * Performs one RequestTask over an HttpsURLConnection in the same sequence as the plain request:
 * build the URL, set the method and headers, write any body, record the status, and store headers
 * for persistent tasks. It returns false if the URL is null or any step throws, and true
 * otherwise, skipping the body for 404, 500 and 504 responses.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class SecureHttpRequest extends BaseHttpRequest
{
	private static final String TAG = "aq";

	@Override
	protected boolean handleRequest(RequestTask task)
	{
		HttpsURLConnection connection = null;

		try
		{
			final URL url = buildUrl(task);

			if (url == null)
			{
				return false;
			}
			
			connection = (HttpsURLConnection) url.openConnection();

			// The socket factory is set before the request is sent; if setup throws, configureSsl
			// swallows the exception and the connection keeps its previous factory.
			SslUtils.configureSsl(connection);

			connection.setRequestMethod(task.kind + "");

			final ContentValues headers = task.headers;
			
			if (headers != null && headers.size() != 0)
			{
				setRequestHeaders(connection, headers);
			}

			if (requestBody.length() != 0)
			{
				writeRequestBody(connection);
			}

			responseCode = connection.getResponseCode();
			statusMessage = connection.getResponseMessage();

			if (task.persistent)
			{
				storeResponseHeaders(connection);
			}
			
			if (responseCode != 404 && responseCode != 500 && responseCode != 504)
			{
				readResponse(connection, task);
			}
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
