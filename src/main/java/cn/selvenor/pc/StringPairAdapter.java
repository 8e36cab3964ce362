/*
 * Shows string items of the form "title|price" as two-column rows. It reuses the item_my_course
 * layout, turning its second text view into a left-aligned price column with a minimum width of
 * dimen_60_dip. getView resolves the theme colour attribute, and bindView splits the item and
 * applies the text and colour.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.selvenor.R;

public class StringPairAdapter extends ArrayAdapter<String> {

	public StringPairAdapter(Context context) {
		// Starts empty; items are added later through ArrayAdapter's add methods.
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StringPairViewHolder holder;
		if (convertView == null) {
			holder = new StringPairViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.item_my_course, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.itemTitle);
			holder.priceView = (TextView) convertView
					.findViewById(R.id.itemType);
			// Set once at inflate, so recycled rows keep this gravity and width.
			holder.priceView.setGravity(Gravity.LEFT);
			holder.priceView.setMinWidth(getContext().getResources().getDimensionPixelSize(R.dimen.dimen_60_dip));
			convertView.setTag(holder);
		} else {
			holder = (StringPairViewHolder) convertView.getTag();
		}

	    TypedValue tv = null;
		try {
			tv = new TypedValue();
			getContext().getTheme().resolveAttribute(R.attr.text_color_black, tv, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bindView(holder,tv, position);
		
		return convertView;
	}

	/**
	 * Protected so a subclass can change how an item is split and shown. tv is never null here,
	 * since getView creates it before resolving.
	 */
	protected void bindView(StringPairViewHolder holder, TypedValue tv, int position) {
		// The pipe is escaped because split takes a regex. "Math|120" gives the title "Math" and
		// the price text "￥ 120元". Every item needs a '|', or item[1] is out of range.
		String[] item = getItem(position).split("\\|");
		holder.titleView.setText(item[0]);
		holder.priceView.setText(String.format("￥ %s元", item[1]));
		// If the attribute did not resolve, resourceId is 0 and getColor throws; the catch then
		// leaves both views with their previous colours.
		try {
			holder.titleView.setTextColor(getContext().getResources().getColor(tv.resourceId));
			holder.priceView.setTextColor(getContext().getResources().getColor(tv.resourceId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class StringPairViewHolder {
		TextView titleView;
		TextView priceView;
	}
}
