package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.replyList;

/**
 * Calls for the booking grid and bookings (/cd/query2, /cd/zl).
 * A booking is one place for one hour (8..22) of one day, kept per venue; booking charges the
 * member's balance with the place's price times the member's discount, once the SMS code checks.
 */
public class Rental {
	/** One booked hour of a place. */
	public static class Booking {
		public final int venueId;
		public final int cdId;
		public final LocalDate day;
		public final int hour;
		public final int uid;
		public final double amount;

		Booking(int venueId, int cdId, LocalDate day, int hour, int uid, double amount) {
			this.venueId = venueId;
			this.cdId = cdId;
			this.day = day;
			this.hour = hour;
			this.uid = uid;
			this.amount = amount;
		}
	}

	/** "yyyy-M-d[ H:mm[:ss]]", with "-" or "/" (the app sends both). */
	private static final Pattern TIME = Pattern.compile(
			"^(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?$");
	private final StubServer server;
	private final List<Booking> bookings = new ArrayList<Booking>();

	public Rental(StubServer server) {
		this.server = server;
		server.on("/cd/query2", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			LocalDate day = day(req.param("day"));
			if (day == null) {
				return reply(0, "日期格式不正确");
			}
			List<Object> list = new ArrayList<Object>();
			for (Booking b : bookings) {
				if (b.venueId == u.venueId && b.day.equals(day)) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("cdId", b.cdId);
					m.put("hours", String.valueOf(b.hour));
					list.add(m);
				}
			}
			return replyList(1, "OK", list);
		});
		server.on("/cd/zl", this::book);
	}

	private Map<String, Object> book(StubServer.Req req) {
		Accounts.User u = req.user();
		if (u == null) {
			return reply(0, "请先登录");
		}
		Accounts.User member = null;
		try {
			member = server.accounts.byId(Integer.parseInt(req.param("uid").trim()));
		} catch (NumberFormatException e) {
			return reply(0, "请输入会员手机号");
		}
		if (member == null) {
			return reply(0, "用户不存在");
		}
		Members members = server.module(Members.class);
		Members.Member vip = members.member(u.venueId, member.id);
		if (vip == null) {
			return reply(0, "该用户不是本馆会员");
		}
		String cdids = req.param("cdids").trim();
		List<String> ids = new ArrayList<String>();
		for (String id : cdids.isEmpty() ? new String[0] : cdids.split(",")) {
			ids.add(id.trim());
		}
		List<String> times = req.params("times");
		if (ids.isEmpty() || ids.size() != times.size()) {
			return reply(0, "请选择场地");
		}
		Places places = server.module(Places.class);
		double discount = vip.discount;
		double total = 0;
		List<Booking> wanted = new ArrayList<Booking>();
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < ids.size(); i++) {
			Map<String, Object> place;
			try {
				place = places.place(u.venueId, Integer.parseInt(ids.get(i)));
			} catch (NumberFormatException e) {
				place = null;
			}
			if (place == null) {
				return reply(0, "场地不存在");
			}
			Matcher m = TIME.matcher(times.get(i).trim());
			LocalDate day = m.matches() && m.group(4) != null ? day(times.get(i)) : null;
			int hour = day == null ? -1 : Integer.parseInt(m.group(4));
			if (day == null || hour < 8 || hour > 22 || Integer.parseInt(m.group(5)) != 0) {
				return reply(0, "时间格式不正确");
			}
			int cdId = (Integer) place.get("id");
			if (!seen.add(cdId + " " + day + " " + hour) || booked(u.venueId, cdId, day, hour)) {
				return reply(0, "场地已被预定");
			}
			double amount = Double.parseDouble(place.get("price").toString()) * discount;
			total += amount;
			wanted.add(new Booking(u.venueId, cdId, day, hour, member.id, amount));
		}
		total = Math.round(total * 100) / 100.0;
		if (vip.balance < total) {
			return reply(0, "余额不足");
		}
		if (!server.accounts.checkSms(member.phone, req.param("code"))) {
			return reply(0, "验证码错误");
		}
		String refused = members.charge(u.venueId, member.id, total);
		if (refused != null) {
			return reply(0, refused);
		}
		synchronized (this) {
			bookings.addAll(wanted);
		}
		return reply(1, "OK");
	}

	/** The date of "yyyy-M-d ..." or "yyyy/M/d ...", or null. */
	static LocalDate day(String text) {
		Matcher m = TIME.matcher(text.trim());
		if (!m.matches()) {
			return null;
		}
		try {
			return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** True when the place's hour of that day is booked. */
	public synchronized boolean booked(int venueId, int cdId, LocalDate day, int hour) {
		for (Booking b : bookings) {
			if (b.venueId == venueId && b.cdId == cdId && b.day.equals(day) && b.hour == hour) {
				return true;
			}
		}
		return false;
	}

	/** The venue's bookings, in the order they were made. */
	public synchronized List<Booking> bookings(int venueId) {
		List<Booking> list = new ArrayList<Booking>();
		for (Booking b : bookings) {
			if (b.venueId == venueId) {
				list.add(b);
			}
		}
		return list;
	}
}
