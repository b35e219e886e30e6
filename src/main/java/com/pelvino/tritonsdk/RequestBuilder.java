/*
 * Turns a RequestType and positional string extras into a RequestTask with a target URL, HTTP
 * method, headers, form-encoded body and a generated id. buildRequest picks the URL and body for
 * each type. Most types also append the shared account fields through appendCommonParams, which
 * reads the static token stored by setAuthToken. Several types read the URL from extras[0], or use
 * the account's REST base URL plus "sync.php" when MocaImpl.rest2Enabled is set. Any exception
 * while reading extras or account state is caught, and the task comes back flagged invalid, which
 * RequestQueue.enqueue refuses.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Creates the request specific url, headers, body etc.
 */
final class RequestBuilder {
	private static final String LOG_TAG = RequestBuilder.class.getSimpleName();
	
	/**
	 * Shared by every built request; while it is empty, appendCommonParams leaves out the
	 * authtoken field.
	 */
	private static String authToken = "";

	/**
	 * Create a request data model matching the type.
	 *
	 * @param type Type of request
	 * @param extras Url followed by the request specific values.
	 *
	 * @return RequestTask for the request, flagged invalid if building it failed.
	 */
	protected static RequestTask buildRequest(RequestType type, String... extras) {
		// GET is kept only by None and by types without their own case; every other case switches
		// to POST.
		HttpMethods.HttpMethod method = HttpMethods.HttpMethod.GET;
		final StringBuilder urlBuilder = new StringBuilder();
		final StringBuilder commonBldr = new StringBuilder();
		final ContentValues params = new ContentValues();
		final ContentValues headers = new ContentValues();
		// Only LOGIN sets this, so only a login response body is kept by the queue.
		boolean parseResponse = false;
		
		// Holds the text of a caught exception; non-null marks the task invalid.
		String exp = null;
		
		try {
			switch (type) {
			case LOGIN:
				// The body is only the common fields, e.g. "username=<id>&udid=<email>", posted to
				// extras[0].
				parseResponse = true;
				urlBuilder.append(extras[0]);
				method = HttpMethods.HttpMethod.POST;
				appendCommonParams(commonBldr, false);
				headers.put("Content-type", "application/x-www-form-urlencoded");
				break;
			
			case NIRVANA_INVITE_PARTIES:
				urlBuilder.append(extras[0]);
				method = HttpMethods.HttpMethod.POST;
				// extras[1] is used as the whole body as given, with no common fields added.
				commonBldr.append(extras[1]);
				headers.put("Content-type", "application/x-www-form-urlencoded");
				break;

			case LIST_OF_SPECIAL_DIAL_PLANS:
				method = HttpMethods.HttpMethod.POST;
				// With REST 2 the URL comes from the account and extras[0] is never read, so the
				// caller may pass no extras.
				if (MocaImpl.rest2Enabled) {
					urlBuilder.append(MocaImpl.account.restBaseUrl);
					urlBuilder.append("sync.php");
				}
				else {
					urlBuilder.append(extras[0]);
				}

				commonBldr.append("type=specialdialplan");
				appendCommonParams(commonBldr, false);

				headers.put("Content-type",
						"application/x-www-form-urlencoded");
				break;

			case GET_ALL_CONTACTS:
				urlBuilder.append(extras[0]);
				
				// Contacts of the last six months.
				Calendar c = Calendar.getInstance();
				// Six months are taken off the current time before the server-time conversion, so
				// the timestamp asks for contacts changed since then.
				c.add(Calendar.MONTH, -6);
				long lts = StringUtils.toServerTime(c.getTimeInMillis());
				
				final String tstamp = StringUtils.dateFormat.format(new Date(lts));
				method = HttpMethods.HttpMethod.POST;

				// A non-empty extras[1] replaces the default flag with "type=<extras[1]>"; the
				// common fields then follow after an "&".
				if (extras.length >= 2 && !TextUtils.isEmpty(extras[1])) {
					commonBldr.append("type=");
					commonBldr.append(extras[1]);
				}
				else {
					commonBldr.append("getallcontacts=true");
				}

				appendCommonParams(commonBldr, false);

				// Tenant and timestamp come after the common fields, so the body ends
				// "...&tenant=<name>&timestamp=<formatted>".
				if (MocaImpl.account.guest.isByUser) {
					commonBldr.append("&tenant=");
					commonBldr.append(MocaImpl.account.guest.tenantName);
				}

				commonBldr.append("&timestamp=");
				commonBldr.append(tstamp);

				headers.put("Content-type",
						"application/x-www-form-urlencoded");

				break;
			
			case SYNC_ALL_CONTACTS:
				urlBuilder.append(extras[0]);
				// Unlike GET_ALL_CONTACTS, the timestamp here is the account's last sync time.
				final long timeStamp = StringUtils.toServerTime(MocaImpl.account.getLastSync());
				final String timestamp = StringUtils.dateFormat.format(new Date(timeStamp));
				method = HttpMethods.HttpMethod.POST;
				
				if (extras.length >= 2 && !TextUtils.isEmpty(extras[1])) {
					commonBldr.append("type=");
					commonBldr.append(extras[1]);
				}
				else {
					commonBldr.append("synccontacts=true");
				}
				
				appendCommonParams(commonBldr, false);
				
				commonBldr.append("&timestamp=");
				commonBldr.append(timestamp);
				
				headers.put("Content-type", "application/x-www-form-urlencoded");
				
				break;

			case GET_CONTACTS_PRESENCE_REST:
				method = HttpMethods.HttpMethod.POST;

				if (MocaImpl.rest2Enabled) {
					urlBuilder.append(MocaImpl.account.restBaseUrl);
					urlBuilder.append("sync.php");
				}
				else {
					urlBuilder.append(extras[0]);
				}

				commonBldr.append("type=presence");
				appendCommonParams(commonBldr, false);

				headers.put("Content-type",
						"application/x-www-form-urlencoded");
				break;

			case GET_CONTACTS_LOCATION_REST:

				method = HttpMethods.HttpMethod.POST;

				// The type value depends on the endpoint: "locations" for REST 2 and "location"
				// otherwise; recordings follow the same pattern.
				if (MocaImpl.rest2Enabled) {
					urlBuilder.append(MocaImpl.account.restBaseUrl);
					urlBuilder.append("sync.php");
					commonBldr.append("type=locations");
				}
				else {
					urlBuilder.append(extras[0]);
					commonBldr.append("type=location");
				}

				appendCommonParams(commonBldr, false);

				headers.put("Content-type",
						"application/x-www-form-urlencoded");

				break;

			case GET_ALL_RECORDINGS:

				method = HttpMethods.HttpMethod.POST;

				if (MocaImpl.rest2Enabled) {
					urlBuilder.append(MocaImpl.account.restBaseUrl);
					urlBuilder.append("sync.php");
					commonBldr.append("type=recordings");
				}
				else {
					urlBuilder.append(extras[0]);
					commonBldr.append("type=recording");
				}

				appendCommonParams(commonBldr, false);

				headers.put("Content-type",
						"application/x-www-form-urlencoded");

				break;
			
			case CALL_LOGS:
				method = HttpMethods.HttpMethod.POST;
				
				if (MocaImpl.rest2Enabled) {
					urlBuilder.append(MocaImpl.account.restBaseUrl);
					urlBuilder.append("sync.php");
				} else {
					urlBuilder.append(extras[0]);
				}
				
				commonBldr.append("type=calllogs");
				appendCommonParams(commonBldr, false);
				
				headers.put("Content-type", "application/x-www-form-urlencoded");
				
				break;
			
			case GET_CUSTOM_PICTURE:
			case GET_GROUP_PICTURE:
				final long timestamp1 = MocaImpl.account.getLastSync();
				final String ts1 = StringUtils.dateFormat.format(new Date(StringUtils.toServerTime(timestamp1)));
				method = HttpMethods.HttpMethod.POST;
				
				// Under REST 2, extras[0] is the contact or group id to filter on, not a URL, and
				// may be empty or absent. Otherwise extras[0] is the URL.
				if (MocaImpl.rest2Enabled) {
					urlBuilder.append(MocaImpl.account.restBaseUrl);
					urlBuilder.append("sync.php");
					
					commonBldr.append(type == RequestType.GET_CUSTOM_PICTURE ? "type=custompics" : "type=grouppics");
					
					if (extras.length >= 1 && !TextUtils.isEmpty(extras[0])) {
						if (type == RequestType.GET_CUSTOM_PICTURE) {
							commonBldr.append("&contact=");
							commonBldr.append(extras[0]);
							
						}
						else {
							commonBldr.append("&gid=");
							commonBldr.append(extras[0]);
						}
					}
				}
				else {
					urlBuilder.append(extras[0]);
					commonBldr.append(type == RequestType.GET_CUSTOM_PICTURE ? "getcustompic=true" : "getgrouppic=true");
				}
				appendCommonParams(commonBldr, false);
				
				commonBldr.append("&timestamp=");
				commonBldr.append(ts1);
				
				headers.put("Content-type", "application/x-www-form-urlencoded");
				
				break;

				
			case FORGET_PASSWORD:
				urlBuilder.append(extras[0]);
				method = HttpMethods.HttpMethod.POST;
				// Username and email come from extras[1] and extras[2], appended as given; no
				// common fields are added.
				commonBldr.append("username=");
				commonBldr.append(extras[1]);
				
				commonBldr.append("&email=");
				commonBldr.append(extras[2]);
				headers.put("Content-type", "application/x-www-form-urlencoded");
				break;
			
			case None:
				// The extras are a URL followed by key/value pairs, e.g. ("u", "k1", "v1") gives
				// params {k1=v1}. The i++ inside the index and the loop's own i++ step by two. If
				// a key has no value, the index error is caught below and the task is flagged
				// invalid.
				if (extras.length != 0) {
					urlBuilder.append(extras[0]);
					
					for (int i = 1; i < extras.length; i++) {
						params.put(extras[i++]/* KEY */, extras[i]/* VALUE */);
					}
				}
				break;

			default:
				break;
			}
		}
		catch (Exception ex) {
			// Concatenating with "" always yields non-empty text, so any exception marks the
			// request invalid.
			exp = ex + "";
		}
		
		// Generate this request ID.
		final long now = System.currentTimeMillis();
		// The id is "<millis>-<type name>-<url hash>", e.g. "1000-LOGIN-<hash>"; identical
		// requests built in the same millisecond share an id.
		final StringBuilder reqIdBuilder = new StringBuilder(
				String.valueOf(now));
		reqIdBuilder.append("-");
		reqIdBuilder.append(type);
		reqIdBuilder.append("-");
		reqIdBuilder.append(urlBuilder.toString().hashCode());
		
		final RequestTask request = new RequestTask(reqIdBuilder.toString(), type, method, urlBuilder.toString());
		
		// An invalid task keeps its URL and method but gets no params, headers or body.
		if (!TextUtils.isEmpty(exp)) {
			request.invalid = true;
			return request;
		}
		else if (params.size() != 0) {
			request.params.putAll(params);
		}

		if (headers.size() != 0) {
			request.headers.putAll(headers);
		}

		if (commonBldr.length() != 0) {
			request.body = commonBldr.toString();
			
			// JSON is only a fallback when no content type was set; each case above that writes a
			// body already sets the form-encoded type.
			if (method == HttpMethods.HttpMethod.POST || method == HttpMethods.HttpMethod.PUT) {
				if (TextUtils.isEmpty(request.headers.getAsString("Content-type"))) {
					request.headers
							.put("Content-type", "application/json");
				}
			}
		}
		
		request.parseResponse = parseResponse;

		return request;
	}

	protected static String getAuthToken() {
		return authToken;
	}

	protected static void setAuthToken(String token) {
		// Guest tokens are stored as given; all others go through StringUtils.encodeToken first.
		authToken = MocaImpl.account.guest.isOn ? token
				: StringUtils.encodeToken(token);
	}

	protected static void appendCommonParams(StringBuilder commonBldr,
			boolean origUsername) {
		// A leading "&" is added only when the builder has content, so "type=presence" becomes
		// "type=presence&username=<id>&udid=<email>". An empty builder starts with "username=".
		if (commonBldr.length() != 0) {
			commonBldr.append("&");
		}
		
		commonBldr.append("username=");
		commonBldr.append(MocaImpl.account.getUserId());

		commonBldr.append("&udid=");
		commonBldr.append(MocaImpl.account.email);

		// The token field is left out while the stored token is empty, e.g. before setAuthToken.
		if (!TextUtils.isEmpty(authToken)) {
			commonBldr.append("&authtoken=");
			commonBldr.append(authToken);
		}
		if (MocaImpl.account.guest.isOn == true) {
			commonBldr.append("&isguest=true");
		}
	}
}
