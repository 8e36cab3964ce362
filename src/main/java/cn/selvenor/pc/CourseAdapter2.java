/*
 * Binds each UpdateCourse to a row of the my-course layout, showing its name and type. Rows are
 * reused through a ViewHolder kept in the view's tag, so the two TextViews are looked up only when
 * a row is first inflated.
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
import cn.selvenor.domain.UpdateCourse;

import java.util.List;

public class CourseAdapter2 extends ArrayAdapter<UpdateCourse> {

public CourseAdapter2(Context context,
			List<UpdateCourse> categoryList) {
		super(context, 0, categoryList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available. Otherwise the holder saved in the
		// row's tag is reused as is.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_my_course, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.itemTitle);
			holder.typeView = (TextView) convertView
					.findViewById(R.id.itemType);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleView.setText(getItem(position).getCoursename());
		holder.typeView.setText(getItem(position).getCoursetype());

		TypedValue outValue = null;
		try {
			if (outValue == null) {
				outValue = new TypedValue();
				// The title color comes from the current theme's text_color_black attribute. If
				// resolving the attribute or loading the color throws, the exception is printed
				// and the title keeps the color it had before.
				getContext().getTheme().resolveAttribute(
						R.attr.text_color_black, outValue, true);
			}
			holder.titleView.setTextColor(getContext().getResources().getColor(
					outValue.resourceId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.typeView.setTextColor(Color.parseColor("#666460"));

		return convertView;
	}
	
	class ViewHolder {
		TextView titleView;
		TextView typeView;
	}
}
