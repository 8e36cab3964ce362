/*
 * Shows each Course as a row with its name and course type, reusing views through a
 * CourseViewHolder kept in the row tag. The title colour comes from the theme attribute
 * text_color_black, resolved on every bind, while the type text always uses the fixed colour
 * #666460.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Course;

import java.util.List;

class CourseViewHolder {
	TextView titleView;
	TextView typeView;
}


public class CourseAdapter extends ArrayAdapter<Course> {

	public CourseAdapter(Context context, List<Course> list) {
		super(context, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourseViewHolder holder;
		if (convertView == null) {
			holder = new CourseViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.item_my_course, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.itemTitle);
			holder.typeView = (TextView) convertView
					.findViewById(R.id.itemType);
			convertView.setTag(holder);
		} else {
			holder = (CourseViewHolder) convertView.getTag();
		}

		holder.titleView.setText(getItem(position).getCourseName());
		holder.typeView.setText(getItem(position).getCourseType());
		
		TypedValue tv = null;
		try {
			tv = new TypedValue();
			// Passing true resolves references so tv.resourceId points at the colour resource. If
			// resolution or the colour lookup throws, the error is printed and the title keeps its
			// current colour.
			getContext().getTheme().resolveAttribute(R.attr.text_color_black, tv, true);
			holder.titleView.setTextColor(getContext().getResources().getColor(tv.resourceId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.typeView.setTextColor(Color.parseColor("#666460"));
		
		return convertView;
	}

}
