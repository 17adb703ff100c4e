/*
 * Carries a user's profile fields plus a nested Location with the province and city ids and names.
 * Both classes implement Serializable, and serializing a UserInfo also writes its location field,
 * so Location must stay Serializable for that to work. Nothing in the class derives one field from
 * another.
 */
package com.sina.mask.data.models;

import com.sina.mask.R;
import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

/**
 * A user's profile as the server returns it (api/user/get_info, update_info, register).
 * sex: 1 male, 2 female, 0 unknown. birthday is "year-month-day" with a one-based month.
 */
public class UserInfo implements RequestMarker, Serializable {
	private String uid;
	private String nickname;
	private String signature;
	private String birthday;
	/**
	 * Kept as a separate string; nothing here computes it from birthday, so a change to birthday
	 * leaves it as it was unless it is set too.
	 */
	private String age;
	private int sex;
	private String effigy_img;
	private String effigy_img_w168;
	private String effigy_img_w64;
	private Location location;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/** The string of the sex, or 0 when it is not known. */
	public int getSexResId() {
		// 1 gives the male string and 2 the female string; any other value, such as 0 or 3, gives
		// 0, which is not a valid resource id, so callers must check for it before use.
		return sex == 1 ? R.string.person_info_sex_male : sex == 2 ? R.string.person_info_sex_female : 0;
	}

	public String getEffigy_img() {
		return effigy_img;
	}

	public void setEffigy_img(String effigy_img) {
		this.effigy_img = effigy_img;
	}

	public String getEffigy_img_w168() {
		return effigy_img_w168;
	}

	public void setEffigy_img_w168(String effigy_img_w168) {
		this.effigy_img_w168 = effigy_img_w168;
	}

	public String getEffigy_img_w64() {
		return effigy_img_w64;
	}

	public void setEffigy_img_w64(String effigy_img_w64) {
		this.effigy_img_w64 = effigy_img_w64;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * The ids are strings, the same type that ProvinceCity ids and CityPickerDialog.setSelectedIds
	 * use.
	 */
	public static class Location implements Serializable {
		/**
		 * Each id and its name are set independently, so changing an id does not update the
		 * matching name.
		 */
		private String province_id;
		private String city_id;
		private String province_name;
		private String city_name;

		public String getProvince_id() {
			return province_id;
		}

		public void setProvince_id(String province_id) {
			this.province_id = province_id;
		}

		public String getCity_id() {
			return city_id;
		}

		public void setCity_id(String city_id) {
			this.city_id = city_id;
		}

		public String getProvince_name() {
			return province_name;
		}

		public void setProvince_name(String province_name) {
			this.province_name = province_name;
		}

		public String getCity_name() {
			return city_name;
		}

		public void setCity_name(String city_name) {
			this.city_name = city_name;
		}
	}
}
