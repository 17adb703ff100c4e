/*
 * Serializable model of one shine, combining server fields with client-side fields. The client
 * side tracks which picture indexes were published or failed as comma-terminated strings, counts
 * request attempts against a limit of five, and holds send time, status and attitude.
 * setPubPicsIndex and checkIndexHadUploaded share the two index strings, so those strings must
 * never be null. arrayToString and stringToArray convert image lists to and from comma-joined
 * text. setCreate_time scales its input by 1000, while setUpdate_time stores its input as given.
 */
package com.sina.mask.data.models;

import android.text.TextUtils;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

import java.util.Collection;
import java.util.Date;

/**
 * Shine(秀秀) 数据结构
 * 
 */
public class Shine implements RequestMarker, Serializable {
	/**
	 * Matches the int default of the anonymous field, so a new Shine is not anonymous.
	 */
	public static final int VALUE_NO_ANONYMOUS = 0;
	public static final int VALUE_ANONYMOUS = 1;
	/**
	 * Separator for joined image lists, and the terminator after each index in the
	 * published/failed index strings.
	 */
	public static final String FLAG_SPLIT = ",";
	/**
	 * Value of isme that isMe treats as "sent by me"; any other value, including the default 0,
	 * gives false.
	 */
	public static final int IS_ME = 1;
	
	/** 已请求次数 */
	private int mRequestCount;	
	
	/** 该记录的唯一id（数据库） */
	private long _dbid;				
	
	// 服务器返回的参数
	/** 秀秀Id */
	private int shid;			
	/** 秀秀描述 */
	private String content;
	/** 经度 */
	private String longitude;
	/** 纬度 */
	private String latitude;
	/** 用户昵称 */
	private String nickName;
	/** 用户头像图片url */
	private String effigy_img;	
	/** 用户头像缩略图url */
	private String effigy_img_thumbnail;
	/** shine图url */
	private String[] shine_img = null;
	/** shine缩略图url */
	private String[] shine_img_thumbnail = null;
	/** 被吐个数 */
	private int gore;			
	/** 评论个数 */
	private int comtimes;		
	/** 用户id */
	private int uid;			
	/** 内容分类 */
	private int cateid;			
	/** 分类名称 */
	private String catename;
	/** 创建时间 */
	private long create_time; 
	/** 更新时间 */
	private long update_time;
	/**
	 * Kept as text, exactly as set; no numeric conversion happens here.
	 */
	private String distance;
	/** 是否匿名, 默认不匿名 */
	private int anonymous;		
	
	// 在客户端处理、存储的参数
	/** 发布成功的下标 */
	private String pub_pics_index_succ = "";
	/** 发布失败的下标 */
	private String pub_pics_index_fail = "";
	/** 发送时间*/
	private long time = -1;
	/** 发送状态 */
	private int status = 0;
	/** 秀秀态度 */
	private int attitude = 1;
	/** 是否是我发送的 */
	private int isme;
	/**
	 * Not derived from create_time or time; only setDateTime writes it.
	 */
	private Date mDateTime;
	
	public long getDbid() {
		return _dbid;
	}

	public void setDbid(long _dbid) {
		this._dbid = _dbid;
	}
	
	public int getShid() {
		return shid;
	}

	public void setShid(int shid) {
		this.shid = shid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEffigy_img() {
		return effigy_img;
	}

	public void setEffigy_img(String effigy_img) {
		this.effigy_img = effigy_img;
	}
	
	public String getEffigy_img_thumbnail() {
		return effigy_img_thumbnail;
	}

	public void setEffigy_img_thumbnail(String effigy_img_thumbnail) {
		this.effigy_img_thumbnail = effigy_img_thumbnail;
	}

	public String[] getShine_img() {
		return shine_img;
	}

	public void setShine_img(String[] shine_img) {
		this.shine_img = shine_img;
	}

	public String[] getShine_img_thumbnail() {
		return shine_img_thumbnail;
	}

	public void setShine_img_thumbnail(String[] shine_img_thumbnail) {
		this.shine_img_thumbnail = shine_img_thumbnail;
	}

	public int getGore() {
		return gore;
	}

	public void setGore(int gore) {
		this.gore = gore;
	}

	public int getComtimes() {
		return comtimes;
	}

	public void setComtimes(int comtimes) {
		this.comtimes = comtimes;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getCateid() {
		return cateid;
	}

	public void setCateid(int cateid) {
		this.cateid = cateid;
	}

	public String getCatename() {
		return catename;
	}

	public void setCatename(String catename) {
		this.catename = catename;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		// Stored times 1000, e.g. 1400000000 becomes 1400000000000, unlike update_time below,
		// which keeps its raw value.
		this.create_time = create_time * 1000;
	}

	public long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(long update_time) {
		this.update_time = update_time;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getAnonymous() {
		return anonymous;
	}

	public void setAnonymous(int anonymous) {
		this.anonymous = anonymous;
	}
	
	/**
	 * Static test on a raw value: only 1 means anonymous.
	 */
	public static boolean isAnonymous(int anonymous) {
		return (anonymous == VALUE_ANONYMOUS);
	}
	
	/**
	 * Records the outcome for one picture index and returns the updated list. On success the token
	 * is removed from both lists and appended to the success list, e.g. index 1 with succ "0," and
	 * fail "1," leaves fail "" and returns succ "0,1,". On failure only the fail list is updated
	 * and returned; the success list is left as it was.
	 */
	public String setPubPicsIndex(boolean isSuccess, int index) {
		// Int plus String concatenation, so index 3 gives the token "3,".
		String indexPlusFlag = String.valueOf(index + Shine.FLAG_SPLIT);
		if(isSuccess) {
			pub_pics_index_fail = pub_pics_index_fail.replaceAll(indexPlusFlag, "");
			pub_pics_index_succ = pub_pics_index_succ.replaceAll(indexPlusFlag, "");
			pub_pics_index_succ += indexPlusFlag;
			return pub_pics_index_succ;
		}
		else {
			pub_pics_index_fail = pub_pics_index_fail.replaceAll(indexPlusFlag, "");
			pub_pics_index_fail += indexPlusFlag;
			return pub_pics_index_fail;
		}
	}
	
	/**
	 * True when the success list contains the token "index,", e.g. "3," inside "0,3,". The failure
	 * list is not consulted.
	 */
	public boolean checkIndexHadUploaded(int index) {
		String indexPlusFlag = String.valueOf(index + Shine.FLAG_SPLIT);
		if (pub_pics_index_succ.indexOf(indexPlusFlag) >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Allows requests while the counter is 0 to 4, so five addRequestCount calls block further
	 * requests until resetRequestCount.
	 */
	public boolean canRequest() {
		if (mRequestCount < 5) {
			return true;
		}
		return false;
	}
	
	public void addRequestCount() {
		++mRequestCount;
	}
	
	public void resetRequestCount() {
		mRequestCount = 0;
	}
	
	/**
	 * Joins elements with commas and then cuts the trailing separator, so {"a","b"} gives "a,b".
	 * Null or empty input gives "", and a null element appears as "null".
	 */
	public static String arrayToString(String[] value) {
		if ((value == null) || (value.length == 0)) {
			return "";
		}
		String strResult = "";
		int iCount = value.length;
		for (int i = 0; i < iCount; i++) {
			strResult += (value[i] + FLAG_SPLIT);
		}
		
		return strResult.substring(0, strResult.length() - FLAG_SPLIT.length());
	}
	
	/**
	 * Null or empty text gives null rather than an empty array, so arrayToString of an empty array
	 * does not round-trip. String.split also drops trailing empty pieces, so "a,b," gives [a, b].
	 */
	public static String[] stringToArray(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		return value.split(FLAG_SPLIT);
	}
	
	public String getPub_pics_index_succ() {
		return pub_pics_index_succ;
	}

	/**
	 * 空值保存为空字符串，不要写成null
	 * @param pub_pics_index_succ
	 */
	public void setPub_pics_index_succ(String pub_pics_index_succ) {
		// Keeping "" here matters because setPubPicsIndex calls replaceAll and += on this field.
		if(TextUtils.isEmpty(pub_pics_index_succ)) {
			this.pub_pics_index_succ = "";
		}
		else {
			this.pub_pics_index_succ = pub_pics_index_succ;
		}
	}

	public String getPub_pics_index_fail() {
		return pub_pics_index_fail;
	}

	/**
	 * 空值保存为空字符串，不要写成null
	 * @param pub_pics_index_fail
	 */
	public void setPub_pics_index_fail(String pub_pics_index_fail) {
		// Same rule as the success list: setPubPicsIndex works on this field directly.
		if(TextUtils.isEmpty(pub_pics_index_fail)) {
			this.pub_pics_index_fail = "";
		}
		else {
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
	 * Fills only the thumbnail array; shine_img is untouched. A null or empty collection leaves
	 * the existing array as it was. toArray with a zero-length array allocates a new array of the
	 * right size.
	 */
	public void setPics(Collection<String> picPathCollection) {
		if(picPathCollection != null && picPathCollection.size() > 0) {
			String[] pics = new String[]{};
			this.shine_img_thumbnail = picPathCollection.toArray(pics);
		}
	}
	
	/**
	 * The type argument is not read; the thumbnail array is always returned, and it may be null.
	 */
	public String[] getPicArray(int type) {
		return this.shine_img_thumbnail;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	/**
	 * Static test: true only when the value equals IS_ME.
	 */
	public static boolean isMe(int isme) {
		return (isme == IS_ME);
	}

	public Date getDateTime() {
		return mDateTime;
	}
	
	public void setDateTime(Date dateTime) {
		this.mDateTime = dateTime;
	}
}
