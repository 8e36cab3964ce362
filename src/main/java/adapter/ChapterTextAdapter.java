/*
 * Shows each chapter as a single plain TextView built in code, with its style applied only when
 * the row is first created and the text and selected colour set on every bind. replaceChapters
 * refills the constructor's list in place and redraws.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Chapter;

import java.util.List;

public class ChapterTextAdapter extends BaseAdapter {

	private Resources resources;
	private Context context;
	private List<Chapter> chapters;

	public ChapterTextAdapter(Context context, List<Chapter> chapters){
		this.context = context;
		this.chapters = chapters;
		this.resources = context.getResources();
	}

	public void replaceChapters(List<Chapter> list) {
		chapters.clear();
		chapters.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	public Chapter getChapter(int position) {
		return chapters.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getChapter(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on every recycled view being one this method created, since no layout or
		// tag is involved.
		TextView result = (TextView) convertView;
		if (result == null) {
			result = new TextView(context);
			result.setHeight(resources.getDimensionPixelSize(R.dimen.video_unit_height));
			result.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			result.setPadding(resources.getDimensionPixelSize(R.dimen.video_list_padding), 0, 0, 0);
			result.setBackgroundColor(Color.WHITE);
			result.setTextColor(resources.getColor(R.color.video_select_unit_color));
			result.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_16_sp));
		}
		
		Chapter chapter = getChapter(position);
		// Here type 2 shows the node name and every other type the title, the reverse test of the
		// expandable adapter, which checks for type 1.
		if(chapter.getChapterType() == 2){
			result.setText(chapter.getNodeName());
		}else{
			result.setText(chapter.getTitle());
		}
		
		// Colour is reset before the selected check so a recycled row does not stay highlighted.
		result.setTextColor(resources.getColor(R.color.video_select_unit_color));
		if(chapter.isSelected()){
			result.setTextColor(resources.getColor(R.color.video_selected_unit_color));
		}
		return result;
	}

}
