/*
 * Shows a user's profile (avatar, nickname, sex, age from a birthday, location and signature) and,
 * when the profile belongs to the signed-in user, lets each field be edited. onCreate settles the
 * mode and user id, shows any cached current user at once, and then asks the manager to load the
 * profile. Results come back through onReceive as broadcasts that carry a status, a type code and
 * a response model. A type of -1 rebinds the whole profile, while codes 221 to 226 refresh one
 * field and write it into both the page's userInfo and the application's currentUser. Edits go out
 * through the manager from the sex dialog, the date picker, the city picker or a separate text
 * editor activity.
 */
package com.sina.mask.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.api.ShineApiClient;
import com.sina.mask.data.models.ProvinceCity;
import com.sina.mask.data.models.UserInfo;
import com.sina.mask.dialog.CityPickerDialog;
import com.sina.mask.dialog.CustomAlertDialog;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.json.response.UploadImgResponseModel;
import com.sina.mask.manager.PersonInfoManager;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.utils.ViewUtils;
import com.sina.sinavideo.core.activity.input.ActivityInput;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 描述:个人资料页面
 */
public class PersonInfoActivity extends BasePhotoActivity implements View.OnClickListener {

	/**
	 * 差异化 1:修改个人信息 2:查看他人信息
	 */
	private int type;
	/**
	 * Profile shown by the page. It is null until bindUserInfo receives data, and the dialog
	 * callbacks and the set* methods with toLocal true use it unchecked, so it must be set before
	 * they run.
	 */
	private UserInfo userInfo;
	private String userId;
	private View infoLayout;
	private View scrollLayout;
	private ImageView avatarView;
	private TextView editAvatarView;
	private TextView nicknameView;
	private TextView sexView;
	private TextView ageView;
	private TextView addressView;
	private TextView signatureView;
	private CityPickerDialog cityPicker;
	/**
	 * Text colours for a filled value and for a placeholder prompt. Both stay -1 until findView
	 * reads them from resources.
	 */
	private int filledColor = -1;
	private int emptyColor = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// type and userId are resolved before super.onCreate. findView and createPresenter both
		// branch on canChangeHeadView, so type has to be final by then.
		Intent intent = getIntent();
		// Defaults to 1, which is edit mode, when the extra is absent.
		type = intent.getIntExtra("com.sina.mask.activity.intent.TYPE", 1);
		userId = intent.getStringExtra("com.sina.mask.activity.intent.UID");
		UserInfo info = getSinaApplication().currentUser;
		// With a signed-in user, a missing uid means the page shows that user. A uid equal to
		// theirs forces edit mode even if the caller asked for viewing: start(ctx, ownUid) passes
		// type 2, but the page still opens as type 1.
		if (info != null) {
			if (TextUtils.isEmpty(userId)) {
				userId = info.getUid();
			} else if (userId.equals(info.getUid())) {
				type = 1;
			}
		}
		super.onCreate(savedInstanceState);
		// In edit mode the cached current user is shown immediately. The loaded profile replaces
		// it when the type -1 broadcast arrives.
		if (canChangeHeadView()) {
			bindUserInfo(info);
		}
		((PersonInfoManager) mManager).loadUserInfo(userId);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.layout_nickname: {
				openEditor(userInfo == null ? "" : userInfo.getNickname(), 1);
			}break;
			case R.id.layout_sex: {
				// Maps the stored sex to the dialog's checked index. Stored 1 checks index 1,
				// stored 2 checks index 0, and anything else, or no profile, checks nothing.
				int sex = -1;
				if (userInfo != null) {
					sex = userInfo.getSex();
					if (sex == 1) {
						sex = 1;
					} else if (sex == 2) {
						sex = 0;
					} else {
						sex = -1;
					}
				}
				new CustomAlertDialog.AlertDialogBuilder(this)
				.setSexChoices(sex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This reverses the mapping: index 0 stores 2 and any other index stores
						// 1. The request is sent only when the value changes, and the local copy
						// is updated at once rather than waiting for the broadcast.
						int checked = (which == 0) ? 2 : 1;
						if (userInfo.getSex() != checked) {
							((PersonInfoManager) mManager).updateSex("" + checked);
							userInfo.setSex(checked);
						}
						dialog.dismiss();
					}
				})
				.create().show();
			}break;
			case R.id.layout_age: {
				// Without a birthday, the picker opens on today's date.
				String age = userInfo == null ? "" : userInfo.getBirthday();
				if (TextUtils.isEmpty(age)) {
					Calendar calendar = Calendar.getInstance();
					// the date picker takes a zero-based month, as Calendar returns it
					showDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					// Birthdays are split on hyphens as year-month-day with a one-based month. For
					// example, "1990-5-20" opens the picker at (1990, 4, 20). If there are fewer
					// than three parts, no picker opens, and a non-numeric part throws
					// NumberFormatException.
					String[] ages = age.split("-");
					if (ages != null && ages.length >= 3) {
						showDatePicker(Integer.valueOf(ages[0]), Integer.valueOf(ages[1]) - 1, Integer.valueOf(ages[2]));
					}
				}
			}break;
			case R.id.layout_address: {
				String pid = "";
				String cid = "";
				boolean hasLoc = (userInfo != null && userInfo.getLocation() != null);
				if (hasLoc) {
					pid = userInfo.getLocation().getProvince_id();
					cid = userInfo.getLocation().getCity_id();
				}
				Logger.debug("devlog", "pid = " + pid + " - cid = " + cid);
				// The picker is built once and its starting selection is set only here. Later
				// opens therefore keep the state it already holds instead of re-reading userInfo.
				if (cityPicker == null) {
					cityPicker = new CityPickerDialog(this) {
						@Override
						public void onCitySelected(ProvinceCity province, ProvinceCity city) {
							String pid = province == null ? "" : province.getId();
							String cid = city == null ? "" : city.getId();
							Logger.debug("devlog", "province.getId() = " + pid + " - city.getId() = " + cid);
							// A request is sent when there is no stored location or when either id
							// differs. The local location changes only when the type 226 broadcast
							// comes back.
							UserInfo.Location loc = userInfo.getLocation();
							if (loc != null) {
								if (!pid.equals(loc.getProvince_id()) || !cid.equals(loc.getCity_id())) {
									((PersonInfoManager) mManager).updateLocation(pid, cid);
								}
							} else {
								((PersonInfoManager) mManager).updateLocation(pid, cid);
							}

						}
					};
					cityPicker.setSelectedIds(pid, cid);
				}
				cityPicker.show();
			}break;
			case R.id.layout_signature: {
				openEditor(userInfo == null ? "" : userInfo.getSignature(), 2);
			}break;
			// The title bar's left button is routed here by findView.
			case R.id.imageview_left: {
				onBackPressed();
			}break;
		}
	}
	
	@Override
	public void registerFilter(IntentFilter filter) {}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A true STATUS means success. DATA holds the response and TYPE names the request, with -1
		// for the full profile load.
		if (intent.getBooleanExtra(Presenter.STATUS, false)) {
			Serializable data = intent.getSerializableExtra(Presenter.DATA);
			int type = intent.getIntExtra(Presenter.TYPE, -1);
			if (data != null && (data instanceof LoginGetSessionResponseModel)) {
				LoginGetSessionResponseModel response = (LoginGetSessionResponseModel) data;
				// Type -1 rebinds every field without storing anything. Each field code updates
				// its view and copies the value into userInfo and currentUser.
				if (type == -1) {
					bindUserInfo(response.getData());
				} else {
					UserInfo info = response.getData();
					if (info != null) {
						switch (type) {
							case 222: {
								setAvatar(info.getEffigy_img(), info.getEffigy_img_w168(), info.getEffigy_img_w64(), true);
							} break;
							case 221: {
								setNickname(info.getNickname(), true);
							} break;
							case 223: {
								setSex(info.getSexResId(), info.getSex(), true);
							} break;
							case 224: {
								setAge(info.getAge(), info.getBirthday(), true);
							} break;
							case 225: {
								setSignature(info.getSignature(), true);
							} break;
							case 226: {
								setAddress(info.getLocation(), true);
							} break;
						}
					}
				}
			} else if (data instanceof UploadImgResponseModel) {
				((PersonInfoManager) mManager).onHeadUploaded();
			}
		} else {
			// This local type hides the field. A failed full load (type -1) shows no toast, while
			// a failed field update does.
			int type = intent.getIntExtra(Presenter.TYPE, -1);
			Logger.debug("devlog", "fail type = " + type);
			if (type != -1) {
				ToastManager.peekInstance().showResource(R.string.person_info_update_fail, Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onOtherBroadcast(Context context, Intent intent) {
	}

	@Override
	public void findView(View contentView) {
		super.findView(contentView);
		Resources resources = getResources();
		// Read once here so that every set* method can switch between filled and placeholder
		// colours.
		filledColor = resources.getColor(R.color.c_323232);
		emptyColor = resources.getColor(R.color.c_d9d8d8);
		mTitleBar.setTitle(R.string.person_info_title);
		mTitleBar.setLeftClickListener(this);
		infoLayout = contentView.findViewById(R.id.layout_info);
		scrollLayout = contentView.findViewById(R.id.scrollview_layout);
		avatarView = (ImageView) contentView.findViewById(R.id.user_avatar);
		editAvatarView = (TextView) contentView.findViewById(R.id.edit_avatar);
		View changeHeadView = contentView.findViewById(R.id.click_change_head);
		// Rows become clickable and the avatar edit hints appear only in edit mode. In view mode
		// the same layout is read-only.
		if (canChangeHeadView()) {
			contentView.findViewById(R.id.layout_nickname).setOnClickListener(this);
			contentView.findViewById(R.id.layout_sex).setOnClickListener(this);
			contentView.findViewById(R.id.layout_age).setOnClickListener(this);
			contentView.findViewById(R.id.layout_address).setOnClickListener(this);
			contentView.findViewById(R.id.layout_signature).setOnClickListener(this);
			editAvatarView.setVisibility(View.VISIBLE);
			changeHeadView.setVisibility(View.VISIBLE);
		}
		nicknameView = (TextView) contentView.findViewById(R.id.person_info_nickname_value);
		sexView = (TextView) contentView.findViewById(R.id.person_info_sex_value);
		ageView = (TextView) contentView.findViewById(R.id.person_info_age_value);
		addressView = (TextView) contentView.findViewById(R.id.person_info_address_value);
		signatureView = (TextView) contentView.findViewById(R.id.person_info_signature_value);
	}


	@Override
	public Presenter createPresenter(ActivityInput activityInput) {
		// Edit mode reuses the application-wide user manager, while viewing another user builds a
		// PersonInfoManager from the activity input. Code elsewhere in this class casts mManager
		// to PersonInfoManager in both modes.
		return canChangeHeadView() ? getSinaApplication().userManager : new PersonInfoManager(this, (ShineApiClient) activityInput);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_persion_info;
	}

	/**
	 * An empty uid opens the signed-in user's editable profile. Otherwise the uid is opened as
	 * type 2, which onCreate turns back into 1 when it matches the current user.
	 */
	public static void start(Context context, String uid) {
		Intent intent = new Intent(context, PersonInfoActivity.class);
		if (TextUtils.isEmpty(uid)) {
			intent.putExtra("com.sina.mask.activity.intent.TYPE", 1);
		} else {
			intent.putExtra("com.sina.mask.activity.intent.TYPE", 2);
			intent.putExtra("com.sina.mask.activity.intent.UID", uid);
		}
		context.startActivity(intent);
	}
	
	/**
	 * The view always shows the w64 URL, with the default head icon as placeholder. When toLocal
	 * is true, all three URLs are stored in userInfo and also in currentUser if one exists. The
	 * other set* methods follow the same pattern: display the value, then store it only when
	 * toLocal is true.
	 */
	private void setAvatar(String url, String url168, String url64, boolean toLocal) {
		ImageLoader.getInstance().display(avatarView, url64, R.drawable.head_default_icon, null);
		if (toLocal) {
			userInfo.setEffigy_img(url);
			userInfo.setEffigy_img_w168(url168);
			userInfo.setEffigy_img_w64(url64);
			UserInfo info = getSinaApplication().currentUser;
			if (info != null) {
				info.setEffigy_img(url);
				info.setEffigy_img_w168(url168);
				info.setEffigy_img_w64(url64);
			}
		}
	}
	
	private void setNickname(String nickname, boolean toLocal) {
		nicknameView.setText(nickname);
		nicknameView.setTextColor(filledColor);
		if (toLocal) {
			userInfo.setNickname(nickname);
			UserInfo info = getSinaApplication().currentUser;
			if (info != null) {
				info.setNickname(nickname);
			}
		}
	}
	
	/**
	 * A resId of zero or less means no sex is set, so the choose prompt is shown in the
	 * placeholder colour.
	 */
	private void setSex(int resId, int gender, boolean toLocal) {
		if (resId > 0) {
			sexView.setText(resId);
			sexView.setTextColor(filledColor);
		} else {
			sexView.setText(R.string.person_info_sex_choose);
			sexView.setTextColor(emptyColor);
		}
		if (toLocal) {
			userInfo.setSex(gender);
			UserInfo info = getSinaApplication().currentUser;
			if (info != null) {
				info.setSex(gender);
			}
		}
	}
	
	/**
	 * age is the display text and birthday is the stored date. When toLocal is true, both are
	 * written together to each copy.
	 */
	private void setAge(String age, String birthday, boolean toLocal) {
		if (TextUtils.isEmpty(age)) {
			ageView.setText(R.string.person_info_age_choose);
			ageView.setTextColor(emptyColor);
		} else {
			ageView.setText(age);
			ageView.setTextColor(filledColor);
		}		
		if (toLocal) {
			userInfo.setAge(age);
			userInfo.setBirthday(birthday);
			UserInfo info = getSinaApplication().currentUser;
			if (info != null) {
				info.setAge(age);
				info.setBirthday(birthday);
			}
		}
	}
	
	/**
	 * A non-empty province name is required to show an address. The city name is appended after
	 * one space, so province "A" and city "B" give "A B".
	 */
	private void setAddress(UserInfo.Location loc, boolean toLocal) {
		if (loc != null) {
			String province = loc.getProvince_name();
			if (!TextUtils.isEmpty(province)) {
				StringBuilder builder = new StringBuilder();
				builder.append(province).append(" ").append(loc.getCity_name());
				addressView.setText(builder.toString());
				addressView.setTextColor(filledColor);
			} else {
				addressView.setText(R.string.person_info_address_choose);
				addressView.setTextColor(emptyColor);
			}
		} else {
			addressView.setText(R.string.person_info_address_choose);
			addressView.setTextColor(emptyColor);
		}
		if (toLocal) {
			userInfo.setLocation(loc);
			UserInfo info = getSinaApplication().currentUser;
			if (info != null) {
				info.setLocation(loc);
			}
		}
	}
	
	/**
	 * An empty signature shows the none prompt in the placeholder colour.
	 */
	private void setSignature(String signature, boolean toLocal) {
		if (TextUtils.isEmpty(signature)) {
			signatureView.setText(R.string.person_info_signature_none);
			signatureView.setTextColor(emptyColor);
		} else {
			signatureView.setText(signature);
			signatureView.setTextColor(filledColor);
		}
		if (toLocal) {
			userInfo.setSignature(signature);
			UserInfo info = getSinaApplication().currentUser;
			if (info != null) {
				info.setSignature(signature);
			}
		}
	}
	
	/**
	 * Replaces userInfo even when info is null. With null, the views keep whatever text they
	 * already show.
	 */
	private void bindUserInfo(UserInfo info) {
		userInfo = info;
		if (info != null) {
			setAvatar(info.getEffigy_img(), info.getEffigy_img_w168(), info.getEffigy_img_w64(), false);
			setNickname(info.getNickname(), false);
			setSex(info.getSexResId(), info.getSex(), false);
			setAge(info.getAge(), info.getBirthday(), false);
			setAddress(info.getLocation(), false);
			setSignature(info.getSignature(), false);
		}
	}

	/**
	 * edit is 1 for nickname and 2 for signature, as passed from onClick. The editor is started
	 * without asking for a result, so no value returns to this activity from it.
	 */
	private void openEditor(String content, int edit) {
		Intent intent = new Intent(this, EditTextActivity.class);
		intent.putExtra("com.sina.mask.activity.intent.TYPE", edit);
		intent.putExtra("com.sina.mask.activity.intent.DATA", content);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		// The picker is released before it is dismissed.
		if (cityPicker != null) {
			cityPicker.release();
			cityPicker.dismiss();
			// Cleared so that a later click cannot reuse a dismissed picker.
			cityPicker = null;
		}
		super.onDestroy();
	}

	@Override
	void setFormVisible(boolean b) {
		// Shows or hides the scrollable form when the base class asks for it.
		ViewUtils.setVisible(scrollLayout, b);
	}

	@Override
	void setMainUI(boolean b) {
		ViewUtils.setVisible(infoLayout, b);
	}
	@Override
	int getImageViewId() {
		// Tells the photo base class which view holds the avatar.
		return R.id.user_avatar;
	}

	@Override
	public boolean canChangeHeadView() {
		// Edit mode is type 1. Besides the avatar, this check decides which rows are editable,
		// whether onCreate binds the current user, and which presenter is used.
		return type == 1;
	}
	/**
	 * Starts the avatar upload from mHeadPath. Its success broadcast carries an
	 * UploadImgResponseModel, which onReceive passes on to onHeadUploaded.
	 */
	@Override
	protected void onPostExecuteAfterAnimation() {
		((PersonInfoManager) mManager).uploadHead(mHeadPath);
	}
	
	/**
	 * month is zero-based both going in and coming out of the dialog. onDateSet adds one and
	 * writes no zero padding, so (1990, 4, 20) becomes "1990-5-20".
	 */
	private void showDatePicker(int year, int month, int day) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {	
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				String birthday = year + "-" + (month + 1) + "-" + day;
				Logger.debug("devlog", "onDateSet = " + birthday);
				// The birthday is stored locally before the request is sent. Nothing is sent when
				// the new string equals the stored one.
				if (!birthday.equals(userInfo.getBirthday())) {
					userInfo.setBirthday(birthday);
					((PersonInfoManager) mManager).updateBirthday(birthday);
				}
			}
		}, year, month, day).show();
	}
}
