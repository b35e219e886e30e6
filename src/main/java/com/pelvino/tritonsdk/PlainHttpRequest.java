/*
 * Performs one RequestTask over a plain HttpURLConnection using the BaseHttpRequest helpers: it
 * builds the URL, sets the method and headers, writes any body, records the status, and stores the
 * response headers for persistent tasks. It returns false when no URL can be built or any step
 * throws, and true otherwise; an opened connection is disconnected in every case.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;

import java.net.HttpURLConnection;
import java.net.URL;

final class PlainHttpRequest extends BaseHttpRequest
{
	private static final String TAG = "ap";

	@Override
	protected boolean handleRequest(RequestTask task)
	{
		HttpURLConnection connection = null;

		try
		{
			final URL url = buildUrl(task);

			if (url == null)
			{
				return false;
			}
			
			connection = (HttpURLConnection) url.openConnection();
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
			
			// The bodies of 404, 500 and 504 responses are not read, but the method still returns
			// true for them.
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
