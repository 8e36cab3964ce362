/*
 * Shows an exam score report whose line chart is drawn point by point. The factory stores the
 * total score text and the score array in the arguments. View creation and the visibility hint
 * each start a background thread that feeds growing prefixes of that array to the chart, one every
 * 50 ms, and calls postInvalidate so drawing happens on the UI thread. The field animThread holds
 * the current animation, and starting a new one, hiding the page or destroying the fragment
 * interrupts it, which makes the thread leave its loop.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.selvenor.R;
import cn.selvenor.view.MyReportTableView;

/**
 * 考试成绩报告
 */
public class PerformanceReportFragment extends BaseQuestionFragment {

	/** 考试成绩图表 */
	private MyReportTableView reportTable;

	/**
	 * Full score array from the arguments; the animation thread reads it while it runs.
	 */
	private float[] points;
	private Thread animThread;

	public static PerformanceReportFragment newInstance(String totalScore, float[] point) {
		Bundle bundle = new Bundle();
		PerformanceReportFragment f = new PerformanceReportFragment();
		bundle.putString("totalScore", totalScore);
		bundle.putFloatArray("point", point);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_performance_newreport, null);
		// 考试折线统计图表
		reportTable = (MyReportTableView) v.findViewById(R.id.fragment_performance_report_tableview);
		reportTable.setTotalScore(getArguments().getString("totalScore"));
		// Animates only if the page is already visible; otherwise setUserVisibleHint(true) starts
		// the animation later.
		if (getUserVisibleHint()) {

			if (animThread != null) {
				animThread.interrupt();
			}
			points = getArguments().getFloatArray("point");
			animThread = new Thread(new Runnable() {

				@Override
				public void run() {
					if (points != null && points.length != 0) {
						for (int i = 0; i < points.length; i++) {
							// Each pass copies the first i+1 values: for {60, 75, 90} the chart
							// receives {60}, then {60, 75}, then {60, 75, 90}, over about 150 ms.
							float[] point = new float[i + 1];
							for (int j = 0; j < i + 1; j++) {
								point[j] = points[j];
							}
							try {
								if (reportTable == null) {
									break;
								}
								if (point != null) {
									reportTable.setPointY(point);
									reportTable.postInvalidate();
								}
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				}
			});
			animThread.start();
		}
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (animThread != null) {
				animThread.interrupt();
			}
			points = getArguments().getFloatArray("point");
			animThread = new Thread(new Runnable() {

				@Override
				public void run() {
					if (points != null && points.length != 0) {
						for (int i = 0; i < points.length; i++) {
							float[] point = new float[i + 1];
							for (int j = 0; j < i + 1; j++) {
								point[j] = points[j];
							}
							try {
								if (reportTable == null) {
									break;
								}
								if (point != null) {
									reportTable.setPointY(point);
									reportTable.postInvalidate();
								}
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				}
			});
			animThread.start();
		} else {
			// Hiding the page stops the animation, so no thread keeps updating a chart that is off
			// screen.
			if (animThread != null) {
				animThread.interrupt();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (animThread != null) {
			animThread.interrupt();
		}
	}

}
