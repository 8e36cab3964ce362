// Part of the backend stand-in (see Backend): exams, courses, the user's courses and the module switches.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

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
		reply.addProperty("changekaoqitimes", user.has("changekaoqitimes") ? user.get("changekaoqitimes").getAsInt() : 1);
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
}
