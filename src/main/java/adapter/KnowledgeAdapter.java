/*
 * Binds Knowledge items into rows of a caller-chosen layout, showing the trimmed node name and,
 * when enabled at construction, a continue label.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Knowledge;

import java.util.List;

public class KnowledgeAdapter extends ArrayAdapter<Knowledge>{
	int layoutResId;
	private boolean showContinue = false;
	/**
	 * The layout must contain the itemTitle and tvContinue_item_select_unit views that getView
	 * looks up.
	 */
	public KnowledgeAdapter(Context context,int layoutResId,List<Knowledge> lists,boolean isShow) {
		super(context,layoutResId,lists);
		this.layoutResId=layoutResId;
		showContinue=isShow;
	}

	public KnowledgeAdapter(Context context,int layoutResId,List<Knowledge> lists) {
		this(context, layoutResId, lists,false);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KnowledgeViewHolder holder = null;
		if (convertView == null) {
			holder = new KnowledgeViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(layoutResId,
					null);
			holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
			holder.continueText = (TextView)convertView.findViewById(R.id.tvContinue_item_select_unit);
			convertView.setTag(holder);
		}else{
			holder=(KnowledgeViewHolder) convertView.getTag();
		}
		Knowledge knowledgeString = getItem(position);
		holder.title.setText(knowledgeString.getNodeName().trim());
		
		// When showContinue is false the continue view keeps whatever text the layout gives it;
		// the flag is fixed for the adapter, so every row gets the same treatment.
		if(showContinue){
			holder.continueText.setText("继续学习");
		}
		return convertView;
	}
	class KnowledgeViewHolder{
		  TextView title;
		  TextView continueText;
	}
}
