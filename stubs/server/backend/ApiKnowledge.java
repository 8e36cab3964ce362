// Part of the backend stand-in (see Backend): knowledge points, marking, explanations, the unit e-book.
// Tables (seed: data/knowledge.json): kpnodes {NodeId, NodeName, courseid, unitid, parent ("0" = unit)},
// knowpoints {kpid, nodeid, code, desc, intro, content}, kpmarks {uid, kpid, master, sign, learningtimes},
// kpquestions {qid, courseid, unitid, kpid, answer, quetypename}, kpwrong {uid, courseid, qid},
// kppapers {paperid, uid, courseid, unitid, type, kpid, qids, state}, ebooknodes {ebookid, parent, ebooktitle, content}.
// getlastpaper / loadnewpaper / loadinit_v3.2 answer the knowledge-point screens' papers from these tables; the
// practice engines' own versions of these endpoints (other Api classes) take precedence when present.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiKnowledge {
	private final Backend b;

	public ApiKnowledge(Backend b) {
		this.b = b;
	}

	/** The units of a course with their sections, each with its point count and how many the user mastered. */
	public JsonObject getsonnodelist(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray list = new JsonArray();
		for (JsonObject unit : b.findAll("kpnodes", "parent", "0")) {
			if (unit.get("courseid").getAsString().equals(String.valueOf(p.get("courseid")))) {
				list.add(node(unit, user));
			}
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	private JsonObject node(JsonObject n, JsonObject user) {
		JsonObject o = new JsonObject();
		String id = n.get("NodeId").getAsString();
		o.addProperty("NodeId", id);
		o.addProperty("NodeName", n.get("NodeName").getAsString());
		o.addProperty("unitid", n.get("unitid").getAsString());
		JsonArray children = new JsonArray();
		for (JsonObject child : b.findAll("kpnodes", "parent", id)) {
			children.add(node(child, user));
		}
		int count = 0;
		int mastered = 0;
		for (JsonObject kp : points(n)) {
			count++;
			if ("1".equals(mark(user, kp).get("master").getAsString())) {
				mastered++;
			}
		}
		o.addProperty("chlidcount", String.valueOf(children.size()));
		o.addProperty("kpcount", String.valueOf(count));
		o.addProperty("masterkpcount", String.valueOf(mastered));
		o.add("childlist", children);
		return o;
	}

	/** The knowledge points under a node and its sections. */
	private List<JsonObject> points(JsonObject n) {
		List<JsonObject> kps = new ArrayList<JsonObject>(b.findAll("knowpoints", "nodeid", n.get("NodeId").getAsString()));
		for (JsonObject child : b.findAll("kpnodes", "parent", n.get("NodeId").getAsString())) {
			kps.addAll(points(child));
		}
		return kps;
	}

	/** The user's marks of a point (a new row, unmarked, when there are none yet). */
	private JsonObject mark(JsonObject user, JsonObject kp) {
		String uid = user.get("uid").getAsString();
		for (JsonObject m : b.findAll("kpmarks", "kpid", kp.get("kpid").getAsString())) {
			if (m.get("uid").getAsString().equals(uid)) {
				return m;
			}
		}
		JsonObject m = new JsonObject();
		m.addProperty("uid", uid);
		m.addProperty("kpid", kp.get("kpid").getAsString());
		m.addProperty("master", "0");
		m.addProperty("sign", "0");
		m.addProperty("learningtimes", "0");
		b.table("kpmarks").add(m);
		return m;
	}

	/** The knowledge points of one section, with the user's marks. */
	public JsonObject getknowpointlist(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject node = b.find("kpnodes", "NodeId", String.valueOf(p.get("nodeid")));
		if (node == null || !node.get("courseid").getAsString().equals(String.valueOf(p.get("courseid")))) {
			return Backend.error(1, "该章节不存在");
		}
		JsonArray list = new JsonArray();
		for (JsonObject kp : b.findAll("knowpoints", "nodeid", node.get("NodeId").getAsString())) {
			JsonObject m = mark(user, kp);
			JsonObject o = new JsonObject();
			for (String key : new String[] { "kpid", "desc", "intro", "content" }) {
				o.add(key, kp.get(key));
			}
			o.addProperty("del", "0");
			for (String key : new String[] { "sign", "master", "learningtimes" }) {
				o.add(key, m.get(key));
			}
			o.add("list", new JsonArray());
			o.addProperty("choosetrue", false);
			list.add(o);
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	/** type 1: mastered (typevalue 1) or not (0); type 2: the sign 0 none, 1 重点, 2 难点, 3 不懂. */
	public JsonObject markknowpoint_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject kp = b.find("knowpoints", "kpid", String.valueOf(p.get("kpid")));
		if (kp == null) {
			return Backend.error(1, "考点不存在");
		}
		String type = String.valueOf(p.get("type"));
		String value = String.valueOf(p.get("typevalue"));
		if ("1".equals(type) && value.matches("[01]")) {
			mark(user, kp).addProperty("master", value);
		} else if ("2".equals(type) && value.matches("[0-3]")) {
			mark(user, kp).addProperty("sign", value);
		} else {
			return Backend.error(2, "标记类型错误");
		}
		return Backend.ok();
	}

	/** The explanation of a knowledge point by its code: its content (HTML). */
	public JsonObject getknowpointbycode_v2(Map<String, String> p) {
		if (b.user(p) == null) {
			return Backend.timeout();
		}
		JsonObject kp = b.find("knowpoints", "code", String.valueOf(p.get("knowpointcode")));
		if (kp == null) {
			return Backend.error(1, "考点不存在");
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("content", kp.get("content").getAsString());
		return reply;
	}

	/** A node of a unit's e-book: its children (havenode yes) or, for a leaf, its content (havenode no). */
	public JsonObject getebooknode(Map<String, String> p) {
		if (b.user(p) == null) {
			return Backend.timeout();
		}
		JsonObject node = b.find("ebooknodes", "ebookid", String.valueOf(p.get("ebookunitid")));
		if (node == null) {
			return Backend.error(1, "暂无考点");
		}
		JsonObject reply = Backend.ok();
		List<JsonObject> children = b.findAll("ebooknodes", "parent", node.get("ebookid").getAsString());
		if (children.isEmpty()) {
			reply.addProperty("havenode", "no");
			reply.addProperty("content", node.get("content").getAsString());
			return reply;
		}
		JsonArray list = new JsonArray();
		for (JsonObject child : children) {
			JsonObject o = new JsonObject();
			o.add("ebookid", child.get("ebookid"));
			o.add("ebooktitle", child.get("ebooktitle"));
			list.add(o);
		}
		reply.addProperty("havenode", "yes");
		reply.add("nodelist", list);
		return reply;
	}

	/** The user's last unfinished knowledge-point paper of a unit, or paperid "0". */
	public JsonObject getlastpaper(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String paperid = "0";
		for (JsonObject paper : b.findAll("kppapers", "uid", user.get("uid").getAsString())) {
			if (paper.get("unitid").getAsString().equals(String.valueOf(p.get("unitid"))) && "0".equals(paper.get("state").getAsString())) {
				paperid = paper.get("paperid").getAsString();
			}
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("paperid", paperid);
		return reply;
	}

	/**
	 * A new paper of the course's questions: type 31/2 a unit's (unitid), 17 a knowledge point's (kpid),
	 * 7 the user's wrong ones (of kpid when sent). Kept as an unfinished paper.
	 */
	public JsonObject loadnewpaper(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String uid = user.get("uid").getAsString();
		String courseid = String.valueOf(p.get("courseid"));
		String type = String.valueOf(p.get("type"));
		List<JsonObject> wrong = b.findAll("kpwrong", "uid", uid);
		JsonArray list = new JsonArray();
		StringBuilder qids = new StringBuilder();
		for (JsonElement e : b.table("kpquestions")) {
			JsonObject q = e.getAsJsonObject();
			boolean in;
			if ("17".equals(type)) {
				in = q.get("kpid").getAsString().equals(p.get("kpid"));
			} else if ("7".equals(type)) {
				in = false;
				for (JsonObject w : wrong) {
					in |= w.get("qid").getAsString().equals(q.get("qid").getAsString());
				}
				in &= !p.containsKey("kpid") || q.get("kpid").getAsString().equals(p.get("kpid"));
			} else {
				in = q.get("unitid").getAsString().equals(p.get("unitid"));
			}
			if (!in || !q.get("courseid").getAsString().equals(courseid)) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.add("qid", q.get("qid"));
			o.add("answer", q.get("answer"));
			o.addProperty("useranswer", "");
			o.addProperty("enginemode", 1);
			o.addProperty("struct", 1);
			o.addProperty("isright", 0);
			o.addProperty("score", 1.0);
			o.addProperty("parentqid", "");
			o.add("quetypename", q.get("quetypename"));
			o.addProperty("quetype", "1");
			list.add(o);
			qids.append(qids.length() == 0 ? "" : "|").append(q.get("qid").getAsString());
		}
		JsonObject reply = Backend.ok();
		if (list.size() > 0) {
			JsonObject paper = new JsonObject();
			paper.addProperty("paperid", String.valueOf(8400 + b.table("kppapers").size() + 1));
			paper.addProperty("uid", uid);
			paper.addProperty("courseid", courseid);
			paper.addProperty("unitid", String.valueOf(p.get("unitid")));
			paper.addProperty("type", type);
			paper.addProperty("kpid", p.containsKey("kpid") ? p.get("kpid") : "");
			paper.addProperty("qids", qids.toString());
			paper.addProperty("state", "0");
			b.table("kppapers").add(paper);
			reply.addProperty("paperid", paper.get("paperid").getAsString());
			reply.addProperty("tid", paper.get("paperid").getAsString());
		}
		JsonObject course = b.find("courses", "id", courseid);
		reply.addProperty("coursename", course == null ? "" : course.get("title").getAsString());
		reply.addProperty("questionlist", qids.toString());
		reply.addProperty("state", "0");
		reply.addProperty("lastqid", 0);
		reply.add("list", list);
		reply.add("branchlist", new JsonArray());
		return reply;
	}

	/** The old engine's form of loadnewpaper (the same paper). */
	public JsonObject loadinit_v3_2(Map<String, String> p) {
		return loadnewpaper(p);
	}
}
