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
 * Calls for the venue's members (/vip/*): a member is a registered user of the venue with a
 * stored-value balance and a level, whose discount (a fraction) applies to what the member pays.
 * Other modules read a member with {@link #member(int, String)} and take money from the balance
 * with {@link #charge(int, int, double)}.
 */
public class Members {
	/** A member as other modules see it (a snapshot). */
	public static class Member {
		public final int userId;
		public final String phone;
		public final double balance;
		/** The level's discount as a fraction (0.85 = 15 % off); 1 without a level. */
		public final double discount;

		Member(int userId, String phone, double balance, double discount) {
			this.userId = userId;
			this.phone = phone;
			this.balance = balance;
			this.discount = discount;
		}
	}

	/** A stored membership. */
	private static class Vip {
		final int userId;
		BigDecimal balance = BigDecimal.ZERO;
		int vipLevel;

		Vip(int userId) {
			this.userId = userId;
		}
	}

	private final StubServer server;
	private final Map<Integer, List<Vip>> byVenue = new HashMap<Integer, List<Vip>>();

	public Members(StubServer server) {
		this.server = server;
		server.on("/vip/query", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			List<Object> list = new ArrayList<Object>();
			for (Vip v : venue(u.venueId)) {
				list.add(json(u.venueId, v));
			}
			return replyList(1, "OK", list);
		});
		server.on("/vip/queryByPhone", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Vip v = find(u.venueId, server.accounts.byPhone(req.param("phoneNumber").trim()));
			return reply(1, "OK", v == null ? null : json(u.venueId, v));
		});
		server.on("/vip/addOrUpdate", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Accounts.User user = server.accounts.byId(number(req.param("uid"), -1));
			if (user == null) {
				return reply(0, "用户不存在，请先注册");
			}
			int level = number(req.param("vipLevel"), -1);
			if (levelName(u.venueId, level) == null) {
				return reply(0, "请选择会员等级！");
			}
			Vip v = find(u.venueId, user);
			if (v == null) {
				v = new Vip(user.id);
				venue(u.venueId).add(v);
			}
			v.vipLevel = level;
			return reply(1, "OK", true);
		});
		server.on("/vip/cz", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Vip v = find(u.venueId, server.accounts.byId(number(req.param("uid"), -1)));
			if (v == null) {
				return reply(0, "会员不存在");
			}
			BigDecimal amount = tierAmount(u.venueId, number(req.param("czdcId"), -1));
			if (amount == null) {
				return reply(0, "充值档次不存在");
			}
			v.balance = v.balance.add(amount);
			return reply(1, "充值成功", true);
		});
		server.on("/vip/cz2", req -> {
			Accounts.User u = req.user();
			if (u == null) {
				return reply(0, "请先登录");
			}
			Vip v = find(u.venueId, server.accounts.byId(number(req.param("uid"), -1)));
			if (v == null) {
				return reply(0, "会员不存在");
			}
			BigDecimal money;
			try {
				money = new BigDecimal(req.param("money").trim());
			} catch (NumberFormatException e) {
				return reply(0, "请输入正确的金额！");
			}
			if (money.signum() <= 0) {
				return reply(0, "请输入正确的金额！");
			}
			v.balance = v.balance.add(money);
			return reply(1, "充值成功", true);
		});
	}

	/** The member of the venue with this phone, or null when the phone is no member there. */
	public Member member(int venueId, String phone) {
		// the server's lock, which every call already holds: one lock, in one order
		synchronized (server) {
			Vip v = find(venueId, server.accounts.byPhone(phone));
			return v == null ? null : snapshot(venueId, v);
		}
	}

	/** The member of the venue with this user id, or null. */
	public Member member(int venueId, int userId) {
		synchronized (server) {
			Vip v = find(venueId, server.accounts.byId(userId));
			return v == null ? null : snapshot(venueId, v);
		}
	}

	/**
	 * Takes the amount (already discounted by the caller) from the member's balance. Returns null
	 * when done, else the reason as the app shows it ("该用户不是会员", "余额不足") and nothing changes.
	 */
	public String charge(int venueId, int userId, double amount) {
		synchronized (server) {
			Vip v = find(venueId, server.accounts.byId(userId));
			if (v == null) {
				return "该用户不是会员";
			}
			BigDecimal a = BigDecimal.valueOf(amount);
			if (v.balance.compareTo(a) < 0) {
				return "余额不足";
			}
			v.balance = v.balance.subtract(a);
			return null;
		}
	}

	private Member snapshot(int venueId, Vip v) {
		return new Member(v.userId, server.accounts.byId(v.userId).phone, v.balance.doubleValue(),
				discount(venueId, v.vipLevel));
	}

	private Map<String, Object> json(int venueId, Vip v) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("userId", v.userId);
		m.put("phoneNumber", server.accounts.byId(v.userId).phone);
		m.put("balance", v.balance.stripTrailingZeros().toPlainString());
		m.put("vipLevel", v.vipLevel);
		String name = levelName(venueId, v.vipLevel);
		m.put("dengjiming", name == null ? "" : name);
		m.put("zhekou", discount(venueId, v.vipLevel));
		return m;
	}

	private List<Vip> venue(int venueId) {
		return byVenue.computeIfAbsent(venueId, k -> new ArrayList<Vip>());
	}

	private Vip find(int venueId, Accounts.User user) {
		if (user == null) {
			return null;
		}
		for (Vip v : venue(venueId)) {
			if (v.userId == user.id) {
				return v;
			}
		}
		return null;
	}


	// --- levels and tiers, kept by Levels ---

	/** The level's name, or null when the venue has no such level. */
	private String levelName(int venueId, int levelId) {
		Map<String, Object> level = server.module(Levels.class).level(venueId, levelId);
		return level == null ? null : String.valueOf(level.get("dengJiMing"));
	}

	/** The level's discount as a fraction; 1 when there is no such level. */
	private double discount(int venueId, int levelId) {
		Map<String, Object> level = server.module(Levels.class).level(venueId, levelId);
		return level == null ? 1 : ((Number) level.get("zheKou")).doubleValue();
	}

	/** What the tier credits (its amount plus its bonus), or null when there is no such tier. */
	private BigDecimal tierAmount(int venueId, int tierId) {
		Map<String, Object> tier = server.module(Levels.class).tier(venueId, tierId);
		if (tier == null) {
			return null;
		}
		return new BigDecimal(String.valueOf(tier.get("chong"))).add(new BigDecimal(String.valueOf(tier.get("song"))));
	}
}
