/*
 * Binds units into rows of a caller-chosen layout, showing the trimmed title, an optional continue
 * label and the question count.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Unit;

import java.util.List;

public class UnitSpinnerAdapter extends ArrayAdapter<Unit>{
	private int layoutResId;
	private boolean showContinue = false;
	public UnitSpinnerAdapter(Context context,int layoutResId,List<Unit> lists,boolean isShow) {
		super(context,layoutResId,lists);
		this.layoutResId=layoutResId;
		showContinue=isShow;
	}
	
	public UnitSpinnerAdapter(Context context,int layoutResId,List<Unit> lists) {
		this(context, layoutResId, lists,false);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UnitSpinnerViewHolder holder = null;
		if (convertView == null) {
			holder = new UnitSpinnerViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(layoutResId,
					null);
			holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
			holder.unitNum = (TextView) convertView
					.findViewById(R.id.select_unit_num);
			holder.continueText = (TextView)convertView.findViewById(R.id.tvContinue_item_select_unit);
			convertView.setTag(holder);
		}else{
			holder=(UnitSpinnerViewHolder) convertView.getTag();
		}
		Unit unitEntity=getItem(position);
		holder.title.setText(unitEntity.getTitle().trim());
		
		// The continue view is set only when the flag from construction is on; otherwise it keeps
		// the layout's text.
		if(showContinue){
			holder.continueText.setText("继续学习");
		}
		// The question count picks one of three looks: 0 marks the title selected with no count,
		// -1 leaves it unselected with no count, and any other value such as 5 shows "5道". Every
		// branch sets both the selected state and the count text, so recycled rows are fully
		// overwritten.
		int num=unitEntity.getQuecount();
		if(num==0){
			holder.title.setSelected(true);
			holder.unitNum.setText("");
		}else if(-1==num){
			holder.title.setSelected(false);
			holder.unitNum.setText("");
		}else{
			holder.title.setSelected(false);
			holder.unitNum.setText(num+"道");
		}
		return convertView;
	}
	class UnitSpinnerViewHolder{
		  TextView title;
		  TextView unitNum;
		  TextView continueText;
	}
}
