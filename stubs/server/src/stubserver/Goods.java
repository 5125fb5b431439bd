package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.number;
import static stubserver.StubServer.reply;
import static stubserver.StubServer.replyList;

/**
 * Calls for the venue's goods, sales and the shared barcode catalogue (/cgCommod/*, /commod/query).
 * Goods and sales are kept per venue of the session; the catalogue is shared by all venues and is
 * filled from the goods that venues save with a barcode.
 */
public class Goods {
	/** A venue good as the lists read it. */
	public static class Good {
		public final int id;
		public String name;
		public String price;
		public String barcode;
		public String imgPath;

		Good(int id) {
			this.id = id;
		}

		Map<String, Object> json() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", id);
			m.put("c_Name", name);
			m.put("price", price);
			m.put("barcode", barcode);
			m.put("imgPath", imgPath);
			return m;
		}
	}

	/** One line of a recorded sale: the good, its count and its price then. */
	public static class SaleLine {
		public final int goodId;
		public final String name;
		public final int num;
		public final BigDecimal price;

		SaleLine(Good g, int num) {
			this.goodId = g.id;
			this.name = g.name;
			this.num = num;
			this.price = new BigDecimal(g.price);
		}
	}

	/** A recorded sale of a venue. */
	public static class Sale {
		public final List<SaleLine> lines = new ArrayList<SaleLine>();
		public BigDecimal total = BigDecimal.ZERO;
		public final long time = System.currentTimeMillis();
	}

	private final Map<Integer, List<Good>> goods = new HashMap<Integer, List<Good>>();
	private final Map<Integer, List<Sale>> sales = new HashMap<Integer, List<Sale>>();
	/** The shared catalogue: barcode to {barcode, c_Name, imgPath}. */
	private final Map<String, Map<String, Object>> catalogue = new LinkedHashMap<String, Map<String, Object>>();
	private int nextId = 1;

	public Goods(StubServer server) {
		server.on("/cgCommod/queryPage", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			int size = number(req.param("pageSize"), 10);
			int index = number(req.param("pageIndex"), 0);
			List<Good> all = goods(u.venueId);
			List<Object> list = new ArrayList<Object>();
			for (int i = Math.max(0, index) * size; size > 0 && i < all.size() && list.size() < size; i++) {
				list.add(all.get(i).json());
			}
			Map<String, Object> page = new LinkedHashMap<String, Object>();
			page.put("list", list);
			page.put("total", all.size());
			return reply(1, "OK", page);
		});
		server.on("/cgCommod/addOrUpdate", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			String name = req.param("c_name").trim();
			String price = req.param("price").trim();
			if (name.isEmpty()) {
				return reply(0, "请输入商品名称！");
			}
			if (!price.matches("[0-9]+(\\.[0-9]+)?")) {
				return reply(0, "价格格式不正确！");
			}
			String id = req.param("id").trim();
			Good g;
			if (id.isEmpty() || id.equals("-1")) {
				g = add(u.venueId, name, price, req.param("barcode"), req.param("imgPath"));
			} else {
				g = find(u.venueId, number(id, 0));
				if (g == null) {
					return reply(0, "该商品不存在");
				}
				set(g, name, price, req.param("barcode"), req.param("imgPath"));
			}
			return reply(1, "OK", g.id);
		});
		server.on("/cgCommod/del", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Good g = find(u.venueId, number(req.param("id"), 0));
			if (g == null) {
				return reply(0, "该商品不存在");
			}
			goods(u.venueId).remove(g);
			return reply(1, "OK", true);
		});
		server.on("/cgCommod/sell", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			String[] ids = req.param("ids").split(",");
			String[] nums = req.param("nums").split(",");
			if (ids.length != nums.length) {
				return reply(0, "商品与数量不符");
			}
			Sale sale = new Sale();
			for (int i = 0; i < ids.length; i++) {
				Good g = find(u.venueId, number(ids[i].trim(), 0));
				int num = number(nums[i].trim(), -1);
				if (g == null || num < 0) {
					return reply(0, "该商品不存在");
				}
				if (num > 0) {
					SaleLine line = new SaleLine(g, num);
					sale.lines.add(line);
					sale.total = sale.total.add(line.price.multiply(BigDecimal.valueOf(num)));
				}
			}
			if (sale.lines.isEmpty()) {
				return reply(0, "未添加任何商品！");
			}
			sales(u.venueId).add(sale);
			return reply(1, "OK", sale.total.toPlainString());
		});
		server.on("/commod/query", req -> {
			Map<String, Object> c;
			synchronized (this) {
				c = catalogue.get(req.param("barcode").trim());
			}
			if (c == null) {
				return reply(0, "未找到该商品");
			}
			List<Object> data = new ArrayList<Object>();
			data.add(c);
			return replyList(1, "OK", data);
		});
	}

	/** Adds a good to the venue, as a save with id -1 does. */
	public synchronized Good add(int venueId, String name, String price, String barcode, String imgPath) {
		Good g = new Good(nextId++);
		g.barcode = "";
		goods(venueId).add(g);
		set(g, name, price, barcode, imgPath);
		return g;
	}

	/** Writes a save into the good; a good with a barcode also enters the shared catalogue. */
	private synchronized void set(Good g, String name, String price, String barcode, String imgPath) {
		g.name = name;
		g.price = price;
		g.imgPath = imgPath;
		// an edit sends no barcode unless one was scanned again: keep the old one
		if (!barcode.trim().isEmpty()) {
			g.barcode = barcode.trim();
		}
		if (!g.barcode.isEmpty()) {
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("barcode", g.barcode);
			c.put("c_Name", g.name);
			c.put("imgPath", g.imgPath);
			catalogue.put(g.barcode, c);
		}
	}

	/** The venue's goods in the order they were added. */
	public synchronized List<Good> goods(int venueId) {
		return goods.computeIfAbsent(venueId, k -> new ArrayList<Good>());
	}

	/** The venue's recorded sales, oldest first. */
	public synchronized List<Sale> sales(int venueId) {
		return sales.computeIfAbsent(venueId, k -> new ArrayList<Sale>());
	}

	private synchronized Good find(int venueId, int id) {
		for (Good g : goods(venueId)) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

}
