package com.melvino.gmf.http;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvino.gmf.MyEvent.EventSourceObject;

/**
 * A plain string request; GetResEvent fires once with the body or the error text.
 */
public class httpHelper {
	public EventSourceObject GetResEvent = new EventSourceObject();

	public void StringHttp(RequestQueue queue, String url) {
		queue.add(new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String body) {
				GetResEvent.setString(body);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				GetResEvent.setString(HttpCookieHelper.errorTip + ":" + error);
			}
		}));
	}
}
