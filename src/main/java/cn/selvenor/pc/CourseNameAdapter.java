/*
 * Lists Vip entries by course name in a caller-chosen row layout, reusing views through a holder
 * kept in the row tag.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Vip;

import java.util.List;

public class CourseNameAdapter extends ArrayAdapter<Vip> {

	/**
	 * Layout inflated for every row; it must contain a TextView with id itemTitle, since getView
	 * looks it up by that id.
	 */
	private int layoutRes;

	public CourseNameAdapter(@NonNull Context context, @LayoutRes int resource,
			@NonNull List<Vip> objects) {
		super(context, resource, objects);
		layoutRes = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourseNameViewHolder holder;
		if (convertView == null) {
			holder = new CourseNameViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(layoutRes, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.itemTitle);
			convertView.setTag(holder);
		} else {
			holder = (CourseNameViewHolder) convertView.getTag();
		}

		// Only coursename is shown; the other Vip fields play no part in the row.
		Vip vip = getItem(position);
		holder.nameView.setText(vip.getCoursename());
		return convertView;
	}

	class CourseNameViewHolder {
		TextView nameView;
	}
}
