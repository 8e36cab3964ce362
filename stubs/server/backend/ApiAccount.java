// Part of the backend stand-in (see Backend): sign-in and the account's own figures.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import cn.selvenor.pic.Md5Util;
import util.CipherUtil;

public class ApiAccount {
	public static final String CIPHER_KEY = "YOUR_CIPHER_KEY";
	/** The key the password-change screen encrypts oldpwd/newpwd with. */
	public static final String PASSWORD_KEY = "YOUR_PASSWORD_KEY";
	public static final String SIGN_KEY = "YOUR_SIGN_KEY";
	private static final String[] PROFILE = { "linkman", "tel", "email", "qq", "area", "weixin", "idcard", "address", "icon" };
	private final Random random = new Random();
	private final Backend b;

	public ApiAccount(Backend b) {
		this.b = b;
	}

	/** Password sign-in: user and pwd (encrypted with the shared cipher). */
	public JsonObject applogin(Map<String, String> p) {
		JsonObject user = b.find("users", "username", String.valueOf(p.get("user")));
		if (user == null) {
			return Backend.error(1, "username不存在");
		}
		String pwd;
		try {
			pwd = CipherUtil.decrypt(p.get("pwd"), CIPHER_KEY);
		} catch (Exception e) {
			pwd = null;
		}
		if (!user.get("pwd").getAsString().equals(pwd)) {
			return Backend.error(2, "密码错误");
		}
		return account(user, b.newSession(user.get("uid").getAsString()));
	}

	/** The account as the app reads it (Gson into domain.Account): the user without its password. */
	public JsonObject account(JsonObject user, String sessionid) {
		JsonObject reply = Backend.ok();
		for (Map.Entry<String, com.google.gson.JsonElement> e : user.entrySet()) {
			if (!e.getKey().equals("pwd") && !e.getKey().equals("trialseconds")) {
				reply.add(e.getKey(), e.getValue());
			}
		}
		reply.addProperty("sessionid", sessionid);
		JsonArray vip = new JsonArray();
		for (JsonObject member : b.findAll("members", "uid", user.get("uid").getAsString())) {
			JsonObject v = member.deepCopy();
			v.remove("uid");
			vip.add(v);
		}
		reply.add("vipCourse", vip);
		return reply;
	}

	public JsonObject mybalance(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("balance", user.get("balance").getAsDouble());
		reply.addProperty("bkgold", user.get("bkgold").getAsString());
		return reply;
	}

	public JsonObject mcinfo(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String uid = user.get("uid").getAsString();
		JsonObject reply = Backend.ok();
		reply.addProperty("balance", user.get("balance").getAsDouble());
		reply.addProperty("examination", user.get("examination").getAsString());
		reply.addProperty("coursecount", String.valueOf(b.findAll("mycourse", "uid", uid).size()));
		reply.addProperty("noticecount", String.valueOf(b.findAll("notices", "uid", uid).size()));
		reply.addProperty("ordercount", String.valueOf(b.findAll("orders", "uid", uid).size()));
		reply.addProperty("rebatecount", String.valueOf(b.findAll("rebates", "uid", uid).size()));
		return reply;
	}

	private static String decrypt(String text, String key) {
		try {
			return CipherUtil.decrypt(text, key);
		} catch (Exception e) {
			return null;
		}
	}

	/** The signature the app adds (RequestParams2.buildSignedMap): sign = md5(timestamp + key). */
	private static boolean signed(Map<String, String> p) {
		return p.get("sign") != null && p.get("sign").equals(Md5Util.md5(p.get("timestamp") + SIGN_KEY));
	}

	private JsonObject userByPhone(String mobile) {
		JsonObject user = b.find("users", "username", mobile);
		return user != null ? user : b.find("users", "tel", mobile);
	}

	/** A new user (uids 4000-4999 in this stand-in). */
	private JsonObject newUser(String username, String tel, String pwd) {
		int uid = 4000;
		for (com.google.gson.JsonElement e : b.table("users")) {
			int id = e.getAsJsonObject().get("uid").getAsInt();
			if (id >= uid && id < 4999) {
				uid = id + 1;
			}
		}
		JsonObject user = new JsonObject();
		user.addProperty("uid", String.valueOf(uid));
		user.addProperty("username", username);
		user.addProperty("pwd", pwd);
		user.addProperty("nickname", username);
		for (String field : PROFILE) {
			user.addProperty(field, "");
		}
		user.addProperty("tel", tel);
		user.addProperty("balance", 0.0);
		user.addProperty("bkgold", 0);
		user.addProperty("examination", "");
		user.addProperty("trialseconds", 300);
		b.table("users").add(user);
		return user;
	}

	/** An SMS to a phone; the content carries the code (the app makes it for sign-up). */
	public JsonObject sendsms(Map<String, String> p) {
		String mobile = decrypt(p.get("mobile"), CIPHER_KEY);
		if (mobile == null || !mobile.matches("1[3-9]\\d{9}") || p.get("content") == null) {
			return Backend.error(1, "手机号不正确");
		}
		JsonObject sms = new JsonObject();
		sms.addProperty("mobile", mobile);
		sms.addProperty("content", p.get("content"));
		b.table("sms").add(sms);
		return Backend.ok();
	}

	public JsonObject register_v2(Map<String, String> p) {
		if (!signed(p)) {
			return Backend.error(3, "签名错误");
		}
		String pwd = decrypt(p.get("pwd"), CIPHER_KEY);
		String mobile = String.valueOf(p.get("mobile"));
		if (!mobile.matches("1[3-9]\\d{9}")) {
			return Backend.error(1, "输入的手机号不正确");
		}
		if (pwd == null || pwd.length() < 6) {
			return Backend.error(2, "密码长度低于6位");
		}
		if (userByPhone(mobile) != null || b.find("users", "username", String.valueOf(p.get("user"))) != null) {
			return Backend.error(4, "该号码已经被注册了，请您更换其他号码！");
		}
		newUser(p.get("user"), mobile, pwd);
		return Backend.ok();
	}

	/** SMS login, step 1: a server-made code sent to the phone; a new one replaces the last. */
	public JsonObject smslogincode(Map<String, String> p) {
		String mobile = String.valueOf(p.get("mobile"));
		if (!mobile.matches("1[3-9]\\d{9}")) {
			return Backend.error(1, "手机号不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		JsonObject pending = b.find("logincodes", "mobile", mobile);
		if (pending == null) {
			pending = new JsonObject();
			pending.addProperty("mobile", mobile);
			b.table("logincodes").add(pending);
		}
		pending.addProperty("code", code);
		JsonObject sms = new JsonObject();
		sms.addProperty("mobile", mobile);
		sms.addProperty("content", "您的登录验证码是" + code);
		b.table("sms").add(sms);
		return Backend.ok();
	}

	/** SMS login, step 2: the code that smslogincode made for this phone, used once. */
	public JsonObject smslogin(Map<String, String> p) {
		String mobile = String.valueOf(p.get("mobile"));
		JsonObject user = userByPhone(mobile);
		if (user == null) {
			return Backend.error(1, "该手机号尚未注册");
		}
		JsonObject pending = b.find("logincodes", "mobile", mobile);
		if (pending == null || !pending.get("code").getAsString().equals(p.get("yzm"))) {
			return Backend.error(2, "验证码不正确");
		}
		b.table("logincodes").remove(pending);
		return account(user, b.newSession(user.get("uid").getAsString()));
	}

	/** Password recovery, step 1: the account's phone (masked) and a ticket (infoid). */
	public JsonObject finduser(Map<String, String> p) {
		JsonObject user = b.find("users", "username", String.valueOf(p.get("username")));
		if (user == null) {
			return Backend.error(1, "username不存在");
		}
		String tel = user.get("tel").getAsString();
		if (tel.isEmpty()) {
			return Backend.error(2, "该账号未绑定手机号，无法找回密码");
		}
		JsonObject info = new JsonObject();
		info.addProperty("infoid", UUID.randomUUID().toString().replace("-", ""));
		info.addProperty("uid", user.get("uid").getAsString());
		info.addProperty("code", "");
		info.addProperty("verified", false);
		b.table("pwdinfo").add(info);
		JsonObject reply = Backend.ok();
		reply.addProperty("infoid", info.get("infoid").getAsString());
		reply.addProperty("mobile", tel.substring(0, 3) + "****" + tel.substring(7));
		reply.addProperty("email", user.get("email").getAsString());
		return reply;
	}

	/** Step 2: an SMS with a new server-made code to the account's phone. */
	public JsonObject sendinfo(Map<String, String> p) {
		JsonObject info = b.find("pwdinfo", "infoid", String.valueOf(p.get("infoid")));
		if (info == null || !"mobile".equals(p.get("type"))) {
			return Backend.error(1, "请重新找回密码");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		info.addProperty("code", code);
		info.addProperty("verified", false);
		JsonObject sms = new JsonObject();
		sms.addProperty("mobile", b.find("users", "uid", info.get("uid").getAsString()).get("tel").getAsString());
		sms.addProperty("content", "您的验证码是" + code);
		b.table("sms").add(sms);
		return Backend.ok();
	}

	/** Step 3: the code typed by the user. */
	public JsonObject checkcode(Map<String, String> p) {
		JsonObject info = b.find("pwdinfo", "infoid", String.valueOf(p.get("infoid")));
		if (info == null || info.get("code").getAsString().isEmpty() || !info.get("code").getAsString().equals(p.get("code"))) {
			return Backend.error(1, "验证码错误");
		}
		info.addProperty("verified", true);
		return Backend.ok();
	}

	/** Step 4: the new password (sent plain); the ticket is used up. */
	public JsonObject resetpwd(Map<String, String> p) {
		JsonObject info = b.find("pwdinfo", "infoid", String.valueOf(p.get("infoid")));
		if (info == null || !info.get("verified").getAsBoolean()) {
			return Backend.error(1, "请先验证手机");
		}
		String pwd = String.valueOf(p.get("newpwd"));
		if (pwd.length() < 6) {
			return Backend.error(2, "密码长度低于6位");
		}
		b.find("users", "uid", info.get("uid").getAsString()).addProperty("pwd", pwd);
		b.table("pwdinfo").remove(info);
		return Backend.ok();
	}

	/** Password change: oldpwd and newpwd encrypted with PASSWORD_KEY. */
	public JsonObject editpwd(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		if (!user.get("pwd").getAsString().equals(decrypt(p.get("oldpwd"), PASSWORD_KEY))) {
			return Backend.error(1, "原密码错误");
		}
		String pwd = decrypt(p.get("newpwd"), PASSWORD_KEY);
		if (pwd == null || pwd.length() < 6) {
			return Backend.error(2, "密码长度低于6位");
		}
		user.addProperty("pwd", pwd);
		return Backend.ok();
	}

	public JsonObject myaccount_v3(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("username", user.get("username").getAsString());
		for (String field : PROFILE) {
			reply.addProperty(field, user.get(field).getAsString());
		}
		return reply;
	}

	/** Saves the profile fields the app sends. */
	public JsonObject editaccount(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		for (String field : PROFILE) {
			if (p.containsKey(field) && !field.equals("icon")) {
				user.addProperty(field, p.get(field));
			}
		}
		return Backend.ok();
	}

	/** The avatar: the raw JPEG body, the session in the headers. */
	public JsonObject uploadicon(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		byte[] jpeg = b.body();
		if (jpeg == null || jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
			return Backend.error(1, "图片格式不正确");
		}
		String uid = user.get("uid").getAsString();
		JsonObject icon = b.find("icons", "uid", uid);
		if (icon == null) {
			icon = new JsonObject();
			icon.addProperty("uid", uid);
			icon.addProperty("version", 0);
			b.table("icons").add(icon);
		}
		icon.addProperty("version", icon.get("version").getAsInt() + 1);
		icon.addProperty("jpeg", Base64.getEncoder().encodeToString(jpeg));
		user.addProperty("icon", "https://api2.service.example/Api/usericon.ashx?uid=" + uid + "&v=" + icon.get("version").getAsInt());
		return Backend.ok();
	}

	/** The uploaded avatar picture. */
	public JsonObject usericon(Map<String, String> p) {
		JsonObject icon = b.find("icons", "uid", String.valueOf(p.get("uid")));
		if (icon == null) {
			return Backend.error(404, "没有头像");
		}
		JsonObject file = new JsonObject();
		file.addProperty("@type", "image/jpeg");
		file.addProperty("@bytes", icon.get("jpeg").getAsString());
		return file;
	}

	/** The user agreement page (a WebView loads it). */
	public JsonObject agreement_htm(Map<String, String> p) {
		JsonObject page = b.find("pages", "name", "agreement.htm");
		JsonObject file = new JsonObject();
		file.addProperty("@type", page.get("type").getAsString());
		file.addProperty("@bytes", Base64.getEncoder().encodeToString(page.get("text").getAsString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		return file;
	}

	public JsonObject loginout(Map<String, String> p) {
		if (!signed(p)) {
			return Backend.error(3, "签名错误");
		}
		if (b.sessions.remove(String.valueOf(p.get("sessionid"))) == null) {
			return Backend.timeout();
		}
		return Backend.ok();
	}

	/**
	 * WeChat (type weixin, code = the sign-in code) or QQ (type qq, code = the QQ openid) login. The
	 * stand-in's WeChat gives each person one fixed code, so the code serves as the openid. A bound
	 * openid logs in (isbind 1 with the account); otherwise isbind 0 and the openid to bind.
	 */
	public JsonObject thirdlogin(Map<String, String> p) {
		String type = String.valueOf(p.get("type"));
		String openid = p.get("code");
		if (!(type.equals("weixin") || type.equals("qq")) || openid == null || openid.isEmpty()) {
			return Backend.error(1, "登录失败");
		}
		for (JsonObject bind : b.findAll("bindings", "openid", openid)) {
			if (bind.get("type").getAsString().equals(type)) {
				JsonObject user = b.find("users", "uid", bind.get("uid").getAsString());
				JsonObject reply = account(user, b.newSession(user.get("uid").getAsString()));
				reply.addProperty("isbind", "1");
				return reply;
			}
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("isbind", "0");
		reply.addProperty("openid", openid);
		return reply;
	}

	/** Binds an openid to an existing account (isExistUser 1, its password) or to a new one made from a phone. */
	public JsonObject thirdbind(Map<String, String> p) {
		String type = String.valueOf(p.get("type"));
		String openid = String.valueOf(p.get("openid"));
		String user = String.valueOf(p.get("user"));
		String pwd = decrypt(p.get("pwd"), CIPHER_KEY);
		for (JsonObject bind : b.findAll("bindings", "openid", openid)) {
			if (bind.get("type").getAsString().equals(type)) {
				return Backend.error(5, "该账号已绑定");
			}
		}
		JsonObject account;
		if ("1".equals(p.get("isExistUser"))) {
			account = b.find("users", "username", user);
			if (account == null) {
				account = userByPhone(user);
			}
			if (account == null) {
				account = b.find("users", "email", user);
			}
			if (account == null) {
				return Backend.error(1, "username不存在");
			}
			if (!account.get("pwd").getAsString().equals(pwd)) {
				return Backend.error(2, "密码错误");
			}
		} else {
			if (!user.matches("1[3-9]\\d{9}") || pwd == null || pwd.length() < 6) {
				return Backend.error(1, "手机号或密码不正确");
			}
			if (userByPhone(user) != null) {
				return Backend.error(4, "该号码已经被注册了，请您更换其他号码！");
			}
			account = newUser(user, user, pwd);
		}
		JsonObject bind = new JsonObject();
		bind.addProperty("type", type);
		bind.addProperty("openid", openid);
		bind.addProperty("uid", account.get("uid").getAsString());
		b.table("bindings").add(bind);
		return account(account, b.newSession(account.get("uid").getAsString()));
	}
}
