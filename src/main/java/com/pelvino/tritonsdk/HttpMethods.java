/*
 * Groups the four HTTP verbs a RequestTask can be sent with.
 */
package com.pelvino.tritonsdk;

class HttpMethods {
	protected static enum HttpMethod {
		GET, POST, PUT, DELETE;
	}
}
