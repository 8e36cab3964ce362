// Part of the backend stand-in (see Backend): my courses, the personal centre, settings, messages, the performance report and rebates.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ApiMine {
	private final Backend b;

	public ApiMine(Backend b) {
		this.b = b;
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static String str(JsonObject row, String key) {
		return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
	}

	private JsonObject mine(JsonObject user, String courseid) {
		for (JsonObject own : b.findAll("mycourse", "uid", user.get("uid").getAsString())) {
			if (str(own, "courseid").equals(courseid)) {
				return own;
			}
		}
		return null;
	}

	private static boolean frozen(JsonObject own) {
		return own.has("frozen") && own.get("frozen").getAsBoolean();
	}

	private static JsonObject val(JsonArray data) {
		JsonObject page = new JsonObject();
		page.addProperty("total", data.size());
		page.add("data", data);
		JsonArray val = new JsonArray();
		val.add(page);
		JsonObject reply = Backend.ok();
		reply.add("val", val);
		return reply;
	}

	// ---- my courses ----

	/** The user's frozen courses, shaped like mycourse (with the row id). */
	public JsonObject mycourse_freeze(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray data = new JsonArray();
		for (JsonObject own : b.findAll("mycourse", "uid", user.get("uid").getAsString())) {
			if (frozen(own)) {
				JsonObject row = own.deepCopy();
				row.remove("uid");
				row.remove("needxieyi");
				row.remove("frozen");
				row.addProperty("id", own.has("id") ? str(own, "id") : str(own, "courseid"));
				JsonObject course = b.find("courses", "id", str(own, "courseid"));
				row.addProperty("coursename", course == null ? "" : str(course, "title"));
				row.addProperty("coursetype", ApiCourse.typeName(course, own));
				row.addProperty("curstate", "已冻结");
				data.add(row);
			}
		}
		return val(data);
	}

	/** Freezes an unfrozen course (unexpired, with study time left) or unfreezes a frozen one. */
	public JsonObject submitfreeze(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject own = mine(user, String.valueOf(p.get("courseid")));
		if (own == null) {
			return Backend.error(1, "您没有购买该课程");
		}
		if (frozen(own)) {
			own.addProperty("frozen", false);
			return Backend.error(0, "课程解冻成功");
		}
		if (ApiCourse.isExpired(own)) {
			return Backend.error(2, "课程已过期，不能冻结");
		}
		if (Integer.parseInt(str(own, "remaindertime").isEmpty() ? "0" : str(own, "remaindertime")) <= 0) {
			return Backend.error(3, "剩余学习时间为0，不能冻结");
		}
		own.addProperty("frozen", true);
		return Backend.error(0, "课程冻结成功");
	}

	/** The text of an agreement of one of the user's courses (HTML; the caller URL-decodes it, so it holds no '%' or '+'). */
	public JsonObject myagreement(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String id = String.valueOf(p.get("agreementid"));
		JsonObject agreement = b.find("agreementtexts", "id", id);
		if (agreement == null || b.findAll("mycourse", "agreementid", id).stream()
				.noneMatch(r -> str(r, "uid").equals(str(user, "uid")))) {
			return Backend.error(1, "协议不存在");
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("content", str(agreement, "content"));
		return reply;
	}

	// ---- restudy ----

	public JsonObject restudylist(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray data = new JsonArray();
		for (JsonObject r : b.findAll("restudy", "uid", str(user, "uid"))) {
			JsonObject row = r.deepCopy();
			row.remove("uid");
			data.add(row);
		}
		return val(data);
	}

	/** The coming exam dates of the course's exam. */
	public JsonObject getkqlist(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject course = b.find("courses", "id", String.valueOf(p.get("courseid")));
		JsonArray list = new JsonArray();
		for (JsonObject t : b.findAll("examtimes", "categoryid", course == null ? "" : str(course, "categoryid"))) {
			if (str(t, "starttime").compareTo(today()) > 0) {
				JsonObject row = new JsonObject();
				row.addProperty("starttime", str(t, "starttime"));
				list.add(row);
			}
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	/** A restudy application for an expired course; refused while one is in review or approved. */
	public JsonObject submitrestudy(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String courseid = String.valueOf(p.get("courseid"));
		JsonObject own = mine(user, courseid);
		if (own == null || !ApiCourse.isExpired(own)) {
			return Backend.error(1, "只有已过期的课程可以申请重学");
		}
		for (String key : new String[] { "linkman", "idcard", "tel", "nextexamtime", "ksac", "ksacpassword" }) {
			if (p.get(key) == null || p.get(key).trim().isEmpty()) {
				return Backend.error(2, "请填写完整的申请信息");
			}
		}
		List<JsonObject> applied = b.findAll("restudy", "uid", str(user, "uid"));
		for (JsonObject r : applied) {
			if (str(r, "courseid").equals(courseid) && !str(r, "curstate").equals("拒绝")) {
				return Backend.error(3, "该课程已申请重学");
			}
		}
		applied.stream().filter(r -> str(r, "courseid").equals(courseid)).forEach(r -> b.table("restudy").remove(r));
		String area = p.get("examarea") == null || p.get("examarea").isEmpty() ? "0" : p.get("examarea");
		JsonObject row = new JsonObject();
		row.addProperty("id", 14500 + b.table("restudy").size());
		row.addProperty("uid", str(user, "uid"));
		row.addProperty("courseid", courseid);
		JsonObject course = b.find("courses", "id", courseid);
		row.addProperty("coursename", course == null ? "" : str(course, "title"));
		row.addProperty("remark", "姓名：" + p.get("linkman") + "<br>身份证号：" + p.get("idcard") + "<br>手机号码：" + p.get("tel")
				+ "<br>上次考试时间：" + p.get("lastexamtime") + "，考试地区：" + area + "，考试账号：" + p.get("ksac")
				+ "，考试密码：" + p.get("ksacpassword") + "<br>下次考试时间：" + p.get("nextexamtime"));
		row.addProperty("curstate", "审核中");
		row.addProperty("addtime", today());
		row.addProperty("advise", "");
		b.table("restudy").add(row);
		return Backend.error(0, "重学申请已提交，请等待审核");
	}

	// ---- rebates ----

	private static double sum(List<JsonObject> rows, String key) {
		double total = 0;
		for (JsonObject r : rows) {
			total += Double.parseDouble(str(r, key));
		}
		return total;
	}

	/** Withdrawable rebate: what was earned less what was withdrawn. */
	private double rebateBalance(String uid) {
		return sum(b.findAll("fanli", "uid", uid), "amount") - sum(b.findAll("tixian", "uid", uid), "exchangeamount");
	}

	public JsonObject myfanlijin(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String uid = str(user, "uid");
		JsonObject reply = Backend.ok();
		reply.addProperty("total", String.format("%.2f", sum(b.findAll("fanli", "uid", uid), "amount")));
		reply.addProperty("balance", String.format("%.2f", rebateBalance(uid)));
		return reply;
	}

	/** One page (pageindex, pagesize) of the user's rows of a table, newest first, with the page count. */
	private JsonObject page(Map<String, String> p, String table) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		List<JsonObject> rows = b.findAll(table, "uid", str(user, "uid"));
		rows.sort((x, y) -> Integer.compare(y.get("id").getAsInt(), x.get("id").getAsInt()));
		int size = Integer.parseInt(p.getOrDefault("pagesize", "10"));
		int index = Integer.parseInt(p.getOrDefault("pageindex", "1"));
		JsonArray list = new JsonArray();
		for (int i = (index - 1) * size; i >= 0 && i < Math.min(rows.size(), index * size); i++) {
			JsonObject row = rows.get(i).deepCopy();
			row.remove("uid");
			row.remove("id");
			list.add(row);
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("pagecount", String.valueOf((rows.size() + size - 1) / size));
		reply.add("list", list);
		return reply;
	}

	public JsonObject fanliresult(Map<String, String> p) {
		return page(p, "fanli");
	}

	public JsonObject recommendresult(Map<String, String> p) {
		return page(p, "recommends");
	}

	public JsonObject tixianresult(Map<String, String> p) {
		return page(p, "tixian");
	}

	/** A withdrawal of a whole amount within the rebate balance to the account holder's bank card. */
	public JsonObject tixian(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		for (String key : new String[] { "exchangeamount", "bankcardnumber", "truename", "bankaddress", "idcard" }) {
			if (p.get(key) == null || p.get(key).trim().isEmpty()) {
				return Backend.error(1, "请填写完整的提现信息");
			}
		}
		if (!p.get("idcard").equals(str(user, "idcard"))) {
			return Backend.error(2, "身份证号码与账户不符");
		}
		int amount;
		try {
			amount = Integer.parseInt(p.get("exchangeamount").trim());
		} catch (NumberFormatException e) {
			return Backend.error(3, "提现金额须为整数");
		}
		if (amount <= 0 || amount > rebateBalance(str(user, "uid"))) {
			return Backend.error(4, "提现金额超出可提现金额");
		}
		String bank = p.get("bankaddress");
		JsonObject row = new JsonObject();
		row.addProperty("id", 14300 + b.table("tixian").size() + 1);
		row.addProperty("uid", str(user, "uid"));
		row.addProperty("exchangeamount", String.valueOf(amount));
		row.addProperty("addtime", today());
		row.addProperty("exchangetype", "提现");
		row.addProperty("bankname", bank.contains("银行") ? bank.substring(0, bank.indexOf("银行") + 2) : bank);
		row.addProperty("bankaddress", bank);
		row.addProperty("bankcardnumber", p.get("bankcardnumber"));
		row.addProperty("truename", p.get("truename"));
		row.addProperty("state", "审核中");
		row.addProperty("remark", "");
		b.table("tixian").add(row);
		return Backend.error(0, "提现申请已提交，请等待审核");
	}

	// ---- settings, feedback ----

	/** The user's brush-question count and mode (defaults 20 and 1) with the choices. */
	public JsonObject myset(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject choices = b.table("brushsettings").get(0).getAsJsonObject();
		JsonObject reply = Backend.ok();
		reply.addProperty("brushquestion_number", user.has("brushquestion_number") ? user.get("brushquestion_number").getAsInt() : 20);
		reply.addProperty("brushquestion_mode", user.has("brushquestion_mode") ? user.get("brushquestion_mode").getAsInt() : 1);
		reply.add("numberlist", choices.get("numberlist").deepCopy());
		reply.add("modelist", choices.get("modelist").deepCopy());
		return reply;
	}

	/** Keeps a count from the number list and a mode 1..modes. */
	public JsonObject saveset(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject choices = b.table("brushsettings").get(0).getAsJsonObject();
		String number = String.valueOf(p.get("brushquestion_number"));
		int mode;
		try {
			mode = Integer.parseInt(String.valueOf(p.get("brushquestion_mode")));
		} catch (NumberFormatException e) {
			mode = 0;
		}
		if (!choices.getAsJsonArray("numberlist").toString().contains("\"" + number + "\"")
				|| mode < 1 || mode > choices.getAsJsonArray("modelist").size()) {
			return Backend.error(1, "设置无效");
		}
		user.addProperty("brushquestion_number", Integer.parseInt(number));
		user.addProperty("brushquestion_mode", mode);
		return Backend.ok();
	}

	public JsonObject feedback(Map<String, String> p) {
		JsonObject user = b.find("users", "uid", String.valueOf(p.get("uid")));
		if (user == null) {
			return Backend.error(1, "用户不存在");
		}
		if (p.get("content") == null || p.get("content").trim().isEmpty()) {
			return Backend.error(2, "反馈内容不能为空");
		}
		JsonObject row = new JsonObject();
		row.addProperty("id", 14800 + b.table("feedback").size());
		row.addProperty("uid", str(user, "uid"));
		row.addProperty("content", p.get("content"));
		row.addProperty("tel", String.valueOf(p.get("tel")));
		b.table("feedback").add(row);
		return Backend.ok();
	}

	// ---- performance report ----

	/** A paper's figures: its score (percent of its full marks), questions (group parts included), answered, right, 1. */
	private double[] figures(JsonObject paper) {
		java.util.Map<String, JsonObject> answers = new java.util.HashMap<String, JsonObject>();
		b.findAll("answersnew", "paperid", str(paper, "paperid")).forEach(a -> answers.put(str(a, "qid"), a));
		double full = 0, earned = 0;
		double[] f = { 0, 0, 0, 0, 1 };
		for (JsonElement qid : paper.getAsJsonArray("qids")) {
			List<JsonObject> items = b.findAll("questionsnew", "parentqid", qid.getAsString());
			items.add(b.find("questionsnew", "qid", qid.getAsString()));
			for (JsonObject q : items) {
				JsonObject a = answers.get(str(q, "qid"));
				boolean right = a != null && a.get("isright").getAsInt() == 1;
				full += q.get("fenzhi").getAsDouble();
				earned += right ? q.get("fenzhi").getAsDouble() : a == null ? 0 : a.get("score").getAsDouble();
				f[1]++;
				f[2] += a == null ? 0 : 1;
				f[3] += right ? 1 : 0;
			}
		}
		f[0] = full == 0 ? 0 : 100 * earned / full;
		return f;
	}

	/**
	 * The last days' figures of a course from the papers (handed in or left midway) created between begintime and endtime:
	 * per-day trends of the average score, mastery (right of all questions), answers and accuracy,
	 * with the user's rank among everyone who practised the course.
	 */
	public JsonObject mystats(Map<String, String> p) throws Exception {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String courseid = String.valueOf(p.get("courseid"));
		SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date begin = full.parse(p.get("begintime"));
		Date end = full.parse(p.get("endtime"));
		java.util.Map<String, double[]> mine = new java.util.TreeMap<String, double[]>();
		java.util.Map<String, double[]> everyone = new java.util.HashMap<String, double[]>();
		double[] sums = new double[5];
		for (JsonElement e : b.table("papersnew")) {
			JsonObject r = e.getAsJsonObject();
			Date at = full.parse(str(r, "createtime"));
			if (!str(r, "courseid").equals(courseid) || str(r, "state").equals("0") || at.before(begin) || at.after(end)) {
				continue;
			}
			double[] f = figures(r);
			double[] u = everyone.computeIfAbsent(str(r, "uid"), k -> new double[5]);
			for (int i = 0; i < 5; i++) {
				u[i] += f[i];
			}
			if (str(r, "uid").equals(str(user, "uid"))) {
				double[] d = mine.computeIfAbsent(str(r, "createtime").substring(0, 10), k -> new double[5]);
				for (int i = 0; i < 5; i++) {
					d[i] += f[i];
					sums[i] += f[i];
				}
			}
		}
		int rank = 1;
		double myScore = sums[4] == 0 ? 0 : sums[0] / sums[4];
		double allScore = 0, allMaster = 0, allTimes = 0, allAccuracy = 0;
		for (double[] u : everyone.values()) {
			allScore += u[0] / u[4];
			allMaster += u[1] == 0 ? 0 : 100 * u[3] / u[1];
			allTimes += u[2];
			allAccuracy += u[2] == 0 ? 0 : 100 * u[3] / u[2];
			if (u[0] / u[4] > myScore) {
				rank++;
			}
		}
		int users = Math.max(everyone.size(), 1);
		String paiming = (everyone.containsKey(str(user, "uid")) ? rank : users) + "/" + users;
		JsonArray score = new JsonArray(), master = new JsonArray(), times = new JsonArray(), accuracy = new JsonArray();
		for (java.util.Map.Entry<String, double[]> d : mine.entrySet()) {
			double[] f = d.getValue();
			score.add(point(d.getKey(), "score", f[0] / f[4]));
			master.add(point(d.getKey(), "score", f[1] == 0 ? 0 : 100 * f[3] / f[1]));
			times.add(point(d.getKey(), "times", f[2]));
			accuracy.add(point(d.getKey(), "accuracy", f[2] == 0 ? 0 : 100 * f[3] / f[2]));
		}
		JsonObject reply = Backend.ok();
		reply.add("stats", section("100", "score", (int) myScore, paiming, "avgscore", allScore / users, "trend", score));
		reply.add("master", section("100", "score", sums[1] == 0 ? 0 : (int) (100 * sums[3] / sums[1]), paiming, "avgscore", allMaster / users, "trend", master));
		reply.add("answer", section(String.valueOf(Math.max(100, (int) sums[2])), "answertimes", (int) sums[2], paiming, "avgtimes", allTimes / users, "trend", times));
		reply.add("accuracy", section("100", "accuracy", sums[2] == 0 ? 0 : (int) (100 * sums[3] / sums[2]), paiming, "avgaccuracy", allAccuracy / users, "trend", accuracy));
		return reply;
	}

	private static JsonObject point(String day, String key, double value) {
		JsonObject o = new JsonObject();
		o.addProperty("pt", day.substring(5));
		o.addProperty(key, String.valueOf((int) Math.round(value)));
		return o;
	}

	private static JsonObject section(String total, String key, int value, String paiming, String avgKey, double avg, String trendKey, JsonArray trend) {
		JsonObject o = new JsonObject();
		o.addProperty("total", total);
		o.addProperty(key, String.valueOf(value));
		o.addProperty("paiming", paiming);
		o.addProperty(avgKey, String.valueOf((int) Math.round(avg)));
		o.add(trendKey, trend);
		return o;
	}
}
