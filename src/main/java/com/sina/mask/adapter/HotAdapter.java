/*
 * Lists hot places and hot topics under pinned section headers. Each section has a header string
 * resource at the same index in headerResIds, and setData rebuilds both lists together. Each item
 * row shows a place name or a topic name depending on the model's kind, and stores the id, name
 * and kind in its holder so that code reading the tag can act on the row.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.data.models.HotModel;
import com.sina.mask.view.pinnedheader.PinnedHeaderAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class HotAdapter extends PinnedHeaderAdapter {
	
	private LayoutInflater inflater;
	private List<Integer> headerResIds;
	private List<List<HotModel>> sections;

	/**
	 * constructor
	 */
	public HotAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		headerResIds = new LinkedList<Integer>();
		sections = new ArrayList<List<HotModel>>();
	}
	
	/**
	 * Replaces all content and refreshes the list. Example: an empty places list and 3 topics
	 * produce one section, with the topic header at index 0.
	 */
	public final void setData(List<HotModel> places, List<HotModel> topics) {
	    if(sections != null){
    	    while(sections.size() > 0){
    	        // Each old section list is emptied as it is removed; these are the lists passed to
    	        // the previous call, so the caller's copies become empty too.
    	        List<HotModel> section = sections.remove(0);
    	        if(section != null){
    	            section.clear();
    	        }
    	    }
    	    sections.clear();
        }
        if(headerResIds != null){
            headerResIds.clear();
        }
	    // A null or empty input adds neither a header nor a section, so the two lists keep
	    // matching indexes and no header appears without rows.
	    if(places != null && places.size() > 0){
            headerResIds.add(R.string.hot_fragment_place);
            sections.add(places);
        }
        if(topics != null && topics.size() > 0){
            headerResIds.add(R.string.hot_fragment_topic);
            sections.add(topics);
        }
        notifyDataSetChanged();
	}

    /* (non-Javadoc)
	 * @see com.sina.mask.view.pinnedheader.PinnedHeaderAdapter#getItemData(int, int)
	 */
	@Override
	public final Object getItemData(int section, int position) {
		return getHotModel(section, position);
	}
	
	private HotModel getHotModel(int section, int position){
	    HotModel hot = null;
	    // A negative position returns null instead of failing on the index.
	    if(position >= 0) {
	        hot = sections.get(section).get(position);
	    }
	    return hot;
	}

    /* (non-Javadoc)
	 * @see com.sina.mask.view.pinnedheader.PinnedHeaderAdapter#computeSectionCount()
	 */
	@Override
	public final int computeSectionCount() {
		return sections.size();
	}

	/* (non-Javadoc)
	 * @see com.sina.mask.view.pinnedheader.PinnedHeaderAdapter#getItemCountForSection(int)
	 */
	@Override
	public final int getItemCountForSection(int section) {
		return sections.get(section).size();
	}

	/* (non-Javadoc)
	 * @see com.sina.mask.view.pinnedheader.PinnedHeaderAdapter#getItemView(int, int, android.view.View)
	 */
	@Override
	public final View getItemView(int section, int position, View convertView) {
        ItemHolder holder = null;
        if(convertView == null){
        	convertView = inflater.inflate(R.layout.hot_adapter_item, null);
        	holder = new ItemHolder();
        	holder.text = (TextView)convertView.findViewById(R.id.hot_adapter_item_text);
        	convertView.setTag(holder);
        } else {
        	holder = (ItemHolder)convertView.getTag();
        }
        HotModel model = getHotModel(section, position);
        // Kind 0 means a place; any other kind is treated as a topic.
        if(model.getKind() == 0){
        	holder.text.setText(model.getPo_places());
        	holder.id = model.getPid();
        	holder.name = model.getPo_places();
        }else{
        	holder.text.setText(model.getTname());
        	holder.id = model.getTid();
        	holder.name = model.getTname();
        }
        holder.kind = model.getKind();
        return convertView;
	}

    /* (non-Javadoc)
	 * @see com.sina.mask.view.pinnedheader.PinnedHeaderAdapter#getSectionView(int, android.view.View)
	 */
	@Override
	public final View getSectionView(int section, View convertView) {
		HeaderHolder holder = null;
        if(convertView == null){
        	convertView = inflater.inflate(R.layout.hot_adapter_header, null);
        	holder = new HeaderHolder();
        	holder.text = (TextView)convertView.findViewById(R.id.hot_adapter_header_text);
        	convertView.setTag(holder);
        } else {
        	holder = (HeaderHolder)convertView.getTag();
        }
    	// The value is a string resource id, so the header text is looked up from resources.
    	holder.text.setText(headerResIds.get(section));
        return convertView;
	}
	
	/**
	 * id, name and kind are public so that code reading a row's tag can tell which place or topic
	 * was chosen.
	 */
	public final static class ItemHolder {
		TextView text;
		public int id;
		public String name;
		public int kind;
	}
	
	final static class HeaderHolder {
		TextView text;
	}

}
