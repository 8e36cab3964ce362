/*
 * Shows a learner's report for one course over the last 30 days in four tabs: practice stats,
 * mastery, answer counts and accuracy. onCreate wires the views and then requests the report with
 * session, user, course and time window. onJsonResponse parses the reply into a Report and posts
 * to handler23, which builds one fragment per tab, attaches the pager adapter and shows the first
 * tab. Tab clicks and page swipes then apply per-tab updates: highlight the tab, animate the
 * circle, fill the average and rank texts, and set the titles that showTip puts into a popup above
 * the tapped figure.
 */
package cn.selvenor.question;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Report;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CircleProgressView;
import cn.selvenor.view.CustomToast;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import util.NetworkUtils;

/**
 * 能力报告
 *
 */
public class PerformanceReportAct extends BaseActivity implements View.OnClickListener {
	/**
	 * One layout, button and underline per tab, in the order stats, master, answer, accuracy,
	 * which matches pager positions 0 to 3.
	 */
	private LinearLayout statsLayout, answerLayout, accuracyLayout ,masterLayout;
	private Button statsButton, answerButton, accuracyButton,masterButton;
	private View statsLine, answerLine, accuracyLine ,masterLine;
	private CircleProgressView progressView;
	private ViewPager viewPager;
	private TextView rateText, rankText;
	private FragmentPagerAdapter pagerAdapter;
	private ArrayList<Fragment> fragments;

	/**
	 * Null until the response is parsed; tab clicks do nothing while it is null.
	 */
	private Report report;

	/**
	 * Titles for the current tab's average and rank figures, set on each tab change and shown by
	 * showTip; they stay null until the first tab is shown.
	 */
	private String rateTitle, rankTitle;
	private TipPopupWindow tipPopup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_performance_newreport);
		initViews();
		loadReport();
	}

	/**
	 * The begin and end times come from formatTime, giving a window from 30 days ago to now.
	 * Request type 0 is the value onJsonResponse matches on.
	 */
	private void loadReport() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("courseid", getIntent().getStringExtra("courseid"));
		params.put("ip", NetworkUtils.getLocalIpAddress());
		params.put("from", "androidapp");
		params.put("begintime", formatTime(true));
		params.put("endtime", formatTime(false));
		requestData("https://api.studyapp.example/App/report/mystats.ashx", params, 0);
	}

	/**
	 * Only type 0, the report request, is handled. Gson builds the Report from the JSON text, and
	 * the UI work is posted to handler23 instead of being done here.
	 */
	@Override
	protected void onJsonResponse(JSONObject jo, int type) {
		switch (type) {
		case 0:
			Gson gson = new Gson();
			report = NBSGsonInstrumentation.fromJson(gson, NBSJSONObjectInstrumentation.toString(jo), Report.class);
			handler23.sendEmptyMessage(0);
			break;
		default:
			break;
		}
	}

	/**
	 * true gives the moment 30 days before now, false gives now; both are formatted as yyyy-MM-dd
	 * HH:mm:ss.
	 */
	private String formatTime(boolean flag) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		if (flag) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -30);
			date = calendar.getTime();
		}
		return sdf.format(date);
	}

	private void initViews() {
		progressView = (CircleProgressView) findViewById(R.id.performance_circle_progress_view);
		statsLayout = (LinearLayout) findViewById(R.id.performance_layout_stats);
		masterLayout = (LinearLayout) findViewById(R.id.performance_layout_master);
		answerLayout = (LinearLayout) findViewById(R.id.performance_layout_answer);
		accuracyLayout = (LinearLayout) findViewById(R.id.performance_layout_accuracy);
		statsLayout.setOnClickListener(this);
		masterLayout.setOnClickListener(this);
		answerLayout.setOnClickListener(this);
		accuracyLayout.setOnClickListener(this);
		statsButton = (Button) findViewById(R.id.performance_button_stats);
		masterButton = (Button) findViewById(R.id.performance_button_master);
		answerButton = (Button) findViewById(R.id.performance_button_answer);
		accuracyButton = (Button) findViewById(R.id.performance_button_accuracy);
		statsLine = findViewById(R.id.performance_line_stats);
		masterLine = findViewById(R.id.performance_line_master);
		answerLine = findViewById(R.id.performance_line_answer);
		accuracyLine = findViewById(R.id.performance_line_accuracy);
		rateText = (TextView) findViewById(R.id.performance_text_rate);
		rankText = (TextView) findViewById(R.id.performance_text_rank);
		viewPager = (ViewPager) findViewById(R.id.performance_viewpager);
		tipPopup = new TipPopupWindow(this);
		// Serves the list built by buildFragments; the adapter is attached to the pager only after
		// that list exists.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return fragments == null ? null : fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments == null || fragments.size() == 0 ? null : fragments.get(position);
			}

		};
		// Swiping to position n applies the updates for the nth tab, the same ones a click on that
		// tab applies.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				NBSEventTraceEngine.onPageSelectedEnter(position, this);
				resetTabColors();
				switch (position) {
				case 0: // 练习统计
					statsButton.setTextColor(getResources().getColor(R.color.lbl_blue));
					statsLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
					// Scores are parsed with Integer.parseInt, so a score string that is not an
					// integer throws NumberFormatException.
					progressView.startAnimation(Integer.parseInt(report.getStats().getScore()), "分");
					rateText.setText(report.getStats().getAvgscore());
					rankText.setText(report.getStats().getPaiming());
					rateTitle = "全站平均能力值";
					rankTitle = "全站能力值排名";
					break;
				case 1: // 掌握情况
					masterButton.setTextColor(getResources().getColor(R.color.lbl_blue));
					masterLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
					progressView.startAnimation(Integer.parseInt(report.getMaster().getScore()), "分");
					rateText.setText(report.getMaster().getAvgscore());
					rankText.setText(report.getMaster().getPaiming());
					rateTitle = "全站平均掌握情况";
					rankTitle = "全站掌握情况排名";
					break;
				case 2: // 答题统计
					answerButton.setTextColor(getResources().getColor(R.color.lbl_blue));
					answerLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
					// The answer tab fills the circle with the rank ratio as a percentage from
					// computePercent and shows the answer count as its text.
					progressView.startAnimationWithText(computePercent(report.getAnswer().getPaiming()), "道", report.getAnswer().getAnswertimes());
					rateText.setText(report.getAnswer().getAvgtimes());
					rankText.setText(report.getAnswer().getPaiming());
					rateTitle = "全站平均答题次数";
					rankTitle = "全站答题次数排名";
					break;
				case 3: // 正确率
					accuracyButton.setTextColor(getResources().getColor(R.color.lbl_blue));
					accuracyLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
					progressView.startAnimation(Integer.parseInt(report.getAccuracy().getAccuracy()), "%");
					rateText.setText(report.getAccuracy().getAvgaccuracy());
					rankText.setText(report.getAccuracy().getPaiming());
					rateTitle = "全站平均正确率";
					rankTitle = "全站正确率排名";
					break;
					
				default:
					break;
				}
				NBSEventTraceEngine.onPageSelectedExit();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there.
	 * Message 0 means the report has been parsed.
	 */
	private Handler handler23 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				buildFragments();
				// When report is null, buildFragments has already shown the error dialog, so only
				// the pager setup is skipped.
				if (report == null) {
					break;
				}
				viewPager.setAdapter(pagerAdapter);
				resetTabColors();
				statsButton.setTextColor(getResources().getColor(R.color.lbl_blue));
				statsLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				progressView.startAnimation(Integer.parseInt(report.getStats().getScore()), "分");
				rateText.setText(report.getStats().getAvgscore());
				rankText.setText(report.getStats().getPaiming());
				rateTitle = "全站平均能力值";
				rankTitle = "全站能力值排名";
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Creates one fragment per tab in pager order from the report's totals and arrays. Without a
	 * report the list stays empty, and a dialog is shown whose button finishes the activity.
	 */
	private void buildFragments() {
		fragments = new ArrayList<Fragment>();
		if (report != null) {
			PerformanceReportFragment fragment1 = PerformanceReportFragment.newInstance(report.getStats().getTotal(), report.getStats().getScoreArray());
			fragments.add(fragment1);
			PerformanceReportFragment fragment2 = PerformanceReportFragment.newInstance(report.getMaster().getTotal(), report.getMaster().getScoreArray());
			fragments.add(fragment2);
			// The answer tab's total is the answer count divided by 50 in integer arithmetic,
			// times 100, or 100 when that result is 0. Example: 120 answers give 120/50 = 2, so
			// 200; 49 answers give 0, so 100.
			PerformanceReportFragment fragment3 = PerformanceReportFragment.newInstance(String.valueOf(Integer.parseInt(report.getAnswer().getAnswertimes())/50 * 100==0?100:Integer.parseInt(report.getAnswer().getAnswertimes())/50 * 100), report.getAnswer().getTimesArray());
			fragments.add(fragment3);
			PerformanceReportFragment fragment4 = PerformanceReportFragment.newInstance(report.getAccuracy().getTotal(), report.getAccuracy().getArruracyArray());
			fragments.add(fragment4);
		}else{
			showDialog("数据错误", new BaseDialog.OnDialogButtonClickListener() {
				
				@Override
				public void onButtonClick(int value, View dialog) {
					finish();
				}
			});
		}
	}

	/**
	 * Puts every tab back to gray text and a light underline before one tab is highlighted.
	 */
	private void resetTabColors() {
		statsButton.setTextColor(Color.parseColor("#808080"));
		masterButton.setTextColor(Color.parseColor("#808080"));
		answerButton.setTextColor(Color.parseColor("#808080"));
		accuracyButton.setTextColor(Color.parseColor("#808080"));
		statsLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
		masterLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
		answerLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
		accuracyLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.performance_text_rate_layout:
			showTip(findViewById(R.id.performance_text_rate_layout), rateTitle);
			break;
		case R.id.performance_text_rank_layout:
			showTip(findViewById(R.id.performance_text_rank_layout), rankTitle);
			break;
		case R.id.performance_layout_stats:
			if (report == null) {
				break;
			}
			// When the page actually changes, setCurrentItem also fires onPageSelected, which
			// applies the same updates. Doing them here as well covers a click on the tab already
			// shown.
			viewPager.setCurrentItem(0);
			resetTabColors();
			statsButton.setTextColor(getResources().getColor(R.color.lbl_blue));
			statsLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
			progressView.startAnimation(Integer.parseInt(report.getStats().getScore()), "分");
			rateText.setText(report.getStats().getAvgscore());
			rankText.setText(report.getStats().getPaiming());
			rateTitle = "全站平均能力值";
			rankTitle = "全站能力值排名";
			break;
		case R.id.performance_layout_master:
			if (report == null) {
				break;
			}
			viewPager.setCurrentItem(1);
			resetTabColors();
			masterButton.setTextColor(getResources().getColor(R.color.lbl_blue));
			masterLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
			progressView.startAnimation(Integer.parseInt(report.getMaster().getScore()), "分");
			rateText.setText(report.getMaster().getAvgscore());
			rankText.setText(report.getMaster().getPaiming());
			rateTitle = "全站平均掌握情况";
			rankTitle = "全站掌握情况排名";
			break;
		case R.id.performance_layout_answer:
			if (report == null) {
				break;
			}
			viewPager.setCurrentItem(2);
			resetTabColors();
			answerButton.setTextColor(getResources().getColor(R.color.lbl_blue));
			answerLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
			progressView.startAnimationWithText(computePercent(report.getAnswer().getPaiming()), "道", report.getAnswer().getAnswertimes());
			rankText.setText(report.getAnswer().getPaiming());
			rateTitle = "全站平均答题次数";
			rankTitle = "全站答题次数排名";
			break;
		case R.id.performance_layout_accuracy:
			if (report == null) {
				break;
			}
			viewPager.setCurrentItem(3);
			resetTabColors();
			accuracyButton.setTextColor(getResources().getColor(R.color.lbl_blue));
			accuracyLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
			progressView.startAnimation(Integer.parseInt(report.getAccuracy().getAccuracy()), "%");
			rateText.setText(report.getAccuracy().getAvgaccuracy());
			rankText.setText(report.getAccuracy().getPaiming());
			rateTitle = "全站平均正确率";
			rankTitle = "全站正确率排名";
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * Turns a rank written as position/total into a truncated percentage. Example: 25/200 gives
	 * 12.5, so 12. A denominator of exactly 0 gives 0.
	 */
	private int computePercent(String paiming) {
		int result = 0;
		String[] parts = paiming.split("/");
		if (parts != null && parts.length != 0) {
			try {
				String denominate = parts[1];
				if (!denominate.equals("0")) {
					result = (int) (Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]) * 100);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				CustomToast.makeText(PerformanceReportAct.this, "数组越界异常", 0).show();
			}
		}
		return result;
	}

	/**
	 * Centers the popup horizontally over v, with its bottom at v's top edge. Example: v at screen
	 * position (100, 500), 200 wide, and a popup 120 by 60 give x 140 and y 440. An open popup is
	 * dismissed first so it reopens at the new anchor with the new text.
	 */
	private void showTip(View v, String text) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		if (tipPopup != null) {
			if (tipPopup.isShowing()) {
				tipPopup.dismiss();
			}
			tipPopup.setTipText(text);
			tipPopup.showAtLocation(v, Gravity.NO_GRAVITY, location[0] + v.getWidth() / 2 - tipPopup.getWidth() / 2, location[1] - tipPopup.getHeight());
		}
	}

	/**
	 * A small popup with one line of text. It reports its content's measured size, so showTip can
	 * place it before it is shown.
	 */
	private class TipPopupWindow extends PopupWindow {
		private View contentView;
		private TextView tipTextView;
		private int contentHeight;
		private int contentWidth;

		public TipPopupWindow(Context context) {
			super(context);
			contentView = LayoutInflater.from(context).inflate(R.layout.performance_newreport_popupwindow, null);
			// Zero specs mean UNSPECIFIED, so the content takes its natural size with the layout's
			// initial text. This is measured only once and is not redone when setTipText changes
			// the text.
			contentView.measure(0, 0);
			contentHeight = contentView.getMeasuredHeight();
			contentWidth = contentView.getMeasuredWidth();
			tipTextView = (TextView) contentView.findViewById(R.id.performance_report_popupwindow_text);
			setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			setOutsideTouchable(true);
			setFocusable(true);
			// Together with setOutsideTouchable, the non-null background lets a touch outside the
			// popup dismiss it.
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setContentView(contentView);
		}

		public void setTipText(String text) {
			if (tipTextView != null) {
				tipTextView.setText(text);
			}
		}

		/**
		 * Overridden because setWidth and setHeight hold WRAP_CONTENT, a negative constant, which
		 * would throw off the offsets computed in showTip.
		 */
		@Override
		public int getHeight() {
			return contentHeight;
		}

		@Override
		public int getWidth() {
			return contentWidth;
		}
	}
}
