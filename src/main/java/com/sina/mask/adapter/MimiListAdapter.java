/*
 * Base adapter for a list of posts. It keeps the post list, inflates rows through createHolder and
 * fills them in bindHolder, which ends with the bindExtra hook for subclasses. A tap on either
 * vote button goes from onClick to vote: the score and attitude are updated locally, and the
 * request is handed to the subclass's sendVote. Callers record each vote request id with
 * putPending and drop it with removePending or cancelPending. release detaches every created row
 * and nulls the inflater and pending map, so nothing may be bound or voted on afterwards.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.activity.ImagePreviewActivity;
import com.sina.mask.activity.PublishActivity;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.utils.FormatUtils;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MimiListAdapter extends BaseAdapter implements View.OnClickListener {
	protected LayoutInflater inflater;
	/**
	 * Changed only by updateLimit, which compares a count against the subclass's getMaxCount.
	 */
	private boolean reachedLimit = false;

	/**
	 * The first setData stores the caller's list reference itself, so later clear and addAll calls
	 * also change that caller-held list.
	 */
	private List<Mimi> mimis;
	protected Context context;
	/**
	 * Every holder ever created is kept here so that release can strip its views and listeners.
	 */
	private List<ViewHolder> holders;
	/**
	 * Maps a vote request id to the id string of the post it votes on.
	 */
	private Map<Integer, String> pendingVotes;

	public MimiListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		pendingVotes = new HashMap<Integer, String>();
		holders = new ArrayList<ViewHolder>(8);
	}

	/**
	 * If the list is still null, it is adopted as given, and a null argument keeps getCount at 0.
	 * Otherwise replace clears the current items before the new ones are appended.
	 */
	public void setData(List<Mimi> data, boolean replace) {
		if (mimis == null) {
			mimis = data;
		} else {
			if (replace) {
				mimis.clear();
			}
			mimis.addAll(data);
		}
	}

	/**
	 * Inserts at index 0 so the new post shows at the top, creating the list if setData has never
	 * run.
	 */
	public final void addFirst(Mimi mimi) {
		if (mimis == null) {
			mimis = new ArrayList<Mimi>();
		}
		mimis.add(0, mimi);
	}

	public final void putPending(int requestId, String mimiId) {
		pendingVotes.put(requestId, mimiId);
	}

	/**
	 * Returns true only if the request id had been registered with putPending.
	 */
	public final boolean removePending(int requestId) {
		String mimiId = pendingVotes.remove(requestId);
		return mimiId != null;
	}

	/**
	 * A null request only empties the map; otherwise every pending id is cancelled before
	 * clearing. The null checks let this run after release, which sets pendingVotes to null.
	 */
	public final void cancelPending(SinaMaskRequest request) {
		if (request == null) {
			if (pendingVotes != null) {
				pendingVotes.clear();
			}
		} else if (pendingVotes != null) {
			Set<Integer> pendingIds = pendingVotes.keySet();
			for (Integer id : pendingIds) {
				request.cancelRequest(id);
			}
			pendingVotes.clear();
		}
	}
	
	@Override
	public int getCount() {
		// Returns 0 before the first setData and after release.
		return mimis == null ? 0 : mimis.size();
	}

	public Mimi getMimi(int index){
		return mimis.get(index);
	}
	
	@Override
	public Object getItem(int position) {
		return getMimi(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused view must carry the ViewHolder tag that createHolder set, or the cast fails.
		if (convertView == null) {
			convertView = createHolder();
		}
		bindHolder((ViewHolder) convertView.getTag(), position);
		return convertView;
	}

	// Release

	public void release() {
		// Drops the list, every holder's views and listeners, the inflater and the pending map.
		// getCount then returns 0, but createHolder and vote dereference inflater and pendingVotes,
		// so nothing may bind or vote afterwards.
		if (mimis != null) {
			mimis.clear();
			mimis = null;
		}
		if (holders != null) {
			for (ViewHolder holder : holders) {
				holder.roofLayout = null;
				holder.stampLayout = null;
				holder.newBadge = null;
				holder.titleView = null;
				holder.distanceView = null;
				holder.timeView = null;
				holder.contentView = null;
				holder.commentView = null;
				holder.stampView = null;
				holder.countView = null;
				holder.roofView = null;
				holder.singlePicClick = null;
				if (holder.picsLayout != null) {
					holder.picsLayout.removeAllViews();
					holder.picsLayout = null;
				}
				if (holder.picSingle != null) {
					holder.picSingle.setOnClickListener(null);
					holder.picSingle.setImageBitmap(null);
					holder.picSingle = null;
				}
				if (holder.picsGrid != null) {
					int totalCount = holder.picsGrid.getChildCount();
					View pic;
					for (int i = 0; i < totalCount; i++) {
						pic = holder.picsGrid.getChildAt(i);
						if (pic instanceof ImageView) {
							((ImageView) pic).setImageBitmap(null);
						}
					}
					holder.picsGrid.setTag(null);
					holder.picsGrid.setAdapter(null);
					holder.picsGrid.setOnItemClickListener(null);
					holder.picsGrid = null;
				}
				if (holder.picsAdapter != null) {
					holder.picsAdapter.release();
					holder.picsAdapter = null;
				}
			}
			holders.clear();
			holders = null;
		}
		inflater = null;
		pendingVotes = null;
	}

	// Vote

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Both vote buttons share this handler. Their tag is the Mimi set in bindHolder, and the
		// roof button means a like.
		case R.id.roof_layout:
		case R.id.stamp_layout:
			vote(view.getTag(), view.getId() == R.id.roof_layout);
			break;

		default:
			break;
		}
	}

	public final void updateLimit(int count) {
		// For example, with a maximum of 500, a count of 500 or more marks the limit as reached.
		reachedLimit = count >= getMaxCount();
	}

	public boolean isReachedLimit(){
		return reachedLimit;
	}
	
	/**
	 * A like adds 1 to the score and sets attitude 1, while a despise subtracts 1 and sets
	 * attitude 2. Posts with an id of 0 or less are ignored. notifyDataSetChanged rebinds the row,
	 * and because attitude is no longer 0, bindHolder removes the button listeners, so a post can
	 * be voted on only once per bind.
	 */
	private void vote(Object tag, boolean isLike) {
		if (tag != null && (tag instanceof Mimi)) {
			Mimi mimi = (Mimi) tag;
			if (mimi.getId() > 0) {
				String mimiId = mimi.getId() + "";
				if (isLike) {
					mimi.setScore(mimi.getScore() + 1);
					mimi.setAttitude(1);
				} else {
					mimi.setScore(mimi.getScore() - 1);
					mimi.setAttitude(2);
				}
				// sendVote is skipped when the id string is among the pendingVotes values.
				if (!pendingVotes.containsValue(mimiId)) {
					sendVote(mimiId, isLike);
				}
				notifyDataSetChanged();
			}
		}
	}

	public final List<Mimi> getMimis() {
		return mimis;
	}

	/**
	 * Matching uses List.removeAll, so it relies on how Mimi defines equals.
	 */
	public final void removeMimis(List<Mimi> toBeDelete) {
		// toBeDelete is null when no refresh has merged stored posts since the last removal.
		if(mimis != null && toBeDelete != null){
			mimis.removeAll(toBeDelete);
		}
	}

	public abstract int getMaxCount();
	
	public abstract void sendVote(String mimiId, boolean isLike);

	/**
	 * The row is inflated without a parent, and the holder is stored both as the view's tag and in
	 * holders for release.
	 */
	protected final View createHolder() {
		View convertView = inflater.inflate(R.layout.mimi_list_item, null);
		ViewHolder holder = new ViewHolder();

		holder.roofLayout = convertView.findViewById(R.id.roof_layout);
		holder.stampLayout = convertView.findViewById(R.id.stamp_layout);
		holder.newBadge = convertView.findViewById(R.id.mimi_had_new);
		holder.titleView = (TextView) convertView.findViewById(R.id.title);
		holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
		holder.timeView = (TextView) convertView.findViewById(R.id.time);
		holder.contentView = (TextView) convertView.findViewById(R.id.content);
		holder.commentView = (TextView) convertView.findViewById(R.id.comment);
		holder.stampView = (TextView) convertView.findViewById(R.id.stamp);
		holder.countView = (TextView) convertView.findViewById(R.id.count);
		holder.roofView = (TextView) convertView.findViewById(R.id.roof);
		holder.picsLayout = (ViewGroup) convertView.findViewById(R.id.pics_layout);
		holder.picsGrid = (GridView) convertView.findViewById(R.id.pics_gridview);
		holder.picSingle = (ImageView) convertView.findViewById(R.id.pic_single);
		convertView.setTag(holder);
		holders.add(holder);

		return convertView;
	}

	protected final void bindHolder(ViewHolder holder, int position) {
		Mimi mimi = getMimi(position);
		// Tagging both buttons with the post lets vote recover it from the clicked view.
		holder.roofLayout.setTag(mimi);
		holder.stampLayout.setTag(mimi);

		// attitude: 0 = not voted yet, 1 = agreed, 2 = despised
		int attitude = mimi.getAttitude();
		boolean agree = attitude == 1;
		boolean shouldVote = attitude == 0;

		holder.distanceView.setText(FormatUtils.formatDistance(mimi.getShowData()));
		
		// Listeners are attached only while attitude is 0; once a post is voted on, its buttons no
		// longer respond.
		holder.roofLayout.setOnClickListener(shouldVote ? this : null);
		holder.roofLayout.setBackgroundResource(agree ? R.drawable.mimi_item_btn_on
				: R.drawable.mimi_item_btn_off);

		boolean disagree = attitude == 2;
		holder.stampLayout.setOnClickListener(shouldVote ? this : null);
		holder.stampLayout
				.setBackgroundResource(disagree ? R.drawable.mimi_item_btn_on : R.drawable.mimi_item_btn_off);

		String nickname = mimi.getNickName();
		if (TextUtils.isEmpty(nickname)) {
			holder.titleView.setVisibility(View.GONE);
		} else {
			holder.titleView.setVisibility(View.VISIBLE);
			holder.titleView.setText(nickname);
		}
		holder.contentView.setText(mimi.getContent());
		holder.commentView.setText(mimi.getCmtCount());

		holder.id = mimi.getId();
		holder.cmtCount = mimi.getCmtCount();
		holder.latitude = mimi.getLatitude();
		holder.longitude = mimi.getLongitude();
		holder.spLonlat = mimi.isSpLonlat();
		holder.attitude = mimi.getAttitude();
		holder.nickName = nickname;
		// The parsed date is stored back on the post, so later binds skip the conversion.
		Date date = mimi.getDateTime();
		if (date == null) {
			try {
				date = new Date(mimi.getPublishTime());
			} catch (Exception e) {
				e.printStackTrace();
				date = new Date();
			}
			mimi.setDateTime(date);
		}
		String timeString = FormatUtils.formatTimeAgo(date);
		holder.timeView.setText(timeString);
		holder.publishTime = mimi.getPublishTime();
		holder.score = mimi.getScore();
		holder.isMe = mimi.isMe();

		// Appending "" turns the int into a String, because TextView.setText with an int would
		// look it up as a string resource id.
		holder.countView.setText(mimi.getScore() + "");

		// A null array hides every picture view. Exactly one picture uses the single ImageView;
		// any other length, including 0, uses the grid.
		String[] picArray = mimi.getPicArray(position);
		if (picArray != null) {
			holder.picsLayout.setVisibility(View.VISIBLE);
			if (picArray.length == 1) {
				holder.picsGrid.setVisibility(View.GONE);
				holder.picSingle.setVisibility(View.VISIBLE);
				// One listener is created per holder and then reused, with only its arrays
				// replaced on each bind.
				if(holder.singlePicClick == null){
					holder.singlePicClick = new ImageClickListener();
					holder.picSingle.setOnClickListener(holder.singlePicClick);
				}
				// Without image data, the preview gets the picture array only; otherwise the image
				// data becomes the selection and the picture array is passed as extra files.
				if(mimi.getImage() == null){
					holder.singlePicClick.pics = picArray;
					holder.singlePicClick.imagePics = null;
				}else{
					holder.singlePicClick.pics = mimi.getImage();
					holder.singlePicClick.imagePics = picArray;
				}
				ImageLoader.getInstance().display(holder.picSingle, picArray[0], R.drawable.picture_icon_default, null);
			} else {
				holder.picsGrid.setVisibility(View.VISIBLE);
				holder.picSingle.setVisibility(View.GONE);
				// The grid adapter is created once per holder, and later binds only swap its paths
				// and refresh it.
				if (holder.picsAdapter == null) {
					holder.picsAdapter = new PicsGridAdapter(context, picArray);
					holder.picsGrid.setAdapter(holder.picsAdapter);
				} else {
					holder.picsAdapter.setPaths(picArray);
					holder.picsAdapter.notifyDataSetChanged();
				}
				// The click listener is attached only once, so the current post's arrays travel
				// through the grid's tags and are read back at click time.
				holder.picsGrid.setTag(picArray);
				holder.picsGrid.setTag(R.id.tag_mimi_images, mimi.getImage());
				if (holder.picsGrid.getOnItemClickListener() == null) {
					holder.picsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Object picsData = parent.getTag();
							if (picsData != null && picsData instanceof String[]) {
								String[] images = (String[]) parent.getTag(R.id.tag_mimi_images);
								if (images == null) {
									PublishActivity.setSelectedImages((String[]) picsData);
								} else {
									PublishActivity.setSelectedImages(images);
									PublishActivity.setExtraFiles((String[]) picsData);
								}
								ImagePreviewActivity.startPreview(view, position);
							}
						}
					});
				}
			}
		} else {
			holder.picsLayout.setVisibility(View.GONE);
			holder.picsGrid.setVisibility(View.GONE);
			holder.picSingle.setVisibility(View.GONE);
		}

		bindExtra(mimi, holder);
	}

	/**
	 * An empty hook that subclasses override to adjust a row after the base binding.
	 */
	protected void bindExtra(Mimi mimi, ViewHolder holder) {

	}

	/**
	 * Holds the arrays for a single-picture row and opens the preview at index 0 when the picture
	 * is tapped.
	 */
	private static final class ImageClickListener implements View.OnClickListener {
		public String[] pics;
		public String[] imagePics;

		@Override
		public final void onClick(View v) {
			PublishActivity.setSelectedImages(pics);
			PublishActivity.setExtraFiles(imagePics);
			ImagePreviewActivity.startPreview(v, 0);
		}
	}

	/**
	 * Besides the views, it holds a copy of the bound post's fields taken in bindHolder, plus
	 * followStatus, which only subclasses set.
	 */
	public final static class ViewHolder {
		View roofLayout;
		View stampLayout;
		View newBadge;
		TextView titleView;
		TextView distanceView;
		TextView timeView;
		public TextView contentView;
		TextView commentView;
		TextView stampView;
		TextView countView;
		TextView roofView;
		ViewGroup picsLayout;
		ImageView picSingle;
		GridView picsGrid;
		public int followStatus;

		PicsGridAdapter picsAdapter;
		ImageClickListener singlePicClick;

		public int id;
		public String cmtCount;
		public double longitude;
		public double latitude;
		public boolean spLonlat;
		public int attitude;
		public long publishTime;
		public String nickName;
		public int score;
		public boolean isMe;
	}
}// end MimiListAdapter
