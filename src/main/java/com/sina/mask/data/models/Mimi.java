/*
 * Holds one post as it moves between server, local storage and upload: text, author nickname,
 * location, counters, flags and image paths. Several fields are int codes read through helper
 * methods, such as isme and is_sp_lonlat. Image uploads record each picture's outcome in two
 * comma-terminated index strings, which setPubPicsIndex updates and checkIndexHadUploaded queries.
 * Separately, mRequestCount caps retries through canRequest.
 */
package com.sina.mask.data.models;

import android.text.TextUtils;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public class Mimi implements RequestMarker, Serializable {

	public static final int ATTITUDE_NONE = 0;
	public static final int ATTITUDE_ROOF = 1;
	public static final int ATTITUDE_STAMP = 2;

	public static final String FLAG_SPLIT = ",";

	public static final int NOT_READED = 0;
	public static final int READED = 1;

	private int id;
	private String nickName;
	private String content;
	private long publishTime;
	// location
	private double longitude, latitude;
	/**
	 * 2 is the default and means not the current user; isMe treats any other value as the user's
	 * own.
	 */
	private int isme = 2;
	private int is_sp_lonlat = 0;
	private String cmtCount;
	private int score;
	private String distance;
	private int attitude;
	private int follow_status;
	// date time
	private Date mDateTime;


	private int status = 0;
	// data base id
	private int dbId = -1;
	// tel
	private String tels = null;
	// topic id
	private String tid = null;

	private String address;

	/**
	 * Counts request attempts; canRequest allows them while it is below 5, and resetRequestCount
	 * starts over.
	 */
	private int mRequestCount;


	private String[] image = null;
	private String[] image_thumbnail = null;

	// 代表这个帖子哪个图片上传成功
	private String pub_pics_index_succ = "";
	// 代表这个帖子上传失败的
	private String pub_pics_index_fail = "";

	private long time = -1;

	public int getFollow_status() {
		return follow_status;
	}

	public void setFollow_status(int follow_status) {
		this.follow_status = follow_status;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getPublishTime() {
		return publishTime;
	}

	/**
	 * Input is taken as seconds and stored as milliseconds, so 1500 becomes 1500000 and
	 * getPublishTime returns milliseconds.
	 */
	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime * 1000;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getCmtCount() {
		return cmtCount;
	}

	public void setCmtCount(String cmtCount) {
		this.cmtCount = cmtCount;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getAttitude() {
		return attitude;
	}

	public void setAttitude(int attitude) {
		this.attitude = attitude;
	}

	public int getIsme() {
		return isme;
	}

	public void setIsme(int isme) {
		this.isme = isme;
	}

	public Date getDateTime() {
		return this.mDateTime;
	}

	public void setDateTime(Date datetime) {
		this.mDateTime = datetime;
	}

	public int getIs_sp_lonlat() {
		return is_sp_lonlat;
	}

	public void setIs_sp_lonlat(int is_sp_lonlat) {
		this.is_sp_lonlat = is_sp_lonlat;
	}

	public boolean isSpLonlat() {
		return is_sp_lonlat == 1;
	}

	public boolean isMe() {
		return isme != 2;
	}
	/**
	 * Reads follow_status, not status; true only when it equals 1, the value of READED.
	 */
	public boolean isReaded(){
		return follow_status == 1;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Prefers the address and falls back to distance when the address is null or empty; distance
	 * may itself be null.
	 */
	public String getShowData() {
		if (TextUtils.isEmpty(address)) {
			return distance;
		}
		return address;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getTels() {
		return tels;
	}

	public void setTels(String tels) {
		this.tels = tels;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	/**
	 * Null or empty input leaves the earlier thumbnails in place; otherwise the paths replace
	 * image_thumbnail, not image.
	 */
	public void setPics(Collection<String> localPaths) {
		if (localPaths != null && localPaths.size() > 0) {
			image_thumbnail = localPaths.toArray(new String[0]);
		}

	}
	/**
	 * The type argument is ignored; the thumbnail array is returned, possibly null.
	 */
	public String[] getPicArray(int type) {
		return image_thumbnail;
	}

	 
	public String getPub_pics_index_succ() {
		return pub_pics_index_succ;
	}

	/**
	 * Null becomes empty, so the string calls in setPubPicsIndex and checkIndexHadUploaded never
	 * see null.
	 */
	public void setPub_pics_index_succ(String pub_pics_index_succ) {
		if (TextUtils.isEmpty(pub_pics_index_succ)) {
			this.pub_pics_index_succ = "";
		}else {
			this.pub_pics_index_succ = pub_pics_index_succ;
		}
	}

	public String getPub_pics_index_fail() {
		return pub_pics_index_fail;
	}

	public void setPub_pics_index_fail(String pub_pics_index_fail) {
		if (TextUtils.isEmpty(pub_pics_index_fail)) {
			this.pub_pics_index_fail = "";
		}else {
			this.pub_pics_index_fail = pub_pics_index_fail;
		}
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Each index is recorded as the token "index,". Success removes the token from both lists and
	 * appends it to succ. Failure moves it to the end of fail only and leaves succ as it is.
	 * Example: with succ "0," and fail "2,", calling (true, 2) gives fail "" and succ "0,2,".
	 * Returns the list just changed.
	 */
	public String setPubPicsIndex(boolean succ, int index) {
		String updatedList = null;
		String id = index + FLAG_SPLIT;
		if (succ) {
			pub_pics_index_fail = pub_pics_index_fail.replaceAll(id, "");
			pub_pics_index_succ = pub_pics_index_succ.replaceAll(id, "");
			pub_pics_index_succ += id;
			updatedList = pub_pics_index_succ;
		}else {
			pub_pics_index_fail = pub_pics_index_fail.replaceAll(id, "");
			pub_pics_index_fail += id;
			updatedList = pub_pics_index_fail;
		}
		return updatedList;
	}

	/**
	 * Searches the success list for the "index," token written by setPubPicsIndex.
	 */
	public boolean checkIndexHadUploaded(int index) {
		return pub_pics_index_succ.indexOf(index + FLAG_SPLIT) >= 0;
	}

	public boolean canRequest() {
		return mRequestCount < 5;
	}

	public void addRequestCount(){
		mRequestCount++;
	}

	public void resetRequestCount() {
		mRequestCount = 0;
	}

	public String[] getImage() {
		return image;
	}

	public void setImage(String[] image) {
		this.image = image;
	}

	public String[] getImage_thumbnail() {
		return image_thumbnail;
	}

	public void setImage_thumbnail(String[] image_thumbnail) {
		this.image_thumbnail = image_thumbnail;
	}

	/**
	 * Joins with commas and drops the trailing one: {"a","b"} gives "a,b"; null or empty input
	 * gives "".
	 */
	public static String arrayToString(String[] pics) {
		if (pics == null || pics.length == 0) {
			return "";
		}
		int len = pics.length;
		String result = "";
		for (int i = 0; i < len; i++) {
			result +=pics[i] + FLAG_SPLIT;
		}
		result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Inverse of arrayToString, except that null or empty input gives null rather than an empty
	 * array; "a,b" gives {"a","b"}.
	 */
	public static String[] stringToArray(String pics) {
		if (TextUtils.isEmpty(pics)) {
			return null;
		}

		return pics.split(FLAG_SPLIT);
	}
}
