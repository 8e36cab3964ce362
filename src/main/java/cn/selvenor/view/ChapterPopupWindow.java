/*
 * Shows a chapter list as a full-size drop-down popup: a list on top and a translucent dim view
 * below it that dismisses on tap. Chapters go to a ChapterTextAdapter and can be replaced later
 * with setChapters, and item clicks go to the list. dismiss records the time, and showAsDropDown
 * ignores calls within 500 ms of it. So a tap on the anchor that first dismissed the popup by an
 * outside touch does not reopen it at once.
 */
package cn.selvenor.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import adapter.ChapterTextAdapter;

import cn.selvenor.R;
import cn.selvenor.domain.Chapter;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class ChapterPopupWindow extends PopupWindow {
	private ListView listView;
	private ChapterTextAdapter adapter;
	/**
	 * Milliseconds of the last dismiss; the starting value of 0 lets the first show through.
	 */
	private long lastDismissTime = 0;
	private Context context;

	public ChapterPopupWindow(Context context) {
		this(context, new ArrayList<Chapter>());
	}

	public ChapterPopupWindow(Context context, List<Chapter> chapters) {
		// No content view yet; it is set at the end of the constructor.
		super(null, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.context = context;
		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);
		listView = new ListView(context);
		linear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adapter = new ChapterTextAdapter(context, chapters);
		listView.setAdapter(adapter);
		
		Resources res = context.getResources();
		listView.setDivider(new ColorDrawable(res.getColor(R.color.line_gray)));
		listView.setDividerHeight(1);
		listView.setCacheColorHint(res.getColor(android.R.color.transparent));
				
		View view2 = new View(context);
		// Tapping the dimmed area under the list closes the popup.
		view2.setBackgroundColor(Color.parseColor("#77000000"));
		view2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				if(isShowing()){
					dismiss();
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		
		linear.addView(listView);
		linear.addView(view2);
		setContentView(linear);

		setOutsideTouchable(true);
		// A non-null background together with outside touch lets a touch outside the window
		// dismiss it, and that goes through the overriding dismiss, so the time is recorded.
		setBackgroundDrawable(new BitmapDrawable());
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		listView.setOnItemClickListener(onItemClickListener);
	}

	public void setChapters(List<Chapter> chapters) {
		adapter.replaceChapters(chapters);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		lastDismissTime = System.currentTimeMillis();
	}

	@Override
	public boolean isShowing() {
		return super.isShowing();
	}

	@Override
	public void showAsDropDown(View anchor) {
		// From API 24, the height is set to the screen height minus the anchor's bottom edge in
		// screen coordinates. For example, 1920 - 300 = 1620 px, so the popup fills only the space
		// below the anchor.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Rect visibleFrame = new Rect();
			anchor.getGlobalVisibleRect(visibleFrame);
			DisplayMetrics displayMetrics = anchor.getResources().getDisplayMetrics();
			setHeight(displayMetrics.heightPixels - visibleFrame.bottom);
		}
		// A call 300 ms after a dismiss is dropped; one at 500 ms or later shows.
		if (System.currentTimeMillis() - lastDismissTime >= 500) {
			super.showAsDropDown(anchor);
		}
	}
}
