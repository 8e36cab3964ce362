/*
 * Sends Volley requests through the app's shared queue, adding the channel to every request,
 * logging parameters with the session id masked, and fixing the retry policy. postString sends
 * form parameters and postJson sends a JSON body. Both tag the request with the listener's
 * hashCode, so cancelRequests can later drop every request posted with that listener. When a reply
 * carries errcode 40051, the app jumps to login, closes all activities and skips the caller's
 * listener.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.selvenor.App;
import cn.selvenor.view.CustomToast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	/**
	 * Both request kinds use this as their parameter encoding, so changing it affects every later
	 * request.
	 */
	public static String charset = "UTF-8";
	
	public static void postString(final String url, final Map<String, String> params, final Response.Listener<? super String> listener, Response.ErrorListener errorListener) {
		// 携带渠道参数
		if (params != null) {
			// The caller's map is changed in place, so "market" stays in it afterwards; a null map
			// sends no parameters.
			params.put("market", App.channel);
		}
		StringRequest req =
				new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil2.logInfo("VolleyHttpUtil", "onResponse URL:" + url);
						LogUtil2.logInfo("VolleyHttpUtil", "response:" + response);
						// A reply that is not JSON counts as not timed out and still reaches the
						// listener.
						if (!isLoginTimeout(response)) {
							if (listener != null) {
								listener.onResponse(response);
							}
						}
					}
				}, errorListener) {
					// 设置POST请求的参数
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						LogUtil2.logInfo("VolleyHttpUtil", "URL:" + url);
						if (params != null) {
							// 日志中隐藏会话ID
							HashMap<String, String> logParams = new HashMap<String, String>(params);
							if (logParams.containsKey("sessionid")) {
								logParams.put("sessionid", "***");
							}
							LogUtil2.logInfo("VolleyHttpUtil", "params:" + logParams.toString());
						}
						return params;
					}
					
					@Override
					protected String getParamsEncoding() {
						return charset;
					}
					
					@Override
					public com.android.volley.Request<?> setRetryPolicy(RetryPolicy policy) {
						// Any policy set on the request is replaced with a 20000 ms initial
						// timeout, one retry and a backoff multiplier of 1.0.
						super.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
						return this;
					}
				};
		if (listener != null) {
			System.out.println(listener.toString() + "++++++++++++++++++++++" + listener.hashCode());
			// Without a listener the request has no tag, so cancelRequests cannot cancel it.
			req.setTag(listener.hashCode());
		}
		App.requestQueue.add(req);
	}
	
	/**
	 * 
	 * @param response
	 * @return true：超时，false：未超时
	 */
	public static boolean isLoginTimeout(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			int errcode = jsonObject.optInt("errcode");
			// 40051 is the only errcode treated as an expired login; returning true tells the
			// caller to drop the reply.
			if (40051 == errcode) {
				Context ctx = App.getInstance();
				Intent intent = new Intent("cn.bkw.action.login");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
				App.finishAllActivities();
				CustomToast.makeText(ctx, "登录已超时，请重新登录", Toast.LENGTH_LONG).show();
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// 以json数据提交请求
	public static void postJson(final String url, final JSONObject params, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		try {
			// 携带渠道参数
			params.put("market", App.channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest req =
				new JsonObjectRequest(url, params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil2.logInfo("VolleyHttpUtil", "URL:" + url);
						LogUtil2.logInfo("VolleyHttpUtil", "response:" + response);
						int errcode = response.optInt("errcode");
						// The same expired-login handling as isLoginTimeout, checked directly
						// because the reply is already parsed.
						if (40051 == errcode) {
							Context ctx = App.getInstance();
							Intent intent = new Intent("cn.bkw.action.login");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(intent);
							App.finishAllActivities();
							CustomToast.makeText(ctx, "登录已超时，请重新登录", Toast.LENGTH_LONG).show();
						} else {
							if (listener != null) {
								listener.onResponse(response);
							}
						}
					}
				}, errorListener) {
					
					@Override
					protected String getParamsEncoding() {
						return charset;
					}
					
					public byte[] getBody() {
						LogUtil2.logInfo("VolleyHttpUtil", "URL:" + url);
						// 日志中隐藏会话ID
						String logParams = params.toString();
						if (params.has("sessionid")) {
							try {
								JSONObject masked = new JSONObject(logParams);
								masked.put("sessionid", "***");
								logParams = masked.toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						LogUtil2.logInfo("VolleyHttpUtil", "params:" + logParams);
						return super.getBody();
					}
					
					@Override
					public com.android.volley.Request<?> setRetryPolicy(RetryPolicy policy) {
						super.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
						return this;
					}
					
				};
		if (listener != null) {
			System.out.println(listener.toString() + "++++++++++++++++++++++" + listener.hashCode());
			req.setTag(listener.hashCode());
		}
		App.requestQueue.add(req);
	}

	public static void cancelRequests(Object tag) {
		if (tag != null) {
			System.out.println(tag + "=======================");
			// cancelAll matches tags with equals, so the boxed hashCode passed in finds the
			// requests tagged with the same value.
			App.requestQueue.cancelAll(tag);
		}
	}
}
