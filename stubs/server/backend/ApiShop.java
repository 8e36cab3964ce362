// Part of the backend stand-in (see Backend): shop, orders, coupons, payment, top-up, agreements, upgrades and memberships.
// Prices come from the catalogue (courses' class types "package", "packagelist", "memberplans", "timeplans"); an order
// is checked (member discount or one coupon, coins, balance) and completes at once when nothing is due, otherwise it
// waits for payment: getwxpayparameter issues a prepay id, and the order (of any kind, a top-up too) completes only
// when the pay service notifies wxpaynotify that this prepay id was paid (the WeChat stand-in, on a success a test
// set). What the app asks after a payment (getxieyiparameter, mybalance) only reads that state.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ApiShop {
	private final Backend b;

	public ApiShop(Backend b) {
		this.b = b;
	}

	// ---- helpers ----

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	static String plusMonths(String from, int months) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Calendar c = Calendar.getInstance();
			c.setTime(f.parse(from.compareTo(today()) < 0 ? today() : from));
			c.add(Calendar.MONTH, months);
			return f.format(c.getTime());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	static double num(String s) {
		if (s == null || s.trim().isEmpty()) {
			return 0;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	static String money(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static double dbl(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
	}

	private static JsonArray array(String json) {
		return json == null || json.isEmpty() ? new JsonArray() : com.google.gson.JsonParser.parseString(json).getAsJsonArray();
	}

	/** The class type of a course by its code, or null. */
	private JsonObject classOf(JsonObject course, String coursetype) {
		for (JsonElement e : course.getAsJsonArray("package")) {
			if (e.getAsJsonObject().get("coursetype").getAsString().equals(coursetype)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject owned(String uid, String courseid) {
		for (JsonObject own : b.findAll("mycourse", "uid", uid)) {
			if (own.get("courseid").getAsString().equals(courseid)) {
				return own;
			}
		}
		return null;
	}

	private JsonObject order(JsonObject user, String orderguid) {
		JsonObject order = b.find("orders", "orderguid", String.valueOf(orderguid));
		return order != null && order.get("uid").getAsString().equals(user.get("uid").getAsString()) ? order : null;
	}

	/** A new unfinished order of the user; its id comes from this area's range. */
	private JsonObject newOrder(JsonObject user, String kind, JsonArray items, double price) {
		JsonObject order = new JsonObject();
		order.addProperty("orderid", String.valueOf(12000 + b.table("orders").size() + 1));
		order.addProperty("orderguid", UUID.randomUUID().toString());
		order.addProperty("uid", user.get("uid").getAsString());
		order.addProperty("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		order.addProperty("kind", kind);
		order.addProperty("state", 0);
		order.addProperty("price", round2(price));
		order.add("items", items);
		b.table("orders").add(order);
		return order;
	}

	private static JsonObject orderReply(JsonObject order) {
		JsonObject reply = Backend.ok();
		reply.addProperty("orderguid", order.get("orderguid").getAsString());
		reply.addProperty("orderid", order.get("orderid").getAsString());
		reply.addProperty("orderprice", order.get("price").getAsDouble());
		return reply;
	}

	static String stateName(int state) {
		return state == 1 ? "交易成功" : state == 2 ? "等待支付" : state == 3 ? "已取消" : "未完成";
	}

	/** The user's membership level in force, or null (an ordinary user). */
	private JsonObject membership(String uid) {
		for (JsonObject m : b.findAll("memberships", "uid", uid)) {
			if (str(m, "expirydate").compareTo(today()) >= 0) {
				return m;
			}
		}
		return null;
	}

	private boolean couponValid(JsonObject c) {
		return !c.get("used").getAsBoolean() && str(c, "starttime").compareTo(today()) <= 0
				&& str(c, "validtime").compareTo(today()) >= 0;
	}

	// ---- catalogue and ordering ----

	/** The shop of an exam: its courses with their open class types, and the multi-course packages. */
	public JsonObject productlist(Map<String, String> p) {
		String categoryid = String.valueOf(p.get("categoryid"));
		JsonArray list = new JsonArray();
		for (JsonObject course : b.findAll("courses", "categoryid", categoryid)) {
			JsonObject c = new JsonObject();
			c.addProperty("id", course.get("id").getAsInt());
			c.addProperty("title", course.get("title").getAsString());
			JsonArray types = new JsonArray();
			for (JsonElement e : course.getAsJsonArray("package")) {
				if (e.getAsJsonObject().get("open").getAsBoolean()) {
					types.add(e.deepCopy());
				}
			}
			c.add("coursetype", types);
			list.add(c);
		}
		JsonArray packages = new JsonArray();
		for (JsonObject pk : b.findAll("packagelist", "categoryid", categoryid)) {
			JsonObject copy = pk.deepCopy();
			copy.remove("categoryid");
			packages.add(copy);
		}
		JsonObject reply = Backend.ok();
		reply.add("courselist", list);
		reply.add("packagelist", packages);
		return reply;
	}

	/** A course and the other courses of its exam. */
	public JsonObject getcourselistbycourseid(Map<String, String> p) {
		JsonObject course = b.find("courses", "id", String.valueOf(p.get("courseid")));
		if (course == null) {
			return Backend.error(1, "课程不存在");
		}
		String categoryid = course.get("categoryid").getAsString();
		JsonObject reply = Backend.ok();
		reply.addProperty("categoryid", categoryid);
		String title = "";
		for (JsonElement big : b.table("categories")) {
			for (JsonElement small : big.getAsJsonObject().getAsJsonArray("smallclass")) {
				if (small.getAsJsonObject().get("id").getAsString().equals(categoryid)) {
					title = small.getAsJsonObject().get("title").getAsString();
				}
			}
		}
		reply.addProperty("categorytitle", title);
		JsonArray list = new JsonArray();
		for (JsonObject c : b.findAll("courses", "categoryid", categoryid)) {
			JsonObject row = new JsonObject();
			row.addProperty("id", c.get("id").getAsString());
			row.addProperty("title", c.get("title").getAsString());
			list.add(row);
		}
		reply.add("courselist", list);
		return reply;
	}

	/** Order items for courses' class types, priced from the catalogue: a new course, or an upgrade of an owned one. */
	private JsonObject courseItems(JsonObject user, JsonArray list, JsonArray items) {
		for (JsonElement e : list) {
			JsonObject want = e.getAsJsonObject();
			JsonObject course = b.find("courses", "id", str(want, "courseid"));
			JsonObject type = course == null ? null : classOf(course, str(want, "coursetype"));
			if (type == null || !type.get("open").getAsBoolean()) {
				return Backend.error(2, "该班型不存在");
			}
			double price = type.get("price").getAsDouble();
			String buy = "open";
			JsonObject own = owned(user.get("uid").getAsString(), course.get("id").getAsString());
			if (own != null && !ApiCourse.isExpired(own)) {
				JsonObject ownType = classOf(course, own.get("coursetype").getAsString());
				double ownPrice = ownType == null ? 0 : ownType.get("price").getAsDouble();
				if (own.get("coursetype").getAsString().equals(type.get("coursetype").getAsString()) || price <= ownPrice) {
					return Backend.error(3, "您已拥有该课程的此班型或更高班型");
				}
				buy = "update";
				price -= ownPrice;
			}
			JsonObject item = new JsonObject();
			item.addProperty("courseid", course.get("id").getAsInt());
			item.addProperty("coursename", course.get("title").getAsString());
			item.addProperty("coursetype", type.get("coursetype").getAsString());
			item.addProperty("ctname", type.get("title").getAsString());
			item.addProperty("price", money(price));
			item.addProperty("type", buy);
			item.addProperty("studytime", type.get("xueshi").getAsString());
			items.add(item);
		}
		return null;
	}

	private JsonObject buyCourses(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray items = new JsonArray();
		JsonObject error = courseItems(user, array(p.get("list")), items);
		if (error != null) {
			return error;
		}
		for (JsonElement e : array(p.get("package"))) {
			JsonObject pk = b.find("packagelist", "id", str(e.getAsJsonObject(), "id"));
			if (pk == null) {
				return Backend.error(2, "该套餐不存在");
			}
			JsonObject item = new JsonObject();
			item.addProperty("courseid", pk.get("id").getAsInt());
			item.addProperty("coursename", pk.get("title").getAsString());
			item.addProperty("coursetype", "-1");
			item.addProperty("ctname", "");
			item.addProperty("price", money(pk.get("price").getAsDouble()));
			item.addProperty("type", "buypackage");
			item.addProperty("studytime", "");
			items.add(item);
		}
		if (items.size() == 0) {
			return Backend.error(1, "请选择课程");
		}
		double price = 0;
		for (JsonElement e : items) {
			price += num(str(e.getAsJsonObject(), "price"));
		}
		return orderReply(newOrder(user, "course", items, price));
	}

	/** Order of class types (and packages) from the shop or an upgrade. */
	public JsonObject buycourse_v2(Map<String, String> p) {
		return buyCourses(p);
	}

	/** Order of several courses' class types at once. */
	public JsonObject buycourse(Map<String, String> p) {
		return buyCourses(p);
	}

	/** Order of a membership plan. */
	public JsonObject buymember(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray list = array(p.get("list"));
		JsonObject plan = list.size() == 1 ? b.find("memberplans", "id", str(list.get(0).getAsJsonObject(), "memberid")) : null;
		if (plan == null) {
			return Backend.error(1, "请选择购买课程时间");
		}
		JsonObject course = b.find("courses", "id", plan.get("courseid").getAsString());
		JsonObject item = new JsonObject();
		item.addProperty("courseid", course.get("id").getAsInt());
		item.addProperty("coursename", course.get("title").getAsString());
		item.addProperty("coursetype", "");
		item.addProperty("ctname", plan.get("months").getAsInt() + "个月会员");
		item.addProperty("price", money(plan.get("price").getAsDouble()));
		item.addProperty("type", "goldmember");
		item.addProperty("studytime", "");
		item.addProperty("months", plan.get("months").getAsInt());
		JsonArray items = new JsonArray();
		items.add(item);
		JsonObject reply = orderReply(newOrder(user, "member", items, plan.get("price").getAsDouble()));
		reply.addProperty("orderprice", money(plan.get("price").getAsDouble()));
		return reply;
	}

	/** Order of study hours for an owned course (typeid = a time plan). */
	public JsonObject buyadded_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray list = array(p.get("list"));
		if (list.size() != 1) {
			return Backend.error(1, "请选择学时");
		}
		JsonObject want = list.get(0).getAsJsonObject();
		JsonObject plan = b.find("timeplans", "typeid", str(want, "typeid"));
		JsonObject own = owned(user.get("uid").getAsString(), str(want, "courseid"));
		if (plan == null) {
			return Backend.error(1, "请选择学时");
		}
		if (own == null || ApiCourse.isExpired(own)) {
			return Backend.error(2, "您没有可增加学时的该课程");
		}
		JsonObject course = b.find("courses", "id", own.get("courseid").getAsString());
		JsonObject item = new JsonObject();
		item.addProperty("courseid", course.get("id").getAsInt());
		item.addProperty("coursename", course.get("title").getAsString());
		item.addProperty("coursetype", own.get("coursetype").getAsString());
		item.addProperty("ctname", plan.get("updatetitle").getAsString());
		item.addProperty("price", money(plan.get("price").getAsDouble()));
		item.addProperty("type", "buytime");
		item.addProperty("studytime", plan.get("hours").getAsString());
		item.addProperty("hours", plan.get("hours").getAsInt());
		JsonArray items = new JsonArray();
		items.add(item);
		JsonObject reply = orderReply(newOrder(user, "buytime", items, plan.get("price").getAsDouble()));
		reply.addProperty("orderprice", money(plan.get("price").getAsDouble()));
		return reply;
	}

	// ---- discounts ----

	public JsonObject mymembertype(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject m = membership(user.get("uid").getAsString());
		JsonObject reply = Backend.ok();
		reply.addProperty("membertype", m == null ? "ordinary" : str(m, "membertype"));
		reply.addProperty("title", m == null ? "" : str(m, "title"));
		reply.addProperty("discount", m == null ? 1.0 : dbl(m, "discount"));
		reply.addProperty("expirydate", m == null ? "" : str(m, "expirydate"));
		return reply;
	}

	/** The user's coupons: isexpired 0 = usable now, 1 = used or out of date. */
	public JsonObject mycoupon_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		boolean invalid = "1".equals(p.get("isexpired"));
		JsonArray list = new JsonArray();
		for (JsonObject c : b.findAll("coupons", "uid", user.get("uid").getAsString())) {
			if (couponValid(c) != invalid) {
				JsonObject row = c.deepCopy();
				row.remove("uid");
				row.remove("used");
				list.add(row);
			}
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	/** The discount a coupon gives on the order (as the checkout screens compute it), or a negative value if it does not apply. */
	private double couponDiscount(JsonObject c, JsonObject order, JsonObject member) {
		double total = order.get("price").getAsDouble();
		double base = 0;
		String type = str(c, "coupontype");
		for (JsonElement e : order.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject();
			double price = num(str(item, "price"));
			if (type.equals("course") ? str(item, "courseid").equals(str(c, "courseid")) && str(item, "coursetype").equals(str(c, "banxing"))
					: type.equals("package") ? str(item, "type").equals("buypackage") : true) {
				base += price;
			}
		}
		if (base <= 0 || base < num(str(c, "needamount"))) {
			return -1;
		}
		double value = dbl(c, "price");
		if (value < 1) {
			return base * (1 - value);
		}
		return value + (member == null ? 0 : total * (1 - dbl(member, "discount")));
	}

	// ---- checking an order ----

	/** checkorder_v2.1: a course, upgrade or membership order with its discount, coins and balance. */
	public JsonObject checkorder_v2_1(Map<String, String> p) {
		return check(p, false);
	}

	/** checkorder: a study-hours order with coins and balance. */
	public JsonObject checkorder(Map<String, String> p) {
		return check(p, true);
	}

	private JsonObject check(Map<String, String> p, boolean hours) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject order = order(user, p.get("orderguid"));
		if (order == null || hours != order.get("kind").getAsString().equals("buytime")) {
			return Backend.error(1, "订单不存在");
		}
		int state = order.get("state").getAsInt();
		if (state == 1 || state == 3) {
			return Backend.error(2, state == 1 ? "订单已完成" : "订单已取消");
		}
		String uid = user.get("uid").getAsString();
		double total = order.get("price").getAsDouble();
		double discount = 0;
		String couponid = "";
		if (order.get("kind").getAsString().equals("course")) {
			JsonObject member = membership(uid);
			List<String> ids = new ArrayList<String>();
			if (p.get("couponid") != null && !p.get("couponid").isEmpty()) {
				ids.add(p.get("couponid"));
			}
			for (JsonElement e : array(p.get("list"))) {
				String id = str(e.getAsJsonObject(), "couponid");
				if (!id.isEmpty() && !ids.contains(id)) {
					ids.add(id);
				}
			}
			if (ids.size() > 1) {
				return Backend.error(5, "每个订单只能使用一张优惠券");
			}
			if (ids.size() == 1) {
				JsonObject c = b.find("coupons", "couponid", ids.get(0));
				discount = c == null || !c.get("uid").getAsString().equals(uid) || !couponValid(c) ? -1 : couponDiscount(c, order, member);
				if (discount < 0) {
					return Backend.error(5, "优惠券不可用");
				}
				couponid = ids.get(0);
			} else if (member != null) {
				discount = total * (1 - dbl(member, "discount"));
			}
		}
		double due = Math.max(0, total - discount);
		double coins = num(p.get("bkgold"));
		double balance = num(p.get("balance"));
		if (Double.isNaN(coins) || Double.isNaN(balance) || coins < 0 || balance < 0) {
			return Backend.error(6, "金额有误");
		}
		if (coins > user.get("bkgold").getAsDouble() + 0.001) {
			return Backend.error(6, "金币不足");
		}
		if (balance > user.get("balance").getAsDouble() + 0.001) {
			return Backend.error(6, "余额不足");
		}
		due = round2(due - coins - balance);
		if (due < -0.005 || Math.abs(due - num(p.get("amountdue"))) > 0.011) {
			return Backend.error(7, "订单金额有误，请重新下单");
		}
		order.addProperty("couponid", couponid);
		order.addProperty("couponprice", round2(Math.min(discount, total)));
		order.addProperty("bkgold", coins);
		order.addProperty("balance", round2(balance));
		order.addProperty("amountdue", Math.max(0, due));
		order.remove("prepayid");
		JsonObject reply = Backend.ok();
		if (due <= 0.005) {
			complete(order);
			reply.addProperty("step", hours ? "课程加时成功！" : "qianyue");
		} else {
			order.addProperty("state", 2);
			reply.addProperty("step", "zhifu");
		}
		return reply;
	}

	// ---- payment ----

	/**
	 * WeChat pay parameters of an order waiting for payment (the amount must be what is due), or of a new top-up
	 * order (recharge=1 and the amount). Nothing is paid here: the prepay id only lets the app open WeChat Pay.
	 */
	public JsonObject getwxpayparameter(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		double amount = num(p.get("totalprice"));
		JsonObject order;
		if ("1".equals(p.get("recharge"))) {
			if (Double.isNaN(amount) || amount <= 0) {
				return Backend.error(1, "充值金额必须大于0");
			}
			order = newOrder(user, "recharge", new JsonArray(), amount);
			order.addProperty("amountdue", round2(amount));
			order.addProperty("state", 2);
		} else {
			order = order(user, p.get("orderguid"));
			if (order == null) {
				return Backend.error(2, "订单不存在");
			}
			if (order.get("state").getAsInt() != 2) {
				return Backend.error(3, "订单不是待支付状态");
			}
			if (Math.abs(amount - order.get("amountdue").getAsDouble()) > 0.005) {
				return Backend.error(4, "支付金额与订单不符");
			}
			if (dbl(order, "bkgold") > user.get("bkgold").getAsDouble() || dbl(order, "balance") > user.get("balance").getAsDouble() + 0.001) {
				return Backend.error(5, "金币或余额不足，请重新下单");
			}
		}
		// The prepay id is made up locally from a random UUID. With WeChat Pay, the prepay id
		// comes back from the merchant's unified-order request to WeChat, and this stub sends no
		// such request.
		String prepayid = "wx" + UUID.randomUUID().toString().replace("-", "");
		order.addProperty("prepayid", prepayid);
		JsonObject reply = Backend.ok();
		reply.addProperty("orderguid", order.get("orderguid").getAsString());
		// The appid and partnerid are fixed values in this stub, while WeChat Pay expects the
		// merchant's own registered app id and merchant id here.
		reply.addProperty("appid", "wx-stand-in");
		reply.addProperty("partnerid", "1900000000");
		reply.addProperty("prepayid", prepayid);
		reply.addProperty("noncestr", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
		reply.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		reply.addProperty("package", "Sign=WXPay");
		// The sign is the hex form of a Java hashCode of the prepay id and the amount. WeChat Pay
		// instead computes a signature over all the parameters with the merchant's key.
		reply.addProperty("sign", Integer.toHexString((prepayid + amount).hashCode()));
		return reply;
	}

	/**
	 * The pay service's notification (not the app's call): the payment of this prepay id succeeded, so the order
	 * waiting for it completes, whatever it buys.
	 */
	public JsonObject wxpaynotify(Map<String, String> p) {
		// The call is a plain parameter map naming the prepay id, and it counts as a success with
		// no signature or result code checked. WeChat Pay instead posts a signed notification that
		// carries the payment result, and the merchant is expected to verify it.
		JsonObject order = p.get("prepayid") == null ? null : b.find("orders", "prepayid", p.get("prepayid"));
		if (order == null) {
			return Backend.error(1, "订单不存在");
		}
		if (order.get("state").getAsInt() == 2) {
			complete(order);
		}
		return Backend.ok();
	}

	/** The order is paid: coins, balance and coupon are used up and what it buys is granted. */
	private void complete(JsonObject order) {
		JsonObject user = b.find("users", "uid", order.get("uid").getAsString());
		String uid = user.get("uid").getAsString();
		user.addProperty("bkgold", user.get("bkgold").getAsInt() - (int) Math.round(dbl(order, "bkgold")));
		user.addProperty("balance", round2(user.get("balance").getAsDouble() - dbl(order, "balance")));
		JsonObject coupon = str(order, "couponid").isEmpty() ? null : b.find("coupons", "couponid", str(order, "couponid"));
		if (coupon != null) {
			coupon.addProperty("used", true);
		}
		order.addProperty("state", 1);
		order.addProperty("paytime", today());
		if (order.get("kind").getAsString().equals("recharge")) {
			user.addProperty("balance", round2(user.get("balance").getAsDouble() + order.get("price").getAsDouble()));
			return;
		}
		for (JsonElement e : order.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject();
			String type = str(item, "type");
			if (type.equals("open") || type.equals("update")) {
				grantCourse(uid, str(item, "courseid"), str(item, "coursetype"), order);
			} else if (type.equals("buypackage")) {
				JsonObject pk = b.find("packagelist", "id", str(item, "courseid"));
				for (JsonElement c : pk.getAsJsonArray("content")) {
					JsonObject own = owned(uid, str(c.getAsJsonObject(), "courseid"));
					if (own == null || ApiCourse.isExpired(own)) {
						grantCourse(uid, str(c.getAsJsonObject(), "courseid"), str(c.getAsJsonObject(), "coursetype"), order);
					}
				}
			} else if (type.equals("buytime")) {
				JsonObject own = owned(uid, str(item, "courseid"));
				int hours = item.get("hours").getAsInt();
				own.addProperty("studytime", String.valueOf((int) num(str(own, "studytime")) + hours));
				own.addProperty("remaindertime", String.valueOf((int) num(str(own, "remaindertime")) + hours));
			} else if (type.equals("goldmember")) {
				JsonObject member = null;
				for (JsonObject m : b.findAll("members", "uid", uid)) {
					if (str(m, "courseid").equals(str(item, "courseid"))) {
						member = m;
					}
				}
				boolean isNew = member == null;
				String from = isNew ? today() : str(member, "endtime");
				if (isNew) {
					member = new JsonObject();
					member.addProperty("uid", uid);
					member.addProperty("courseid", str(item, "courseid"));
					member.addProperty("coursename", str(item, "coursename"));
				}
				member.addProperty("endtime", plusMonths(from, item.get("months").getAsInt()));
				// added once complete: the table is read while requests are served
				if (isNew) {
					b.table("members").add(member);
				}
			}
		}
	}

	/** The user owns the course at this class type for a year from now; its agreement is still to be signed. */
	private void grantCourse(String uid, String courseid, String coursetype, JsonObject order) {
		JsonObject course = b.find("courses", "id", courseid);
		JsonObject type = classOf(course, coursetype);
		JsonObject own = owned(uid, courseid);
		if (own == null) {
			own = new JsonObject();
			own.addProperty("uid", uid);
			own.addProperty("courseid", course.get("id").getAsInt());
			b.table("mycourse").add(own);
		}
		own.addProperty("coursetype", coursetype);
		own.addProperty("endtime", plusMonths(today(), 12));
		own.addProperty("studytime", type.get("xueshi").getAsString());
		own.addProperty("remaindertime", type.get("xueshi").getAsString());
		own.addProperty("curstate", "1");
		own.addProperty("agreementid", order.get("orderid").getAsString());
		own.addProperty("isvideo", type.get("coursetype").getAsInt() == 4 ? "0" : "1");
		own.addProperty("isyearsquestion", "1");
		own.addProperty("needxieyi", order.get("orderguid").getAsString());
	}

	// ---- agreements ----

	/** The signer's details and the courses of a paid order, for the agreement screen; an unpaid order is refused. */
	public JsonObject getxieyiparameter(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject order = order(user, p.get("orderguid"));
		if (order == null || order.get("kind").getAsString().equals("recharge")) {
			return Backend.error(1, "订单不存在");
		}
		if (order.get("state").getAsInt() != 1) {
			return Backend.error(2, "订单尚未支付");
		}
		JsonObject reply = Backend.ok();
		for (String key : new String[] { "address", "linkman", "email", "idcard" }) {
			reply.addProperty(key, str(user, key));
		}
		reply.addProperty("mobile", str(user, "tel"));
		reply.addProperty("zip", str(user, "zip"));
		JsonArray list = new JsonArray();
		for (JsonElement e : order.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject();
			JsonObject row = new JsonObject();
			row.addProperty("courseid", str(item, "courseid"));
			row.addProperty("coursename", str(item, "coursename"));
			row.addProperty("banxing", str(item, "coursetype"));
			row.addProperty("price", str(item, "price"));
			row.addProperty("studytime", str(item, "studytime"));
			JsonObject course = b.find("courses", "id", str(item, "courseid"));
			row.addProperty("project", course == null ? "" : course.get("categoryid").getAsString());
			list.add(row);
		}
		reply.add("courselist", list);
		return reply;
	}

	/** The agreement text of a course's class type (a template the app fills in). */
	public JsonObject getagreement(Map<String, String> p) {
		JsonObject course = b.find("courses", "id", String.valueOf(p.get("courseid")));
		JsonObject pk = b.find("packagelist", "id", String.valueOf(p.get("courseid")));
		if (course == null && pk == null) {
			return Backend.error(1, "协议不存在");
		}
		JsonObject type = course == null ? null : classOf(course, String.valueOf(p.get("coursetype")));
		String title = course != null ? course.get("title").getAsString() : pk.get("title").getAsString();
		String model = type != null ? type.get("title").getAsString() : "{Model}";
		JsonObject reply = Backend.ok();
		reply.addProperty("agreement", "<h3>" + title + "保过协议</h3><p>甲方：{LinkMan}，身份证号：{IDCard}，电话：{Tel}，地址：{Address}</p>"
				+ "<p>课程：{CourseTitle}（" + model + "），学时：{CourseTime}，价格：{Price}元，签订时间：{AddTime}</p>");
		return reply;
	}

	private JsonObject sign(Map<String, String> p, String key) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String linkman = String.valueOf(p.get("linkman")).trim();
		String mobile = String.valueOf(p.get("mobile")).trim();
		String idcard = p.get("idcard") == null ? "" : p.get("idcard").trim();
		if (p.get("linkman") == null || linkman.isEmpty()) {
			return Backend.error(1, "请输入姓名");
		}
		if (!mobile.matches("1\\d{10}")) {
			return Backend.error(1, "请输入正确的手机号");
		}
		if (!idcard.matches("\\d{17}[\\dXx]") && !(idcard.isEmpty() && !str(user, "idcard").isEmpty())) {
			return Backend.error(1, "请输入正确的身份证号");
		}
		String uid = user.get("uid").getAsString();
		List<JsonObject> courses = new ArrayList<JsonObject>();
		if (key.equals("orderguid")) {
			JsonObject order = order(user, p.get("orderguid"));
			if (order == null || order.get("state").getAsInt() != 1) {
				return Backend.error(2, "订单未完成，无法签署协议");
			}
			courses.addAll(b.findAll("mycourse", "needxieyi", order.get("orderguid").getAsString()));
		} else {
			JsonObject own = owned(uid, String.valueOf(p.get("supplementid")));
			if (own == null || str(own, "needxieyi").isEmpty()) {
				return Backend.error(2, "无需签署协议");
			}
			courses.add(own);
		}
		JsonObject signed = new JsonObject();
		signed.addProperty("uid", uid);
		signed.addProperty(key, String.valueOf(p.get(key)));
		for (String field : new String[] { "linkman", "mobile", "idcard", "address", "email", "zip" }) {
			signed.addProperty(field, p.get(field) == null ? "" : p.get(field));
		}
		signed.addProperty("signtime", today());
		b.table("agreements").add(signed);
		for (JsonObject own : courses) {
			if (own.get("uid").getAsString().equals(uid)) {
				own.addProperty("needxieyi", "");
			}
		}
		if (str(user, "idcard").isEmpty()) {
			user.addProperty("idcard", idcard);
		}
		if (str(user, "linkman").isEmpty()) {
			user.addProperty("linkman", linkman);
		}
		return Backend.ok();
	}

	/** Signs the agreement of a paid order. */
	public JsonObject signxieyi(Map<String, String> p) {
		return sign(p, "orderguid");
	}

	/** Signs an agreement still owed for an owned course (supplementid = the course). */
	public JsonObject supplement_v2(Map<String, String> p) {
		return sign(p, "supplementid");
	}

	// ---- orders ----

	/** The user's orders, newest first, paged: state 0 = unfinished (not paid), 1 = finished. */
	public JsonObject myorder(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		boolean finished = "1".equals(p.get("state"));
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject o : b.findAll("orders", "uid", user.get("uid").getAsString())) {
			int state = o.get("state").getAsInt();
			if (!o.get("kind").getAsString().equals("recharge") && state != 3 && (state == 1) == finished) {
				rows.add(o);
			}
		}
		rows.sort((x, y) -> str(y, "createtime").compareTo(str(x, "createtime")));
		int size = Math.max(1, (int) num(p.get("pagesize")));
		int page = Math.max(1, (int) num(p.get("pagecurrent")));
		JsonArray data = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
			data.add(summary(rows.get(i)));
		}
		JsonObject reply = Backend.ok();
		reply.addProperty("total", rows.size());
		reply.add("data", data);
		return reply;
	}

	private static JsonObject summary(JsonObject o) {
		int state = o.get("state").getAsInt();
		JsonObject row = new JsonObject();
		row.addProperty("orderid", str(o, "orderid"));
		row.addProperty("orderguid", str(o, "orderguid"));
		row.addProperty("createtime", str(o, "createtime"));
		row.addProperty("state", state);
		row.addProperty("statename", stateName(state));
		row.addProperty("price", dbl(o, "price"));
		row.addProperty("totalprice", dbl(o, "price"));
		// Until it is paid, an order is checked afresh (discount, coins, balance) from its price.
		row.addProperty("amountdue", state == 1 ? dbl(o, "amountdue") : dbl(o, "price"));
		row.addProperty("couponprice", state == 1 ? dbl(o, "couponprice") : 0);
		row.addProperty("bkgold", state == 1 ? (int) dbl(o, "bkgold") : 0);
		row.addProperty("hint", "");
		return row;
	}

	public JsonObject cancelorder(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject order = order(user, p.get("orderguid"));
		if (order == null) {
			return Backend.error(1, "订单不存在");
		}
		if (order.get("state").getAsInt() == 1 || order.get("state").getAsInt() == 3) {
			return Backend.error(2, "该订单不能取消");
		}
		order.addProperty("state", 3);
		return Backend.ok();
	}

	public JsonObject getorderdetail_v2(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonObject order = order(user, p.get("orderguid"));
		if (order == null) {
			return Backend.error(1, "订单不存在");
		}
		JsonObject reply = Backend.ok();
		for (Map.Entry<String, JsonElement> e : summary(order).entrySet()) {
			reply.add(e.getKey(), e.getValue());
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : order.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject();
			JsonObject row = new JsonObject();
			for (String key : new String[] { "coursename", "coursetype", "ctname", "price", "type", "studytime" }) {
				row.addProperty(key, str(item, key));
			}
			row.addProperty("courseid", item.get("courseid").getAsInt());
			list.add(row);
		}
		reply.add("courselist", list);
		return reply;
	}

	// ---- upgrades and study hours ----

	/** The app's class-type titles by code, ranked 基础班 (4) < 标准班 (1) < VIP班 (2) < 无忧班 (6) < 尊享班 (3). */
	private static final String[] RANKS = { "", "标准班", "VIP班", "尊享班", "基础班", "", "无忧班" };

	/**
	 * The user's courses that can be upgraded (type update: a dearer open class type exists) or given more hours
	 * (type buytime: any course in force), each with a token for getupdateprice.
	 */
	public JsonObject getupdatecourse(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		boolean update = "update".equals(p.get("type"));
		JsonArray list = new JsonArray();
		for (JsonObject own : b.findAll("mycourse", "uid", user.get("uid").getAsString())) {
			JsonObject course = b.find("courses", "id", own.get("courseid").getAsString());
			JsonObject type = course == null ? null : classOf(course, own.get("coursetype").getAsString());
			if (type == null || ApiCourse.isExpired(own)) {
				continue;
			}
			boolean higher = false;
			for (JsonElement e : course.getAsJsonArray("package")) {
				higher |= e.getAsJsonObject().get("open").getAsBoolean() && e.getAsJsonObject().get("price").getAsDouble() > type.get("price").getAsDouble();
			}
			if (update && !higher) {
				continue;
			}
			int code = type.get("coursetype").getAsInt();
			JsonObject row = new JsonObject();
			row.addProperty("courseid", course.get("id").getAsString());
			row.addProperty("coursename", course.get("title").getAsString());
			row.addProperty("coursetype", code < RANKS.length && !RANKS[code].isEmpty() ? RANKS[code] : type.get("title").getAsString());
			row.addProperty("token", token(user, course.get("id").getAsString()));
			list.add(row);
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	private static String token(JsonObject user, String courseid) {
		return Integer.toHexString((user.get("uid").getAsString() + ":" + courseid).hashCode());
	}

	/** The study-hour plans for an owned course (the token from getupdatecourse). */
	public JsonObject getupdateprice(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		String courseid = String.valueOf(p.get("courseid"));
		JsonObject own = owned(user.get("uid").getAsString(), courseid);
		if (own == null || ApiCourse.isExpired(own) || !token(user, courseid).equals(p.get("token"))) {
			return Backend.error(1, "该课程不能增加学时");
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : b.table("timeplans")) {
			JsonObject plan = e.getAsJsonObject();
			JsonObject row = new JsonObject();
			row.addProperty("typeid", plan.get("typeid").getAsString());
			row.addProperty("price", money(plan.get("price").getAsDouble()));
			row.addProperty("updatetitle", plan.get("updatetitle").getAsString());
			list.add(row);
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	// ---- memberships ----

	/** The membership plans of a course. */
	public JsonObject getcoursememberlist(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray list = new JsonArray();
		for (JsonObject plan : b.findAll("memberplans", "courseid", String.valueOf(p.get("courseid")))) {
			String end = plusMonths(today(), plan.get("months").getAsInt());
			for (JsonObject m : b.findAll("members", "uid", user.get("uid").getAsString())) {
				if (str(m, "courseid").equals(plan.get("courseid").getAsString())) {
					end = plusMonths(str(m, "endtime"), plan.get("months").getAsInt());
				}
			}
			JsonObject row = new JsonObject();
			row.addProperty("id", plan.get("id").getAsString());
			row.addProperty("price", money(plan.get("price").getAsDouble()));
			row.addProperty("expirationdate", end);
			list.add(row);
		}
		if (list.size() == 0) {
			return Backend.error(1, "该课程暂无会员");
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}

	/** The user's memberships in the courses of an exam. */
	public JsonObject getmycoursemember(Map<String, String> p) {
		JsonObject user = b.user(p);
		if (user == null) {
			return Backend.timeout();
		}
		JsonArray list = new JsonArray();
		for (JsonObject m : b.findAll("members", "uid", user.get("uid").getAsString())) {
			JsonObject course = b.find("courses", "id", str(m, "courseid"));
			if (course != null && course.get("categoryid").getAsString().equals(p.get("categoryid"))) {
				JsonObject row = m.deepCopy();
				row.remove("uid");
				list.add(row);
			}
		}
		JsonObject reply = Backend.ok();
		reply.add("list", list);
		return reply;
	}
}
