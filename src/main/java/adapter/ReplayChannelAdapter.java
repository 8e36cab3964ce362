/*
 * Lists replay courses as rows with a title and classroom line, showing courses that are playing
 * in blue. Rows keep a holder in the view tag, and replaceCourses refills the adapter's own list
 * and redraws.
 */
package adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.ReplayCourse;

import java.util.ArrayList;
import java.util.List;

public class ReplayChannelAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Resources resources;
	private List<ReplayCourse> courses = new ArrayList<ReplayCourse>();

	public ReplayChannelAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}
	
	/**
	 * Copies the given list into the adapter's own list, so later changes to the caller's list do
	 * not reach the adapter until this is called again.
	 */
	public void replaceCourses(List<ReplayCourse> list) {
		courses.clear();
		courses.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return courses.size();
	}
	
	public ReplayCourse getCourse(int position) {
		return courses.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return getCourse(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReplayChannelViewHolder holder = null;
		View result = convertView;
		if (result == null) {
			holder = new ReplayChannelViewHolder();
			result = inflater.inflate(R.layout.list_live_channel_item, null);
			holder.titleText = (TextView) result.findViewById(R.id.tvTitle_list_live_channel_item);
			holder.classroomText = (TextView) result.findViewById(R.id.textClassroom_list_live_channel_item);
			// The classroom colours are read once from the freshly inflated layout, so later binds
			// can restore them after a playing course turned the text blue.
			holder.classroomColors = holder.classroomText.getTextColors();
			// Inflated with no parent, the row gets full-width params with the channel height
			// here.
			result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.living_channel_height)));
			result.setTag(holder);
		} else {
			holder = (ReplayChannelViewHolder) result.getTag();
		}
		
	    ReplayCourse course = getCourse(position);
	    holder.titleText.setText(course.getTitle());
	    
	    // The title is reset to the ended colour and the classroom text to its layout colour on
	    // every bind. Playing courses switch the title
	    // and classroom text to blue.
	    int endColor = resources.getColor(R.color.live_end_text_color);
	    holder.titleText.setTextColor(endColor);
	    holder.classroomText.setTextColor(holder.classroomColors);
		if (course.isPlaying()) {
			holder.titleText.setTextColor(resources.getColor(R.color.lbl_blue));
			holder.classroomText.setTextColor(resources.getColor(R.color.lbl_blue));
		}
		return result;
	}

	class ReplayChannelViewHolder {
		TextView titleText,classroomText;
		/**
		 * Colour state defined by the layout for classroomText, kept per row for the reset on each
		 * bind.
		 */
		ColorStateList classroomColors;
	}

}
