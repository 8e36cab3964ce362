/*
 * Builds the common request fields, each call returning a new mutable map that the caller may
 * extend. Device values come from Build and ANDROID_ID, the version from SessionUtil, account
 * values from App and the address from NetworkUtils; system strings pass through nonNull, so a
 * missing one is sent as an empty string. The timestamp, sign and time fields are computed at call
 * time, so they belong to the request being built.
 */
package util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import cn.selvenor.App;
import cn.selvenor.pic.Md5Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 公共请求参数：设备信息、签名、日志、IP
 */
public class RequestParams2 {
	/** 签名密钥，与服务器一致 */
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";

	/**
	 * 设备和应用信息(登录时携带)：deviceid、devicetype、devicemodel、osversion、appversion
	 */
	public static Map<String, String> buildDeviceParams(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceid", getDeviceId(context));
		params.put("devicetype", "android");
		params.put("devicemodel", nonNull(Build.MODEL));
		params.put("osversion", nonNull(Build.VERSION.RELEASE));
		params.put("appversion", SessionUtil.getVersionName(context));
		return params;
	}

	/**
	 * 课程列表(mycourse、mycourse_expired)的参数：sessionid、uid 和第一页(100门)
	 */
	public static HashMap<String, String> buildCourseListParams(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("pagesize", "100");
		params.put("pagecurrent", "1");
		return params;
	}

	/**
	 * 签名参数：timestamp(秒) 和 sign = md5(timestamp + 密钥)
	 */
	public static Map<String, String> buildSignedMap() {
		// Whole seconds by integer division: 5500 ms gives "5".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp);
		params.put("sign", Md5Util.md5(timestamp + SIGN_KEY));
		return params;
	}

	/**
	 * 同 buildSignedMap，以 NameValuePair 列表返回
	 */
	public static List<NameValuePair> buildSignedParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// HashMap iteration order is not fixed, so the list order may vary and the receiver must
		// look fields up by name.
		for (Map.Entry<String, String> entry : buildSignedMap().entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	/**
	 * 学习日志的公共字段：platform、appversion、osversion、devicemodel、deviceid、ip、time
	 */
	public static HashMap<String, String> buildLogParams(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("platform", "android");
		params.put("appversion", SessionUtil.getVersionName(context));
		params.put("osversion", nonNull(Build.VERSION.RELEASE));
		params.put("devicemodel", nonNull(Build.MODEL));
		params.put("deviceid", getDeviceId(context));
		params.putAll(buildIpParams());
		// Formatted in the device's time zone with no zone marker in the string.
		params.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		return params;
	}

	/**
	 * 客户端IP：ip
	 */
	public static Map<String, String> buildIpParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ip", nonNull(NetworkUtils.getLocalIpAddress()));
		return params;
	}

	private static String getDeviceId(Context context) {
		// ANDROID_ID can be null, which becomes an empty string here.
		return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
