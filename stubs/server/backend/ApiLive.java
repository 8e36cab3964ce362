// Part of the backend stand-in (see Backend): live lessons, replays and the chat room.
// A live session (table livesessions) is live while now is between its date+starttime and endtime, ended after,
// upcoming before. Live streams are aly_domain/aly_appname/aly_streamname.flv; an ended session's replay is a
// served video file (ApiVideo.MEDIA).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiLive {
	private final Backend b;

	public ApiLive(Backend b) {
		this.b = b;
	}

	/** The public courses: list[{categoryid, title, prompt, state (1 live, 2 upcoming, 3 replays), cover}]. */
	public JsonObject getpubliccourselist(Map<String, String> p) {
		JsonArray list = new JsonArray();
		for (JsonElement e : b.table("publiccourses")) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			List<JsonObject> sessions = b.findAll("livesessions", "public", o.get("id").getAsString());
			String state = "3";
			for (JsonObject s : sessions) {
				if (state(s) == 2) {
					state = "1";
				} else if (state(s) == 1 && !state.equals("1")) {
					state = "2";
				}
			}
			o.addProperty("state", state);
			list.add(o);
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	/** A public course (by categoryid, or the category of courseid): living, replay[], nextnotice. */
	public JsonObject getpubliccourse_v2_1(Map<String, String> p) {
		String category = p.get("categoryid");
		if (category == null && p.get("courseid") != null) {
			JsonObject course = b.find("courses", "id", p.get("courseid"));
			category = course == null ? null : course.get("categoryid").getAsString();
		}
		JsonObject pub = category == null ? null : b.find("publiccourses", "categoryid", category);
		if (pub == null) {
			return Backend.error(1, "暂无公开课");
		}
		return sessions(b.findAll("livesessions", "public", pub.get("id").getAsString()), "replay", false);
	}

	/** The exam's courses with a live module (26): list[{id, title}]. */
	public JsonObject getlivecourselist(Map<String, String> p) {
		JsonArray list = new JsonArray();
		for (JsonObject c : b.findAll("courses", "categoryid", String.valueOf(p.get("categoryid")))) {
			if (c.getAsJsonArray("modules").toString().contains("\"26\"")) {
				JsonObject o = new JsonObject();
				o.addProperty("id", c.get("id").getAsInt());
				o.addProperty("title", c.get("title").getAsString());
				list.add(o);
			}
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	/** A formal live course: termid empty or 0 the current sessions, else a past term's; list[{first, second[]}], living, nextnotice, teacher. */
	public JsonObject getformalcourse_v3(Map<String, String> p) {
		String courseid = String.valueOf(p.get("courseid"));
		String term = p.get("termid") == null || p.get("termid").isEmpty() ? "0" : p.get("termid");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject s : b.findAll("livesessions", "courseid", courseid)) {
			if ((s.has("term") ? s.get("term").getAsString() : "0").equals(term)) {
				rows.add(s);
			}
		}
		JsonObject reply = sessions(rows, "list", true);
		JsonObject teacher = b.find("liveteachers", "courseid", courseid);
		if (teacher != null) {
			reply.add("teacher", teacher);
		}
		return reply;
	}

	public JsonObject getformalcourseterm(Map<String, String> p) {
		JsonArray list = new JsonArray();
		for (JsonObject t : b.findAll("liveterms", "courseid", String.valueOf(p.get("courseid")))) {
			list.add(t);
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	/** errcode 0: the user may watch the course's lessons (owns it, not expired); -1: not bought. */
	public JsonObject checkfreelearningstate(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		for (JsonObject own : b.findAll("mycourse", "uid", user.get("uid").getAsString())) {
			if (own.get("courseid").getAsString().equals(p.get("courseid"))
					&& own.get("endtime").getAsString().compareTo(java.time.LocalDate.now().toString()) >= 0) {
				return Backend.error(0, "欢迎进入直播课堂");
			}
		}
		return Backend.error(-1, "您尚未购买该直播课程，是否立即购买？");
	}

	/** The chat service's user signature for the session's user (kept, one per user). */
	public JsonObject getchatroomtoken(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject row = b.find("chattokens", "uid", user.get("uid").getAsString());
		if (row == null) {
			row = new JsonObject();
			row.addProperty("uid", user.get("uid").getAsString());
			row.addProperty("token", "sig" + Integer.toHexString((user.get("uid").getAsString() + p.get("sessionid")).hashCode()));
			b.table("chattokens").add(row);
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("token", row.get("token").getAsString());
		return reply;
	}

	public JsonObject editnickname(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String nickname = p.get("nickname") == null ? "" : p.get("nickname").trim();
		if (nickname.isEmpty()) {
			return Backend.error(1, "昵称不能为空");
		}
		if (nickname.length() > 12) {
			return Backend.error(1, "昵称不能超过12个字");
		}
		user.addProperty("nickname", nickname);
		return Backend.ok();
	}

	/** Watchers of a channel: its audience kept in livewatchers (0 for a known session without one). */
	public JsonObject getwatchlivenum(Map<String, String> p) {
		String channel = String.valueOf(p.get("channelnumber"));
		JsonObject seeded = b.find("livewatchers", "channelnumber", channel);
		if (seeded == null && b.find("livesessions", "id", channel) == null) {
			return Backend.error(1, "频道不存在");
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("watchnum", (seeded == null ? 0 : seeded.get("watchnum").getAsLong()));
		return reply;
	}

	/** 1 upcoming, 2 live now, 3 ended. */
	static int state(JsonObject s) {
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime start = LocalDateTime.parse(s.get("date").getAsString() + "T" + s.get("starttime").getAsString());
		LocalDateTime end = LocalDateTime.parse(s.get("date").getAsString() + "T" + s.get("endtime").getAsString());
		return now.isBefore(start) ? 1 : now.isBefore(end) ? 2 : 3;
	}

	private JsonObject item(JsonObject s) {
		JsonObject o = new JsonObject();
		String id = s.get("id").getAsString();
		for (String k : new String[] { "title", "remark", "date", "starttime", "endtime" }) {
			o.addProperty(k, s.get(k).getAsString());
		}
		o.addProperty("chatroomid", id);
		o.addProperty("chatroomtitle", s.get("title").getAsString());
		o.addProperty("channelnumber", id);
		o.addProperty("state", state(s));
		o.addProperty("videocode", state(s) == 3 ? ApiVideo.MEDIA + s.get("file").getAsString() + "-ld.mp4" : "");
		return o;
	}

	/** living (now), the ended ones (replayKey: a flat list, newest first, or grouped), nextnotice (the earliest upcoming). */
	private JsonObject sessions(List<JsonObject> rows, String replayKey, boolean grouped) {
		JsonObject reply = Backend.ok();
		JsonArray replays = new JsonArray();
		Map<String, JsonArray> groups = new LinkedHashMap<String, JsonArray>();
		JsonObject next = null;
		for (JsonObject s : rows) {
			JsonObject o = item(s);
			if (state(s) == 2) {
				o.addProperty("aly_domain", "http://api.video-host.example");
				o.addProperty("aly_appname", "live");
				o.addProperty("aly_streamname", s.get("file").getAsString());
				reply.add("living", o);
			} else if (state(s) == 1 && (next == null || (o.get("date").getAsString() + o.get("starttime").getAsString())
					.compareTo(next.get("date").getAsString() + next.get("starttime").getAsString()) < 0)) {
				next = o;
			} else if (state(s) == 3 && !grouped) {
				replays.add(o);
			}
			if (grouped) {
				String g = s.get("group").getAsString();
				if (!groups.containsKey(g)) {
					groups.put(g, new JsonArray());
				}
				groups.get(g).add(o);
			}
		}
		if (grouped) {
			for (Map.Entry<String, JsonArray> e : groups.entrySet()) {
				JsonObject g = new JsonObject();
				g.addProperty("first", e.getKey());
				g.add("second", e.getValue());
				replays.add(g);
			}
		} else {
			List<JsonElement> sorted = new ArrayList<JsonElement>();
			replays.forEach(sorted::add);
			sorted.sort((x, y) -> (y.getAsJsonObject().get("date").getAsString()).compareTo(x.getAsJsonObject().get("date").getAsString()));
			replays = new JsonArray();
			sorted.forEach(replays::add);
		}
		reply.add(replayKey, replays);
		if (next != null) {
			reply.add("nextnotice", next);
		}
		return reply;
	}
}
