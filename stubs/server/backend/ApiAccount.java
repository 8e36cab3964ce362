// Part of the backend stand-in (see Backend): sign-in and the account's own figures.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import util.CipherUtil;

public class ApiAccount {
	public static final String CIPHER_KEY = "YOUR_CIPHER_KEY";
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
		ApiShop.rechargePaid(b, user, p.get("orderguid"));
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
}
