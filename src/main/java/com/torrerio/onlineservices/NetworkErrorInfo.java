package com.torrerio.onlineservices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求错误信息
 */
public class NetworkErrorInfo {

	/**
	 * @return the server's error text when body carries {"error":{"errorMsg":..}}, else a text
	 *         naming the status
	 * @throws JSONException when body starts as a JSON object but is not one
	 */
	public static String getErrorInfo(String body, int status) throws JSONException {
		// Leading whitespace is skipped before checking for an object.
		if (body != null && body.trim().startsWith("{")) {
			// optJSONObject gives null when error is missing or isn't an object.
			JSONObject error = new JSONObject(body).optJSONObject("error");
			if (error != null && error.has("errorMsg")) {
				return error.getString("errorMsg");
			}
		}
		// Example: status 404 with an HTML body gives "Request failed with HTTP status 404".
		return "Request failed with HTTP status " + status;
	}
}
