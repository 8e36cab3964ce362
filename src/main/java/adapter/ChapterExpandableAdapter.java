/*
 * Feeds an expandable list of chapters whose child rows are either units or nested chapters,
 * chosen per group by the chapter type. Type 1 groups take children from the units list and show
 * the title; any other type takes children from the child chapter list and shows the node name.
 * Rows keep a view holder in their tag, so recycled rows skip the view lookups. Each child bind
 * resets the icon, colour and indicator before applying the selected and free flags.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Chapter;
import cn.selvenor.domain.Unit;

import java.util.ArrayList;
import java.util.List;

public class ChapterExpandableAdapter extends BaseExpandableListAdapter {
	private Resources resources;
	private Context context;
	private List<Chapter> chapters;

	public ChapterExpandableAdapter(Context context) {
		// Starts with an empty list owned by the adapter, to be filled later through
		// replaceChapters.
		this(context, new ArrayList<Chapter>());
	}

	public ChapterExpandableAdapter(Context context, List<Chapter> chapters){
		this.context = context;
		this.chapters = chapters;
		this.resources = context.getResources();
	}

	/**
	 * Clears and refills the list held since construction rather than swapping the reference, so a
	 * list passed to the two-argument constructor is changed in place for its caller too.
	 */
	public void replaceChapters(List<Chapter> list) {
		chapters.clear();
		chapters.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Chapter chapter = chapters.get(groupPosition);
		int result = 0;
		if (chapter.getChapterType() == 1){ //大章下子章节在units字段中
			List<Unit> units = chapter.getUnits();
			// A null units or child list counts as zero children, so the list has no child
			// positions to request for that group.
			if(units != null){
				result = units.size();
			}
		}else{
			List<Chapter> list = chapter.getChildlist();
            if(list != null){
            	result = list.size();
            }
		}
		return result;
	}

	/**
	 * @name 获取章节
	 */
	public Chapter getChapter(int position) {
		return chapters.get(position);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getChapter(groupPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Chapter chapter = chapters.get(groupPosition);
		Object result = null;
		if (chapter.getChapterType() == 1){ //大章下子章节在units字段中
			// Reads the same list getChildrenCount counted, so childPosition stays within it; the
			// result is a Unit or a Chapter, which getChildView tells apart with instanceof.
			result = chapter.getUnits().get(childPosition);
		} else{
			result = chapter.getChildlist().get(childPosition);
		}
		return result;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which is why hasStableIds reports false: after replaceChapters
		// the same id may name another chapter.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		View result = convertView;
		if (result == null) {
			result = LayoutInflater.from(context).inflate(R.layout.list_video_group, null);
			// Inflated with a null parent, the row gets no layout params from the layout file, so
			// full-width params with the unit height are set here.
			result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.video_unit_height)));
			holder = new GroupViewHolder();
			holder.titleView = (TextView) result.findViewById(R.id.tvTitle_list_video_group);
			holder.iconView = (ImageView) result.findViewById(R.id.ivIcon_list_video_group);
			result.setTag(holder);
		} else {
			holder = (GroupViewHolder) result.getTag();
		}
		
		Chapter chapter = getChapter(groupPosition);
		if(chapter.getChapterType() == 1){
			holder.titleView.setText(chapter.getTitle());
		}else{
			holder.titleView.setText(chapter.getNodeName());
		}
		
		// The down arrow is set first so a recycled row that belonged to an expanded group does
		// not keep the up arrow.
		holder.iconView.setImageResource(R.drawable.chapter_arrow_down);
		if (isExpanded) {
			holder.iconView.setImageResource(R.drawable.chapter_arrow_up);
		}
		return result;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		View result = convertView;
		if (result == null) {
			result = LayoutInflater.from(context).inflate(R.layout.list_video_unit, null);
			result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.video_unit_height)));
			holder = new ChildViewHolder();
			result.findViewById(R.id.padding_list_video_unit).setVisibility(View.VISIBLE);
			holder.icon = (ImageView) result.findViewById(R.id.ivIcon_list_video_unit);
			holder.title = (TextView) result.findViewById(R.id.tvTitle_list_video_unit);
			holder.indicator = (TextView) result.findViewById(R.id.tvIndicate_list_video_unit);
			result.setTag(holder);
		} else {
			holder = (ChildViewHolder) result.getTag();
		}
		
		boolean selected, isCanLearn;
		String title;
		
		Object object = getChild(groupPosition, childPosition);
		
		if (object instanceof Chapter) {
			Chapter chapter = (Chapter) object;
			selected = chapter.isSelected();
			isCanLearn = chapter.isFree();
			// Nested chapters show their description here, not their title or node name.
			title = chapter.getDesc();
		} else {
			Unit unit = (Unit) object;
			selected = unit.isSelected();
			isCanLearn = unit.isFree();
			title = unit.getTitle();
		}
		
		holder.title.setText(title);
		// Icon and colour are reset to the unselected look before the selected check, since a
		// recycled row may carry the previous item's play icon and colour.
		holder.icon.setImageResource(R.drawable.video_status);
		holder.title.setTextColor(resources.getColor(R.color.video_select_unit_color));
		
		if(selected){
			holder.icon.setImageResource(R.drawable.video_status_play);
			holder.title.setTextColor(resources.getColor(R.color.video_selected_unit_color));
		}
		// Hidden on every bind and shown again only for free items, so the free label does not
		// stay on a recycled row now showing a paid item.
		holder.indicator.setVisibility(View.GONE);
		{
			if (isCanLearn) {
				holder.indicator.setText("免费学习");
				holder.indicator.setVisibility(View.VISIBLE);
			}
		}
		return result;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	class GroupViewHolder{
		TextView titleView;
		ImageView iconView;
	}
	
	class ChildViewHolder{
		ImageView icon;
		TextView title;
		TextView indicator;
	}

}
