// Part of the backend stand-in (see Backend): knowledge points, marking, explanations, the unit e-book.
// Tables (seed: data/knowledge.json): kpnodes {NodeId, NodeName, courseid, unitid, parent ("0" = unit)},
// knowpoints {kpid, nodeid, code, desc, intro, content}, kpmarks {uid, kpid, master, sign, learningtimes},
// ebooknodes {ebookid, parent, ebooktitle, content}. The knowledge points' questions are in the new engine's
// tables (questionsnew, with the point's code as knowpointcode; incorrectnew), whose papers ApiPractice makes.
// A read of a point's content (its explanation by code, or the first study-log heartbeat of its page) counts
// one in learningtimes.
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

	/** Counts one read of the point by the user. */
	void read(JsonObject user, JsonObject kp) {
		JsonObject m = mark(user, kp);
		m.addProperty("learningtimes", String.valueOf(m.get("learningtimes").getAsInt() + 1));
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
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject kp = b.find("knowpoints", "code", String.valueOf(p.get("knowpointcode")));
		if (kp == null) {
			return Backend.error(1, "考点不存在");
		}
		read(user, kp);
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

}
