package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;

/**
 * Calls for the venue's details and settlement accounts (/cgd/*). The details live in
 * {@link Accounts#venue}; the accounts are kept per venue, and a venue with accounts always has
 * exactly one default among them.
 */
public class Venue {
	/** A settlement account of a venue. */
	public static class Account {
		public final int id;
		public final int methodId;
		public String uname;
		public String payNumber;
		public String bankAddress;
		public String status = "未认证";
		public boolean def;

		Account(int id, int methodId) {
			this.id = id;
			this.methodId = methodId;
		}
	}

	private final StubServer server;
	/** The settlement methods' names; a method's id is its place in the list plus one. */
	private final List<String> methods = new ArrayList<String>();
	private final Map<Integer, List<Account>> accounts = new HashMap<Integer, List<Account>>();
	private int lastId = 0;

	public Venue(StubServer server) {
		this.server = server;
		for (JsonElement e : server.settings.getAsJsonArray("settlementMethods")) {
			methods.add(e.getAsString());
		}
		server.on("/cgd/getChangGuanDetial", req -> {
			JsonObject venue = venue(req.user());
			return venue == null ? reply(0, "请先登录") : reply(1, "OK", venue);
		});
		server.on("/cgd/updatecg", req -> {
			JsonObject venue = venue(req.user());
			if (venue == null) {
				return reply(0, "请先登录");
			}
			for (String key : new String[] { "name", "diZhi", "x", "y", "jieShao", "tuPian" }) {
				// a key left out (the picture when none was chosen) keeps its value
				if (req.params.containsKey(key)) {
					venue.addProperty(key, req.param(key));
				}
			}
			return reply(1, "OK");
		});
		server.on("/cgd/getBankDetial", req -> {
			Accounts.User u = req.user();
			if (venue(u) == null) {
				return reply(0, "请先登录");
			}
			List<Object> list = new ArrayList<Object>();
			for (Account a : accounts(u.venueId)) {
				list.add(json(a));
			}
			return reply(1, "OK", list);
		});
		server.on("/cgd/addChangGuanQingSuan", req -> {
			Accounts.User u = req.user();
			if (venue(u) == null) {
				return reply(0, "请先登录");
			}
			int method = methodId(req.param("qinSuan"));
			if (method < 1) {
				return reply(0, "请选择结算方式!");
			}
			if (req.param("uname").isEmpty() || req.param("payNumber").isEmpty()) {
				return reply(0, "请输入户名和账号!");
			}
			List<Account> list = accounts(u.venueId);
			for (Account a : list) {
				if (a.payNumber.equals(req.param("payNumber"))) {
					return reply(0, "支付方法已经存在!");
				}
			}
			return reply(1, "OK", json(add(u.venueId, method, req.param("uname"), req.param("payNumber"),
					req.param("bankAddress"))));
		});
		server.on("/cgd/delChangGuanQingSuan", req -> {
			Accounts.User u = req.user();
			if (venue(u) == null) {
				return reply(0, "请先登录");
			}
			List<Account> list = accounts(u.venueId);
			Account a = find(list, req.param("cgqsid"));
			if (a == null) {
				return reply(0, "账户不存在");
			}
			list.remove(a);
			if (a.def && !list.isEmpty()) {
				list.get(0).def = true;
			}
			return reply(1, "OK");
		});
		server.on("/cgd/defaultqs", req -> {
			Accounts.User u = req.user();
			if (venue(u) == null) {
				return reply(0, "请先登录");
			}
			List<Account> list = accounts(u.venueId);
			Account chosen = find(list, req.param("cgqsid"));
			if (chosen == null) {
				return reply(0, "账户不存在");
			}
			for (Account a : list) {
				a.def = a == chosen;
			}
			return reply(1, "OK");
		});
		server.on("/cgd/getQingSuanFangShi", req -> {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < methods.size(); i++) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", i + 1);
				m.put("type", methods.get(i));
				list.add(m);
			}
			return reply(1, "OK", list);
		});
	}

	/** The venue's settlement accounts, in the order they were added. */
	public synchronized List<Account> accounts(int venueId) {
		return accounts.computeIfAbsent(venueId, k -> new ArrayList<Account>());
	}

	/** Adds an account to the venue; the venue's first account becomes its default. */
	public synchronized Account add(int venueId, int methodId, String uname, String payNumber,
			String bankAddress) {
		List<Account> list = accounts(venueId);
		Account a = new Account(++lastId, methodId);
		a.uname = uname;
		a.payNumber = payNumber;
		a.bankAddress = bankAddress;
		a.def = list.isEmpty();
		list.add(a);
		return a;
	}

	/** The details of the user's venue, or null for no user or a user of no venue. */
	private JsonObject venue(Accounts.User u) {
		return u != null && u.venueId == Accounts.VENUE_ID ? server.accounts.venue : null;
	}

	private int methodId(String id) {
		try {
			int m = Integer.parseInt(id.trim());
			return m >= 1 && m <= methods.size() ? m : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Account find(List<Account> list, String id) {
		for (Account a : list) {
			if (String.valueOf(a.id).equals(id.trim())) {
				return a;
			}
		}
		return null;
	}

	private Map<String, Object> json(Account a) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", a.id);
		m.put("type", methods.get(a.methodId - 1));
		m.put("uname", a.uname);
		m.put("payNumber", a.payNumber);
		m.put("bankAddress", a.bankAddress);
		m.put("status", a.status);
		m.put("def", a.def);
		return m;
	}
}
