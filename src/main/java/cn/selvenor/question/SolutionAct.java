/*
 * Pages through solution screens of the test paper held in App, with one SolutionFragment per
 * question, or in wrong-answer mode one per listed wrong question. loadArguments builds the
 * fragments and the pager, and its page listener maps a page position to a question index, stores
 * it and syncs the collect checkbox through showQuestion. The checkbox posts the new collect state
 * to the server, and the replies reach handler24, which saves the state on the question or resets
 * the box. currentIndex stores a question-list index, while in wrong-answer mode the pager
 * position is a position within wrongIndexes.
 */
package cn.selvenor.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import adapter.FragmentListPagerAdapter;
import adapter.SimpleFragmentPagerAdapter;

import util.HttpUtil;
import util.LogUtil2;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.QuestionMenuPopup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SolutionAct extends BaseActivity implements View.OnClickListener {

	/**
	 * course, unit and testPaper are copied from the App instance in loadArguments; unit may be
	 * replaced there by fromLearnType.
	 */
	public Course course;
	public Unit unit;
	public TestPaper testPaper;
	/**
	 * Read by the menu button and by handler24 code 5 to reset the checkbox.
	 */
	private Question currentQuestion;
	public boolean isWrongMode = false;

	private View backButton;
	private CheckBox collectBox;

	private ViewPager viewPager;
	/**
	 * Question-list indexes in pager order: page i shows question wrongIndexes.get(i).
	 */
	public ArrayList<Integer> wrongIndexes;
	private ArrayList<Fragment> fragments;
	private FragmentListPagerAdapter pagerAdapter;

	/**
	 * Raw screen coordinates of the last down (x1, y1) and up (x2, y2) touch, compared in
	 * dispatchTouchEvent.
	 */
	float x1 = 0;
	float x2 = 0;
	float y1 = 0;
	float y2 = 0;
	/**
	 * Absolute vertical travel of the last gesture.
	 */
	float distance = 0;

	private ObjectiveCaseFrameLayout caseLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
		// initViews must run first because loadArguments uses viewPager and collectBox.
		loadArguments(getIntent().getExtras());
	}

	private int currentIndex = 0;
	/**
	 * Position within wrongIndexes that wrong-answer mode starts from; stays 0 here.
	 */
	private int wrongStartIndex = 0;

	protected void initViews() {
		setContentView(R.layout.activity_question_solution);

		backButton = findViewById(R.id.topbar_back);
		backButton.setOnClickListener(this);

		collectBox = (CheckBox) findViewById(R.id.question_bar_collect);
		collectBox.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.view_pager_solution);

		findViewById(R.id.question_bar_select).setOnClickListener(this);
		findViewById(R.id.btn_question_menu).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.topbar_back:
			onBackPressed();
			break;
		case R.id.question_bar_collect:
			submitCollect(collectBox.isChecked());
			break;
		case R.id.question_bar_select:
			// Lays QuestionSelectFragment over the whole content view and records the transaction
			// on the back stack.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new QuestionSelectFragment())
					.addToBackStack(null).commit();
			break;
		case R.id.btn_question_menu:
			// Built from currentIndex and the shown question's video code, in mode 0.
			QuestionMenuPopup menu = new QuestionMenuPopup(this, false,
					currentIndex, currentQuestion.getVideocode());
			menu.mode = 0;
			menu.showAsDropDown(findViewById(R.id.btn_question_menu));
			break;

		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * Finishes with RESULT_OK and an empty Intent instead of the default back handling.
	 */
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	/**
	 * In wrong-answer mode the index is searched in wrongIndexes: with [2, 5, 9] and index 5 the
	 * pager moves to page 1 and currentIndex becomes 5. Otherwise the index is used as the page
	 * directly.
	 */
	public void goToIndex(int index) {
		if (isWrongMode) {
			for (int i = 0; i < wrongIndexes.size(); i++) {
				if (index == wrongIndexes.get(i)) {
					this.currentIndex = index;
					viewPager.setCurrentItem(i);
					return;
				}
			}
		} else {
			this.currentIndex = index;
		}
		viewPager.setCurrentItem(currentIndex);
	}

	/**
	 * 解析中的知识点按钮：3 = 考点精解，与菜单中的同一项（未购课程时提示购买）
	 */
	public void showKnowledge(int page) {
		if (page == 3) {
			// A new popup is built only to trigger that item's click; it is not shown.
			new QuestionMenuPopup(this, false, currentIndex, currentQuestion.getVideocode()).performItemClick("考点精解");
		}
	}

	/**
	 * Receives the question-list index worked out by the page listener.
	 */
	public void setCurrentIndex(int index) {
		if (isWrongMode) {
			this.currentIndex = index;
		} else {
			this.currentIndex = index;
		}

	}

	private void loadArguments(Bundle arguments) {
		testPaper = App.getInstance().testPaper;
		// Starts from question 0; the extras below may move currentIndex.
		currentQuestion = testPaper.getQuestionList().get(currentIndex);

		if (arguments != null) {

			course = App.getInstance().course;
			unit = App.getInstance().unit;
			unit = App.getInstance().unit;

			String learnType = arguments.getString("learnType");
			String fromLearnType = arguments.getString("fromLearnType");
			// fromLearnType "5", "17" and "30" replace the unit with a new Unit whose id is -1, -3
			// and -5; that unit goes to each fragment and into the collect request.
			if (TextUtils.equals(fromLearnType, "5")) {
				unit = new Unit();
				unit.setUnitid(-1);
			}
			if (TextUtils.equals(fromLearnType, "17")) {
				unit = new Unit();
				unit.setUnitid(-3);
			}
			if (TextUtils.equals(fromLearnType, "30")) {
				unit = new Unit();
				unit.setUnitid(-5);
			}

			// course and testPaper must both be set in App before this screen starts.
			if (course == null || testPaper == null)
				throw new IllegalArgumentException(
						"curCourse,testPaper must not be null");

			fragments = new ArrayList<Fragment>();
			isWrongMode = arguments.getBoolean("isWrong", false);

			if (isWrongMode) {
				// 做错题模式
				wrongIndexes = arguments.getIntegerArrayList("indexs");
				// Starts on the first wrong question, since wrongStartIndex is 0.
				currentIndex = wrongIndexes.get(wrongStartIndex);

				for (int i = 0; i < wrongIndexes.size(); i++) {
					Fragment explainFragment = new SolutionFragment();
					Bundle b = new Bundle();
					b.putInt("index", wrongIndexes.get(i));
					// "realIndexs" is the pager position, while "index" is the question-list
					// index.
					b.putInt("realIndexs", i);
					b.putBoolean("isWrong", true);
					b.putSerializable("unit", unit);
					explainFragment.setArguments(b);
					fragments.add(explainFragment);
				}
			} else {
				HashMap<String, String> map = (HashMap<String, String>) arguments
						.getSerializable("map");
				if (map != null) {
					// "ItemText" holds a 1-based question number: "4" gives currentIndex 3. A
					// non-numeric value throws NumberFormatException.
					currentIndex = Integer.parseInt(String.valueOf(map
							.get("ItemText"))) - 1;
				}
				for (int i = 0; i < testPaper.getQuestionList().size(); i++) {
					Fragment explainFragment = new SolutionFragment();
					Bundle b = new Bundle();
					b.putInt("index", i);
					b.putBoolean("isWrong", false);
					b.putSerializable("unit", unit);
					explainFragment.setArguments(b);
					fragments.add(explainFragment);
				}
			}

			pagerAdapter = new FragmentListPagerAdapter(
					getSupportFragmentManager(), fragments);
			viewPager.setAdapter(pagerAdapter);
			// Wrong-answer mode opens at wrongStartIndex; otherwise pages and question indexes
			// coincide, so currentIndex is the page.
			viewPager.setCurrentItem(isWrongMode ? wrongStartIndex : currentIndex);
			viewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int arg0) {
							NBSEventTraceEngine.onPageSelectedEnter(arg0, this);
							FragmentManager fragmentManager = getSupportFragmentManager();
							FragmentTransaction transaction = fragmentManager
									.beginTransaction();
							// With wrongIndexes [2, 5, 9], page 2 maps to question 9.
							int index = isWrongMode ? wrongIndexes.get(arg0) : arg0;
							Question question = testPaper.getQuestionList().get(
									index);
							setCurrentIndex(index);
							showQuestion(question);
							transaction.commit();
							NBSEventTraceEngine.onPageSelectedExit();
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
							LogUtil2.logInfo(className, "onPageScrollStateChanged, arg0="
									+ arg0);
						}
					});

			// Sets the starting question and its checkbox directly.
			showQuestion(testPaper.getQuestionList().get(currentIndex));
		}
	}

	public void showQuestion(Question question) {
		this.currentQuestion = question;
		// "1" means collected; any other value, null included, unchecks the box.
		collectBox.setChecked("1".equals(question.getCollectState()));
	}

	public void showExplanation() {
		// Takes the fragment at the pager's current position from the same list the adapter holds.
		SolutionFragment explainFragment = (SolutionFragment) fragments
				.get(viewPager.getCurrentItem());
		if (explainFragment == null) {
			LogUtil2.logInfo(className, "explainFragment is null");
		} else {
			explainFragment.toggleExplain();
		}
	}

	private void collectFailed(boolean mode) {
		// Code 5 resets the checkbox from the stored state, then code 1000 shows the failure text,
		// prefixed for an uncollect.
		handler24.obtainMessage(5).sendToTarget();
		handler24.obtainMessage(1000, (mode ? "" : "取消") + "收藏试题失败")
				.sendToTarget();
	}

	private void submitCollect(final boolean mode) {
		// currentIndex is captured now, so a reply that arrives after the user pages away still
		// updates the question that was tapped.
		final int qIndex = currentIndex;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		if (unit == null) {
			// Without a unit, "-1" is sent as the unit id.
			map.put("unitid", "-1");
		} else {
			map.put("unitid", unit.getUnitid() + "");
		}

		map.put("courseid", App.getInstance().course.getCourseId() + "");
		map.put("qid", testPaper.getQuestionList().get(currentIndex).getqId());
		// "1" collects and "0" uncollects, following the box's checked state after the tap.
		map.put("state", mode ? "1" : "0");
		HttpUtil.postString("https://api.exam.example/App/collect.ashx", map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				parseResponse(response);
			}

			public void parseResponse(String response) {
				try {
					JSONObject json = NBSJSONObjectInstrumentation
							.init(response);
					int errCode = json.optInt("errcode");
					if (errCode == 0) {
						// On errcode 0, code 4 carries the new state in arg1 and the question
						// index in arg2; the checkbox already shows the user's choice.
						handler24.obtainMessage(4,
								mode ? 1 : 0, qIndex).sendToTarget();
						handler24.obtainMessage(
								1000,
								(mode ? "" : "取消") + "收藏试题成功")
								.sendToTarget();

					} else {
						collectFailed(mode);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply is handled the same as a non-zero errcode or a network
					// failure.
					collectFailed(mode);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError errer) {
				errer.printStackTrace();
				collectFailed(mode);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler24 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// show a message to the user
			case 1000:
				showToast(String.valueOf(msg.obj));
				break;
			// collect state of the current question changed
			case 4:
				boolean state = msg.arg1 == 1;
				int index = msg.arg2;
				// Saves the new state on the question and then writes that question object back at
				// the same index of the App paper's list.
				testPaper.getQuestionList().get(index)
						.setCollectState(state ? "1" : "0");
				App.getInstance().testPaper.getQuestionList().set(index,
						testPaper.getQuestionList().get(index));
				break;
			// collect state was not saved, restore the box
			case 5:
				collectBox.setChecked("1".equals(currentQuestion.getCollectState()));
				break;

			// show the case view
			case 10:
				caseLayout.setVisibility(View.VISIBLE);
				sheetAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private SimpleFragmentPagerAdapter sheetAdapter;

	/**
	 * On ACTION_UP only the first and last pages are checked: a gesture counts as horizontal when
	 * its x travel exceeds its vertical travel. On page 0 a right swipe from x 100 to 300 with y
	 * 500 to 540 (200 > 40) shows the first-question toast.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x1 = ev.getRawX();
			y1 = ev.getRawY();
			System.out.println("ACTION_DOWN");
			break;
		case MotionEvent.ACTION_UP:
			x2 = ev.getRawX();
			y2 = ev.getRawY();

			int currentItem = viewPager.getCurrentItem();
			if (currentItem > 0
					&& currentItem < testPaper.getQuestionList().size() - 1) {
				break;
			} else {
				System.out.println("x2=" + x2);
				System.out.println("x1=" + x1);
				System.out.println("after" + (x2 - x1));

				if (y2 - y1 > 0) {
					distance = y2 - y1;
				} else {
					distance = y1 - y2;
				}

				// 做判断，一定要计算X坐标的移动距离
				if (currentItem == 0) {

					if (x2 - x1 > 0 && x2 - x1 > distance) {
						showToast("已经是第一题");
					}
				} else if (currentItem == testPaper.getQuestionList().size() - 1) {
					if (x2 - x1 < 0 && x1 - x2 > distance) {
					}
				}

			}

			break;

		default:
			break;
		}

		// The event always goes on to super, so the pager still scrolls normally.
		return super.dispatchTouchEvent(ev);
	}

}
