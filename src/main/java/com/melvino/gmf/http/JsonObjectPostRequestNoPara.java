package com.melvino.gmf.http;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * JsonObjectPostRequest with an empty body.
 */
public class JsonObjectPostRequestNoPara extends JsonObjectPostRequest {
	public JsonObjectPostRequestNoPara(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(url, listener, errorListener, null);
	}
}
