package stubserver;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.number;
import static stubserver.StubServer.reply;

/**
 * Calls for events (/hd/*), kept per venue: name, start and end (epoch ms), price per person,
 * capacity, the count signed up, description, the places (ids of Places) and whether it was
 * revoked. An event is open (进行中) until it is revoked or its end has passed, then history
 * (结束或取消). Signing up takes price × people × the member's discount from the member's balance
 * (through Members) once the SMS code sent to the member's phone checks.
 */
public class Events {
	static final String OPEN = "进行中";
	static final String HISTORY = "结束或取消";

	/** An event as stored. */
	static class Event {
		int id;
		String mingCheng;
		long kaiShi;
		long jieShu;
		String jiaGe;
		int huoDongRenShu;
		int bmRenShu;
		String huoDongJieShao;
		final List<Integer> cdIds = new ArrayList<Integer>();
		boolean revoked;
	}

	private final StubServer server;
	private final Map<Integer, List<Event>> byVenue = new HashMap<Integer, List<Event>>();
	private int nextId = 1;

	public Events(StubServer server) {
		this.server = server;
		server.on("/hd/query", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			String status = req.param("status").trim();
			if (!status.equals(OPEN) && !status.equals(HISTORY)) {
				return reply(0, "活动状态不正确");
			}
			int pageIndex = Math.max(0, number(req.param("pageIndex"), -1));
			int pageSize = number(req.param("pageSize"), -1);
			List<Event> match = new ArrayList<Event>();
			long now = System.currentTimeMillis();
			for (Event e : venue(u.venueId)) {
				if (isOpen(e, now) == status.equals(OPEN)) {
					match.add(e);
				}
			}
			List<Object> list = new ArrayList<Object>();
			if (pageSize > 0) {
				for (int i = pageIndex * pageSize; i < match.size() && i < (pageIndex + 1) * pageSize; i++) {
					list.add(json(u.venueId, match.get(i)));
				}
			}
			Map<String, Object> page = new LinkedHashMap<String, Object>();
			page.put("list", list);
			page.put("total", match.size());
			return reply(1, "OK", page);
		});
		server.on("/hd/add", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Event e = new Event();
			e.mingCheng = req.param("mingCheng").trim();
			if (e.mingCheng.isEmpty()) {
				return reply(0, "请输入活动名称！");
			}
			Date start = time(req.param("kaiShi"));
			Date end = time(req.param("jieShu"));
			if (start == null || end == null) {
				return reply(0, "请选择开始和结束时间！");
			}
			if (end.before(start)) {
				return reply(0, "结算时间不能小于开始时间");
			}
			e.kaiShi = start.getTime();
			e.jieShu = end.getTime();
			e.jiaGe = req.param("jiaGe").trim();
			try {
				if (Double.parseDouble(e.jiaGe) < 0) {
					return reply(0, "请输入正确的收费标准！");
				}
			} catch (NumberFormatException ex) {
				return reply(0, "请输入正确的收费标准！");
			}
			e.huoDongRenShu = number(req.param("huoDongRenShu"), -1);
			if (e.huoDongRenShu < 1) {
				return reply(0, "请输入正确的人数！");
			}
			for (String s : req.param("cdIds").split(",")) {
				int place = number(s, -1);
				if (server.module(Places.class).place(u.venueId, place) == null) {
					return reply(0, "请选择场地！");
				}
				if (!e.cdIds.contains(place)) {
					e.cdIds.add(place);
				}
			}
			e.huoDongJieShao = req.param("huoDongJieShao");
			e.id = nextId++;
			venue(u.venueId).add(e);
			return reply(1, "OK", true);
		});
		server.on("/hd/del", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Event e = find(u.venueId, req.param("id"));
			if (e == null || !isOpen(e, System.currentTimeMillis())) {
				return reply(0, "活动不存在或已结束");
			}
			e.revoked = true;
			return reply(1, "OK", true);
		});
		server.on("/hd/bm", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Event e = find(u.venueId, req.param("hdId"));
			if (e == null || !isOpen(e, System.currentTimeMillis())) {
				return reply(0, "活动不存在或已结束");
			}
			Members.Member m = server.module(Members.class).member(u.venueId, number(req.param("uid"), -1));
			if (m == null) {
				return reply(0, "该用户不是会员");
			}
			int renShu = number(req.param("renShu"), -1);
			if (renShu < 1) {
				return reply(0, "请输入人数！");
			}
			int left = e.huoDongRenShu - e.bmRenShu;
			if (renShu > left) {
				return reply(0, "名额不足，仅剩" + Math.max(0, left) + "人");
			}
			// as the sign-up dialog works it out: price × people × (discount in tenths) / 10, floored
			double amount = Math.floor(Double.parseDouble(e.jiaGe) * renShu * (m.discount * 10) / 10);
			if (amount > m.balance) {
				return reply(0, "余额不足");
			}
			if (!server.accounts.checkSms(m.phone, req.param("code"))) {
				return reply(0, "验证码错误");
			}
			String refused = server.module(Members.class).charge(u.venueId, m.userId, amount);
			if (refused != null) {
				return reply(0, refused);
			}
			e.bmRenShu += renShu;
			return reply(1, "OK", true);
		});
	}

	/** Not revoked and not yet ended. */
	static boolean isOpen(Event e, long now) {
		return !e.revoked && e.jieShu >= now;
	}

	private Map<String, Object> json(int venueId, Event e) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", e.id);
		m.put("mingCheng", e.mingCheng);
		m.put("kaiShi", e.kaiShi);
		m.put("jieShu", e.jieShu);
		m.put("jiaGe", e.jiaGe);
		m.put("huoDongRenShu", e.huoDongRenShu);
		m.put("bmRenShu", e.bmRenShu);
		m.put("huoDongJieShao", e.huoDongJieShao);
		List<Object> cdList = new ArrayList<Object>();
		for (int id : e.cdIds) {
			Map<String, Object> p = server.module(Places.class).place(venueId, id);
			if (p != null) {
				Map<String, Object> cd = new LinkedHashMap<String, Object>();
				cd.put("id", id);
				cd.put("siteNumber", p.get("siteNumber"));
				cdList.add(cd);
			}
		}
		m.put("cdList", cdList);
		return m;
	}

	/** "yyyy-MM-dd HH:mm:ss" (or with '/'), null when it isn't. */
	private static Date time(String text) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setLenient(false);
		return df.parse(text.trim().replace('/', '-'), new ParsePosition(0));
	}

	private List<Event> venue(int venueId) {
		return byVenue.computeIfAbsent(venueId, k -> new ArrayList<Event>());
	}

	private Event find(int venueId, String id) {
		for (Event e : venue(venueId)) {
			if (String.valueOf(e.id).equals(id.trim())) {
				return e;
			}
		}
		return null;
	}

}
