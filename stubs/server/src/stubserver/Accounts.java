package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static stubserver.StubServer.reply;
import static stubserver.StubServer.replyList;

/**
 * Users, the venue, log-in sessions, the module menus, SMS codes and uploaded images.
 */
public class Accounts {
	public static final int ROLE_OWNER = 2;
	public static final int ROLE_STAFF = 3;

	/** A registered user; role and venue are set for the venue's owner and its staff. */
	public static class User {
		public final int id;
		public String phone;
		public String password;
		public String nickName = "";
		public String idCard = "";
		public String email = "";
		public String header = "";
		public Integer role;
		public int venueId;
		public final List<Integer> menus = new ArrayList<Integer>();

		User(int id, String phone, String password) {
			this.id = id;
			this.phone = phone;
			this.password = password;
		}

		public Map<String, Object> json() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", id);
			m.put("iD", id);
			m.put("userName", phone);
			m.put("phoneNumber", phone);
			m.put("nickName", nickName);
			m.put("idCard", idCard);
			m.put("email", email);
			m.put("header", header);
			return m;
		}
	}

	public static final int VENUE_ID = 1;
	/** The venue's details, as the venue screen reads and writes them. */
	public final JsonObject venue;
	private final StubServer server;
	private final List<String> menus = new ArrayList<String>();
	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Set<String> verifiedPhones = new HashSet<String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Random random = new Random();

	Accounts(StubServer server) {
		this.server = server;
		for (JsonElement e : server.settings.getAsJsonArray("menus")) {
			menus.add(e.getAsString());
		}
		venue = server.settings.getAsJsonObject("venue").deepCopy();
		venue.addProperty("id", VENUE_ID);
		JsonObject o = server.settings.getAsJsonObject("owner");
		User owner = addUser(o.get("phone").getAsString(), o.get("password").getAsString());
		owner.nickName = o.get("nickName").getAsString();
		owner.role = ROLE_OWNER;
		owner.venueId = VENUE_ID;
	}

	public synchronized User addUser(String phone, String password) {
		User user = new User(users.size() + 1, phone, password);
		users.add(user);
		return user;
	}

	public synchronized User byPhone(String phone) {
		for (User u : users) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User byId(int id) {
		return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
	}

	/** The venue's staff, in the order they were added. */
	public synchronized List<User> staff(int venueId) {
		List<User> list = new ArrayList<User>();
		for (User u : users) {
			if (u.role != null && u.role == ROLE_STAFF && u.venueId == venueId) {
				list.add(u);
			}
		}
		return list;
	}

	public List<String> menuNames() {
		return menus;
	}

	public User sessionUser(String cookie) {
		return sessions.get(sessionId(cookie));
	}

	private static String sessionId(String cookie) {
		for (String part : cookie.split(";")) {
			String p = part.trim();
			if (p.startsWith("JSESSIONID=")) {
				return p.substring("JSESSIONID=".length());
			}
		}
		return "";
	}

	/** The last code sent to the phone, as a person would read it from the console. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** True once for the code last sent to the phone; the code is then used up. */
	public synchronized boolean checkSms(String phone, String code) {
		String sent = smsCodes.get(phone);
		if (sent == null || !sent.equals(code.trim())) {
			return false;
		}
		smsCodes.remove(phone);
		return true;
	}

	byte[] file(String name) {
		return files.get(name);
	}

	void register() {
		server.on("/User/userLogin", req -> {
			User u = byPhone(req.param("userName"));
			if (u == null || !u.password.equals(req.param("userPwd"))) {
				return reply(0, "用户名或密码错误");
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, u);
			req.setCookie = "JSESSIONID=" + session;
			if (u.role == null) {
				return reply(1, "OK", u.json());
			}
			Map<String, Object> role = new LinkedHashMap<String, Object>();
			role.put("roleId", u.role);
			List<Object> granted = new ArrayList<Object>();
			if (u.role == ROLE_STAFF) {
				for (int id : u.menus) {
					granted.add(menu(id));
				}
			}
			return reply(1, "OK", u.json(), role, granted);
		});
		server.on("/User/userLogout", req -> {
			sessions.remove(sessionId(req.cookie));
			return reply(1, "OK", true);
		});
		server.on("/staff/getALLMenus", req -> {
			List<Object> all = new ArrayList<Object>();
			for (int i = 1; i <= menus.size(); i++) {
				all.add(menu(i));
			}
			return replyList(1, "OK", all);
		});
		server.on("/User/v_phone", req -> reply(1, "OK", byPhone(req.param("phoneNumber")) == null));
		server.on("/sms/send", req -> {
			String phone = req.param("phoneNumber");
			String code = String.format("%06d", random.nextInt(1000000));
			synchronized (this) {
				smsCodes.put(phone, code);
			}
			System.out.println("code for " + phone + ": " + code);
			return reply(1, "OK");
		});
		server.on("/sms/vc", req -> {
			String phone = req.param("phoneNumber");
			if (!checkSms(phone, req.param("code"))) {
				return reply(-1, "验证码错误");
			}
			verifiedPhones.add(phone);
			return reply(1, "OK");
		});
		server.on("/User/regUser", req -> {
			String phone = req.param("userName");
			if (byPhone(phone) != null) {
				return reply(0, "手机号码已经存在", false);
			}
			if (!verifiedPhones.remove(phone)) {
				return reply(0, "请先验证手机号", false);
			}
			addUser(phone, req.param("userPwd"));
			return reply(1, "OK", true);
		});
		server.on("/User/resetPwd", req -> {
			User u = byPhone(req.param("phoneNumber"));
			if (u == null) {
				return reply(0, "手机号不存在");
			}
			if (!checkSms(u.phone, req.param("code"))) {
				return reply(0, "验证码错误");
			}
			u.password = req.param("newPwd");
			return reply(1, "设置成功!");
		});
		server.on("/User/supplementUser", req -> {
			User u = req.user();
			if (u == null) {
				return reply(0, "请先登录", false);
			}
			u.nickName = req.param("nickName");
			u.idCard = req.param("idCard");
			u.email = req.param("email");
			u.header = req.param("header");
			return reply(1, "OK", true);
		});
		server.on("/User/getStaffByPhone", req -> {
			User u = byPhone(req.param("phoneNumber"));
			return reply(1, "OK", u == null ? null : u.json());
		});
		server.on("/upload", req -> {
			byte[] image = multipartFile(req.body, req.contentType);
			if (image == null) {
				return reply(0, "没有文件");
			}
			String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
			synchronized (this) {
				files.put(name, image);
			}
			return reply(1, "OK", name);
		});
	}

	Map<String, Object> menu(int id) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", id);
		m.put("menuName", menus.get(id - 1));
		return m;
	}

	/** The content of the multipart part named "file", or null. */
	static byte[] multipartFile(byte[] body, String contentType) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		int start = 0;
		while ((start = indexOf(body, boundary, start)) >= 0) {
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0) {
				return null;
			}
			String header = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
			int next = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1))
					.getBytes(StandardCharsets.ISO_8859_1), headerEnd);
			if (next < 0) {
				return null;
			}
			if (header.contains("name=\"file\"")) {
				byte[] content = new byte[next - headerEnd - 4];
				System.arraycopy(body, headerEnd + 4, content, 0, content.length);
				return content;
			}
			start = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
