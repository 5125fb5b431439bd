/*
 * Holds process-wide state reached through the static getInstance: the preferences file, one
 * Volley request queue and one Gson shared by all screens, the server paths built on
 * R.string.main_url, and the logged-in user's fields. instance is set in onCreate, so getInstance
 * returns null until the application has been created. The cookie lives in preferences and
 * survives restarts; the user fields live only in memory, and clearUserInfo drops them.
 */
package com.melvino.gmf;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

/**
 * The application: server addresses, the Volley queue, the session cookie and the logged-in user.
 */
public class MyApp extends Application {
	private static MyApp instance;
	public SharedPreferences sp;
	public RequestQueue requestQueue;
	public Gson gson;

	private int screenWidth;
	private String nickName;
	private String idCard;
	private String email;
	private String username;
	private String header;
	private String userid;
	private String roleId;

	public static MyApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// MODE_PRIVATE keeps the "gmf" preferences file to this app; getCookie and setCookie need
		// sp, so they can't be used before onCreate.
		sp = getSharedPreferences("gmf", MODE_PRIVATE);
		requestQueue = Volley.newRequestQueue(this);
		gson = new Gson();
	}

	/** The server API base (a setting, R.string.main_url), without a trailing "/". */
	public String getMainUrl() {
		return getString(R.string.main_url);
	}

	public String getUpLoadUrl() {
		return getMainUrl() + "/upload";
	}

	public String getFileUrl() {
		// Ends in "/" so a stored file name can be appended directly, unlike getUpLoadUrl.
		return getMainUrl() + "/files/";
	}

	public String getNeterrorTip() {
		return "网络连接失败，请检查网络！";
	}

	public int getMsgWaittime() {
		return 60;
	}

	public int getPagesize() {
		return 10;
	}

	/** The session cookie, "" when there is none; kept under "myCookie" for HttpCookieHelper. */
	public String getCookie() {
		return sp.getString("myCookie", "");
	}

	public void setCookie(String cookie) {
		// commit writes synchronously and returns only after the cookie is stored.
		sp.edit().putString("myCookie", cookie).commit();
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setnickName(String nickName) {
		this.nickName = nickName;
	}

	public String getnickName() {
		return nickName;
	}

	public void setidCard(String idCard) {
		this.idCard = idCard;
	}

	public String getidCard() {
		return idCard;
	}

	public void setemail(String email) {
		this.email = email;
	}

	public String getemail() {
		return email;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setheader(String header) {
		this.header = header;
	}

	public String getheader() {
		return header;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	/**
	 * Resets only the user fields; screenWidth and the stored cookie are left as they are.
	 */
	public void clearUserInfo() {
		nickName = null;
		idCard = null;
		email = null;
		username = null;
		header = null;
		userid = null;
		roleId = null;
	}
}
