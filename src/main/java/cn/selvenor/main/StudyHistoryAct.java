/*
 * Hosts a two-page pager of StudyHistoryFragment instances built with 1 and 2, and a video history
 * list that appears when the title button switches modes. In video mode, each value stored in the
 * history preferences is parsed as JSON into a VideoHistory and placed in a "today" or an
 * "earlier" group. Loading is driven by handler8: message 98 takes a fresh preferences snapshot
 * and falls through to 99, which parses it. The collections are created lazily in initHistoryList,
 * and both load methods return early until they exist, so messages queued by onResume before video
 * mode is first entered do nothing.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selvenor.R;
import cn.selvenor.domain.VideoHistory;
import cn.selvenor.question.QuestionVideoAct;
import cn.selvenor.view.CustomToast;
import cn.selvenor.view.MyExpandableListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StudyHistoryAct extends BaseActivity {

	/**
	 * True while the video history layout is shown; the select button passes the new value to
	 * switchMode before storing it here.
	 */
	private boolean editMode;
	private ViewPager pager;
	private ArrayList<Fragment> fragments;
	private ArrayList<TextView> tabs;
	private ArrayList<View> tabLines;
	private TextView selectButton;

	private SharedPreferences prefs;
	private MyExpandableListView historyList;
	/**
	 * The index of a title is the group position in the list and also its key in historyGroups, so
	 * position 0 is today and 1 is earlier.
	 */
	private String[] groupTitles = { "今天", "更早" };
	private ArrayList<VideoHistory> todayHistories;
	private ArrayList<VideoHistory> earlierHistories;
	private HashMap<String, ArrayList<VideoHistory>> historyGroups;
	/**
	 * Preference key to stored JSON string, replaced by a new prefs.getAll() snapshot on every
	 * reload.
	 */
	private HashMap<String, String> historyEntries;
	private HistoryExpandableAdapter historyAdapter;

	/**
	 * A 98 at time t reloads and then loads at once, and reloadHistory also queues a 99, so the
	 * same snapshot is parsed again at t+1500 ms.
	 */
	private Handler handler8 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 98:
				reloadHistory();
				// 无 break：重新读取后立即加载
			case 99:
				loadHistory();
				break;
			}
		}

	};

	/**
	 * Clears the parsed lists, swaps in a new preferences snapshot and schedules the delayed
	 * second load; a failure is logged and reported with a toast.
	 */
	private void reloadHistory() {
		if (prefs == null || todayHistories == null || earlierHistories == null || historyGroups == null
				|| historyEntries == null) {
			return;
		}
		try {
			todayHistories.clear();
			earlierHistories.clear();
			historyGroups.clear();
			historyEntries.clear();
			// The cast needs the returned map to be a HashMap, or the exception is caught below;
			// value types are checked only when loadHistory reads them.
			historyEntries = (HashMap<String, String>) prefs.getAll();
			handler8.sendEmptyMessageDelayed(99, 1500);
		} catch (Exception e) {
			e.printStackTrace();
			CustomToast.makeText(this, "数据获取异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds both groups from historyEntries without reading preferences; any exception, such as
	 * malformed JSON, is only logged and leaves the groups partly filled.
	 */
	private void loadHistory() {
		if (prefs == null || todayHistories == null || earlierHistories == null || historyGroups == null
				|| historyEntries == null) {
			return;
		}
		try {
			todayHistories.clear();
			earlierHistories.clear();
			historyGroups.clear();
			if (historyEntries != null && historyEntries.size() != 0) {
				for (Map.Entry<String, String> entry : historyEntries.entrySet()) {
					Gson gson = new Gson();
					VideoHistory history = (VideoHistory) gson.fromJson(entry.getValue(), VideoHistory.class);
					// Gson can return null, for example for an empty value, and such entries are
					// skipped.
					if (history != null) {
						if (history.isToday()) {
							this.todayHistories.add(history);
						} else {
							this.earlierHistories.add(history);
						}
					}
				}
			}
			// Sorting and then reversing puts each group in the reverse of the order
			// VideoHistory's compareTo defines.
			Collections.sort(todayHistories);
			Collections.reverse(todayHistories);
			Collections.sort(earlierHistories);
			Collections.reverse(earlierHistories);
			// The same list objects are put back each time, and the adapter reads the map on every
			// call, so notifying it is enough to refresh the list.
			historyGroups.put(groupTitles[0], todayHistories);
			historyGroups.put(groupTitles[1], earlierHistories);

			if (historyAdapter != null) {
				historyAdapter.notifyDataSetChanged();
			}
			Log.d("StudyHistoryAct", historyGroups.size() + "");
			// After the two puts the map always holds two groups, so both are expanded.
			for (int i = 0; i < historyGroups.size(); i++) {
				historyList.expandGroup(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_study_history);
		findViewById(R.id.act_study_history_title_back_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		selectButton = (TextView) findViewById(R.id.act_study_history_title_select);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMode(!editMode);
				editMode = !editMode;
			}
		});
		tabs = new ArrayList<TextView>();
		tabLines = new ArrayList<View>();
		tabs.add(((TextView) findViewById(R.id.lbl_end)));
		tabs.add((TextView) findViewById(R.id.lbl_continue));
		tabLines.add(findViewById(R.id.line_lbl_end));
		tabLines.add(findViewById(R.id.line_lbl_continue));
		// Each tab's listener finds its own index by comparing the clicked view. It reads pager
		// only when clicked, so pager being assigned further below is not a problem.
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for (int i = 0; i < tabs.size(); i++) {
						if (v == tabs.get(i)) {
							pager.setCurrentItem(i);
							tabLines.get(i).setBackgroundColor(Color.parseColor("#900081ee"));
							// size - i - 1 picks the other line only because there are exactly two
							// tabs: 0 maps to 1 and 1 maps to 0.
							tabLines.get(tabLines.size() - i - 1).setBackgroundColor(getResources().getColor(R.color.color_0));
						}
					}
				}
			});
		}
		pager = (ViewPager) findViewById(R.id.viewPager);
		fragments = new ArrayList<Fragment>();
		fragments.add(StudyHistoryFragment.newInstance(1));
		fragments.add(StudyHistoryFragment.newInstance(2));
		pager.setAdapter(new HistoryPagerAdapter(getSupportFragmentManager(), fragments));
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new PageChangeListener());

		// performClick runs the select listener itself, so the screen opens directly in video mode
		// with editMode set to true.
		boolean showVideoHistory = getIntent().getBooleanExtra("showVideoHistory", false);
		if (showVideoHistory) {
			selectButton.performClick();
		}
	}

	/**
	 * Shows one bottom layout and hides the other, and changes the button label to match the mode;
	 * the list is set up only when entering video mode.
	 */
	private void switchMode(boolean editMode) {
		findViewById(R.id.act_study_history_bottom_layout).setVisibility(editMode ? View.GONE : View.VISIBLE);
		findViewById(R.id.act_video_history_bottom_layout).setVisibility(editMode ? View.VISIBLE : View.GONE);
		if (selectButton != null) {
			selectButton.setText(editMode ? "视频" : "刷题");
		}
		if (editMode) {
			initHistoryList();
		}
	}

	/**
	 * Looks up the list view and sets its click handler only once. A tapped child opens
	 * QuestionVideoAct with extras "vid" (its SD URL) and "title".
	 */
	private void initHistoryList() {
		if (historyList == null) {
			historyList = (MyExpandableListView) findViewById(R.id.act_video_history_listview);
			historyList.setGroupIndicator(null);
			historyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					startActivity(
							new Intent(
									StudyHistoryAct.this,
									QuestionVideoAct.class)
									.putExtra(
											"vid",
											historyGroups.get(groupTitles[groupPosition]).get(childPosition)
													.getSdUrl()).putExtra("title",
											historyGroups.get(groupTitles[groupPosition]).get(childPosition).getTitle()));
					return true;
				}
			});
		}
		if (prefs == null) {
			prefs = VideoHistory.getSharedPreferences(this, false);
		}
		// Runs only the first time. The adapter is attached after historyGroups exists because
		// getGroupCount reads its size, and message 98 after 200 ms fills the groups. Later
		// returns to video mode rely on onResume's message instead.
		if (earlierHistories == null || todayHistories == null || historyGroups == null) {
			try {
				todayHistories = new ArrayList<VideoHistory>();
				earlierHistories = new ArrayList<VideoHistory>();
				historyGroups = new HashMap<String, ArrayList<VideoHistory>>();
				historyEntries = (HashMap<String, String>) prefs.getAll();
				if (historyAdapter == null) {
					historyAdapter = new HistoryExpandableAdapter();
					historyList.setAdapter(historyAdapter);
				}
				handler8.sendEmptyMessageDelayed(98, 200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the history each time the screen returns to the foreground.
		handler8.sendEmptyMessageDelayed(98, 500);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both messages are removed, including a pending second load, so no reload runs while
		// paused.
		handler8.removeMessages(98);
		handler8.removeMessages(99);
	}

	/**
	 * Reads historyGroups through groupTitles on every call. Every row view is newly inflated and
	 * convertView is ignored. Child ids repeat across groups, which matches hasStableIds returning
	 * false.
	 */
	private class HistoryExpandableAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			Log.d("studyHistoryAct", historyGroups.size() + "");
			return historyGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return historyGroups.get(groupTitles[groupPosition]).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return historyGroups.get(groupTitles[groupPosition]);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return historyGroups.get(groupTitles[groupPosition]).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(StudyHistoryAct.this).inflate(R.layout.item_video_history_parent, null);
			((TextView) convertView.findViewById(R.id.act_video_history_text)).setText(groupTitles[groupPosition]);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			convertView = LayoutInflater.from(StudyHistoryAct.this).inflate(R.layout.item_video_history, null);
			TextView timeText = (TextView) convertView.findViewById(R.id.item_video_history_time);
			TextView titleText = (TextView) convertView.findViewById(R.id.item_video_history_title);
			// The time column shows the entry's formatted progress.
			timeText.setText(historyGroups.get(groupTitles[groupPosition]).get(childPosition).getFormatProgress());
			titleText.setText(historyGroups.get(groupTitles[groupPosition]).get(childPosition).getTitle());

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Disables the tab of the selected page, so tapping it again has no effect, and enables
		 * the other. The hard-coded 0 and 1 highlight that page's line and reset the other.
		 */
		@Override
		public void onPageSelected(int arg0) {
			for (int i = 0; i < tabs.size(); i++) {
				tabs.get(i).setEnabled(arg0 != i);
			}
			if (arg0 == 0) {
				tabLines.get(0).setBackgroundColor(Color.parseColor("#900081ee"));
				tabLines.get(1).setBackgroundColor(getResources().getColor(R.color.color_0));
			}
			if (arg0 == 1) {
				tabLines.get(1).setBackgroundColor(Color.parseColor("#900081ee"));
				tabLines.get(0).setBackgroundColor(getResources().getColor(R.color.color_0));
			}
		}

	}

	/**
	 * Serves the prebuilt fragment list by index; the pager never asks it for new instances.
	 */
	public class HistoryPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments;

		public HistoryPagerAdapter(FragmentManager arg0, ArrayList<Fragment> list) {
			super(arg0);
			this.fragments = list;
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return this.fragments.get(arg0);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

}
