// Part of the backend stand-in (see Backend): questions and answers on a question: comments, replies, my questions.
// Tables: comments {commentid, uid, courseid, unitid, qid, questiontitle, nickname, content, addtime},
// replies {replyid, commentid, uid, nickname, content, addtime}. Avatars and pictures: genpic.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ApiComment {
	public static final int MAX_LENGTH = 1000;
	private final Backend b;

	public ApiComment(Backend b) {
		this.b = b;
	}

	/** The comments on one question of a course, newest first, a page at a time. */
	public JsonObject getcomment(Map<String, String> p) {
		if (b.user(p) == null) {
			return Backend.timeout();
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject c : b.findAll("comments", "qid", String.valueOf(p.get("qid")))) {
			if (c.get("courseid").getAsString().equals(String.valueOf(p.get("courseid")))) {
				rows.add(0, c);
			}
		}
		return page(rows, p);
	}

	/** The signed-in user's comments in a course, newest first, a page at a time; count is the total. */
	public JsonObject mycomment(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject c : b.findAll("comments", "uid", user.get("uid").getAsString())) {
			if (c.get("courseid").getAsString().equals(String.valueOf(p.get("courseid")))) {
				rows.add(0, c);
			}
		}
		return page(rows, p);
	}

	/** Asks a question on a question: content must be 1..1000 characters. */
	public JsonObject pushcomment(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject refused = refuse(p.get("content"));
		if (refused != null) {
			return refused;
		}
		if (empty(p.get("qid")) || empty(p.get("courseid"))) {
			return Backend.error(2, "试题不存在");
		}
		JsonObject c = new JsonObject();
		c.addProperty("commentid", String.valueOf(nextId("comments", "commentid")));
		c.addProperty("uid", user.get("uid").getAsString());
		for (String key : new String[] { "courseid", "unitid", "qid", "questiontitle", "nickname", "content" }) {
			c.addProperty(key, p.containsKey(key) ? p.get(key) : "");
		}
		c.addProperty("addtime", now());
		b.table("comments").add(c);
		JsonObject reply = Backend.ok();
		reply.addProperty("commentid", c.get("commentid").getAsString());
		return reply;
	}

	/** Replies to a comment of the same question: content must be 1..1000 characters. */
	public JsonObject pushcommentreply(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject refused = refuse(p.get("content"));
		if (refused != null) {
			return refused;
		}
		JsonObject comment = b.find("comments", "commentid", String.valueOf(p.get("commentid")));
		if (comment == null || (!empty(p.get("qid")) && !comment.get("qid").getAsString().equals(p.get("qid")))) {
			return Backend.error(3, "该提问不存在");
		}
		JsonObject r = new JsonObject();
		r.addProperty("replyid", String.valueOf(nextId("replies", "replyid")));
		r.addProperty("commentid", comment.get("commentid").getAsString());
		r.addProperty("uid", user.get("uid").getAsString());
		r.addProperty("nickname", p.containsKey("nickname") ? p.get("nickname") : "");
		r.addProperty("content", p.get("content"));
		r.addProperty("addtime", now());
		b.table("replies").add(r);
		return Backend.ok();
	}

	/**
	 * A generated PNG picture (avatars and pictures in HTML): w x h pixels (default 40), its colour
	 * taken from name. Sent as bytes by Backend.
	 */
	public JsonObject genpic(Map<String, String> p) throws Exception {
		int w = p.containsKey("w") ? Integer.parseInt(p.get("w")) : 40;
		int h = p.containsKey("h") ? Integer.parseInt(p.get("h")) : 40;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(String.valueOf(p.get("name")).hashCode() & 0xffffff));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		JsonObject reply = new JsonObject();
		reply.addProperty("@png", Base64.getEncoder().encodeToString(out.toByteArray()));
		return reply;
	}

	/** The address of a user's avatar: the user's icon, else a picture generated for the uid. */
	public String photo(String uid) {
		JsonObject user = b.find("users", "uid", uid);
		if (user != null && user.has("icon") && !user.get("icon").getAsString().isEmpty()) {
			return user.get("icon").getAsString();
		}
		return "http://api.exam-bank.example/App/genpic.ashx?name=u" + uid;
	}

	private JsonObject page(List<JsonObject> rows, Map<String, String> p) {
		int index = p.containsKey("pageindex") ? Integer.parseInt(p.get("pageindex")) : 1;
		int size = p.containsKey("pagesize") ? Integer.parseInt(p.get("pagesize")) : 10;
		JsonArray list = new JsonArray();
		for (int i = (index - 1) * size; i >= 0 && i < rows.size() && i < index * size; i++) {
			list.add(shown(rows.get(i)));
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("count", rows.size());
		reply.add("list", list);
		return reply;
	}

	/** A comment as the app reads it, with its replies in the order given. */
	private JsonObject shown(JsonObject c) {
		JsonObject o = new JsonObject();
		o.addProperty("commentid", c.get("commentid").getAsString());
		o.addProperty("qustionid", c.get("qid").getAsString());
		o.addProperty("title", c.get("questiontitle").getAsString());
		o.addProperty("content", c.get("content").getAsString());
		o.addProperty("petname", name(c));
		o.addProperty("addtime", c.get("addtime").getAsString());
		o.addProperty("userphoto", photo(c.get("uid").getAsString()));
		JsonArray replies = new JsonArray();
		for (JsonObject r : b.findAll("replies", "commentid", c.get("commentid").getAsString())) {
			JsonObject ro = new JsonObject();
			ro.addProperty("reply_userphoto", photo(r.get("uid").getAsString()));
			ro.addProperty("reply_petname", name(r));
			ro.addProperty("reply_content", r.get("content").getAsString());
			ro.addProperty("reply_addtime", r.get("addtime").getAsString());
			replies.add(ro);
		}
		o.add("reply", replies);
		return o;
	}

	/** The nickname sent with the row, else the author's nickname now. */
	private String name(JsonObject row) {
		if (row.has("nickname") && !row.get("nickname").getAsString().isEmpty()) {
			return row.get("nickname").getAsString();
		}
		JsonObject user = b.find("users", "uid", row.get("uid").getAsString());
		return user == null ? "" : user.get("nickname").getAsString();
	}

	private static JsonObject refuse(String content) {
		if (content == null || content.trim().isEmpty()) {
			return Backend.error(1, "内容不能为空");
		}
		if (content.length() > MAX_LENGTH) {
			return Backend.error(1, "内容不能超过" + MAX_LENGTH + "字");
		}
		return null;
	}

	private int nextId(String table, String field) {
		int max = 8000;
		for (JsonElement e : b.table(table)) {
			max = Math.max(max, e.getAsJsonObject().get(field).getAsInt());
		}
		return max + 1;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
