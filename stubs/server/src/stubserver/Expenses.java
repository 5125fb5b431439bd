package stubserver;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.number;
import static stubserver.StubServer.reply;
import static stubserver.StubServer.replyList;

/**
 * Calls for expenses and their categories (/zc/*, /zclb/query), kept per venue of the session.
 * The categories are the fixed list "expenseCategories" of settings.json, ids 1, 2, ... in that
 * order. An expense is sent as zhiChuLieBie (category id), jine, faShengRiQi ("yyyy-MM-dd" or
 * "yyyy/MM/dd") and other, and read back with the category's name in zcLeiBie and the date as
 * epoch milliseconds (noon of that day, local time).
 */
public class Expenses {
	/** One expense of a venue. */
	static class Expense {
		int id;
		LocalDate date;
		int category;
		BigDecimal jine;
		String other = "";
	}

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("y/M/d");
	private final List<String> categories = new ArrayList<String>();
	private final Map<Integer, List<Expense>> expenses = new HashMap<Integer, List<Expense>>();
	private int nextId = 1;

	public Expenses(StubServer server) {
		for (JsonElement e : server.settings.getAsJsonArray("expenseCategories")) {
			categories.add(e.getAsString());
		}
		server.on("/zclb/query", req -> {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < categories.size(); i++) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", i + 1);
				m.put("leiBie", categories.get(i));
				list.add(m);
			}
			return replyList(1, "OK", list);
		});
		server.on("/zc/query", this::query);
		server.on("/zc/add", req -> save(req, false));
		server.on("/zc/update", req -> save(req, true));
		server.on("/zc/del", req -> {
			if (req.user() == null) {
				return reply(0, "请先登录");
			}
			List<Expense> list = list(req.user().venueId);
			Expense e = find(list, req.param("id"));
			if (e == null) {
				return reply(0, "支出记录不存在");
			}
			list.remove(e);
			return reply(1, "OK", true);
		});
	}

	/** The venue's expenses in the order they were added, as the list reads them. */
	public synchronized List<Map<String, Object>> rows(int venueId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Expense e : list(venueId)) {
			out.add(json(e));
		}
		return out;
	}

	/** The venue's expenses from start to end (both days included), newest first, one page. */
	private synchronized Object query(StubServer.Req req) {
		if (req.user() == null) {
			return reply(0, "请先登录");
		}
		LocalDate start = date(req.param("start"));
		LocalDate end = date(req.param("end"));
		if (start == null || end == null) {
			return reply(0, "日期格式不正确！");
		}
		int pageIndex = number(req.param("pageIndex"), 0);
		int pageSize = number(req.param("pageSize"), 10);
		if (pageSize < 1) {
			pageSize = 10;
		}
		List<Expense> found = new ArrayList<Expense>();
		for (Expense e : list(req.user().venueId)) {
			if (!e.date.isBefore(start) && !e.date.isAfter(end)) {
				found.add(e);
			}
		}
		found.sort(Comparator.comparing((Expense e) -> e.date).thenComparingInt(e -> e.id).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (int i = Math.max(0, pageIndex) * pageSize; i < found.size() && rows.size() < pageSize; i++) {
			rows.add(json(found.get(i)));
		}
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		page.put("list", rows);
		page.put("total", found.size());
		return reply(1, "OK", page);
	}

	private synchronized Object save(StubServer.Req req, boolean update) {
		if (req.user() == null) {
			return reply(0, "请先登录");
		}
		int category = number(req.param("zhiChuLieBie"), 0);
		if (category < 1 || category > categories.size()) {
			return reply(0, "请选择类别！");
		}
		BigDecimal jine;
		try {
			jine = new BigDecimal(req.param("jine").trim());
		} catch (NumberFormatException ex) {
			return reply(0, "金额格式不正确！");
		}
		if (jine.signum() <= 0) {
			return reply(0, "金额格式不正确！");
		}
		LocalDate date = date(req.param("faShengRiQi"));
		if (date == null) {
			return reply(0, "请选择日期！");
		}
		if (!update) {
			add(req.user().venueId, category, jine, date, req.param("other"));
			return reply(1, "OK", true);
		}
		Expense e = find(list(req.user().venueId), req.param("id"));
		if (e == null) {
			return reply(0, "支出记录不存在");
		}
		e.category = category;
		e.jine = jine;
		e.date = date;
		// an edit that sends no remark keeps the stored one
		if (!req.params("other").isEmpty()) {
			e.other = req.param("other");
		}
		return reply(1, "OK", true);
	}

	/** Records an expense of the venue (category: id in expenseCategories, from 1); returns its id. */
	public synchronized int add(int venueId, int category, BigDecimal jine, LocalDate date, String other) {
		Expense e = new Expense();
		e.id = nextId++;
		e.category = category;
		e.jine = jine;
		e.date = date;
		e.other = other;
		list(venueId).add(e);
		return e.id;
	}

	private Map<String, Object> json(Expense e) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", e.id);
		m.put("faShengRiQi", e.date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		m.put("zcLeiBie", categories.get(e.category - 1));
		m.put("zhiChuLieBie", e.category);
		m.put("jine", e.jine.stripTrailingZeros().toPlainString());
		m.put("other", e.other);
		return m;
	}

	/** "yyyy/MM/dd" or "yyyy-MM-dd" (padding optional), or null. */
	static LocalDate date(String text) {
		try {
			return LocalDate.parse(text.trim().replace('-', '/'), DATE);
		} catch (DateTimeParseException ex) {
			return null;
		}
	}


	private List<Expense> list(int venueId) {
		return expenses.computeIfAbsent(venueId, v -> new ArrayList<Expense>());
	}

	private static Expense find(List<Expense> list, String id) {
		for (Expense e : list) {
			if (String.valueOf(e.id).equals(id.trim())) {
				return e;
			}
		}
		return null;
	}
}
