/*
 * Reads the installed app's version name and ends the local login session. getVersionName falls
 * back to an empty string, and clearSession clears the login flag before storing a blank Account
 * through App.saveAccount.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import cn.selvenor.App;
import cn.selvenor.domain.Account;

/**
 * 会话相关：版本号、退出时清除登录会话
 */
public class SessionUtil {

	/** 应用版本名称，取不到时返回 "" */
	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			// A package record whose versionName is null also yields "", the same as the
			// missing-package branch.
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 清除本地保存的登录会话：登录状态置为未登录，保存的账号(sessionid、uid等)替换为空账号。
	 * 账号名和记住的密码保留，供登录界面回填。
	 */
	public static void clearSession() {
		App app = App.getInstance();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("login_state", false).apply();
		App.saveAccount(app, new Account());
	}
}
