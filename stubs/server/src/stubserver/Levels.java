package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.replyList;

/**
 * Calls for member levels (/viplevel/*) and payment tiers (/czdc/*), kept per venue of the session.
 * A level's discount is typed on a 0-10 scale and kept (and answered) as a fraction 0-1; a tier's
 * recharge amount (chong) and bonus (song) are whole yuan. Other modules read them with
 * {@link #level(int, int)}, {@link #levels(int)} and {@link #tier(int, int)}.
 */
public class Levels {
	private final Map<Integer, List<Map<String, Object>>> levels = new HashMap<Integer, List<Map<String, Object>>>();
	private final Map<Integer, List<Map<String, Object>>> tiers = new HashMap<Integer, List<Map<String, Object>>>();
	private int nextId = 1;

	public Levels(StubServer server) {
		server.on("/viplevel/query", req -> {
			if (req.user() == null) {
				return reply(0, "请先登录");
			}
			return replyList(1, "OK", copies(list(levels, req.user().venueId)));
		});
		server.on("/viplevel/add", req -> saveLevel(req, false));
		server.on("/viplevel/update", req -> saveLevel(req, true));
		server.on("/viplevel/del", req -> delete(req, levels, "会员等级不存在"));
		server.on("/czdc/query", req -> {
			if (req.user() == null) {
				return reply(0, "请先登录");
			}
			Map<String, Object> page = new LinkedHashMap<String, Object>();
			List<Map<String, Object>> list = copies(list(tiers, req.user().venueId));
			page.put("list", list);
			page.put("total", list.size());
			return reply(1, "OK", page);
		});
		server.on("/czdc/add", req -> saveTier(req, false));
		server.on("/czdc/update", req -> saveTier(req, true));
		server.on("/czdc/del", req -> delete(req, tiers, "缴费档次不存在"));
	}

	/**
	 * The venue's level of this id as {id, dengJiMing, zheKou}, zheKou a Double fraction (0.85 for
	 * 8.5折); null when there is none.
	 */
	public synchronized Map<String, Object> level(int venueId, int id) {
		Map<String, Object> m = find(list(levels, venueId), String.valueOf(id));
		return m == null ? null : new LinkedHashMap<String, Object>(m);
	}

	/** The venue's levels, in the order they were added (copies, as {@link #level}). */
	public synchronized List<Map<String, Object>> levels(int venueId) {
		return copies(list(levels, venueId));
	}

	/**
	 * The venue's tier of this id as {id, mingCheng, chong, song}, chong (paid) and song (bonus)
	 * Integers; null when there is none.
	 */
	public synchronized Map<String, Object> tier(int venueId, int id) {
		Map<String, Object> m = find(list(tiers, venueId), String.valueOf(id));
		return m == null ? null : new LinkedHashMap<String, Object>(m);
	}

	private synchronized Object saveLevel(StubServer.Req req, boolean update) {
		Accounts.User user = req.user();
		if (user == null) {
			return reply(0, "请先登录");
		}
		String name = req.param("name").trim();
		if (name.isEmpty()) {
			return reply(0, "请输入会员等级！");
		}
		BigDecimal zheKou;
		try {
			zheKou = new BigDecimal(req.param("zheKou").trim());
		} catch (NumberFormatException e) {
			return reply(0, "请输入正确的折扣数！");
		}
		if (zheKou.signum() < 0 || zheKou.compareTo(BigDecimal.TEN) > 0) {
			return reply(0, "享受折扣在0和10之间！");
		}
		List<Map<String, Object>> list = list(levels, user.venueId);
		Map<String, Object> level = update ? find(list, req.param("id")) : new LinkedHashMap<String, Object>();
		if (level == null) {
			return reply(0, "会员等级不存在");
		}
		for (Map<String, Object> other : list) {
			if (other != level && name.equals(other.get("dengJiMing"))) {
				return reply(0, "会员等级已存在");
			}
		}
		if (!update) {
			level.put("id", nextId++);
			list.add(level);
		}
		level.put("dengJiMing", name);
		level.put("zheKou", zheKou.movePointLeft(1).doubleValue());
		return reply(1, "OK", true);
	}

	private synchronized Object saveTier(StubServer.Req req, boolean update) {
		Accounts.User user = req.user();
		if (user == null) {
			return reply(0, "请先登录");
		}
		String name = req.param("mingCheng").trim();
		if (name.isEmpty()) {
			return reply(0, "请输入档次名称！");
		}
		Integer chong = wholeYuan(req.param("chong"));
		if (chong == null) {
			return reply(0, "充值金额须为不小于0的整数！");
		}
		Integer song = wholeYuan(req.param("song"));
		if (song == null) {
			return reply(0, "附送金额须为不小于0的整数！");
		}
		List<Map<String, Object>> list = list(tiers, user.venueId);
		Map<String, Object> tier = update ? find(list, req.param("id")) : new LinkedHashMap<String, Object>();
		if (tier == null) {
			return reply(0, "缴费档次不存在");
		}
		if (!update) {
			tier.put("id", nextId++);
			list.add(tier);
		}
		tier.put("mingCheng", name);
		tier.put("chong", chong);
		tier.put("song", song);
		return reply(1, "OK", true);
	}

	private synchronized Object delete(StubServer.Req req, Map<Integer, List<Map<String, Object>>> all,
			String missing) {
		if (req.user() == null) {
			return reply(0, "请先登录");
		}
		List<Map<String, Object>> list = list(all, req.user().venueId);
		Map<String, Object> m = find(list, req.param("id"));
		if (m == null) {
			return reply(0, missing);
		}
		list.remove(m);
		return reply(1, "OK", true);
	}

	/** A whole, non-negative amount ("500" or "500.0"), or null. */
	private static Integer wholeYuan(String text) {
		try {
			BigDecimal d = new BigDecimal(text.trim());
			if (d.signum() < 0 || d.stripTrailingZeros().scale() > 0) {
				return null;
			}
			return d.intValueExact();
		} catch (ArithmeticException | NumberFormatException e) {
			return null;
		}
	}

	private static List<Map<String, Object>> list(Map<Integer, List<Map<String, Object>>> all, int venueId) {
		return all.computeIfAbsent(venueId, v -> new ArrayList<Map<String, Object>>());
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String id) {
		for (Map<String, Object> m : list) {
			if (String.valueOf(m.get("id")).equals(id.trim())) {
				return m;
			}
		}
		return null;
	}

	private static List<Map<String, Object>> copies(List<Map<String, Object>> list) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : list) {
			out.add(new LinkedHashMap<String, Object>(m));
		}
		return out;
	}
}
