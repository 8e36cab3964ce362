package cn.selvenor;

/**
 * 第三方平台的应用标识
 */
public class AppKeys {
	// 微信开放平台 AppID
	public static String wxAppId = "YOUR_WX_APP_ID";
}
