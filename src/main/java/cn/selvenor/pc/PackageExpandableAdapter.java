/*
 * Feeds an expandable list where each group is either a Course or a list of Packages. setItems
 * copies the caller's list, and every count, child and view method branches on that same type
 * test. A Course group expands to the course's selected items, and a list group expands to its
 * elements. Rows are inflated once and reused through holder objects kept in the view tag, so each
 * bind resets the icon and divider state. Child rows show a title, with a class-hour figure for
 * Classes or a plain title for Packages, plus a price cut down to whole units.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Classes;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Packages;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PackageExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Every element must be a Course or an ArrayList<Packages>; any other type makes the casts in
	 * getChildrenCount and getChild throw ClassCastException.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	
	public PackageExpandableAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}
	public void setItems(ArrayList<Object> items) {
		// Clears and refills the adapter's own list rather than keeping the caller's reference,
		// then notifies so the expandable list re-queries group and child counts.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int itemCount = 1;
		Object group = getGroup(groupPosition);
		if (group instanceof Course) {
			// A course's children are only its selected items, so a course with none selected
			// shows an empty group.
			itemCount = ((Course)group).getSelectedCount();
		} else {
			itemCount = ((ArrayList<Packages>)group).size();
		}
		return itemCount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object object = null;
		Object group = getGroup(groupPosition);
		if (group instanceof Course) {
			object = ((Course)group).getSelectedPackage(childPosition);
		} else {
			object = ((ArrayList<Packages>)group).get(childPosition);
		}
		return object;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_order_group, null);
			
			GroupViewHolder holder = new GroupViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle_item_order_group);
			holder.titleView.setTextColor(Color.BLACK);
			holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon_item_order_group);
			holder.lineView = convertView.findViewById(R.id.line_item_order_group);
			
			convertView.setTag(holder);
		}
		
		GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
		Object group = getGroup(groupPosition);
		// Course groups show the name followed by the attribute in parentheses; every other group
		// gets the fixed package label.
		if (group instanceof Course) {
			Course course = (Course) group;
			holder.titleView.setText(String.format("%s(%s)", 
					course.getCourseName(), course.getCourseAttribute()));
		} else {
			holder.titleView.setText("超值套餐");
		}
		// Reset to the down arrow on every bind, because a recycled row may still carry the up
		// arrow of an expanded group.
		holder.iconView.setImageResource(R.drawable.chapter_arrow_down);
		
		holder.lineView.setVisibility(View.VISIBLE);
		if (isExpanded) {
			holder.iconView.setImageResource(R.drawable.chapter_arrow_up);
		}
		if (groupPosition == (getGroupCount() - 1)) {
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.item_order_classes, null);
			
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle_item_order_classes);
			holder.priceView = (TextView) convertView.findViewById(R.id.tvPrice_item_order_classes);
			holder.lineView = convertView.findViewById(R.id.line_item_order_classes);
			
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		Object object = getChild(groupPosition, childPosition);
		
		holder.lineView.setVisibility(View.VISIBLE);
		
		// Stays 0 for a child of any other type, so its price shows as ￥0.
		double price = 0;
		if (object instanceof Classes) {
			Classes classes = (Classes) object;
			String classHour = "0";
			if (!TextUtils.isEmpty(classes.getXueshi())) {
				// Integer.valueOf throws NumberFormatException on a non-numeric value. At 3600 or
				// more the value is shown as whole hours: 5400 shows "1". Smaller values are shown
				// as a part of an hour: 1800 shows "0.5".
				int xueshi = Integer.valueOf(classes.getXueshi());
				classHour = xueshi >= 3600 ? 
						String.valueOf(xueshi/60/60) : new DecimalFormat("0.##").format(xueshi / 3600.0);
			}
			price = classes.getPrice();
			holder.titleView.setText(String.format("%s(%s小时)", 
					classes.getTitle(), classHour));
		} else if(object instanceof Packages){
			Packages packages = (Packages) object;
			holder.titleView.setText(packages.getTitle());
			price = packages.getPrice();
		}
		// The int cast truncates rather than rounds: a price of 99.9 shows as ￥99.
		holder.priceView.setText(String.format("￥%s", (int)price));
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows cannot be selected.
		return false;
	}

	class GroupViewHolder {
		TextView titleView;
		ImageView iconView;
		View lineView;
	}
	
	class ChildViewHolder {
		TextView titleView;
		TextView priceView;
		View lineView;
	}
}
