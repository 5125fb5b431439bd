package stubserver;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.replyList;

/**
 * Calls for place types (/cdlx/query) and places (/cd/query, add, update, del).
 * The types are the settings' "placeTypes" (ids from 1 in that order); the places are kept per
 * venue: id, siteNumber (unique in the venue), guiGe, price (numeric text) and leiXing (a type id).
 * Other modules read the places through {@link #places(int)} and {@link #place(int, int)}.
 */
public class Places {
	private final List<String> types = new ArrayList<String>();
	private final Map<Integer, List<Map<String, Object>>> byVenue = new HashMap<Integer, List<Map<String, Object>>>();
	private int nextId = 1;

	public Places(StubServer server) {
		for (JsonElement e : server.settings.getAsJsonArray("placeTypes")) {
			types.add(e.getAsString());
		}
		// the no-parameter call may come without the session cookie: it needs none
		server.on("/cdlx/query", req -> {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < types.size(); i++) {
				Map<String, Object> t = new LinkedHashMap<String, Object>();
				t.put("id", i + 1);
				t.put("changDiLeiXing", types.get(i));
				list.add(t);
			}
			return replyList(1, "OK", list);
		});
		server.on("/cd/query", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			String leixing = req.param("leixing").trim();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> p : places(u.venueId)) {
				if (leixing.isEmpty() || leixing.equals("-1") || leixing.equals(String.valueOf(p.get("leiXing")))) {
					list.add(p);
				}
			}
			return replyList(1, "OK", list);
		});
		server.on("/cd/add", req -> save(req, null));
		server.on("/cd/update", req -> {
			Accounts.User u = req.user();
			Map<String, Object> p = u == null ? null : find(u.venueId, req.param("id"));
			if (u != null && p == null) {
				return reply(0, "场地不存在");
			}
			return save(req, p);
		});
		server.on("/cd/del", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Map<String, Object> p = find(u.venueId, req.param("id"));
			if (p == null) {
				return reply(0, "场地不存在");
			}
			venue(u.venueId).remove(p);
			return reply(1, "OK");
		});
	}

	/** Adds (p null) or updates the place from the form: leiXing, siteNumber, guiGe, price. */
	private Map<String, Object> save(StubServer.Req req, Map<String, Object> p) {
		Accounts.User u = req.user();
		if (u == null) {
			return reply(0, "请先登录");
		}
		String siteNumber = req.param("siteNumber").trim();
		String guiGe = req.param("guiGe").trim();
		String price = req.param("price").trim();
		int type = typeId(req.param("leiXing"));
		if (siteNumber.isEmpty()) {
			return reply(0, "请输入场地名称！");
		}
		if (type < 0) {
			return reply(0, "请选择场地类型！");
		}
		try {
			if (Double.parseDouble(price) < 0) {
				return reply(0, "价格不正确");
			}
		} catch (NumberFormatException e) {
			return reply(0, "价格不正确");
		}
		for (Map<String, Object> other : venue(u.venueId)) {
			if (other != p && siteNumber.equals(other.get("siteNumber"))) {
				return reply(0, "场地名称已存在");
			}
		}
		if (p == null) {
			p = new LinkedHashMap<String, Object>();
			p.put("id", nextId++);
			venue(u.venueId).add(p);
		}
		p.put("siteNumber", siteNumber);
		p.put("guiGe", guiGe);
		p.put("price", price);
		p.put("leiXing", type);
		return reply(1, "OK");
	}

	/** The type id of the text, or -1 when it names no type. */
	private int typeId(String text) {
		try {
			int id = Integer.parseInt(text.trim());
			return id >= 1 && id <= types.size() ? id : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private List<Map<String, Object>> venue(int venueId) {
		return byVenue.computeIfAbsent(venueId, v -> new ArrayList<Map<String, Object>>());
	}

	private Map<String, Object> find(int venueId, String id) {
		for (Map<String, Object> p : venue(venueId)) {
			if (String.valueOf(p.get("id")).equals(id.trim())) {
				return p;
			}
		}
		return null;
	}

	/** The venue's places in the order they were added, as /cd/query answers them (copies). */
	public synchronized List<Map<String, Object>> places(int venueId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : venue(venueId)) {
			list.add(new LinkedHashMap<String, Object>(p));
		}
		return list;
	}

	/** One place of the venue (a copy: id, siteNumber, guiGe, price, leiXing), or null. */
	public synchronized Map<String, Object> place(int venueId, int id) {
		Map<String, Object> p = find(venueId, String.valueOf(id));
		return p == null ? null : new LinkedHashMap<String, Object>(p);
	}

	/** Adds a place to the venue as /cd/add would (no checks) and returns its id. */
	public synchronized int add(int venueId, String siteNumber, int typeId, String guiGe, String price) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("id", nextId++);
		p.put("siteNumber", siteNumber);
		p.put("guiGe", guiGe);
		p.put("price", price);
		p.put("leiXing", typeId);
		venue(venueId).add(p);
		return (Integer) p.get("id");
	}

	/** The name of the place type, or "" for an unknown id. */
	public String typeName(int typeId) {
		return typeId >= 1 && typeId <= types.size() ? types.get(typeId - 1) : "";
	}
}
