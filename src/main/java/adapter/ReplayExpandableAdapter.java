/*
 * Shows replay courses grouped by a string key, with groupKeys giving the order of groups and
 * courseMap holding each group's courses. Group rows show the key with an arrow matching the
 * expanded state; child rows show the title, a time line built from date, start, end and a state
 * label, and a classroom line. Both row kinds are inflated afresh on each call, so no view state
 * carries between positions.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.ReplayCourse;

import java.util.ArrayList;
import java.util.HashMap;

public class ReplayExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;
	private HashMap<String,ArrayList<ReplayCourse>> courseMap;
	private ArrayList<String> groupKeys;
	
	/**
	 * groupKeys must list exactly the map's keys: the group count comes from the map size while
	 * every position is looked up through groupKeys, so a key missing from the map yields a null
	 * course list.
	 */
	public ReplayExpandableAdapter(Context context, HashMap<String,ArrayList<ReplayCourse>> courseMap, ArrayList<String> groupKeys){
		this.context = context;
		this.courseMap = courseMap;
		this.groupKeys = groupKeys;
	}
	
	@Override
	public int getGroupCount() {
		return courseMap.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return courseMap.get(groupKeys.get(groupPosition)).size();
	}
	
	public ArrayList<ReplayCourse> getGroupCourses(int groupPosition){
		ArrayList<ReplayCourse> result = null;
		result = courseMap.get(groupKeys.get(groupPosition));
		return result;
	}

	public ReplayCourse getCourse(int groupPosition, int childPosition) {
		return getGroupCourses(groupPosition).get(childPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupCourses(groupPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getCourse(groupPosition, childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition) {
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
		View result = LayoutInflater.from(context).inflate(R.layout.item_live_home_parent, null);
		TextView dateText = (TextView) result.findViewById(R.id.act_live_home_text);
		dateText.setText(groupKeys.get(groupPosition));
		if (isExpanded) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.chapter_arrow_up);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			dateText.setCompoundDrawables(null, null, drawable, null);
		}else{
			Drawable drawable = context.getResources().getDrawable(R.drawable.chapter_arrow_down);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			dateText.setCompoundDrawables(null, null, drawable, null);
			
		}
		return result;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View result = LayoutInflater.from(context).inflate(R.layout.item_live_home_child, null);
		TextView titleText = (TextView) result.findViewById(R.id.tvTitle_live_home_item);
		TextView timeText = (TextView) result.findViewById(R.id.tvTime_live_home_item);
		TextView classroomText = (TextView)result.findViewById(R.id.txtClassroom_live_home_item);
	    ReplayCourse course = getCourse(groupPosition, childPosition);
	    int endColor = context.getResources().getColor(R.color.live_end_text_color);
	    // Only non-playing courses get the ended colour; playing ones keep the layout colours,
	    // which is enough because convertView is not reused here.
	    if (!course.isPlaying()){
	    	titleText.setTextColor(endColor);
	    	timeText.setTextColor(endColor);
	    	classroomText.setTextColor(endColor);
	    }
	    titleText.setText(course.getTitle());
	    String temp ="%1$s %2$s-%3$s  %4$s";
	    // The fourth argument puts %1$s back in, leaving a template for the state label: with date
	    // D, 19:00 and 20:00 it becomes "D 19:00-20:00  %1$s", and state 2 then yields "D
	    // 19:00-20:00  直播中".
	    temp = String.format(temp, course.getDate(), course.getStarttime(), course.getEndtime(), "%1$s");
	    String timeString = "";
	    switch (course.getState()){
	      case 2:{
	    	  timeString = String.format(temp,"直播中");
	    	  break;
	      }
	      case 1:{
	    	  timeString = String.format(temp,"未开始");
	    	  // Courses in state 1 hide the classroom line; states 2, 3 and any other value keep
	    	  // it, with unknown states labelled the same as state 3.
	    	  classroomText.setVisibility(View.GONE);
	    	  break;
	      }
	      case 3:{
	    	  timeString = String.format(temp,"已结束");
	    	  break;
	      }
	      default:{
	    	  timeString = String.format(temp,"已结束");
	    	  break;
	      }
	    }
	    timeText.setText(timeString);
		return result;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
