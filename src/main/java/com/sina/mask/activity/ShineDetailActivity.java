/*
 * Shows one shine with a paged comment list and lets the user comment, reply, report or delete it.
 * Launch extras are read into fields before setup, the header is drawn from them, and the first
 * page load is started. onReceive sorts each result by its request type: it redraws the header
 * from the server copy, fills the adapter, and may scroll to a target comment or to the end. The
 * adapter sets the reply target that the send button uses and then clears. A notification intent
 * that reaches the running activity reloads it in place, and blanks the screen first when the
 * shine differs.
 */
package com.sina.mask.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.mask.R;
import com.sina.mask.adapter.CommentAdapter;
import com.sina.mask.api.ShineApiClient;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.base.PagedListController;
import com.sina.mask.dialog.CustomAlertDialog;
import com.sina.mask.dialog.PopupDialog;
import com.sina.mask.data.models.Comment;
import com.sina.mask.data.models.CommentInfo;
import com.sina.mask.data.models.Message;
import com.sina.mask.data.models.Shine;
import com.sina.mask.data.models.ShineDetailInfo;
import com.sina.mask.helper.LoginHelper;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.presenter.ShinePresenter;
import com.sina.mask.json.response.PublishCommentResponseModel;
import com.sina.mask.json.response.ShineDeleteResponseModel;
import com.sina.mask.json.response.ShineDetailResponseModel;
import com.sina.mask.utils.ViewUtils;
import com.sina.mask.view.SquareImageView;
import com.sina.mask.view.ViewGroupForShine;
import com.sina.sinavideo.core.activity.input.ActivityInput;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.util.DateFormatter;
import com.sina.sinavideo.util.ui.ToastManager;

import java.util.List;

/**
 * Detail screen for one shine: a header with the shine, a paged comment list, and an input box for
 * comments and replies. The results of every network call arrive as local broadcasts in
 * onReceive.
 */
public class ShineDetailActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener,
        CommentAdapter.CommentAdapterListener {
    
    private boolean sendEnabled;// 发送按钮所处状态
    private EditText commentEdit;// 评论输入框
    private TextView sendButton;// 发送
    /**
     * Current shine id. It is sent with comment, delete and report calls and in the delete and
     * comment count broadcasts. A detail response replaces it only when the shine id there is
     * nonzero.
     */
    String shineId;
    private String headUrl, nickName, imageUrl, thumbnailUrl, content,
            category, uid, cateId;// 传递过来的数据
    private long createTime;
    private int anonymous;

    private PullToRefreshListView listView;// 整个listView

    private ImageView headImage;
    private TextView nameView, timeView;
    private ViewGroupForShine contentView;// 文字内容部分
    private SquareImageView shineImage;// 圈子图片
    private View userInfoContainer, categoryContainer, emptyView;// 用户信息部分和type部分，评论为空的占位符

    private InputMethodManager inputMethodManager;// 键盘事件管理

    private String replyToId, replyToUid;// 回复用的id
    private String rawCommentId;// intent传递进来的commentId

    private boolean showInputOnCreate = false;// 是否需要弹出键盘
    private PopupDialog moreDialog;// 更多对话框

    private PagedListController<ListView> listController;// 控制上拉和下拉
    private CommentAdapter commentAdapter;// listView适配器

    /**
     * Set after a comment or reply is published so that the reload that follows scrolls to the
     * end; every successful detail load clears it.
     */
    private boolean scrollToBottom = false;// 是否滚动到底部

    /**
     * Comment id parsed from the launch intent. Zero means there is no comment to scroll to, even
     * while pendingCommentScroll is true.
     */
    private int targetCommentId;// 需要定位的评论id
    private boolean pendingCommentScroll = false;// 需要滚动到指定评论id的位置
    /**
     * True when a new intent names the same shine that is already shown, so onNewIntent keeps the
     * header and adapter instead of blanking them.
     */
    private boolean sameShine;// 两个shine相同
    /**
     * Passed to the presenter when it is created. In this class it is only ever set to true, and
     * only by an intent with a non-empty comment id.
     */
    private boolean hasCommentTarget = false;// 有需要定位的评论
    private boolean isOwnShine = false;// 该shine是否是自己发布的
    /**
     * Total from the last detail load that carried comment data; it stays 0 until then and is
     * reported to other screens on back.
     */
    private int commentCount;// 评论数

    @Override
    public final Presenter createPresenter(ActivityInput input) {
        // Reads shineId and hasCommentTarget, so loadIntentExtras has to run before the presenter
        // is built; onCreate does it before calling super. The input is cast to ShineApiClient.
        return new ShinePresenter(this, (ShineApiClient)input, shineId, hasCommentTarget);
    }

    @Override
    public final void registerFilter(IntentFilter intentFilter) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status counts as failure, a missing request type as 0 (the list branch), and a
        // missing page type as -1.
        boolean status = intent.getBooleanExtra(Presenter.STATUS, false);
        int requestType = intent.getIntExtra("request_type", 0);
        int pageType = intent.getIntExtra(Presenter.TYPE, -1);
        // 100 is a new comment and 101 a reply; both share this handling and differ only in the
        // failure toast text.
        if (requestType == 100
                || requestType == 101) {
            Object response = intent.getSerializableExtra(Presenter.DATA);
            PublishCommentResponseModel publishCommentModel = null;
            if (response instanceof PublishCommentResponseModel) {
                publishCommentModel = (PublishCommentResponseModel) response;
            }
            // On success the list is reloaded from the first page so the new comment appears. A
            // load still running is completed first, resetPage drops the paging position, and
            // scrollToBottom makes that reload end at the last row.
            if (status && publishCommentModel != null && publishCommentModel.isSucc()) {
                // response successful
                if(listController.isLoading()) {
                     listController.onLoadComplete(true, pageType);
                 }
                // Read by the list branch when the reload arrives.
                scrollToBottom = true;
                ((ShinePresenter)this.mManager).resetPage();
                listController.refresh();
            } else {
                ToastManager.peekInstance().show((requestType == 100 ? "评论发布"
                        : "回复发布") + "失败", Toast.LENGTH_SHORT);
            }
        } else if (requestType == 102) {
            // 删除shine
            Object response = intent.getSerializableExtra(Presenter.DATA);
            ShineDeleteResponseModel deleteResponseModel = null;
            if (response instanceof ShineDeleteResponseModel) {
                deleteResponseModel = (ShineDeleteResponseModel)response;
            }
            // This branch looks only at the model's own success flag, not at the broadcast status.
            if (deleteResponseModel != null && deleteResponseModel.isSucc()) {
                ToastManager.peekInstance().showResource(R.string.delete_success, Toast.LENGTH_SHORT);
                // Other screens holding this shine can drop it by id. onBackPressed then closes
                // the screen, and it also sends the comment count broadcast.
                Intent intentDelete = new Intent("action_shine_deleted");
                intentDelete.putExtra("intent_data_shine_id", shineId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentDelete);
                onBackPressed();
            } else {
                ToastManager.peekInstance().show("删除失败", Toast.LENGTH_SHORT);
            }
        } else if (requestType == 103) {
            // 举报shine
            Object response = intent.getSerializableExtra(Presenter.DATA);
            ShineDeleteResponseModel reportResponseModel = null;
            if (response instanceof ShineDeleteResponseModel) {
                reportResponseModel = (ShineDeleteResponseModel)response;
            }
            // A successful report gives no feedback; only failure, a missing model or a false
            // status shows a toast.
            if (!status || reportResponseModel == null || !reportResponseModel.isSucc()) {
                ToastManager.peekInstance().show("举报失败", Toast.LENGTH_SHORT);
            }
        } else {
            // 刷新comment列表
            if (status) {
                Object response = intent.getSerializableExtra(Presenter.DATA);
                ShineDetailResponseModel detailResponseModel = null;
                if (response instanceof ShineDetailResponseModel) {
                    detailResponseModel = (ShineDetailResponseModel) response;
                }
                if (detailResponseModel != null) {
                    ShineDetailInfo shineDetail = detailResponseModel.getData();
                    if (shineDetail != null) {
                        Shine shine = shineDetail.getShine();
                        if (shine != null) {
                            // A shid of 0 keeps the id the screen was started with.
                            if(shine.getShid()!= 0){
                                shineId = String.valueOf(shine.getShid());
                            }
                            uid = String.valueOf(shine.getUid());
                            headUrl = shine.getEffigy_img_thumbnail();
                            nickName = shine.getNickName();
                            createTime = shine.getCreate_time();
                            // Only the first image is shown; a null or empty array gives "".
                            imageUrl = firstOrEmpty(shine.getShine_img());
                            thumbnailUrl = firstOrEmpty(shine.getShine_img_thumbnail());
                            content = shine.getContent();
                            category = shine.getCatename();
                            cateId = "" + shine.getCateid();
                            anonymous = shine.getAnonymous();

                            // The more dialog is told whether this is the user's own shine, and
                            // the header is redrawn from the server values, which may fill in what
                            // a notification launch left null.
                            isOwnShine = Shine.isMe(shine.getIsme());
                            moreDialog.setOwnShine(isOwnShine);
                            refreshHeader();
                        }
                        CommentInfo commentList = shineDetail.getCommentlist();
                        if (commentList != null) {
                            List<Comment> list = commentList.getCommentdata();
                            if (list != null) {
                                // 存在commentdata字段
                                commentCount = commentList.getCount();
                                // The empty placeholder shows only while the shine has no comment.
                                ViewUtils.setVisible(emptyView, commentCount == 0);// 为空占位符
                                PagedListController.fillAdapter(pageType, commentAdapter, list);
                                // After publishing, scroll one past the adapter count so the last
                                // row comes into view past the header rows.
                                if (scrollToBottom) {
                                    listView.getRefreshableView()
                                            .smoothScrollToPosition(commentAdapter.getCount() + 1);
                                } else if (pendingCommentScroll && targetCommentId != 0) {
                                    // The target is looked up only in the comments of this
                                    // response, by id. If it is not there, targetPosition stays
                                    // -1: no row is highlighted and the scroll goes to position 1.
                                    int targetPosition = -1;
                                    for (int i = 0; i < list.size(); i++) {
                                        if (list.get(i).getId() == targetCommentId) {
                                            targetPosition = i;
                                            break;
                                        }
                                    }
                                    commentAdapter.setHighlightPosition(targetPosition);
                                    commentAdapter.notifyDataSetChanged();
                                    // The +2 offsets the adapter index past the rows above the
                                    // comments; e.g. a target at index 3 scrolls to position 5.
                                    // The target is then dropped so later loads do not scroll
                                    // again.
                                    listView.getRefreshableView().smoothScrollToPosition(targetPosition + 2);
                                    pendingCommentScroll = false;
                                    targetCommentId = 0;
                                }
                            } else {
                                // 没有commentdata字段
                                commentAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // 没有commentlist字段
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Cleared on every successful load, even one with no comment data, so one publish
                // causes at most one scroll.
                scrollToBottom = false;
            }
            ViewUtils.setEditable(commentEdit, true);
            // onDestroy sets the controller to null, so a late broadcast must not touch it.
            if(listController != null) {
                listController.onLoadComplete(status, pageType);
            }
        }
    }

    /**
     * Returns the first entry, or "" for null or an empty array, so extras and header fields never
     * hold a missing index.
     */
    private static String firstOrEmpty(String[] strings) {
        if (strings != null && strings.length > 0) {
            return strings[0];
        }
        return "";
    }

    @Override
    public final void onOtherBroadcast(Context context, Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so the fields that presenter creation and view
        // setup read are already filled.
        loadIntentExtras(getIntent());
        if (showInputOnCreate) {
            // Makes the keyboard appear with the window when the launch asked for input; the flag
            // is cleared once the window mode is set.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            showInputOnCreate = false;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void findView(View view) {
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);// 键盘事件管理
        // The "more" menu closes itself, then report or delete each need a confirm dialog before
        // the presenter call; the result comes back as request type 103 or 102.
        moreDialog = new PopupDialog(this) {
            @Override
            public final void onClick(View v) {
                this.dismiss();

                switch (v.getId()) {
                    case R.id.shine_detail_report:
                        new CustomAlertDialog.AlertDialogBuilder(ShineDetailActivity.this)
                                .setMessage(getString(R.string.confirm_to_report))
                                .setPositiveButton(getString(R.string.contact_choose_done),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog,
                                                    int which) {
                                                ((ShinePresenter)mManager).report(shineId);
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.cancel, null).create().show();
                        break;
                    case R.id.shine_detail_delete:
                        new CustomAlertDialog.AlertDialogBuilder(ShineDetailActivity.this)
                                .setMessage(getString(R.string.confirm_to_delete))
                                .setPositiveButton(getString(R.string.contact_choose_done),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog,
                                                    int which) {
                                                ((ShinePresenter)mManager).delete(shineId);
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.cancel, null).create().show();
                        break;
                    default:
                        break;
                }
            }
        };

        mTitleBar.setTitle(getString(R.string.shine_detail));
        mTitleBar.setLeftClickListener(this);
        // Both title bar sides use this activity's onClick, which tells them apart by view id.
        mTitleBar.setRightImage(R.drawable.shine_detail_more);
        mTitleBar.setRightClickListener(this);
        commentEdit = (EditText)findViewById(R.id.comment_content);
        commentEdit.addTextChangedListener(this);
        // Until the first load reaches onReceive, the comment box stays read-only.
        if(!showInputOnCreate) {
            ViewUtils.setEditable(commentEdit, false);
        }
        sendButton = (TextView) findViewById(R.id.send_comment);
        listView = (PullToRefreshListView) this.findViewById(R.id.list_view);
        ListView actualListView = listView.getRefreshableView();
        // The shine is a list header view, so it scrolls with the comments and shifts adapter
        // positions in the ListView.
        View headerView = View.inflate(this, R.layout.item_detail_header, null);
        userInfoContainer = headerView.findViewById(R.id.user_info_container);
        headImage = (ImageView)headerView.findViewById(R.id.shine_head);
        nameView = (TextView) headerView.findViewById(R.id.shine_name);
        timeView = (TextView)headerView.findViewById(R.id.shine_time);
        shineImage = (SquareImageView)headerView.findViewById(R.id.shine_image);
        contentView = (ViewGroupForShine)headerView.findViewById(R.id.shine_content);
        categoryContainer = headerView.findViewById(R.id.shine_category_container);
        emptyView = headerView.findViewById(R.id.detail_empty_view);
        shineImage.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        actualListView.addHeaderView(headerView);
        // Draws the header from the launch extras so it shows before the server responds.
        refreshHeader();
        // The controller drives the presenter's paging; it handles pull to refresh and loading
        // more when the last row becomes visible.
        listController = new PagedListController<ListView>(mManager, this, listView) {
        };
        listView.setOnRefreshListener(listController);// 添加下拉监听器
        listView.setOnLastItemVisibleListener(listController);// 添加滚动监听器
        commentAdapter = new CommentAdapter(this) {
            @Override
            public final boolean hasMore() {
                // The adapter asks the presenter whether more pages exist, so paging state lives
                // only in the presenter.
                return ((ShinePresenter)mManager).hasMore();
            }
        };
        commentAdapter.setListener(this);
        listView.setAdapter(commentAdapter);// 设置相应数据
        // First load. Its result arrives in onReceive.
        listController.refresh();// 加载数据
    }
    
    private void loadIntentExtras(Intent intent) {
        if (intent != null) {
            // May be null, e.g. when the extra is missing; it is then stored as the current id.
            String shineId = intent.getStringExtra("intent_data_shine_id");
            // Same shine only when an id is already held and matches; a first launch always counts
            // as a different shine.
            if (!TextUtils.isEmpty(this.shineId) && this.shineId.equals(shineId)) {
                sameShine = true;
            } else {
                sameShine = false;
                this.shineId = shineId;
            }
            // Any request still running for the previous intent is cancelled before the fields are
            // overwritten, so its result does not mix with the new one.
            if (mManager != null) {
                ((ShinePresenter)mManager).cancelRequests();
            }
            // Every header field is overwritten even when its extra is absent; a notification
            // intent carries only the shine id, comment id, uid and anonymous flag, so the rest
            // become null or 0 until the detail load.
            headUrl = intent.getStringExtra("intent_data_head_url");
            nickName = intent.getStringExtra("intent_data_name");
            createTime = intent.getLongExtra("intent_data_create_time", 0L);
            imageUrl = intent.getStringExtra("intent_data_image");
            thumbnailUrl = intent.getStringExtra("intent_data_image_thumbnail");
            content = intent.getStringExtra("intent_data_content");
            category = intent.getStringExtra("intent_data_category");
            uid = intent.getStringExtra("intent_data_shine_uid");
            cateId = intent.getStringExtra("intent_data_cate_id");
            anonymous = intent.getIntExtra("intent_data_anonymous", 0);
            showInputOnCreate = intent.getBooleanExtra("intent_data_show_input", false);
            rawCommentId = intent.getStringExtra("intent_data_comment_id");
            // pendingCommentScroll is set before parsing, so it is true even when parsing fails. A
            // null or non-numeric id such as "abc" throws, leaving targetCommentId 0, which
            // onReceive treats as no target; "42" gives 42.
            try {
                pendingCommentScroll = true;
                targetCommentId = Integer.parseInt(rawCommentId);
            } catch (Exception e) {
                targetCommentId = 0;
            }
            if(!TextUtils.isEmpty(rawCommentId)) {
                hasCommentTarget = true;
            }
        }
    }

    private void refreshHeader() {
        // For an anonymous shine the default head and name are shown and the user info area loses
        // its click, so the author's profile cannot be opened.
        if (Shine.isAnonymous(anonymous)) {
            headImage.setImageResource(R.drawable.head_default_icon);
            nameView.setText(R.string.default_nickname);
            userInfoContainer.setOnClickListener(null);
        } else {
            ImageLoader.getInstance().display(headImage, headUrl, R.drawable.head_default_icon, null);
            nameView.setText(nickName);
            userInfoContainer.setOnClickListener(this);
        }
        // A createTime of 0, e.g. from a notification launch, leaves the time text as it was.
        if (createTime != 0) {
            timeView.setText(DateFormatter.formatDateTime(createTime));
        }
        // The header always loads the thumbnail; the full image is used only by the preview on
        // click.
        ImageLoader.getInstance().display(shineImage, thumbnailUrl, R.drawable.default_image_for_list, null);
        contentView.setContent(category, content);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_shine_detail;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageview_left:
                onBackPressed();
                break;
            case R.id.send_comment:
                // 发表评论
                String content = commentEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    if (LoginHelper.checkLogin(this)) {
                        // A reply goes to the uid of the comment's author; without a reply target
                        // the comment goes to the shine's owner.
                        String uid = TextUtils.isEmpty(replyToId) ? this.uid : replyToUid;
                        ((ShinePresenter)mManager).publishComment(content, shineId, uid, replyToId);
                        // Reply state, text and hint are reset and the keyboard hidden only after
                        // a publish call, so a failed login check keeps what was typed.
                        replyToId = null;
                        commentEdit.setText("");
                        commentEdit.setHint(R.string.shine_detail_comment_hint);
                        inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                    }
                } else {
                    ToastManager.peekInstance().showResource(R.string.please_input_comment, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.imageview_right:
                // 更多
                moreDialog.show();
                break;
            case R.id.user_info_container:
                // 用户信息部分
                PersonInfoActivity.start(this, uid);
                break;
            case R.id.shine_image:
                // 图片部分
                if (TextUtils.isEmpty(imageUrl)) {
                    PublishActivity.setSelectedImages(thumbnailUrl);
                } else {
                    PublishActivity.setSelectedImages(imageUrl);
                    PublishActivity.setExtraFiles(thumbnailUrl);
                }
                ImagePreviewActivity.startPreview(view, 0);
                break;
            case R.id.shine_category_container:
                // type部分
                if (!TextUtils.isEmpty(cateId)) {
                    ShineListActivity.start(this, cateId, category);
                }
                break;
        }
    }

    @Override
    public final void openUserProfile(String uid) {
        PersonInfoActivity.start(this, uid);
    }

    /**
     * Puts the whole shine into the intent so the header can be drawn before the server responds.
     * The show-input extra is added only when true, and the result comes back to the fragment with
     * request code 1234.
     */
    public static void start(Fragment fragment, Shine shine, boolean isShowInput) {
        if (fragment != null && shine != null) {
            FragmentActivity activity = fragment.getActivity();
            Intent intent = new Intent(activity, ShineDetailActivity.class);
            intent.putExtra("intent_data_shine_id", String.valueOf(shine.getShid()));
            intent.putExtra("intent_data_head_url", shine.getEffigy_img_thumbnail());
            intent.putExtra("intent_data_name", shine.getNickName());
            intent.putExtra("intent_data_create_time", shine.getCreate_time());
            intent.putExtra("intent_data_image_thumbnail",
                    firstOrEmpty(shine.getShine_img_thumbnail()));
            intent.putExtra("intent_data_image", firstOrEmpty(shine.getShine_img()));
            intent.putExtra("intent_data_content", shine.getContent());
            intent.putExtra("intent_data_category", shine.getCatename());
            intent.putExtra("intent_data_shine_uid", String.valueOf(shine.getUid()));
            intent.putExtra("intent_data_cate_id", String.valueOf(shine.getCateid()));
            intent.putExtra("intent_data_anonymous", shine.getAnonymous());
            if(isShowInput) {
                intent.putExtra("intent_data_show_input", isShowInput);
            }
            fragment.startActivityForResult(intent, 1234);
        }
    }

    /**
     * Sends only the shine id and the message's comment id, so the header starts empty and the
     * screen scrolls to that comment after loading. Only context and message are checked, and the
     * result returns to the fragment with request code 321.
     */
    public static void startFromMessage(Context context, Fragment fragment, Message message) {
        if (context != null && message != null) {
            Intent intent = new Intent();
            intent.setClass(context, ShineDetailActivity.class);
            intent.putExtra("intent_data_shine_id", String.valueOf(message.getShid()));
            intent.putExtra("intent_data_comment_id", String.valueOf(message.getCid()));
            fragment.startActivityForResult(intent, 321);
        }
    }

    /**
     * Starts in a new task with the "intent_action" action; if the activity already runs and
     * receives it through onNewIntent, that action makes it reload in place.
     */
    public static void startFromNotification(Context context, String commentId, String shineId,
            String uid, int anonymous) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("intent_action");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent_data_shine_id", shineId);
            intent.putExtra("intent_data_comment_id", commentId);
            intent.putExtra("intent_data_shine_uid", uid);
            intent.putExtra("intent_data_anonymous", anonymous);
            intent.setClass(context, ShineDetailActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden while the window still has a focused view, before the base class
        // tears down.
        View focusView = getCurrentFocus();
        if (inputMethodManager != null && focusView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.onDestroy();
        // The controller is released after the base cleanup and set to null, which onReceive
        // checks before using it.
        if(listController != null) {
            listController.release();
            listController = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells other screens the latest comment count for this shine; it is 0 if no load returned
        // comment data.
        Intent intent = new Intent("action_update_comment_count");
        intent.putExtra("intent_data_shine_id", shineId);
        intent.putExtra("intent_data_comment_count", commentCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.onBackPressed();
    }

    @Override
    public final void setReplyTarget(int uid, int commentId, String nickName) {
        // Called by the adapter when a comment is chosen for a reply. The ids are stored as
        // strings for publishComment, and replyToId is the value that decides between reply and
        // plain comment.
        inputMethodManager.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
        this.replyToUid = "" + uid;
        this.replyToId = "" + commentId;
        commentEdit.setHint("回复：" + nickName);
        commentEdit.requestFocus();
    }

    @Override
    public final void openPersonInfo(String uid) {
        PersonInfoActivity.start(this, uid);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // The send button is enabled only when the trimmed text is non-empty.
        boolean shouldEnable = !TextUtils.isEmpty(commentEdit.getText()
                .toString()
                .trim());
        // Changes colour and click listener only when the state flips; sendEnabled starts false,
        // so no listener is set here until the first non-blank text. Disabling removes the
        // listener rather than disabling the view.
        if (sendEnabled != shouldEnable) {
            // 需要改变状态
            sendButton.setTextColor(getResources().getColor(shouldEnable ? R.color.c_512c11
                    : R.color.c_80512c11));
            sendButton.setOnClickListener(shouldEnable ? this : null);
            sendEnabled = shouldEnable;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only notification launches are handled here; other new intents leave the screen
        // unchanged.
        if ("intent_action".equals(intent.getAction())) {
            // Input stays locked until the reload reaches onReceive. loadIntentExtras also cancels
            // pending requests, and resetPage makes the next load start from the first page.
            ViewUtils.setEditable(commentEdit, false);
            loadIntentExtras(intent);
            if (mManager != null) {
                ((ShinePresenter)mManager).resetPage();
            }
            // For a different shine the presenter gets the new id, and the adapter, header,
            // placeholder, input and reply target are cleared so nothing from the old shine shows
            // during the load.
            if (!sameShine) {
                if (mManager != null) {
                    ((ShinePresenter)mManager).setShineId(this.shineId);
                }
                if (commentAdapter != null) {
                    commentAdapter.clear();
                }
                if (headImage != null) {
                    headImage.setImageResource(R.drawable.head_default_icon);
                }
                if (nameView != null) {
                    nameView.setText("");
                }
                if (userInfoContainer != null) {
                    userInfoContainer.setOnClickListener(null);
                }
                if (timeView != null) {
                    timeView.setText("");
                }
                if (shineImage != null) {
                    shineImage.setImageResource(R.drawable.default_image_for_list);
                }
                if (contentView != null) {
                    contentView.setContent("", "");
                }
                ViewUtils.setVisible(emptyView, false);
                if (commentEdit != null) {
                    commentEdit.setText("");
                }
                replyToId = null;
            }
            // The refresh runs for the same shine too, so a new notification for it reloads the
            // comments and can scroll to the new comment.
            if(listController != null) {
                listController.refresh();
            }
        }
    }
}
