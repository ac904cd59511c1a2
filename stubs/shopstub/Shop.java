// Stands in for the Houmate shop's server (not the real one): its catalogue, users and orders, and
// the answer to each request, computed from the data file and from what the request sent.
package shopstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Shop {

	private static final String BASE = "http://client.api.shop.example/";

	private final JSONObject data;
	private final Map<Long, JSONObject> goods = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, Long> parents = new HashMap<Long, Long>();
	private final Map<String, String> users = new LinkedHashMap<String, String>();
	private final Map<String, Long> userIds = new HashMap<String, Long>();
	private final List<ShopServer.Order> orders = new ArrayList<ShopServer.Order>();
	private final List<String> flags = new ArrayList<String>();
	private long nextUserId = 10001;
	private long nextOrderId = 5001;

	Shop(JSONObject data) throws JSONException {
		this.data = data;
		JSONArray sorts = data.getJSONArray("sorts");
		for (int i = 0; i < sorts.length(); i++) {
			JSONArray subs = sorts.getJSONObject(i).getJSONArray("subs");
			for (int j = 0; j < subs.length(); j++) {
				parents.put(subs.getJSONObject(j).getLong("id"), sorts.getJSONObject(i).getLong("id"));
			}
		}
		JSONArray all = data.getJSONArray("goods");
		for (int i = 0; i < all.length(); i++) {
			goods.put(all.getJSONObject(i).getLong("id"), all.getJSONObject(i));
		}
		JSONObject seed = data.getJSONObject("users");
		for (Iterator<String> it = seed.keys(); it.hasNext();) {
			String name = it.next();
			addUser(name, seed.getString(name));
		}
	}

	/** The JSON answer to an API path (e.g. "/api/sort.json"), or null for an unknown path. */
	synchronized JSONObject answer(String path, Map<String, String> q) throws JSONException {
		if (path.equals("/newstatis.json")) {
			return statistic(q.get("flag"));
		} else if (path.equals("/api/sort.json")) {
			return ok(sorts());
		} else if (path.equals("/api/secondsort.json")) {
			return subSorts(num(q.get("sortid")));
		} else if (path.equals("/api/goodslist.json")) {
			return goodsList(q);
		} else if (path.equals("/api/home.json")) {
			return ok(home());
		} else if (path.equals("/api/special.json")) {
			JSONObject special = special(num(q.get("specialid")));
			return special == null ? fail("没有这个专题") : ok(rows(goodsOf(special)));
		}
		JSONObject g = goods.get(num(q.get("goodsid")));
		if (path.equals("/api/goodsinfo.json")) {
			return g == null ? fail("该商品不存在") : ok(new JSONObject().put("goodsid", g.getLong("id"))
					.put("name", g.getString("name")).put("price", g.getDouble("price"))
					.put("mart_price", g.getDouble("mart")).put("image", image(g, 1))
					.put("content", g.getString("content")));
		} else if (path.equals("/api/goodsimage.json")) {
			JSONArray rows = new JSONArray();
			for (int k = 1; g != null && k <= g.getInt("imgs"); k++) {
				rows.put(new JSONObject().put("image", image(g, k)));
			}
			return ok(rows);
		} else if (path.equals("/api/goodscomment.json")) {
			JSONArray rows = new JSONArray();
			JSONArray comments = g == null ? null : g.optJSONArray("comments");
			for (int i = 0; comments != null && i < comments.length(); i++) {
				JSONObject c = comments.getJSONObject(i);
				rows.put(new JSONObject().put("username", c.getString("user"))
						.put("commenttime", c.getString("time")).put("content", c.getString("text")));
			}
			return ok(rows);
		}
		String name = q.get("username");
		String pwd = q.get("pwd");
		if (path.equals("/api/register.json")) {
			if (empty(name) || empty(pwd)) {
				return fail("用户名和密码不能为空");
			} else if (!pwd.equals(q.get("qrpwd"))) {
				return fail("两次输入的密码不一致");
			} else if (users.containsKey(name)) {
				return fail("该用户名已被注册");
			}
			return ok(new JSONObject().put("userid", addUser(name, pwd)).put("username", name));
		} else if (path.equals("/api/login.json")) {
			if (!users.containsKey(name)) {
				return fail("用户名不存在");
			} else if (!users.get(name).equals(pwd)) {
				return fail("密码错误");
			}
			return ok(new JSONObject().put("userid", userIds.get(name)).put("username", name));
		}
		long userId = num(q.get("userid"));
		String user = nameOf(userId);
		if (user == null && (path.equals("/api/uppwd.json") || path.equals("/api/addorder.json")
				|| path.equals("/api/myorder.json"))) {
			return fail("请先登录");
		} else if (path.equals("/api/uppwd.json")) {
			if (!users.get(user).equals(pwd)) {
				return fail("原密码错误");
			} else if (empty(q.get("newpwd"))) {
				return fail("新密码不能为空");
			}
			users.put(user, q.get("newpwd"));
			return ok(new JSONObject().put("userid", userId));
		} else if (path.equals("/api/addorder.json")) {
			return addOrder(userId, q);
		} else if (path.equals("/api/myorder.json")) {
			return ok(myOrders(userId));
		}
		return null;
	}

	boolean hasImage(String name) throws JSONException {
		if (name.matches("s\\d{1,9}")) {
			return special(Long.parseLong(name.substring(1))) != null;
		} else if (name.matches("g\\d{1,9}_\\d{1,3}")) {
			JSONObject g = goods.get(Long.parseLong(name.substring(1, name.indexOf('_'))));
			int k = Integer.parseInt(name.substring(name.indexOf('_') + 1));
			return g != null && k >= 1 && k <= g.getInt("imgs");
		}
		return false;
	}

	synchronized Map<String, String> users() {
		return new LinkedHashMap<String, String>(users);
	}

	synchronized List<ShopServer.Order> orders() {
		return new ArrayList<ShopServer.Order>(orders);
	}

	synchronized List<String> flags() {
		return new ArrayList<String>(flags);
	}

	private JSONObject statistic(String flag) throws JSONException {
		if (empty(flag)) {
			return fail("缺少flag");
		} else if (flag.equals("0")) {
			return new JSONObject().put("code", "1").put("version", data.getInt("version"))
					.put("downurl", data.getString("downurl"));
		}
		flags.add(flag);
		return new JSONObject().put("code", "1");
	}

	private JSONArray sorts() throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray sorts = data.getJSONArray("sorts");
		for (int i = 0; i < sorts.length(); i++) {
			JSONObject s = sorts.getJSONObject(i);
			rows.put(new JSONObject().put("sort_id", s.getLong("id")).put("sort_name", s.getString("name")));
		}
		return rows;
	}

	private JSONObject subSorts(long sortId) throws JSONException {
		JSONArray sorts = data.getJSONArray("sorts");
		for (int i = 0; i < sorts.length(); i++) {
			if (sorts.getJSONObject(i).getLong("id") == sortId) {
				JSONArray subs = sorts.getJSONObject(i).getJSONArray("subs");
				JSONArray rows = new JSONArray();
				for (int j = 0; j < subs.length(); j++) {
					rows.put(new JSONObject().put("sort_id", subs.getJSONObject(j).getLong("id"))
							.put("sort_name", subs.getJSONObject(j).getString("name"))
							.put("sortid", String.valueOf(sortId)));
				}
				return ok(rows);
			}
		}
		return fail("没有这个分类");
	}

	/** By keyword (in the name) or by category and sub-category; `size` rows of 1-based `page`. */
	private JSONObject goodsList(Map<String, String> q) throws JSONException {
		String keyword = q.containsKey("keyword") ? q.get("keyword").trim().toLowerCase() : "";
		long sortId = num(q.get("sortid"));
		long secondId = num(q.get("secondid"));
		if (keyword.isEmpty() && sortId < 0 && secondId < 0) {
			return fail("没有更多商品了");
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject g : goods.values()) {
			long sub = g.getLong("sub");
			if (keyword.isEmpty() ? (secondId < 0 || sub == secondId) && (sortId < 0 || parents.get(sub) == sortId)
					: g.getString("name").toLowerCase().contains(keyword)) {
				found.add(g);
			}
		}
		if (found.isEmpty()) {
			return fail(keyword.isEmpty() ? "该分类暂无商品" : "没有找到与“" + q.get("keyword") + "”相关的商品");
		}
		long size = num(q.get("size")) > 0 ? num(q.get("size")) : 18;
		long page = num(q.get("page")) > 0 ? num(q.get("page")) : 1;
		int from = (int) Math.min(found.size(), (page - 1) * size);
		return ok(rows(found.subList(from, (int) Math.min(found.size(), from + size))));
	}

	private JSONArray home() throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray specials = data.getJSONArray("specials");
		for (int i = 0; i < specials.length(); i++) {
			JSONObject s = specials.getJSONObject(i);
			double lowest = Double.MAX_VALUE;
			for (JSONObject g : goodsOf(s)) {
				lowest = Math.min(lowest, g.getDouble("price"));
			}
			rows.put(new JSONObject().put("url", BASE + "api/special.json?specialid=" + s.getLong("id"))
					.put("image", BASE + "img/s" + s.getLong("id") + ".png").put("name", s.getString("name"))
					.put("price", lowest));
		}
		return rows;
	}

	private JSONObject special(long id) throws JSONException {
		JSONArray specials = data.getJSONArray("specials");
		for (int i = 0; i < specials.length(); i++) {
			if (specials.getJSONObject(i).getLong("id") == id) {
				return specials.getJSONObject(i);
			}
		}
		return null;
	}

	private List<JSONObject> goodsOf(JSONObject special) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray ids = special.getJSONArray("goods");
		for (int i = 0; i < ids.length(); i++) {
			list.add(goods.get(ids.getLong(i)));
		}
		return list;
	}

	private static JSONArray rows(List<JSONObject> list) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONObject g : list) {
			rows.put(new JSONObject().put("goods_id", g.getLong("id")).put("name", g.getString("name"))
					.put("image", image(g, 1)).put("price", g.getDouble("price"))
					.put("mart_price", g.getDouble("mart")));
		}
		return rows;
	}

	/** Prices the lines (propertyid = goods ids, num = counts) from the catalogue. */
	private JSONObject addOrder(long userId, Map<String, String> q) throws JSONException {
		String[] ids = split(q.get("propertyid"));
		String[] counts = split(q.get("num"));
		if (ids.length == 0 || ids.length != counts.length) {
			return fail("订单商品有误");
		}
		List<ShopServer.Line> lines = new ArrayList<ShopServer.Line>();
		for (int i = 0; i < ids.length; i++) {
			JSONObject g = goods.get(num(ids[i]));
			long count = num(counts[i]);
			if (g == null) {
				return fail("商品不存在：" + ids[i]);
			} else if (count < 1 || count > 9999) {
				return fail("商品数量有误：" + counts[i]);
			}
			lines.add(new ShopServer.Line(g.getLong("id"), g.getString("name"), g.getDouble("price"), (int) count));
		}
		if (empty(q.get("name")) || empty(q.get("phone")) || empty(q.get("address"))) {
			return fail("请填写收货人、电话和地址");
		}
		ShopServer.Order order = new ShopServer.Order(nextOrderId++, userId, q.get("name"), q.get("phone"),
				q.get("address"), q.get("content"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
				"1", lines);
		orders.add(order);
		return ok(new JSONObject().put("orderid", String.valueOf(order.id)));
	}

	/** One row per order line. */
	private JSONArray myOrders(long userId) throws JSONException {
		JSONArray rows = new JSONArray();
		for (ShopServer.Order o : orders) {
			for (int i = 0; o.userId == userId && i < o.lines.size(); i++) {
				ShopServer.Line line = o.lines.get(i);
				JSONObject g = goods.get(line.goodsId);
				rows.put(new JSONObject().put("orderid", o.id).put("name", o.name).put("address", o.address)
						.put("phone", o.phone).put("allprice", o.total).put("ordertime", o.time)
						.put("status", o.status).put("goodsid", line.goodsId).put("image", image(g, 1))
						.put("goodsname", line.name).put("price", line.price)
						.put("property_name", g.opt("spec")).put("count", line.count));
			}
		}
		return rows;
	}

	private long addUser(String name, String pwd) {
		users.put(name, pwd);
		userIds.put(name, nextUserId);
		return nextUserId++;
	}

	private String nameOf(long userId) {
		for (Map.Entry<String, Long> e : userIds.entrySet()) {
			if (e.getValue() == userId) {
				return e.getKey();
			}
		}
		return null;
	}

	private static String image(JSONObject g, int k) throws JSONException {
		return BASE + "img/g" + g.getLong("id") + "_" + k + ".png";
	}

	private static JSONObject ok(Object results) throws JSONException {
		return new JSONObject().put("code", "1").put("results", results);
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("code", "0").put("results", new JSONObject().put("message", message));
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String[] split(String list) {
		return empty(list) ? new String[0] : list.split(",");
	}

	/** The whole number in s, or -1. */
	private static long num(String s) {
		try {
			return s == null ? -1 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
