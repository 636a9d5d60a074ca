/*
 * Immutable pair of an HTTP status code and the parsed JSON body, both set only in the
 * constructor.
 */
package app.ui;

import org.json.JSONObject;

/** A licence server reply: the HTTP status and the JSON object of its body (never null). */
public final class HttpResponse {

	public final int statusCode;
	public final JSONObject body;

	public HttpResponse(int statusCode, JSONObject body) {
		this.statusCode = statusCode;
		this.body = body;
	}

}
