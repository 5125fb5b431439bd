package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.replyList;

/**
 * Calls for the venue's staff and their menus (/staff/*). A staff member is a registered user
 * with role 3, the venue of the session and the ids of the menus granted to them.
 */
public class Staff {
	private final Accounts accounts;

	public Staff(StubServer server) {
		accounts = server.accounts;
		server.on("/staff/getChangGuanStaffs", req -> {
			Accounts.User me = req.user();
			if (me == null || me.venueId == 0) {
				return reply(0, "请先登录");
			}
			List<Object> list = new ArrayList<Object>();
			for (Accounts.User u : accounts.staff(me.venueId)) {
				Map<String, Object> m = u.json();
				if (u.nickName == null || u.nickName.isEmpty()) {
					m.put("nickName", u.phone);
				}
				list.add(m);
			}
			return replyList(1, "OK", list);
		});
		server.on("/staff/getMenus", req -> {
			Accounts.User me = req.user();
			if (me == null || me.venueId == 0) {
				return reply(0, "请先登录");
			}
			List<Object> list = new ArrayList<Object>();
			Accounts.User u = staffOf(me, req.param("staffId"));
			if (u != null) {
				for (int id : u.menus) {
					list.add(accounts.menu(id));
				}
			}
			return replyList(1, "OK", list);
		});
		server.on("/staff/changGuanAddStaff", req -> {
			Accounts.User me = req.user();
			if (me == null || me.venueId == 0) {
				return reply(0, "请先登录");
			}
			Accounts.User u = user(req.param("staffId"));
			if (u == null) {
				return reply(0, "手机号不存在！");
			}
			if (u == me || (u.role != null && (u.role != Accounts.ROLE_STAFF || u.venueId != me.venueId))) {
				return reply(0, "该用户不能添加为员工！");
			}
			List<Integer> menus = new ArrayList<Integer>();
			for (String part : req.param("menus").split(",")) {
				if (part.trim().isEmpty()) {
					continue;
				}
				int id;
				try {
					id = Integer.parseInt(part.trim());
				} catch (NumberFormatException e) {
					return reply(0, "菜单不存在！");
				}
				if (id < 1 || id > accounts.menuNames().size()) {
					return reply(0, "菜单不存在！");
				}
				if (!menus.contains(id)) {
					menus.add(id);
				}
			}
			u.role = Accounts.ROLE_STAFF;
			u.venueId = me.venueId;
			u.menus.clear();
			u.menus.addAll(menus);
			return reply(1, "OK");
		});
		server.on("/staff/changGuanDelStaff", req -> {
			Accounts.User me = req.user();
			if (me == null || me.venueId == 0) {
				return reply(0, "请先登录");
			}
			Accounts.User u = staffOf(me, req.param("staffId"));
			if (u == null) {
				return reply(0, "员工不存在！");
			}
			u.role = null;
			u.venueId = 0;
			u.menus.clear();
			return reply(1, "OK");
		});
	}

	private Accounts.User user(String id) {
		try {
			return accounts.byId(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The user of that id if they are staff of the session user's venue, else null. */
	private Accounts.User staffOf(Accounts.User me, String id) {
		Accounts.User u = user(id);
		if (u == null || u.role == null || u.role != Accounts.ROLE_STAFF || u.venueId != me.venueId) {
			return null;
		}
		return u;
	}
}
