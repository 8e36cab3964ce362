// Part of the backend stand-in (see Backend): practice with both engines (classic QuestionAct, new QuestionActNew):
// one unit list, question bank, set of papers and answers, wrong book, favourites and notes.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tables: units (unitid, courseid, title), mockpapers (the 模拟测试 papers: units they draw from),
 * questionsnew (a question with its options, answer, full marks (fenzhi) and explanation; enginemode is
 * also its type: 1 single, 2 multiple, 3 judge, 4 subjective; parts of a group carry parentqid; the classic
 * engine gets the same record as XML), papersnew (a user's paper: qids, state "0" open / "1" handed in /
 * "2" quit midway, wastetime, lastqid), answersnew (one row per paper and question: useranswer, isright
 * 1 right / 2 wrong / 3 subjective, score), incorrectnew (the wrong book), collectnew (favourites),
 * notes (with content), studytime, online {uid, sessionid}, studylogs.
 */
public class ApiPractice {
	static final String TIXINGGUIZE = "{#case1#:#single#,#case2#:#multiple#,#case3#:#judge#,#case4#:#subjective#}";
	private final Backend b;

	public ApiPractice(Backend b) {
		this.b = b;
	}

	// ---- units and papers ----

	/** The units of a course, each with the number of questions the given practice type offers in it. */
	public JsonObject getunit_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String type = p.get("type");
		JsonArray val = new JsonArray();
		boolean mock = "5".equals(type);
		for (JsonObject unit : b.findAll(mock ? "mockpapers" : "units", "courseid", p.get("courseid"))) {
			JsonObject row = new JsonObject();
			row.addProperty("unitid", unit.get("unitid").getAsInt());
			row.addProperty("title", unit.get("title").getAsString());
			int count = mock ? selectMock(unit).size() : select(uid(user), p.get("courseid"), unit.get("unitid").getAsString(), type, null).size();
			row.addProperty("quecount", count);
			val.add(row);
		}
		JsonObject reply = Backend.ok();
		reply.add("val", val);
		return reply;
	}

	/** The user's latest paper of this unit and type that was left midway ("0" when none). */
	public JsonObject getlastpaper(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String paperid = "0";
		for (JsonObject paper : b.findAll("papersnew", "uid", uid(user))) {
			if (paper.get("state").getAsString().equals("2") && same(paper, "courseid", p.get("courseid"))
					&& same(paper, "unitid", p.get("unitid")) && same(paper, "type", p.get("type"))) {
				paperid = paper.get("paperid").getAsString();
			}
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("paperid", paperid);
		return reply;
	}

	/** Classic engine: a new paper of the unit's questions for the learn type. */
	public JsonObject loadinit_v3_2(Map<String, String> p) {
		return loadnewpaper(p);
	}

	/**
	 * A new paper for the practice type: 5 a mock exam, 7 the wrong book, 12 the favourites, 13 the notes,
	 * 17 a knowledge point (kpid), 30 the questions the user is most likely to get wrong, otherwise the unit's
	 * questions. A course not bought needs trial time left.
	 */
	public JsonObject loadnewpaper(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String type = p.get("type");
		String courseid = p.get("courseid");
		JsonObject own = new ApiCourse(b).owned(user, courseid);
		if ((own == null || ApiCourse.isExpired(own)) && user.get("trialseconds").getAsInt() <= 0) {
			return Backend.error(1, "您尚未购买该课程，试用时间已用完");
		}
		List<JsonObject> questions;
		String title;
		if ("5".equals(type)) {
			JsonObject mock = b.findAll("mockpapers", "courseid", courseid).isEmpty() ? null : b.findAll("mockpapers", "courseid", courseid).get(0);
			questions = mock == null ? new ArrayList<JsonObject>() : selectMock(mock);
			title = mock == null ? "模拟测试" : mock.get("title").getAsString();
		} else {
			questions = select(uid(user), courseid, p.get("unitid"), type, p.get("kpid"));
			JsonObject unit = b.find("units", "unitid", String.valueOf(p.get("unitid")));
			title = "30".equals(type) ? "猜你会错" : "7".equals(type) ? "错题回顾" : unit != null ? unit.get("title").getAsString() : "知识点练习";
		}
		int last = 0;
		for (JsonElement e : b.table("papersnew")) {
			last = Math.max(last, e.getAsJsonObject().get("paperid").getAsInt());
		}
		JsonObject paper = new JsonObject();
		paper.addProperty("paperid", String.valueOf(last + 1));
		paper.addProperty("uid", uid(user));
		paper.addProperty("courseid", Integer.parseInt(courseid));
		paper.addProperty("unitid", String.valueOf(p.get("unitid")));
		paper.addProperty("type", type);
		paper.addProperty("state", "0");
		paper.addProperty("title", title);
		JsonArray qids = new JsonArray();
		for (JsonObject q : questions) {
			qids.add(q.get("qid").getAsString());
		}
		paper.add("qids", qids);
		paper.addProperty("wastetime", 0);
		paper.addProperty("lastqid", 0);
		paper.addProperty("createtime", now());
		paper.addProperty("handintime", "");
		b.table("papersnew").add(paper);
		return paperJson(paper);
	}

	/** Classic engine: a paper of the user again, as it stands. */
	public JsonObject loadinitbylid_v2(Map<String, String> p) {
		return loadrecordpaper(p);
	}

	/** Classic engine: the report of a paper. */
	public JsonObject loadinitbylidcid_v2(Map<String, String> p) {
		return loadrecordpaper(p);
	}

	/** A paper of the user with its answers, scores and accuracy (the report, or a paper to go on with). */
	public JsonObject loadrecordpaper(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paper(user, p.get("paperid"));
		if (paper == null) {
			return Backend.error(1, "试卷不存在");
		}
		return paperJson(paper);
	}

	/** Classic engine: one question's detail (the same as the new engine's). */
	public JsonObject loadquestion_v2_2(Map<String, String> p) {
		return loadquestion_v2_3(p);
	}

	/** The detail of one question (a group: its first part in mainque, the other parts in branchque). */
	public JsonObject loadquestion_v2_3(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject q = b.find("questionsnew", "qid", String.valueOf(p.get("qid")));
		if (q == null) {
			return Backend.error(1, "试题不存在");
		}
		JsonArray main = new JsonArray();
		main.add(detail(user, q));
		JsonArray branch = new JsonArray();
		for (JsonObject part : b.findAll("questionsnew", "parentqid", q.get("qid").getAsString())) {
			branch.add(detail(user, part));
		}
		JsonObject reply = Backend.ok();
		reply.add("mainque", main);
		reply.add("branchque", branch);
		return reply;
	}

	// ---- answering ----

	/** Keeps an answer, judged against the stored answer; a wrong one goes into the wrong book. */
	public JsonObject saveanswerinfo(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paper(user, p.get("paperid"));
		if (paper == null) {
			return Backend.error(1, "试卷不存在");
		}
		if ("1".equals(paper.get("state").getAsString())) {
			return Backend.error(2, "试卷已交，不能再作答");
		}
		JsonObject q = b.find("questionsnew", "qid", String.valueOf(p.get("qid")));
		if (q == null || !inPaper(paper, q)) {
			return Backend.error(3, "试题不在本试卷中");
		}
		String useranswer = String.valueOf(p.get("useranswer")).replace("%2c", ",");
		if (p.get("useranswer") == null || useranswer.trim().isEmpty()) {
			return Backend.error(4, "答案不能为空");
		}
		JsonObject row = answer(paper, q.get("qid").getAsString());
		if (row == null) {
			row = new JsonObject();
			row.addProperty("uid", uid(user));
			row.addProperty("paperid", paper.get("paperid").getAsString());
			row.addProperty("qid", q.get("qid").getAsString());
			row.addProperty("score", 0);
			b.table("answersnew").add(row);
		}
		int isright = q.get("enginemode").getAsInt() == 4 ? 3 : sameAnswer(useranswer, q.get("answer").getAsString()) ? 1 : 2;
		row.addProperty("useranswer", useranswer);
		row.addProperty("isright", isright);
		row.addProperty("wastetime", p.containsKey("wastetime") ? p.get("wastetime") : "0");
		if (isright == 2 && mine("incorrectnew", uid(user), q) == null) {
			b.table("incorrectnew").add(bookRow(uid(user), q));
		}
		if (p.containsKey("totalwastetime")) {
			paper.addProperty("wastetime", Long.parseLong(p.get("totalwastetime")));
		}
		if (p.containsKey("lastqid")) {
			paper.addProperty("lastqid", Integer.parseInt(p.get("lastqid")));
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("isright", isright);
		return reply;
	}

	/** state "1" puts the question into the favourites, "0" takes it out. */
	public JsonObject collect(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject q = b.find("questionsnew", "qid", String.valueOf(p.get("qid")));
		if (q == null) {
			return Backend.error(1, "试题不存在");
		}
		JsonObject row = mine("collectnew", uid(user), q);
		if ("1".equals(p.get("state"))) {
			if (row == null) {
				b.table("collectnew").add(bookRow(uid(user), q));
			}
		} else if ("0".equals(p.get("state"))) {
			b.table("collectnew").remove(row);
		} else {
			return Backend.error(2, "参数错误");
		}
		return Backend.ok();
	}

	/** Takes a question out of the user's wrong book. */
	public JsonObject removeincorrect(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject q = b.find("questionsnew", "qid", String.valueOf(p.get("qid")));
		JsonObject row = q == null ? null : mine("incorrectnew", uid(user), q);
		if (row == null) {
			return Backend.error(1, "该题不在错题本中");
		}
		b.table("incorrectnew").remove(row);
		return Backend.ok();
	}

	/** Saves the user's note on a question; a blank note removes it. */
	public JsonObject savenotes(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject q = b.find("questionsnew", "qid", String.valueOf(p.get("qid")));
		if (q == null) {
			return Backend.error(1, "试题不存在");
		}
		String content = p.get("content") == null ? "" : p.get("content").trim();
		b.table("notes").remove(mine("notes", uid(user), q));
		if (!content.isEmpty()) {
			JsonObject note = bookRow(uid(user), q);
			note.addProperty("content", content);
			b.table("notes").add(note);
		}
		return Backend.ok();
	}

	/** Adds the time of a practice session to the user's study time. */
	public JsonObject quitlearning(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject row = new JsonObject();
		row.addProperty("uid", uid(user));
		row.addProperty("courseid", String.valueOf(p.get("courseid")));
		row.addProperty("unitid", String.valueOf(p.get("unitid")));
		row.addProperty("type", String.valueOf(p.get("type")));
		row.addProperty("seconds", Long.parseLong(p.containsKey("times") ? p.get("times") : "0"));
		b.table("studytime").add(row);
		return Backend.ok();
	}

	/** state "1" hands the paper in (then it can be graded and reported), "2" leaves it to go on with later. */
	public JsonObject handinpaper(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paper(user, p.get("paperid"));
		if (paper == null) {
			return Backend.error(1, "试卷不存在");
		}
		String state = p.get("state");
		if (!"1".equals(state) && !"2".equals(state)) {
			return Backend.error(3, "参数错误");
		}
		if ("1".equals(paper.get("state").getAsString())) { // handed in again (the classic engine does so after scoring): no change
			return "1".equals(state) ? Backend.ok() : Backend.error(2, "试卷已提交");
		}
		paper.addProperty("state", state);
		if (p.containsKey("lastqid")) {
			paper.addProperty("lastqid", Integer.parseInt(p.get("lastqid")));
		}
		if ("1".equals(state)) {
			paper.addProperty("handintime", now());
		}
		return Backend.ok();
	}

	/** The user's own score for an answered subjective question of a handed-in paper, 0 to its full marks. */
	public JsonObject rating(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject paper = paper(user, p.get("paperid"));
		if (paper == null) {
			return Backend.error(1, "试卷不存在");
		}
		JsonObject q = b.find("questionsnew", "qid", String.valueOf(p.get("qid")));
		JsonObject row = answer(paper, String.valueOf(p.get("qid")));
		if (q == null || row == null || q.get("enginemode").getAsInt() != 4) {
			return Backend.error(2, "只能给已作答的主观题评分");
		}
		double score;
		try {
			score = Double.parseDouble(p.get("score"));
		} catch (Exception e) {
			return Backend.error(3, "分数格式错误");
		}
		if (score < 0 || score > q.get("fenzhi").getAsDouble()) {
			return Backend.error(4, "分数超出本题分值");
		}
		row.addProperty("score", score);
		row.addProperty("isright", 3);
		return Backend.ok();
	}

	/** The papers of the user in the course, finished (state 1) or left midway (state 2), newest first. */
	public JsonObject studyhistory(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject paper : b.findAll("papersnew", "uid", uid(user))) {
			if (same(paper, "courseid", p.get("courseid")) && same(paper, "state", p.get("state"))) {
				rows.add(0, paper);
			}
		}
		int size = Integer.parseInt(p.containsKey("pagesize") ? p.get("pagesize") : "10");
		int index = Integer.parseInt(p.containsKey("pageindex") ? p.get("pageindex") : "1");
		JsonArray val = new JsonArray();
		for (int i = (index - 1) * size; i < rows.size() && i < index * size; i++) {
			JsonObject paper = rows.get(i);
			JsonObject row = new JsonObject();
			row.addProperty("title", paper.get("title").getAsString());
			row.addProperty("createtime", paper.get("createtime").getAsString());
			row.addProperty("paperid", paper.get("paperid").getAsString());
			String unitid = paper.get("unitid").getAsString();
			row.addProperty("unitid", unitid.matches("-?\\d+") ? Integer.parseInt(unitid) : -1);
			row.addProperty("type", paper.get("type").getAsString());
			val.add(row);
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("count", rows.size());
		reply.add("val", val);
		return reply;
	}

	// ---- pollers while practising ----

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
		// a knowledge point's content screen sends its first heartbeat as it opens: one read of that point
		JsonObject kp = content.has("channelnumber") ? b.find("knowpoints", "kpid", content.get("channelnumber").getAsString()) : null;
		if (kp != null && content.has("pageid") && content.has("action") && "kaodianjingjie".equals(content.get("action").getAsString())
				&& b.findAll("studylogs", "pageid", content.get("pageid").getAsString()).isEmpty()) {
			new ApiKnowledge(b).read(b.find("users", "uid", b.sessions.get(sid)), kp);
		}
		b.table("studylogs").add(content);
		return Backend.ok();
	}

	// ---- helpers ----

	private static String uid(JsonObject user) {
		return user.get("uid").getAsString();
	}

	private static boolean same(JsonObject row, String field, String value) {
		return row.has(field) && row.get(field).getAsString().equals(value);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	private JsonObject paper(JsonObject user, String paperid) {
		JsonObject paper = b.find("papersnew", "paperid", String.valueOf(paperid));
		return paper != null && paper.get("uid").getAsString().equals(uid(user)) ? paper : null;
	}

	private JsonObject answer(JsonObject paper, String qid) {
		for (JsonObject row : b.findAll("answersnew", "paperid", paper.get("paperid").getAsString())) {
			if (row.get("qid").getAsString().equals(qid)) {
				return row;
			}
		}
		return null;
	}

	/** The user's row of a book table (incorrectnew, collectnew, notes) for the question, or null. */
	private JsonObject mine(String table, String uid, JsonObject q) {
		for (JsonObject row : b.findAll(table, "uid", uid)) {
			if (row.get("qid").getAsString().equals(q.get("qid").getAsString())) {
				return row;
			}
		}
		return null;
	}

	private static JsonObject bookRow(String uid, JsonObject q) {
		JsonObject row = new JsonObject();
		row.addProperty("uid", uid);
		row.addProperty("courseid", q.get("courseid").getAsInt());
		row.addProperty("unitid", q.get("unitid").getAsInt());
		row.addProperty("qid", q.get("qid").getAsString());
		return row;
	}

	private static boolean isPart(JsonObject q) {
		return q.has("parentqid") && !q.get("parentqid").getAsString().isEmpty();
	}

	/** The top-level question a question or group part belongs to. */
	private JsonObject top(JsonObject q) {
		return isPart(q) ? b.find("questionsnew", "qid", q.get("parentqid").getAsString()) : q;
	}

	private boolean inPaper(JsonObject paper, JsonObject q) {
		for (JsonElement qid : paper.getAsJsonArray("qids")) {
			if (qid.getAsString().equals(top(q).get("qid").getAsString())) {
				return true;
			}
		}
		return false;
	}

	/** Multiple choices compare as sets of option IDs. */
	private static boolean sameAnswer(String given, String right) {
		return new HashSet<String>(Arrays.asList(given.split(","))).equals(new HashSet<String>(Arrays.asList(right.split(","))));
	}

	/** The top-level questions a practice type offers in a unit (unitid ≤ 0: the whole course). */
	private List<JsonObject> select(String uid, String courseid, String unitid, String type, String kpid) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		boolean wholeCourse = unitid == null || !unitid.matches("\\d+");
		JsonObject kp = kpid == null || kpid.isEmpty() ? null : b.find("knowpoints", "kpid", kpid);
		for (JsonObject q : b.findAll("questionsnew", "courseid", courseid)) {
			if (!wholeCourse && !q.get("unitid").getAsString().equals(unitid)) {
				continue;
			}
			boolean take;
			if ("7".equals(type) || "12".equals(type) || "13".equals(type)) {
				take = mine("7".equals(type) ? "incorrectnew" : "12".equals(type) ? "collectnew" : "notes", uid, q) != null;
			} else if ("30".equals(type)) {
				take = !isPart(q) && wrongCount(q) > 0 && !answeredRight(uid, q);
			} else if (kpid != null && !kpid.isEmpty()) {
				take = kp != null && q.get("zhishidian").toString().contains("\"" + kp.get("code").getAsString() + "\"");
			} else {
				take = !isPart(q);
			}
			JsonObject t = top(q);
			if (take && !result.contains(t)) {
				result.add(t);
			}
		}
		if ("30".equals(type)) {
			result.sort((x, y) -> wrongCount(y) - wrongCount(x));
		}
		return result;
	}

	private List<JsonObject> selectMock(JsonObject mock) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonElement unitid : mock.getAsJsonArray("units")) {
			for (JsonObject q : b.findAll("questionsnew", "unitid", unitid.getAsString())) {
				if (!isPart(q)) {
					result.add(q);
				}
			}
		}
		return result;
	}

	/** How often anyone answered the question or one of its parts wrong. */
	private int wrongCount(JsonObject q) {
		int n = 0;
		for (JsonElement e : b.table("answersnew")) {
			JsonObject row = e.getAsJsonObject();
			JsonObject answered = b.find("questionsnew", "qid", row.get("qid").getAsString());
			if (answered != null && top(answered) == q && row.get("isright").getAsInt() == 2) {
				n++;
			}
		}
		return n;
	}

	private boolean answeredRight(String uid, JsonObject q) {
		for (JsonObject row : b.findAll("answersnew", "uid", uid)) {
			if (row.get("qid").getAsString().equals(q.get("qid").getAsString()) && row.get("isright").getAsInt() == 1) {
				return true;
			}
		}
		return false;
	}

	/** The paper as TestPaperNew.parse reads it: header, then one row per question and group part. */
	private JsonObject paperJson(JsonObject paper) {
		JsonObject reply = Backend.ok();
		JsonObject course = b.find("courses", "id", paper.get("courseid").getAsString());
		reply.addProperty("coursename", course == null ? "" : course.get("title").getAsString());
		reply.addProperty("unitname", paper.get("title").getAsString());
		reply.addProperty("remainder", 0);
		reply.addProperty("timing", 0);
		reply.addProperty("wastetime", paper.get("wastetime").getAsLong());
		reply.addProperty("interval", 60);
		reply.addProperty("loadquestioninterval", 2);
		reply.addProperty("tid", paper.get("courseid").getAsString());
		reply.addProperty("suff", paper.get("courseid").getAsString());
		reply.addProperty("kaoqi", "2027");
		reply.addProperty("tixingguize", TIXINGGUIZE);
		reply.addProperty("total", String.valueOf(paper.getAsJsonArray("qids").size()));
		reply.add("branchlist", new JsonArray());
		reply.addProperty("paperid", paper.get("paperid").getAsString());
		reply.addProperty("state", paper.get("state").getAsString());
		reply.addProperty("handintime", paper.get("handintime").getAsString());
		reply.addProperty("lastqid", paper.get("lastqid").getAsInt());
		JsonArray list = new JsonArray();
		int right = 0, wrong = 0;
		double objectiveScore = 0;
		JsonObject fenzhi = new JsonObject(); // full marks by type, for the classic engine
		StringBuilder ids = new StringBuilder();
		for (JsonElement qid : paper.getAsJsonArray("qids")) {
			ids.append(qid.getAsString()).append('|');
			JsonObject q = b.find("questionsnew", "qid", qid.getAsString());
			List<JsonObject> items = new ArrayList<JsonObject>();
			items.add(q);
			items.addAll(b.findAll("questionsnew", "parentqid", q.get("qid").getAsString()));
			for (JsonObject item : items) {
				JsonObject a = answer(paper, item.get("qid").getAsString());
				JsonObject row = new JsonObject();
				row.addProperty("qid", item.get("qid").getAsString());
				row.addProperty("answer", item.get("answer").getAsString());
				row.addProperty("useranswer", a == null ? "" : a.get("useranswer").getAsString());
				row.addProperty("enginemode", item.get("enginemode").getAsInt());
				row.addProperty("quetype", item.get("enginemode").getAsInt());
				row.addProperty("wastetime", a == null ? "0" : a.get("wastetime").getAsString());
				fenzhi.addProperty("q" + item.get("enginemode").getAsInt(), item.get("fenzhi").getAsString());
				row.addProperty("struct", item.get("struct").getAsInt());
				int isright = a == null ? 0 : a.get("isright").getAsInt();
				row.addProperty("isright", isright);
				row.addProperty("score", a == null ? 0 : a.get("score").getAsDouble());
				row.addProperty("parentqid", isPart(item) ? item.get("parentqid").getAsString() : "");
				row.addProperty("quetypename", item.get("quetypename").getAsString());
				list.add(row);
				if (isright == 1) {
					right++;
					objectiveScore += item.get("fenzhi").getAsDouble();
				} else if (isright == 2) {
					wrong++;
				}
			}
		}
		boolean scored = "5".equals(paper.get("type").getAsString()) || "6".equals(paper.get("type").getAsString());
		double accuracy = right + wrong == 0 ? 0 : right * 100.0 / (right + wrong);
		reply.addProperty("currentaccuracy", String.format(Locale.US, "%.1f%%", scored ? objectiveScore : accuracy));
		reply.add("list", list);
		reply.addProperty("questionlist", ids.toString());
		reply.addProperty("fenzhi", fenzhi.toString().replace('"', '#'));
		return reply;
	}

	/** One question's detail: the question XML (content), the user's favourite state and knowledge points. */
	private JsonObject detail(JsonObject user, JsonObject q) {
		JsonObject d = new JsonObject();
		d.addProperty("qid", q.get("qid").getAsString());
		d.addProperty("collectstate", mine("collectnew", uid(user), q) == null ? "0" : "1");
		d.addProperty("enginemode", q.get("enginemode").getAsInt());
		d.addProperty("struct", q.get("struct").getAsInt());
		d.addProperty("fenzhi", q.get("fenzhi").getAsDouble());
		JsonObject note = mine("notes", uid(user), q);
		d.addProperty("notecontent", note == null ? "" : note.get("content").getAsString());
		d.addProperty("quetypename", q.get("quetypename").getAsString());
		int answered = 0, right = 0;
		for (JsonElement e : b.table("answersnew")) {
			JsonObject row = e.getAsJsonObject();
			if (row.get("qid").getAsString().equals(q.get("qid").getAsString()) && row.get("isright").getAsInt() != 3) {
				answered++;
				right += row.get("isright").getAsInt() == 1 ? 1 : 0;
			}
		}
		d.addProperty("statistics", answered == 0 ? "" : "本题共作答" + answered + "次，答对" + right + "次");
		d.add("zhishidian", q.get("zhishidian"));
		StringBuilder options = new StringBuilder();
		for (JsonElement o : q.getAsJsonArray("options")) {
			options.append(options.length() == 0 ? "" : "|b#k*w|").append(o.getAsString());
		}
		StringBuilder ids = new StringBuilder();
		for (JsonElement o : q.getAsJsonArray("optionids")) {
			ids.append(ids.length() == 0 ? "" : "|").append(o.getAsString());
		}
		d.addProperty("content", "<Question>"
				+ "<Title>" + cdata(q.get("title").getAsString()) + "</Title>"
				+ "<UnitId>" + q.get("unitid").getAsString() + "</UnitId>"
				+ "<QId>" + q.get("qid").getAsString() + "</QId>"
				+ "<QGuid>" + q.get("qid").getAsString() + "</QGuid>"
				+ "<Stem>" + cdata(q.get("stem").getAsString()) + "</Stem>"
				+ "<Extent>" + q.get("extent").getAsString() + "</Extent>"
				+ "<ThisType>教材</ThisType>"
				+ "<PageCode>" + q.get("qid").getAsString() + "</PageCode>"
				+ "<Explanation>" + cdata(q.get("explanation").getAsString()) + "</Explanation>"
				+ "<Option ID=\"" + ids + "\">" + cdata(options.toString()) + "</Option>"
				+ "<OptionList>" + ids + "</OptionList>"
				+ "</Question>");
		return d;
	}

	private static String cdata(String s) {
		return s.isEmpty() ? "" : "<![CDATA[" + s + "]]>";
	}
}
