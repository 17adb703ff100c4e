/*
 * Lets the user pick an angle for a post, either from a list or as a custom name typed into the
 * title bar, and returns it with RESULT_OK as the extras intent_cate_id and intent_cate_name.
 * onCreate fills the list from AngleCache, moving the incoming name to the top, and asks
 * AngleListPresenter for a fresh list when the stored load time allows. The response comes back
 * through onReceive, which updates the list and records the time. Typing replaces the list with a
 * single custom entry whose id is null.
 */
package com.sina.mask.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.adapter.AngleListAdapter;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.api.ShineApiClient;
import com.sina.mask.cache.local.AngleCache;
import com.sina.mask.data.models.Angle;
import com.sina.mask.presenter.AngleListPresenter;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.json.response.AngleListResponseModel;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.utils.ViewUtils;
import com.sina.sinavideo.core.activity.input.ActivityInput;

import java.io.Serializable;
import java.util.List;

public class ChooseAngleActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener, AngleListAdapter.OnAngleSelectedListener {
	private AngleListAdapter adapter;
	private TextView customAngleText;
	private EditText angleNameEdit;
	private String cateId;
	private String cateName;
	private ListView listView;
	private View customAngleContainer;
	private View listViewContainer;
	private View refreshView;
	private View loadingView;

	@Override
	public final Presenter createPresenter(ActivityInput input) {
		return new AngleListPresenter(this, (ShineApiClient) input);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			cateId = intent.getStringExtra("intent_cate_id");
			cateName = intent.getStringExtra("intent_cate_name");
		}
		this.adapter = new AngleListAdapter(this);
		this.adapter.setCurrentName(this.cateName);
		this.adapter.setOnAngleSelectedListener(this);
		// listView is only assigned in findView, so findView must have run before this point.
		this.listView.setAdapter(this.adapter);
		List<Angle> angleList = AngleCache.load(this);
		if (angleList != null && this.adapter.getCount() == 0) {
			putCurrentAngleFirst(angleList);
			this.adapter.setData(angleList);
		}
		// Refresh the list when it was never loaded or is at least five minutes old.
		long lastLoadTime = AppPrefs.getInstance(this).getLong("in_five_minute");
		long currentTimeMillis = System.currentTimeMillis();
		// The default of -1 means no load was ever recorded, which is more than five minutes
		// ago. 300000 ms is five minutes.
		if (lastLoadTime == Long.MAX_VALUE || currentTimeMillis - lastLoadTime >= 300000) {
			((AngleListPresenter) this.mManager).requestAngleList();
		}
	}

	/**
	 * Moves the entry matching cateName to index 0, or inserts a new Angle with that name at index
	 * 0 if none matches, and does nothing for an empty name. Example: with cateName C, [A, B, C]
	 * becomes [C, A, B], and with D it becomes [D, A, B, C]. The list is changed in place.
	 */
	private void putCurrentAngleFirst(List<Angle> angleList) {
		if (!TextUtils.isEmpty(this.cateName)) {
			for (int i = 0; i < angleList.size(); i++) {
				if (this.cateName.equals(angleList.get(i).getName())) {
					angleList.add(0, angleList.remove(i));
					return;
				}
			}
			angleList.add(0, new Angle(this.cateName));
		}
	}

	/**
	 * No extra broadcast actions are added.
	 */
	@Override
	public final void registerFilter(IntentFilter filter) {
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent != null) {
			// Only a successful response carrying an AngleListResponseModel with non-null data
			// changes the list and the stored load time; a failure keeps the cached list and
			// leaves the load time unchanged.
			if (intent.getBooleanExtra(Presenter.STATUS, false)) {
				Serializable obj = intent.getSerializableExtra(Presenter.DATA);
				if (obj instanceof AngleListResponseModel) {
					List<Angle> angleList = ((AngleListResponseModel) obj).getData();
					if (angleList != null) {
						putCurrentAngleFirst(angleList);
						this.adapter.setData(angleList);
						AppPrefs.getInstance(ChooseAngleActivity.this).putLong("in_five_minute", System.currentTimeMillis());
					}
				}
			}
			// After any response, a non-empty list shows the loading view and hides the refresh
			// control, while an empty one shows the refresh control so the user can retry.
			if (this.adapter == null || this.adapter.getCount() != 0) {
				setLoadingVisible(true);
			} else {
				setLoadingVisible(false);
			}
		}
	}

	@Override
	public final void onOtherBroadcast(Context context, Intent intent) {
	}

	public void findView(View root) {
		// The default title bar content is replaced by the angle search bar, whose back button and
		// name field are wired here.
		this.mTitleBar.removeAllViews();
		LayoutInflater.from(this).inflate(R.layout.layout_choose_angle_bar, this.mTitleBar);
		this.mTitleBar.findViewById(R.id.title_back).setOnClickListener(this);
		this.angleNameEdit = (EditText) this.mTitleBar.findViewById(R.id.angle_name);
		this.listView = (ListView) findViewById(R.id.list_view);
		this.listView.setEmptyView(findViewById(R.id.empty_view));
		this.customAngleContainer = findViewById(R.id.custom_angle_container);
		this.customAngleText = (TextView) findViewById(R.id.custom_angle);
		this.listViewContainer = findViewById(R.id.list_view_container);
		this.loadingView = findViewById(R.id.loading);
		this.refreshView = findViewById(R.id.click_to_refresh);
		this.refreshView.setOnClickListener(this);
		this.angleNameEdit.addTextChangedListener(this);
		this.customAngleContainer.setOnClickListener(this);
	}

	@Override
	public final int getLayoutId() {
		return R.layout.activity_choose_angle;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				finish();
				return;
			case R.id.custom_angle_container:
				// A null id marks a custom angle; cateName already holds the typed name from
				// afterTextChanged.
				this.cateId = null;
				putResultAndReturn();
				finish();
				return;
			case R.id.click_to_refresh:
				((AngleListPresenter) this.mManager).requestAngleList();
				setLoadingVisible(true);
				return;
			default:
				return;
		}
	}

	private void setLoadingVisible(boolean show) {
		ViewUtils.setVisible(this.loadingView, show);
		ViewUtils.setVisible(this.refreshView, !show);
	}

	/**
	 * Both extras are set even when cateId is null; callers close the screen right after.
	 */
	private void putResultAndReturn() {
		Intent intent = new Intent();
		intent.putExtra("intent_cate_id", this.cateId);
		intent.putExtra("intent_cate_name", this.cateName);
		setResult(RESULT_OK, intent);
	}

	public void finish() {
		// Hides the soft keyboard before closing.
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.finish();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable editable) {
		// Example: typing "  tea " gives keyword "tea", shows only the custom entry and makes
		// cateName the fixed prefix followed by "tea". Clearing the field shows the list again,
		// but cateName then stays just the prefix until a list item is picked.
		String keyword = editable.toString().trim();
		boolean isEmptyKeyword = TextUtils.isEmpty(keyword);
		ViewUtils.setVisible(this.listViewContainer, isEmptyKeyword);
		ViewUtils.setVisible(this.customAngleContainer, !isEmptyKeyword);
		String tempName = "晒" + keyword;
		this.customAngleText.setText(tempName);
		this.cateName = tempName;
	}

	@Override
	public final void onAngleSelected(int position) {
		// The id is sent back as a string, the same form onCreate reads from the intent.
		Angle angle = this.adapter.getItem(position);
		if (angle != null) {
			this.cateName = angle.getName();
			this.cateId = String.valueOf(angle.getId());
			putResultAndReturn();
			finish();
		}
	}
}
