// Part of the backend stand-in (see Backend): exams, courses, the user's courses and the module switches.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ApiCourse {
	private final Backend b;

	public ApiCourse(Backend b) {
		this.b = b;
	}

	public JsonObject getcategory(Map<String, String> p) {
		JsonObject reply = Backend.ok();
		reply.add("bigclass", b.table("categories").deepCopy());
		return reply;
	}

	/** The courses of a category (an exam), each with its class types (package). */
	public JsonObject getcoursebycategory_v3(Map<String, String> p) {
		JsonArray list = new JsonArray();
		for (JsonObject course : b.findAll("courses", "categoryid", String.valueOf(p.get("categoryid")))) {
			JsonObject c = course.deepCopy();
			c.remove("modules");
			list.add(c);
		}
		JsonObject reply = Backend.ok();
		reply.add("courselist", list);
		reply.addProperty("coursetype", String.valueOf(p.get("coursetype")));
		return reply;
	}

	public JsonObject mycourse(Map<String, String> p) {
		return myCourses(p, false);
	}

	public JsonObject mycourse_expired(Map<String, String> p) {
		return myCourses(p, true);
	}

	private JsonObject myCourses(Map<String, String> p, boolean expired) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray data = new JsonArray();
		for (JsonObject own : b.findAll("mycourse", "uid", user.get("uid").getAsString())) {
			if (isExpired(own) != expired || own.has("frozen") && own.get("frozen").getAsBoolean()) {
				continue;
			}
			JsonObject row = own.deepCopy();
			row.remove("uid");
			row.remove("needxieyi");
			JsonObject course = b.find("courses", "id", own.get("courseid").getAsString());
			row.addProperty("coursename", course == null ? "" : course.get("title").getAsString());
			// the app shows these two as text
			row.addProperty("coursetype", typeName(course, own));
			row.addProperty("curstate", expired ? "已过期" : "正常");
			data.add(row);
		}
		JsonObject page = new JsonObject();
		page.addProperty("total", data.size());
		page.add("data", data);
		JsonArray val = new JsonArray();
		val.add(page);
		JsonObject reply = Backend.ok();
		reply.add("val", val);
		return reply;
	}

	/**
	 * The name of an owned course's class type (its package title, e.g. 基础班): the lists of my courses send it,
	 * since the app shows that field as text and compares it with names (MyCourseAvailable, RemainderRequest).
	 */
	static String typeName(JsonObject course, JsonObject own) {
		if (course != null) {
			for (JsonElement e : course.getAsJsonArray("package")) {
				if (e.getAsJsonObject().get("coursetype").getAsString().equals(own.get("coursetype").getAsString())) {
					return e.getAsJsonObject().get("title").getAsString();
				}
			}
		}
		return "";
	}

	static boolean isExpired(JsonObject own) {
		return own.get("endtime").getAsString().compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0;
	}

	JsonObject owned(JsonObject user, String courseid) {
		for (JsonObject own : b.findAll("mycourse", "uid", user.get("uid").getAsString())) {
			if (own.get("courseid").getAsString().equals(courseid)) {
				return own;
			}
		}
		return null;
	}

	/**
	 * The module switches of a course for this user: m&lt;learnType&gt; is "1" when owned, "-1" when the
	 * course has expired, "2" when not bought; modules the course lacks are left out.
	 */
	public JsonObject checkcourse_v7(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject course = b.find("courses", "id", String.valueOf(p.get("courseid")));
		if (course == null) {
			return Backend.error(1, "课程不存在");
		}
		JsonObject own = owned(user, course.get("id").getAsString());
		String status = own == null ? "2" : isExpired(own) ? "-1" : "1";
		JsonObject reply = Backend.ok();
		for (JsonElement m : course.getAsJsonArray("modules")) {
			reply.addProperty("m" + m.getAsString(), status);
		}
		reply.addProperty("changekaoqitimes", user.has("changekaoqitimes") ? user.get("changekaoqitimes").getAsInt() : 0);
		String xieyi = own == null ? "" : own.get("needxieyi").getAsString();
		for (String key : new String[] { "needxieyi_tiku", "needxieyi_crosstalk", "needxieyi_jingjiang", "needxieyi_live", "needxieyi_xiti" }) {
			reply.addProperty(key, key.equals("needxieyi_tiku") ? xieyi : "");
		}
		return reply;
	}

	/** errcode 0 means an agreement must still be signed for the course; it then carries the signer's details. */
	public JsonObject checksupplement_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject own = owned(user, String.valueOf(p.get("courseid")));
		if (own == null || own.get("needxieyi").getAsString().isEmpty()) {
			return Backend.error(1, "无需签署协议");
		}
		JsonObject reply = Backend.ok();
		for (String key : new String[] { "address", "linkman", "email", "idcard" }) {
			reply.addProperty(key, user.get(key).getAsString());
		}
		reply.addProperty("mobile", user.get("tel").getAsString());
		reply.addProperty("zip", "");
		JsonObject course = b.find("courses", "id", own.get("courseid").getAsString());
		JsonObject item = new JsonObject();
		item.addProperty("banxing", own.get("coursetype").getAsString());
		item.addProperty("coursename", course.get("title").getAsString());
		item.addProperty("price", "");
		item.addProperty("studytime", own.get("studytime").getAsString());
		item.addProperty("project", course.get("categoryid").getAsString());
		JsonArray list = new JsonArray();
		list.add(item);
		reply.add("courselist", list);
		return reply;
	}

	/**
	 * Membership check: 0 when the user owns the course unexpired; otherwise 1 with the free trial's
	 * seconds left (remainingtime), which each call's "times" uses up.
	 */
	public JsonObject isbuymember(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject own = owned(user, String.valueOf(p.get("courseid")));
		if (own != null && !isExpired(own)) {
			return Backend.ok();
		}
		if (own != null) {
			JsonObject reply = Backend.error(40003, "您的课程已过期，可申请重学");
			reply.addProperty("remainingtime", 0);
			return reply;
		}
		int left = user.get("trialseconds").getAsInt();
		if (p.containsKey("times")) {
			left = Math.max(0, left - Integer.parseInt(p.get("times")));
			user.addProperty("trialseconds", left);
		}
		JsonObject reply = Backend.error(1, "您尚未购买该课程，免费试用");
		reply.addProperty("remainingtime", left);
		return reply;
	}

	/**
	 * Study time the app reports (times = seconds, type = learnType). A user without the course uses up
	 * the free trial with it: -1 once nothing is left; an expired course answers -2.
	 */
	public JsonObject setremainder(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject own = owned(user, String.valueOf(p.get("courseid")));
		if (own != null) {
			return isExpired(own) ? Backend.error(-2, "您的课程已过期") : Backend.ok();
		}
		int left = Math.max(0, user.get("trialseconds").getAsInt() - Integer.parseInt(p.get("times")));
		user.addProperty("trialseconds", left);
		return left > 0 ? Backend.ok() : Backend.error(-1, "您的免费试用时间已用完，请购买课程");
	}

	/** The user's current exam (the small class title), as chosen in the app. */
	public JsonObject setproject(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		user.addProperty("project", p.get("project"));
		return Backend.ok();
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Daily sign-in for an owned, unexpired course; once a day (a second sign-in changes nothing). */
	public JsonObject usersignin(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String uid = user.get("uid").getAsString();
		String courseid = String.valueOf(p.get("courseid"));
		JsonObject own = owned(user, courseid);
		if (own == null) {
			return Backend.error(1, "您尚未购买该课程，无法签到");
		}
		if (isExpired(own)) {
			return Backend.error(2, "您的课程已过期，无法签到");
		}
		if (!signInDays(uid, courseid).contains(today())) {
			JsonObject row = new JsonObject();
			row.addProperty("uid", uid);
			row.addProperty("courseid", courseid);
			row.addProperty("date", today());
			b.table("signins").add(row);
		}
		return Backend.ok();
	}

	private Set<String> signInDays(String uid, String courseid) {
		Set<String> days = new HashSet<String>();
		for (JsonObject row : b.findAll("signins", "courseid", courseid)) {
			if (row.get("uid").getAsString().equals(uid)) {
				days.add(row.get("date").getAsString());
			}
		}
		return days;
	}

	/** The sign-in card: days signed in, the share of the course's other signers with fewer days, study stats. */
	public JsonObject usersignininfo(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String uid = user.get("uid").getAsString();
		String courseid = String.valueOf(p.get("courseid"));
		int days = signInDays(uid, courseid).size();
		Set<String> others = new HashSet<String>();
		int fewer = 0;
		for (JsonObject row : b.findAll("signins", "courseid", courseid)) {
			String other = row.get("uid").getAsString();
			if (!other.equals(uid) && others.add(other) && signInDays(other, courseid).size() < days) {
				fewer++;
			}
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("issignin", signInDays(uid, courseid).contains(today()) ? "1" : "0");
		reply.addProperty("signindays", String.valueOf(days));
		reply.addProperty("percentage", String.valueOf(others.isEmpty() ? 100 : fewer * 100 / others.size()));
		int questions = 0;
		int video = 0;
		for (JsonObject row : b.findAll("studystats", "uid", uid)) {
			if (row.get("courseid").getAsString().equals(courseid)) {
				questions += row.get("shuatinum").getAsInt();
				video += row.get("watchvideotime").getAsInt();
			}
		}
		reply.addProperty("shuatinum", String.valueOf(questions));
		reply.addProperty("watchvideotime", video);
		JsonArray sayings = b.table("wisdom");
		JsonObject saying = sayings.size() == 0 ? new JsonObject() : sayings.get(days % sayings.size()).getAsJsonObject();
		reply.addProperty("author", saying.has("author") ? saying.get("author").getAsString() : "");
		reply.addProperty("wisdom", saying.has("wisdom") ? saying.get("wisdom").getAsString() : "");
		return reply;
	}

	/** The exam dates (kaoqi) of the current course's exam, and the user's current one. */
	public JsonObject getkaoqi(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject course = b.find("courses", "id", String.valueOf(p.get("courseid")));
		if (course == null) {
			return Backend.error(1, "课程不存在");
		}
		String current = user.get("examination").getAsString();
		JsonArray list = new JsonArray();
		for (JsonObject row : b.findAll("kaoqi", "categoryid", course.get("categoryid").getAsString())) {
			list.add(row.deepCopy());
			if (row.get("starttime").getAsString().equals(current)) {
				current = row.get("title").getAsString();
			}
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("kaoqi", current);
		reply.add("list", list);
		return reply;
	}

	/** Sends an SMS code to the user's phone for changing to exam date "token"; the date may be changed once. */
	public JsonObject sendyzm(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		if (user.has("changekaoqitimes") && user.get("changekaoqitimes").getAsInt() > 0) {
			return Backend.error(1, "您已更换过考期了");
		}
		if (b.find("kaoqi", "kaoqi", String.valueOf(p.get("token"))) == null) {
			return Backend.error(2, "考期不存在");
		}
		if (!user.get("tel").getAsString().equals(p.get("mobile"))) {
			return Backend.error(3, "手机号码与账号不符");
		}
		JsonObject sms = new JsonObject();
		sms.addProperty("uid", user.get("uid").getAsString());
		sms.addProperty("mobile", p.get("mobile"));
		sms.addProperty("token", p.get("token"));
		sms.addProperty("code", String.format("%06d", new Random().nextInt(1000000)));
		b.table("smscodes").add(sms);
		return Backend.ok();
	}

	/** Checks the SMS code; a right one changes the user's exam date to the one of "token". */
	public JsonObject checkyzm(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String uid = user.get("uid").getAsString();
		JsonObject sent = null;
		for (JsonObject sms : b.findAll("smscodes", "uid", uid)) {
			if (sms.get("token").getAsString().equals(p.get("token"))) {
				sent = sms;
			}
		}
		if (sent == null || !sent.get("code").getAsString().equals(p.get("yzm"))) {
			return Backend.error(1, "验证码错误");
		}
		if (user.has("changekaoqitimes") && user.get("changekaoqitimes").getAsInt() > 0) {
			return Backend.error(2, "您已更换过考期了");
		}
		b.table("smscodes").remove(sent);
		user.addProperty("examination", b.find("kaoqi", "kaoqi", p.get("token")).get("starttime").getAsString());
		user.addProperty("changekaoqitimes", 1);
		return Backend.ok();
	}
}
