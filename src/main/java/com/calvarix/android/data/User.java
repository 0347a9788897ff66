/*
 * Models the signed-in user as plain fields with getters and setters, and nests Users, the
 * contract of column names and content URI that CalvaRixProvider uses for its user table and
 * projection map. changeProfileTo works on the copy saved as JSON under "currentUser" in the
 * "wfPrefs" preferences: it reads it, sets the active profile id and writes it back, without
 * touching the instance it is called on.
 */
package com.calvarix.android.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.Gson;

public class User {

	/**
	 * Gson writes and reads these fields by their names, so renaming one changes its key in the
	 * saved JSON and users saved earlier would no longer fill it.
	 */
	private int ID;
	private int accessLevel;
	private int zip;
	private String username;
	private String email;
	private String token;
	private int activeProfileId;
	private String memberLevelName;
	private String memberLevel;
	private String memberId;
	private String primaryActivity;

	private String showAds;
	private String showAdsToggle;
	private String defaultAdsToggleState;
	private String canToggleAds;

	/**
	 * Values kept in accessLevel, from 0 for ACCESS_LEVEL_GUEST to 3 for ACCESS_LEVEL_PREMIUM2;
	 * the provider stores them in the INTEGER access_level column.
	 */
	public static final int ACCESS_LEVEL_GUEST = 0;
	public static final int ACCESS_LEVEL_FREE = 1;
	public static final int ACCESS_LEVEL_PREMIUM1 = 2;
	public static final int ACCESS_LEVEL_PREMIUM2 = 3;

	/**
	 * BaseColumns adds _ID, which is "_id", the user table's autoincrement key.
	 */
	public static final class Users implements BaseColumns {
		private Users() {}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ CalvaRixProvider.getAuthority()  + "/user");
		public static final String PROFILE_ID = "profile_id";
		public static final String EMAIL = "email";
		public static final String TOKEN = "token";
		public static final String ACCESS_LEVEL = "access_level";
		public static final String ZIP = "zip";
		public static final String USERNAME = "username";
		/**
		 * The MSG_ and TRIAL_MSG names, unlike the ones above them, have no column in the
		 * provider's user table.
		 */
		public static final String MSG_ID = "msg_id";
		public static final String MSG_TITLE = "msg_title";
		public static final String MSG_MSG = "msg_msg";
		public static final String MSG_ACTIONS_TYPES = "msg_action_types";
		public static final String MSG_ACTIONS_URLS = "msg_action_urls";
		public static final String MSG_ACTIONS_LABELS = "msg_action_labels";
		public static final String MSG_EXP_TIME = "msg_exp_time";
		public static final String TRIAL_MSG = "trial_msg";
		public static final String MEMBER_LEVEL_NAME = "member_level_name";
		public static final String MEMBER_LEVEL = "member_level";
		public static final String MEMBER_ID = "member_id";
		public static final String SHOW_ADS = "show_ads";
		public static final String SHOW_ADS_TOGGLE = "show_ads_toggle";
		public static final String DEFAULT_TOGGLE_STATE = "default_ads_toggle_state";
		public static final String CAN_TOGGLE_ADS = "can_toggle_ads";

		// MIME type for a single item
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.com.calvarix.android.data.user";
	}

	/** SETTERS AND GETTERS **/

	public int getID() {
		return ID;
	}

	public void setID(int uid) {
		this.ID = uid;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public int getZip() {
		return zip;
	}

	public void setZip(int zip) {
		this.zip = zip;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMemberLevelName() {
		return memberLevelName;
	}

	public void setMemberLevelName(String memberLevelName) {
		this.memberLevelName = memberLevelName;
	}

	public String getMemberLevel() {
		return memberLevel;
	}

	public void setMemberLevel(String memberLevel) {
		this.memberLevel = memberLevel;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setActiveProfileId(int profileId) {
		this.activeProfileId = profileId;
	}

	public int getActiveProfileId() {
		return activeProfileId;
	}

	public void setShowAds(String adsSetting) {
		this.showAds = adsSetting;
	}

	public String getShowAds() {
		return showAds;
	}

	/**
	* Stores the given profile id as the active profile of the saved current user.
	*/
	public void changeProfileTo(Context context, int pid) {
		// MODE_PRIVATE keeps the preferences file readable only by this app.
		final SharedPreferences sp = context.getSharedPreferences(
				"wfPrefs",
				Context.MODE_PRIVATE);
		String user = null;
		if (sp != null) {
			// A missing entry yields the default "", which Gson turns into null, so the u != null
			// check ends the method without writing anything.
			user = sp.getString("currentUser", "");
			if (user != null) {
				Gson gson = new Gson();
				// A new User is built from the JSON; this object's fields, including its own
				// activeProfileId, stay as they were.
				User u = gson.fromJson(user, User.class);
				if (u != null) {
					u.setActiveProfileId(pid);
					// persist changes
					user = gson.toJson(u);
					// commit writes synchronously on the calling thread; its success result is
					// ignored.
					sp.edit().putString("currentUser", user).commit();
				}
			}
		}
	}

	/**
	 * primaryActivity has no column in Users, so it exists only in User objects and the JSON Gson
	 * makes of them.
	 */
	public void setPrimaryActivity(String activity) {
		this.primaryActivity = activity;
	}

	public String getPrimaryActivity() {
		return primaryActivity;
	}

	public void setShowAdsToggle(String adsToggleSetting) {
		this.showAdsToggle = adsToggleSetting;
	}

	public String getShowAdsToggle() {
		return showAdsToggle;
	}

	public void setDefaultAdsToggleState(String adsToggleDefaultState) {
		this.defaultAdsToggleState = adsToggleDefaultState;
	}

	public String getDefaultAdsToggleState() {
		return defaultAdsToggleState;
	}

	public void setCanToggleAds(String canToggleAds) {
		this.canToggleAds = canToggleAds;
	}

	public String getCanToggleAds() {
		return canToggleAds;
	}
}
