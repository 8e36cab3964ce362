/*
 * Base fragment that inflates a list layout whose image view replaces the list while the list has
 * no rows. Subclasses supply the rows by overriding createAdapter, which onCreateView calls once
 * while building the view. Subclasses can also swap the empty-state image or toggle the loading
 * indicator inherited from BaseQuestionFragment.
 */
package cn.selvenor.pc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import cn.selvenor.R;
import cn.selvenor.question.BaseQuestionFragment;

public class EmptyViewListFragment extends BaseQuestionFragment {
	
	protected ListView listView;
	protected ImageView emptyView ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_coupon, container, false);
		
		listView = (ListView) rootView
				.findViewById(R.id.list_fragment_coupon);
		
		listView.setAdapter(createAdapter());
		
		emptyView = (ImageView) rootView
				.findViewById(R.id.tvEmpty_fragment_coupon);
		
		if (emptyView != null) {
			listView.setEmptyView(emptyView);
		}
		
		return rootView;
	}
	
	protected void setEmptyImage(int resId){
		// Must be called after onCreateView, because emptyView is only assigned there.
		emptyView.setImageResource(resId);
	}
	
	protected void setLoadingVisible(boolean visible){
		if (visible) showLoading(false); else dismissLoading();
	}
	
	protected BaseAdapter createAdapter(){
		return null;
	}
}
