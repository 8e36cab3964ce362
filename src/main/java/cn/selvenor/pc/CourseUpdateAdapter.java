/*
 * Adapts a list of UpdateCourse entries to rows built from the item_my_course layout, showing each
 * entry's update title and its price with a currency prefix. getView inflates a row once, caches
 * its two TextViews in a ViewHolder stored as the row's tag, and reuses that holder when the list
 * recycles the row. On every call it resolves the theme attribute text_color_black into a
 * TypedValue and passes it to bindItem, which fills the text and applies the resolved colour to
 * both views.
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
import cn.selvenor.domain.UpdateCourse;

import java.util.ArrayList;

public class CourseUpdateAdapter extends ArrayAdapter<UpdateCourse> {

    public CourseUpdateAdapter(Context context, ArrayList<UpdateCourse> objects) {
        // Resource id 0 is passed because getView inflates its own layout, so the ArrayAdapter's
        // default row inflation is not used.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_my_course, null);
            
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.itemTitle);
            viewHolder.typeView = (TextView) convertView.findViewById(R.id.itemType);
            // Gravity and minimum width are set only when a row is first inflated; recycled rows
            // keep them, so they need not be reapplied.
            viewHolder.typeView.setGravity(Gravity.LEFT);
            viewHolder.typeView.setMinWidth(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.dimen_60_dip));
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        TypedValue typedValue = null;
        if (typedValue == null) {
            try {
                typedValue = new TypedValue();
                // With resolveRefs set to true, the attribute is followed to its colour resource,
                // so typedValue.resourceId holds the id that bindItem passes to getColor.
                getContext().getTheme().resolveAttribute(R.attr.text_color_black, typedValue, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        bindItem(viewHolder, typedValue, position);

        return convertView;
    }
    

    protected void bindItem(ViewHolder holder, TypedValue typedValue, int position) {
        UpdateCourse course = getItem(position);
        
        holder.titleView.setText(course.getUpdatetitle());
        // The price string is inserted as is through %s, so a price of "30" shows as "￥ 30元".
        holder.typeView.setText(String.format("￥ %s元", course.getPrice()));
        // If the colour lookup fails, the error is printed and the row keeps its layout colours;
        // the text has already been set above.
        try {
            holder.titleView.setTextColor(getContext().getResources().getColor(typedValue.resourceId));
            holder.typeView.setTextColor(getContext().getResources().getColor(typedValue.resourceId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class ViewHolder {
        TextView titleView;
        TextView typeView;
    }
}
