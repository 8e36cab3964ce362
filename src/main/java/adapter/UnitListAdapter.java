/*
 * Lists units with a status icon, title and free label, using the same row layout as the chapter
 * adapter's child rows and a holder stored in each row's tag. The one-argument constructor starts
 * empty and no method here adds units, so content comes from the list passed to the other
 * constructor.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Unit;

import java.util.ArrayList;
import java.util.List;

public class UnitListAdapter extends BaseAdapter {

	private Resources resources;
	private Context context;
	private List<Unit> units;

	public UnitListAdapter(Context context) {
		this(context, new ArrayList<Unit>());
	}
	
	public UnitListAdapter(Context context, List<Unit> units){
		this.context = context;
		this.units = units;
		this.resources = context.getResources();
	}
	
	@Override
	public int getCount() {
		return units.size();
	}
	
	public Unit getUnit(int position) {
		return units.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return getUnit(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UnitItemViewHolder holder = null;
		View result = convertView;
		if (result == null) {
			result = LayoutInflater.from(context).inflate(R.layout.list_video_unit, null);
			// A null parent at inflation leaves no layout params, so full-width params with the
			// unit height are set.
			result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.video_unit_height)));
			holder = new UnitItemViewHolder();
			holder.icon = (ImageView) result.findViewById(R.id.ivIcon_list_video_unit);
			holder.title = (TextView) result.findViewById(R.id.tvTitle_list_video_unit);
			holder.indicator = (TextView) result.findViewById(R.id.tvIndicate_list_video_unit);
			result.setTag(holder);
		} else {
			holder = (UnitItemViewHolder) result.getTag();
		}
		
		Unit unit = getUnit(position);
		holder.title.setText(unit.getTitle());
		
		// Icon and colour are reset before applying the selected state, since recycled rows may
		// still show the previous unit's play look.
		holder.icon.setImageResource(R.drawable.video_status);
		holder.title.setTextColor(resources.getColor(R.color.video_select_unit_color));
		if(unit.isSelected()){
			holder.icon.setImageResource(R.drawable.video_status_play);
			holder.title.setTextColor(resources.getColor(R.color.video_selected_unit_color));
		}
		// The free label is hidden on each bind and shown again only for free units, so a paid
		// unit drawn in a row a free unit used shows no label.
		holder.indicator.setVisibility(View.GONE);
		{
			if (unit.isFree()) {
				holder.indicator.setText("免费学习");
				holder.indicator.setVisibility(View.VISIBLE);
			}
		}
		return result;
	}
	
	class UnitItemViewHolder{
		ImageView icon;
		TextView title;
		TextView indicator;
	}
}
