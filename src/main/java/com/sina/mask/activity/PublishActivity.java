/*
 * Abstract base for a screen that writes either a new post or a comment, as isCommentMode chooses,
 * with a location line and a list of contacts to notify. onCreate clears the shared image lists on
 * a fresh start, starts locating, gives the Intent to handleIntent, builds the views and then
 * calls initData. The done button trims and checks the text, joins the contacts' phones with
 * commas and hands both to the subclass's publish. A response is handled only when its id equals
 * requestId, so publish must store the id of the request it sends. The static image lists are
 * shared with other screens such as PhotoAlbumActivity and keep their contents for the whole
 * process.
 */
package com.sina.mask.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.sina.mask.R;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.data.models.ContactData;
import com.sina.mask.json.response.BaseResponseModel;
import com.sina.mask.json.response.MimiAddResponseModel;
import com.sina.mask.json.response.PublishCommentResponseModel;
import com.sina.mask.location.AbstractLocator;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class PublishActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener {

    protected LayoutInflater inflater;

    /**
     * Null until ContactListActivity first returns; each chip in contactContainer carries one of
     * these objects as its tag.
     */
    protected ArrayList<ContactData> contacts;

    protected int itemWidth, itemHeight;

    protected TextView loadingText;
    
    /**
     * Compared with the id of every response, so a response for any other request is ignored.
     */
    protected int requestId;
    
    // 存储其余文件
    public static ArrayList<String> extraFiles = new ArrayList<String>();
    
	// 用来获取剩余可选图片的个数
	public static final ArrayList<String> uploadedImages = new ArrayList<String>();
	// 已选择的图片地址
	public static final ArrayList<String> selectedImages = new ArrayList<String>();
	/**
	 * Filled only by setSelectedImages, separately from selectedImages, and cleared with the
	 * others by resetPickedData.
	 */
	public static final ArrayList<String> attachedImages = new ArrayList<String>();
	// 最大可选图片的个数
	public static final int MAX_IMAGE = 9;
	// 一张图片的最小size, 10k
	public static final int MIN_IMAGE_SIZE = 10 << 10;

    protected View contactScroll, defaultContactView, loadingView;
	protected TextView titleView, maxSizeTip;
	protected EditText contentInput;
	protected ImageView leftButton, rightButton;
	protected LinearLayout contactContainer;
	protected AbstractLocator locationHelper;
	protected int successToastRes;
	protected int failureToastRes;
	/**
	 * When isEditing is true, the done button stays disabled while the trimmed text still equals
	 * lastContent.
	 */
	protected String lastContent = "";
	protected boolean isEditing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen recreated from saved state keeps its picks; only a fresh start clears them.
		if(savedInstanceState == null) {
		    
			// 第一次打开该页面时，需要重置相关数据
		    resetPickedData();
		}
		locationHelper = new AbstractLocator(this, false){
            
            public void onLocationUnavailable() {
                
                           }
            // The place text is set only when the location carries extras, from their "desc"
            // entry.
            public void onLocationReceived(AMapLocation aMapLocation) {
                
                // 定位结束后，直接显示位置描述
                Bundle bundle = aMapLocation.getExtras();
                if(bundle != null) {
                    
                    String descriptionStr = bundle.getString("desc");
                    ((TextView) findViewById(R.id.place)).setText(descriptionStr);
                }
            }
            public void onLocationFinished() {
                
                           }
        };
		Intent intent = getIntent();
		if(intent != null) {
		    
		    // Runs before setContentView and initViews, so subclasses cannot reach views here.
		    handleIntent(intent);
		}

        itemHeight = (int) getResources().getDimension(R.dimen.contact_item_height);
        itemWidth = (int) getResources().getDimension(R.dimen.contact_item_width);
        inflater = LayoutInflater.from(getApplicationContext());

		setContentView(R.layout.mimi_publish_layout);
		findViewById(R.id.place).setOnClickListener(this);
		// 打开该页面，获取位置
		if(locationHelper != null) {
		    
		    locationHelper.startLocation();
		}
		initViews();
		initData();
		// The watcher is added after initData, so text set there does not run afterTextChanged and
		// the done button stays disabled until the user edits.
		contentInput.addTextChangedListener(this);
	}

	protected void initViews() {

	    loadingView = findViewById(R.id.loading);
		titleView = (TextView)findViewById(R.id.textview_title);
		titleView.setText(isCommentMode() ? R.string.mimi_comment_title : R.string.mimi_publish_title);
		leftButton = (ImageView)findViewById(R.id.imageview_left);
		rightButton = (ImageView)findViewById(R.id.imageview_right);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.title_bar_done_unable);
		// Starts disabled; afterTextChanged alone enables it.
		rightButton.setEnabled(false);
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		contentInput = (EditText)findViewById(R.id.mimi_content);
		findViewById(R.id.notify_friend_container).setOnClickListener(this);
		maxSizeTip = (TextView)findViewById(R.id.max_size_tip);
		maxSizeTip.setSelected(false);
		contactContainer = (LinearLayout)findViewById(R.id.lineralayout);
		contactScroll = findViewById(R.id.horizontalscrollview);
        defaultContactView = findViewById(R.id.contact_default);

		loadingText = (TextView)findViewById(R.id.loading_text);

	}
	
    /**
     * Counts only uploaded images against the limit, e.g. 3 uploaded leaves 9 - 3 = 6 free.
     */
    public static int remainingSlots() {

        return PublishActivity.MAX_IMAGE - (PublishActivity.uploadedImages == null ? 0 : PublishActivity.uploadedImages.size());
    }

	protected final void logEvent(boolean isSuccessPublish) {

		String event = getEventName(isSuccessPublish);
		// A subclass returning null for an outcome skips the analytics event.
		if(event != null) {
			MobclickAgent.onEvent(this, event);
		}
	}

	protected abstract String getEventName(boolean isPublishSuccess);

    protected abstract void handleIntent(Intent intent);

    protected abstract boolean isCommentMode();

	protected abstract void initData();

	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.imageview_left:
			finish();
			break;
		case R.id.imageview_right:
			// Dropping the listener stops a second submit while a request is out; it is restored
			// on empty text, on a network error and on a server error code, and a success finishes
			// the screen.
			rightButton.setOnClickListener(null);
			String content = contentInput.getText().toString().trim();
			if(TextUtils.isEmpty(content)) {
				rightButton.setOnClickListener(this);
				ToastManager.peekInstance().showResource(R.string.mimi_publish_content_empty, Toast.LENGTH_SHORT);
				return;
			}
			// 显示加载面板
			loadingView.setVisibility(View.VISIBLE);
			String notifyPhones = "";
			if(contacts != null && contacts.size() > 0) {
				String phones = "";
				for (ContactData data : contacts) {
					phones += (data.getPhone() + ",");
				}
				// Cuts the trailing comma, so contacts with phones "a" and "b" give "a,b"; with no
				// contacts the string stays empty.
				notifyPhones = phones.substring(0, phones.lastIndexOf(","));
			}

			publish(content, notifyPhones);
			break;
		case R.id.place:
			if(locationHelper != null) {
			    locationHelper.startLocation();
			}
			break;
		case R.id.notify_friend_container:

			Intent friendList = new Intent(this, ContactListActivity.class);
			friendList.putExtra("data_contacts", contacts);
			startActivityForResult(friendList, 123);
			MobclickAgent.onEvent(this, "click_to_friend");
			break;
		// A tapped chip removes itself and its contact; once none remain, the placeholder view is
		// shown again.
		case R.id.tab_item:

			Object contact = clickedView.getTag();
			if(contact != null && contact instanceof ContactData) {
				contacts.remove(contact);
			}

			contactContainer.removeView(clickedView);
			contactContainer.requestLayout();
			if(contacts.size() == 0) {
				contactScroll.setVisibility(View.GONE);
				defaultContactView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	protected abstract void publish(String content, String notifyPhones);

    /**
     * A null result goes through the error path. A result of an unexpected type skips setResult
     * but is still logged as success and closes the screen.
     */
    @Override
    protected final void onSuccessReceived(int requestId, RequestMarker result) {

		if(this.requestId == requestId) {
			loadingView.setVisibility(View.GONE);
			// 如果未成功，一定会有错误提示
			if(result == null) {
				onErrorReceived(requestId, null);
				return;
			}
			if(isCommentMode()) {
			    
    			if(result instanceof PublishCommentResponseModel) {
    				PublishCommentResponseModel model = (PublishCommentResponseModel)result;
    				if(handleServerError(model)) return;
    				setResult(RESULT_OK, new Intent().putExtra("intent_data", model.getData()));
    			}
			}else {
			    
			    if(result instanceof MimiAddResponseModel) {
                    MimiAddResponseModel mimiModel = (MimiAddResponseModel)result;
                    if(handleServerError(mimiModel)) return;
                    setResult(RESULT_OK, new Intent().putExtra("intent_data", mimiModel.getData()));
                }
			}
			logEvent(true);
			ToastManager.peekInstance().showResource(successToastRes, Toast.LENGTH_SHORT);
			finish();
		}
	}

	@Override
	protected final void onErrorReceived(int requestId, HttpError error) {

		if(this.requestId == requestId) {
			logEvent(false);
			loadingView.setVisibility(View.GONE);
			// 失败
			rightButton.setOnClickListener(this);
			ToastManager.peekInstance().showResource(failureToastRes, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Only code "A00012" is treated as a failure here: the button is re-enabled and the server's
	 * own error text shown. It returns true so the caller stops, and any other code lets the
	 * caller go on as success.
	 */
	private boolean handleServerError(BaseResponseModel result) {

		String code = result.getCode();
		if("A00012".equals(code)) {
			logEvent(false);
			rightButton.setOnClickListener(this);
			ToastManager.peekInstance().show(result.getError(), Toast.LENGTH_SHORT);
			return true;
		}
		return false;
	}

	/**
	 * extraFiles is not cleared here; it has its own setter and clearExtraFiles.
	 */
	private static void resetPickedData() {
		
		if(attachedImages != null) {
			attachedImages.clear();
		}
		if(uploadedImages != null) {
			uploadedImages.clear();
		}
		if(selectedImages != null) {
		    selectedImages.clear();
		}
	}

	/**
	 * Replaces attachedImages with the given paths; a null array leaves the list empty.
	 */
	public static void setSelectedImages(String... images) {

		attachedImages.clear();
		if(images != null) {
			attachedImages.addAll(Arrays.asList(images));
		}
	}
	
	public static void setExtraFiles(String... files) {
	    
	    extraFiles.clear();
	    if(files != null) {
	        extraFiles.addAll(Arrays.asList(files));
	    }
	}
	
	public static void clearExtraFiles() {
	    
	    if(extraFiles != null) {
	        extraFiles.clear();
	    }
	}

	@Override
	protected void onDestroy() {

		if(locationHelper != null) {
		    locationHelper.release();
		    locationHelper = null;
		}
		if(contacts != null) {
		    contacts.clear();
		    contacts = null;
		}
		if(contactContainer != null) {
		    contactContainer.removeAllViews();
		}
		if(contentInput != null) {
		    contentInput.removeTextChangedListener(this);
		    contentInput = null;
		}
		// The shared lists are cleared only when the screen is closed, so the next publish screen
		// starts with no picks; a screen destroyed to be recreated keeps them, as onCreate intends.
		if(isFinishing()) {
			resetPickedData();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 123 is the request code used when opening ContactListActivity in onClick.
		if(requestCode == 123) {
			Logger.debug("abc", "resultCode == " + resultCode);
			if(resultCode == RESULT_OK && data != null) {
				ArrayList<ContactData> newContacts = (ArrayList<ContactData>)data
				        .getSerializableExtra("data_contacts");

				// Clears the old list before contacts is pointed at the new one; if no list comes
				// back, contacts stays as that emptied old list.
				if(contacts != null) {
				    contacts.clear();
				}

				contactContainer.removeAllViews();

				if(newContacts != null) {

					View itemView = null;
					contacts = newContacts;
					TextView nameView;
					for (ContactData itemData : newContacts) {
						itemView = inflater.inflate(R.layout.tab_item, null);
						itemView.setOnClickListener(this);
						nameView = (TextView)itemView.findViewById(R.id.tab_item_text);
						nameView.setText(itemData.getName());
						// add the object attribute
						itemView.setTag(itemData);
						// Each chip gets this screen as click listener, so a tap reaches the
						// tab_item case in onClick.
						contactContainer.addView(itemView, new RelativeLayout.LayoutParams(
						        itemWidth, itemHeight));
					}
					contactContainer.requestLayout();
					contactScroll.setVisibility(View.VISIBLE);
					defaultContactView.setVisibility(View.GONE);
				}else {

					contactScroll.setVisibility(View.GONE);
					defaultContactView.setVisibility(View.VISIBLE);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * The button is enabled only for non-empty trimmed text of at most 100 characters that, while
	 * editing, differs from lastContent. For example, 101 characters select the tip and disable
	 * the button.
	 */
	public void afterTextChanged(Editable contentEditor) {
		String content = contentEditor.toString().trim();
		boolean tooMuchChars = content.length() > 100;
		maxSizeTip.setSelected(tooMuchChars);
		boolean shouldUpdate = !isEditing || !lastContent.equals(content);
		boolean isContentExist = !TextUtils.isEmpty(content);
		boolean isRightEnabled = shouldUpdate && isContentExist && !tooMuchChars;
		rightButton.setEnabled(isRightEnabled);
		rightButton.setImageResource(isRightEnabled ? R.drawable.title_bar_done : R.drawable.title_bar_done_unable);
	}

}
