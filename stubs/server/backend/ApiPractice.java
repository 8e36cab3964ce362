// Part of the backend stand-in (see Backend): practice with the classic engine: units, papers, answers, hand-in, reports, wrong/favourite/note books.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tables: practiceunits {unitid, courseid, title}, practicequestions {qid, unitid, quetype, enginemode,
 * quetypename, answer, content (XML), statistics, zhishidian[]}; kept from what the app sends:
 * practicepapers {paperid, uid, courseid, unitid, type, state (0 open, 1 handed in, 2 suspended), qids[],
 * answers{qid: {useranswer, isright, wastetime, score}}, wastetime, lastqid}, wrongbook / collects / notes
 * {uid, courseid, unitid, qid[, content]}, online {uid, sessionid}, quits, studylogs.
 */
public class ApiPractice {
	/** Full marks by question type, sent as the paper's fenzhi ('#' stands for '"'). */
	static final String FENZHI = "{#q1#:#1#,#q2#:#2#,#q3#:#1#,#q4#:#5#}";
	static final String TIXINGGUIZE = "{#case1#:#single#,#case2#:#multiple#,#case3#:#judge#,#case4#:#subjective#}";
	private final Backend b;

	public ApiPractice(Backend b) {
		this.b = b;
	}

	// ---- units and papers ----

	/** The units of a course for a learn type: chapters, or those holding the user's wrong (7), collected (12) or noted (13) questions. */
	public JsonObject getunit_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String courseid = String.valueOf(p.get("courseid"));
		JsonArray val = new JsonArray();
		for (JsonObject unit : b.findAll("practiceunits", "courseid", courseid)) {
			String unitid = unit.get("unitid").getAsString();
			JsonObject row = unit.deepCopy();
			row.remove("courseid");
			row.addProperty("quecount", questionsOf(user, courseid, unitid, p.get("type")).size());
			val.add(row);
		}
		JsonObject reply = Backend.ok();
		reply.add("val", val);
		return reply;
	}

	/** The user's last paper of the unit and type not handed in, or "0". */
	public JsonObject getlastpaper(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String last = "0";
		for (JsonObject paper : papersOf(user)) {
			if (paper.get("unitid").getAsString().equals(p.get("unitid")) && paper.get("type").getAsString().equals(p.get("type"))
					&& paper.get("courseid").getAsString().equals(p.get("courseid")) && !paper.get("state").getAsString().equals("1")) {
				last = paper.get("paperid").getAsString();
			}
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("paperid", last);
		return reply;
	}

	/** A new paper of the unit's questions for the learn type (a course not bought needs trial time left). */
	public JsonObject loadinit_v3_2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String courseid = String.valueOf(p.get("courseid"));
		if (!mayPractise(user, courseid)) {
			return Backend.error(1, "您尚未购买该课程，试用时间已用完");
		}
		List<JsonObject> questions = questionsOf(user, courseid, p.get("unitid"), p.get("type"));
		JsonObject paper = new JsonObject();
		int id = 6500 + b.table("practicepapers").size() + 1;
		paper.addProperty("paperid", String.valueOf(id));
		paper.addProperty("uid", user.get("uid").getAsString());
		paper.addProperty("courseid", courseid);
		paper.addProperty("unitid", String.valueOf(p.get("unitid")));
		paper.addProperty("type", String.valueOf(p.get("type")));
		paper.addProperty("state", "0");
		JsonArray qids = new JsonArray();
		for (JsonObject q : questions) {
			qids.add(q.get("qid").getAsString());
		}
		paper.add("qids", qids);
		paper.add("answers", new JsonObject());
		paper.addProperty("wastetime", 0);
		paper.addProperty("lastqid", 0);
		if (qids.size() > 0) {
			b.table("practicepapers").add(paper);
		}
		return paperReply(paper);
	}

	/** A paper of the user again, as it stands (answers, time, last question). */
	public JsonObject loadinitbylid_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paperOf(user, p.get("paperid"));
		return paper == null ? Backend.error(1, "试卷不存在") : paperReply(paper);
	}

	/** The report of a paper: time, accuracy and each question with the right and the user's answers. */
	public JsonObject loadinitbylidcid_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paperOf(user, p.get("paperid"));
		if (paper == null) {
			return Backend.error(1, "试卷不存在");
		}
		JsonObject reply = paperReply(paper);
		int right = 0;
		for (JsonElement e : reply.getAsJsonArray("list")) {
			JsonObject row = e.getAsJsonObject();
			JsonObject a = answerOf(paper, row.get("qid").getAsString());
			row.addProperty("wastetime", a == null ? "0" : a.get("wastetime").getAsString());
			right += a != null && a.get("isright").getAsString().equals("1") ? 1 : 0;
		}
		int total = paper.getAsJsonArray("qids").size();
		reply.addProperty("currentaccuracy", String.format(Locale.ROOT, "%.1f", total == 0 ? 0.0 : right * 100.0 / total));
		return reply;
	}

	/** One question's detail: the XML content, its knowledge points and statistics, the user's collect state and note. */
	public JsonObject loadquestion_v2_2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject q = b.find("practicequestions", "qid", String.valueOf(p.get("qid")));
		if (q == null) {
			return Backend.error(1, "试题不存在");
		}
		JsonObject main = new JsonObject();
		main.add("zhishidian", q.get("zhishidian").deepCopy());
		JsonObject note = mine(user, "notes", q);
		main.addProperty("notecontent", note == null ? "" : note.get("content").getAsString());
		main.addProperty("collectstate", mine(user, "collects", q) == null ? "0" : "1");
		main.addProperty("statistics", q.get("statistics").getAsString());
		main.addProperty("content", q.get("content").getAsString());
		JsonArray mainque = new JsonArray();
		mainque.add(main);
		JsonObject reply = Backend.ok();
		reply.add("mainque", mainque);
		return reply;
	}

	// ---- answering ----

	/** Keeps an answer; the server judges it from the stored answer (the app's isright is not trusted); a wrong one goes to the wrong book. */
	public JsonObject saveanswerinfo(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paperOf(user, p.get("paperid"));
		String qid = String.valueOf(p.get("qid"));
		if (paper == null || !paper.getAsJsonArray("qids").contains(new com.google.gson.JsonPrimitive(qid))) {
			return Backend.error(1, "试题不在试卷中");
		}
		if (paper.get("state").getAsString().equals("1")) {
			return Backend.error(2, "试卷已交卷");
		}
		JsonObject q = b.find("practicequestions", "qid", qid);
		String answer = String.valueOf(p.get("useranswer")).replace("%2c", ",").trim();
		String isright = answer.isEmpty() ? "0" : answer.equals(q.get("answer").getAsString()) ? "1" : "2";
		JsonObject a = new JsonObject();
		a.addProperty("useranswer", answer);
		a.addProperty("isright", isright);
		a.addProperty("wastetime", toInt(p.get("wastetime")));
		paper.getAsJsonObject("answers").add(qid, a);
		paper.addProperty("wastetime", toInt(p.get("totalwastetime")));
		paper.addProperty("lastqid", toInt(p.get("lastqid")));
		if (isright.equals("2") && mine(user, "wrongbook", q) == null) {
			b.table("wrongbook").add(row(user, paper.get("courseid").getAsString(), q));
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("isright", isright);
		return reply;
	}

	/** Collects (state 1) or un-collects (0) a question for the user. */
	public JsonObject collect(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject q = b.find("practicequestions", "qid", String.valueOf(p.get("qid")));
		if (q == null) {
			return Backend.error(1, "试题不存在");
		}
		JsonObject had = mine(user, "collects", q);
		if ("1".equals(p.get("state")) && had == null) {
			b.table("collects").add(row(user, String.valueOf(p.get("courseid")), q));
		} else if ("0".equals(p.get("state")) && had != null) {
			b.table("collects").remove(had);
		}
		return Backend.ok();
	}

	/** Takes a question out of the user's wrong book. */
	public JsonObject removeincorrect(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject q = b.find("practicequestions", "qid", String.valueOf(p.get("qid")));
		JsonObject had = q == null ? null : mine(user, "wrongbook", q);
		if (had == null) {
			return Backend.error(1, "该题不在错题库中");
		}
		b.table("wrongbook").remove(had);
		return Backend.ok();
	}

	/** Saves the user's note on a question; a blank note removes it. */
	public JsonObject savenotes(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject q = b.find("practicequestions", "qid", String.valueOf(p.get("qid")));
		if (q == null) {
			return Backend.error(1, "试题不存在");
		}
		String content = p.get("content") == null ? "" : p.get("content").trim();
		JsonObject note = mine(user, "notes", q);
		if (note != null) {
			b.table("notes").remove(note);
		}
		if (!content.isEmpty()) {
			note = row(user, String.valueOf(p.get("courseid")), q);
			note.addProperty("content", content);
			b.table("notes").add(note);
		}
		return Backend.ok();
	}

	// ---- hand in, scoring, leaving ----

	/** state 1 hands the paper in, 2 suspends it for later. */
	public JsonObject handinpaper(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paperOf(user, p.get("paperid"));
		if (paper == null) {
			return Backend.error(1, "试卷不存在");
		}
		String state = String.valueOf(p.get("state"));
		if (!state.equals("1") && !state.equals("2")) {
			return Backend.error(2, "参数错误");
		}
		if (paper.get("state").getAsString().equals("1") && state.equals("2")) {
			return Backend.error(3, "试卷已交卷");
		}
		paper.addProperty("state", state);
		paper.addProperty("accuracy", String.valueOf(p.get("accuracy")));
		return Backend.ok();
	}

	/** The user's own score for an answered subjective question, at most its full mark. */
	public JsonObject rating(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paperOf(user, p.get("paperid"));
		String qid = String.valueOf(p.get("qid"));
		JsonObject a = paper == null ? null : answerOf(paper, qid);
		JsonObject q = b.find("practicequestions", "qid", qid);
		if (a == null || q.get("enginemode").getAsInt() != 4) {
			return Backend.error(1, "该题不能评分");
		}
		double score;
		try {
			score = Double.parseDouble(String.valueOf(p.get("score")));
		} catch (NumberFormatException e) {
			return Backend.error(2, "分值错误");
		}
		if (score < 0 || score > fullMark(q)) {
			return Backend.error(2, "分值错误");
		}
		a.addProperty("score", score);
		return Backend.ok();
	}

	/** Leaving the report: the study time of a unit is kept. */
	public JsonObject quitlearning(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject row = new JsonObject();
		row.addProperty("uid", user.get("uid").getAsString());
		for (String key : new String[] { "courseid", "unitid", "type", "times" }) {
			row.addProperty(key, String.valueOf(p.get(key)));
		}
		b.table("quits").add(row);
		return Backend.ok();
	}

	// ---- heartbeats ----

	/** Online heartbeat: 40057 when the account went online from another session since this one did. */
	public JsonObject setonline(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject last = null;
		boolean known = false;
		for (JsonObject row : b.findAll("online", "uid", user.get("uid").getAsString())) {
			last = row;
			known |= row.get("sessionid").getAsString().equals(p.get("sessionid"));
		}
		// a session coming online takes over; the one it took over from is told so
		if (known && !last.get("sessionid").getAsString().equals(p.get("sessionid"))
				&& b.sessions.containsKey(last.get("sessionid").getAsString())) {
			return Backend.error(40057, "您的账号在其他地方登录");
		}
		JsonObject row = new JsonObject();
		row.addProperty("uid", user.get("uid").getAsString());
		row.addProperty("sessionid", p.get("sessionid"));
		b.table("online").add(row);
		return Backend.ok();
	}

	/** Study time: a course not bought uses up the trial; -1 when none is left. */
	public JsonObject setremainder(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		if (owns(user, String.valueOf(p.get("courseid")))) {
			return Backend.ok();
		}
		int left = Math.max(0, user.get("trialseconds").getAsInt() - toInt(p.get("times")));
		user.addProperty("trialseconds", left);
		return left > 0 ? Backend.ok() : Backend.error(-1, "您的试用时间已用完，购买课程后可继续学习");
	}

	/** The study log (content: JSON with the session, action, module, paper ...). */
	public JsonObject CollectLog(Map<String, String> p) {
		JsonObject content;
		try {
			content = JsonParser.parseString(String.valueOf(p.get("content"))).getAsJsonObject();
		} catch (RuntimeException e) {
			return Backend.error(1, "content错误");
		}
		String sid = content.has("sessionid") ? content.get("sessionid").getAsString() : "";
		if (!b.sessions.containsKey(sid)) {
			return Backend.error(1, "未登录"); // not the app's 40051: a log is dropped, it signs no one out
		}
		content.remove("sessionid");
		b.table("studylogs").add(content);
		return Backend.ok();
	}

	// ---- helpers ----

	private JsonObject paperReply(JsonObject paper) {
		JsonObject reply = Backend.ok();
		JsonObject course = b.find("courses", "id", paper.get("courseid").getAsString());
		JsonObject unit = b.find("practiceunits", "unitid", paper.get("unitid").getAsString());
		reply.addProperty("coursename", course == null ? "" : course.get("title").getAsString());
		reply.addProperty("unitname", unit == null ? "" : unit.get("title").getAsString());
		reply.addProperty("paperid", paper.get("paperid").getAsString());
		reply.addProperty("wastetime", paper.get("wastetime").getAsInt());
		reply.addProperty("lastqid", paper.get("lastqid").getAsInt());
		reply.addProperty("loadquestioninterval", 2);
		reply.addProperty("tid", paper.get("courseid").getAsString());
		reply.addProperty("suff", paper.get("courseid").getAsString());
		reply.addProperty("kaoqi", "2027");
		reply.addProperty("fenzhi", FENZHI);
		reply.addProperty("tixingguize", TIXINGGUIZE);
		reply.addProperty("total", String.valueOf(paper.getAsJsonArray("qids").size()));
		JsonArray list = new JsonArray();
		StringBuilder ids = new StringBuilder();
		for (JsonElement e : paper.getAsJsonArray("qids")) {
			JsonObject q = b.find("practicequestions", "qid", e.getAsString());
			JsonObject a = answerOf(paper, e.getAsString());
			JsonObject row = new JsonObject();
			row.addProperty("qid", e.getAsString());
			row.addProperty("answer", q.get("answer").getAsString());
			row.addProperty("useranswer", a == null ? "" : a.get("useranswer").getAsString());
			row.addProperty("quetype", q.get("quetype").getAsString());
			row.addProperty("enginemode", q.get("enginemode").getAsString());
			row.addProperty("quetypename", q.get("quetypename").getAsString());
			list.add(row);
			ids.append(e.getAsString()).append('|');
		}
		reply.addProperty("questionlist", ids.toString());
		reply.add("list", list);
		reply.add("branchlist", new JsonArray());
		return reply;
	}

	/** The course's questions of a unit ("-3": all units) for a learn type: all, or the user's wrong / collected / noted ones. */
	private List<JsonObject> questionsOf(JsonObject user, String courseid, String unitid, String type) {
		String book = "7".equals(type) ? "wrongbook" : "12".equals(type) ? "collects" : "13".equals(type) ? "notes" : null;
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject unit : b.findAll("practiceunits", "courseid", courseid)) {
			String id = unit.get("unitid").getAsString();
			if (!id.equals(unitid) && !"-3".equals(unitid)) {
				continue;
			}
			for (JsonObject q : b.findAll("practicequestions", "unitid", id)) {
				if (book == null || mine(user, book, q) != null) {
					list.add(q);
				}
			}
		}
		return list;
	}

	private JsonObject mine(JsonObject user, String table, JsonObject q) {
		for (JsonObject row : b.findAll(table, "uid", user.get("uid").getAsString())) {
			if (row.get("qid").getAsString().equals(q.get("qid").getAsString())) {
				return row;
			}
		}
		return null;
	}

	private static JsonObject row(JsonObject user, String courseid, JsonObject q) {
		JsonObject row = new JsonObject();
		row.addProperty("uid", user.get("uid").getAsString());
		row.addProperty("courseid", courseid);
		row.addProperty("unitid", q.get("unitid").getAsString());
		row.addProperty("qid", q.get("qid").getAsString());
		return row;
	}

	private List<JsonObject> papersOf(JsonObject user) {
		return b.findAll("practicepapers", "uid", user.get("uid").getAsString());
	}

	private JsonObject paperOf(JsonObject user, String paperid) {
		for (JsonObject paper : papersOf(user)) {
			if (paper.get("paperid").getAsString().equals(paperid)) {
				return paper;
			}
		}
		return null;
	}

	private static JsonObject answerOf(JsonObject paper, String qid) {
		JsonObject answers = paper.getAsJsonObject("answers");
		return answers.has(qid) ? answers.getAsJsonObject(qid) : null;
	}

	private static double fullMark(JsonObject q) {
		JsonObject fenzhi = JsonParser.parseString(FENZHI.replace('#', '"')).getAsJsonObject();
		String key = "q" + q.get("quetype").getAsString();
		return fenzhi.has(key) ? fenzhi.get(key).getAsDouble() : 0;
	}

	private boolean owns(JsonObject user, String courseid) {
		for (JsonObject own : b.findAll("mycourse", "uid", user.get("uid").getAsString())) {
			if (own.get("courseid").getAsString().equals(courseid) && !ApiCourse.isExpired(own)) {
				return true;
			}
		}
		return false;
	}

	private boolean mayPractise(JsonObject user, String courseid) {
		return owns(user, courseid) || user.get("trialseconds").getAsInt() > 0;
	}

	private static int toInt(String s) {
		try {
			return (int) Double.parseDouble(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
