package cn.selvenor.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import adapter.FragmentListPagerAdapter;
import cn.selvenor.App;
import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.MainAct;
import util.LogCollector;

/** Practice with the classic engine (QuestionAct), which runs while MainAct.initialized is false. */
public class ClassicPracticeTest extends BackendTestCase {

	private MainAct main;
	private final List<QuestionAct> practices = new ArrayList<QuestionAct>();

	/**
	 * The course as a classic-engine user has it: only the classic seed's chapters (the new engine's
	 * 7xxx chapters of the same course would double 第一章's title, join the report's unit list and
	 * bring the seeded wrong answer into the wrong book).
	 */
	@Before
	public void classicChaptersOnly() {
		SelectUnitAct.getUnits().clear(); // as in a new process: no units of an earlier screen that was never destroyed
		for (JsonObject unit : backend.findAll("units", "courseid", "1101")) {
			if (unit.get("unitid").getAsInt() / 1000 == 7) {
				backend.table("units").remove(unit);
			}
		}
	}

	/** Stops the practices' study-log timers (a real thread each), which would outlive the test. */
	@After
	public void stopStudyLogs() {
		for (QuestionAct q : practices) {
			((LogCollector) ReflectionHelpers.getField(q, "answerUploader")).stopPeriodic();
		}
	}

	/** Signs in, then stands for a start without MainAct (classic engine) and opens the home module. */
	private SelectUnitAct openModule(String title) throws Exception {
		MainAct.menuPending = false;
		main = signIn();
		MainAct.initialized = false;
		waitForText(main, title);
		// the modules open once the first course's check is taken in
		waitForRequest("checksupplement_v2", 1);
		final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.homegGridView);
		for (int i = 0; i < grid.getCount(); i++) {
			if (title.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("itemText"))) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		return follow(main, SelectUnitAct.class);
	}

	/** Waits until the activity shows a text starting with this, letting the app's clock run (layout passes, delayed loads). */
	private void see(final Activity activity, final String text) throws Exception {
		waitUntil(() -> {
			advance(20);
			for (String shown : texts(activity.getWindow().getDecorView())) {
				if (shown.startsWith(text)) {
					return true;
				}
			}
			return false;
		});
	}

	private QuestionAct startUnit(SelectUnitAct select, int pos) throws Exception {
		final ListView list = (ListView) select.findViewById(R.id.list_unit);
		waitUntil(() -> list.getCount() > 0);
		list.performItemClick(list.getChildAt(pos), pos, pos);
		QuestionAct q = next(select, QuestionAct.class);
		// the system's task list (empty under Robolectric): the practice is the app's top activity
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = q.getComponentName();
		shadowOf((ActivityManager) q.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		return q;
	}

	/** The option row of a question page (its answer fragment's options, A = 0). */
	private static View option(QuestionAct q, int page, int option) {
		for (Fragment f : q.getSupportFragmentManager().getFragments()) {
			if (f instanceof QuestionFragment && ((QuestionFragment) f).index == page) {
				View answer = f.getChildFragmentManager().findFragmentById(R.id.lyt_title_option).getView();
				View root = answer.findViewById(R.id.question_option_root);
				return option < 0 ? answer : ((ViewGroup) (root != null ? root : answer.findViewById(R.id.page_option_root))).getChildAt(option);
			}
		}
		throw new AssertionError("no page " + page);
	}

	/** Starts the activity's next intent (as the host does), once it is there. */
	private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		advance(100);
		T next = follow(from, type);
		if (next instanceof QuestionAct) {
			practices.add((QuestionAct) next);
		}
		return next;
	}

	/** Hands a finished activity's result back to the one that started it. */
	private static void returnResult(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Answers the unit's three questions (page 2 by the answer sheet): right, wrong, subjective. */
	private void answerUnitOne(QuestionAct q) throws Exception {
		see(q, "资金时间价值的实质是什么？");
		option(q, 0, 0).performClick();
		waitForRequest("saveanswerinfo", 1);
		q.findViewById(R.id.title_select_question_btn).performClick();
		advance(100);
		AdapterView<?> sheet = (AdapterView<?>) q.findViewById(R.id.select_grid_view);
		sheet.performItemClick(null, 1, 2);
		advance(100);
		assertEquals(1, q.getCurrentIndex());
		option(q, 1, 0).performClick();
		option(q, 1, 1).performClick();
		option(q, 1, -1).findViewById(R.id.page_submit).performClick();
		waitForRequest("saveanswerinfo", 2);
		((ViewPager) q.findViewById(R.id.view_pager_question)).setCurrentItem(2);
		see(q, "简述名义利率与有效利率的区别。");
		View subjective = option(q, 2, -1);
		((EditText) subjective.findViewById(R.id.subjective_answer_edit)).setText("有效利率计入复利");
		subjective.findViewById(R.id.btn_submit_answer).performClick();
		waitForRequest("saveanswerinfo", 3);
	}

	/** Hands the answered unit in by Back, skips scoring the subjective question, and opens the report. */
	private ReportAct handIn(QuestionAct q) throws Exception {
		q.onBackPressed();
		waitForDialog("您即将退出本次学习？");
		clickInDialog("已经完成");
		ScoreSubjectAct score = next(q, ScoreSubjectAct.class);
		score.findViewById(R.id.score_next).performClick();
		returnResult(score, q);
		return next(q, ReportAct.class);
	}

	/** Clicks the item with the text in the popup window shown last. */
	private static void clickInPopup(String text) {
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.home_list_view);
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** Clicks the button with the text in the dialog shown last. */
	private static void clickInDialog(String text) {
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	private static boolean clickText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick() || true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The stand-in's row of a table for the question, or null. */
	private JsonObject rowOf(String table, String qid) {
		return backend.find(table, "qid", qid);
	}

	/** Waits until the app has sent the endpoint (count times in all). */
	private void waitForRequest(final String endpoint, final int count) throws Exception {
		waitUntil(() -> sent(endpoint) >= count);
	}

	private int sent(String endpoint) {
		int n = 0;
		for (Map<String, String> r : new ArrayList<Map<String, String>>(backend.requests)) {
			n += endpoint.equals(r.get("@endpoint")) ? 1 : 0;
		}
		return n;
	}

	private JsonObject paper(String paperid) {
		return backend.find("papersnew", "paperid", paperid);
	}

	/** The stand-in's row of the paper's answer to the question. */
	private JsonObject answer(String paperid, String qid) {
		for (JsonObject row : backend.findAll("answersnew", "paperid", paperid)) {
			if (row.get("qid").getAsString().equals(qid)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void handInScoreTheSubjectiveQuestionReadTheReportAndGoOn() throws Exception {
		SelectUnitAct select = openModule("智能刷题");
		QuestionAct q = startUnit(select, 0);
		answerUnitOne(q);
		assertEquals("1", answer("6501", "6101").get("isright").getAsString());
		assertEquals("2", answer("6501", "6102").get("isright").getAsString());

		q.onBackPressed();
		waitForDialog("您即将退出本次学习？");
		clickInDialog("已经完成");
		ScoreSubjectAct score = next(q, ScoreSubjectAct.class);
		assertEquals("5", ((TextView) score.findViewById(R.id.score)).getText().toString());
		EditText input = (EditText) score.findViewById(R.id.score_edit_text);
		input.setText("6");
		score.findViewById(R.id.score_save).performClick();
		waitForDialog("输入的分值过大");
		clickInDialog("确定");
		input.setText("4");
		score.findViewById(R.id.score_save).performClick();
		waitUntil(score::isFinishing);
		assertEquals(4.0, answer("6501", "6103").get("score").getAsDouble(), 0);
		returnResult(score, q);

		ReportAct report = next(q, ReportAct.class);
		see(report, "答对1道 错误2道");
		assertEquals("1", paper("6501").get("state").getAsString());
		// go on with the next unit: back through the practice to the unit list, which starts it
		ListView units = (ListView) report.findViewById(R.id.listView_activity_question_report);
		assertEquals(1, units.getCount());
		assertEquals("第二章 财务分析", ((Unit) units.getItemAtPosition(0)).getTitle());
		units.performItemClick(null, 0, 0);
		returnResult(report, q);
		returnResult(q, select);
		QuestionAct second = next(select, QuestionAct.class);
		see(second, "流动比率等于什么？");
	}

	@Test
	public void reviewWrongAnswersAndKeepANote() throws Exception {
		SelectUnitAct select = openModule("智能刷题");
		QuestionAct q = startUnit(select, 0);
		answerUnitOne(q);
		ReportAct report = handIn(q);
		see(report, "答对1道 错误2道");

		// wrong only: the multiple choice first, with the right and the user's answers
		report.findViewById(R.id.view_error_explain).performClick();
		SolutionAct solution = next(report, SolutionAct.class);
		see(solution, "正确答案是：A,B,C，您的答案是：A,B，很遗憾，回答错误，作答用时");
		ViewPager pages = (ViewPager) solution.findViewById(R.id.view_pager_solution);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(0, pages.getCurrentItem());

		// a note through the note editor, kept by the server and shown on the page
		SolutionFragment page = (SolutionFragment) ((FragmentListPagerAdapter) pages.getAdapter()).getItem(0);
		page.getView().findViewById(R.id.btn_edit_note).performClick();
		NoteEditAct note = next(solution, NoteEditAct.class);
		assertEquals("a new note starts empty", "", ((EditText) note.findViewById(R.id.edit_text)).getText().toString());
		((EditText) note.findViewById(R.id.edit_text)).setText("多选题少选不得分");
		note.findViewById(R.id.title_bar_ok_btn).performClick();
		waitForDialog("保存成功");
		clickInDialog("确定");
		assertEquals("多选题少选不得分", rowOf("notes", "6102").get("content").getAsString());
		returnResult(note, solution);
		assertTrue(texts(page.getView()).contains("多选题少选不得分"));

		// all questions; leaving the report ends the learning of the unit
		solution.onBackPressed();
		report.findViewById(R.id.view_all_explain).performClick();
		SolutionAct all = next(report, SolutionAct.class);
		see(all, "正确答案是：A，恭喜您，回答正确，作答用时");
		report.onBackPressed();
		waitUntil(() -> backend.find("studytime", "unitid", "6001") != null);
	}

	@Test
	public void suspendFromTheAnswerSheetAndImportTheLastRecord() throws Exception {
		SelectUnitAct select = openModule("智能刷题");
		QuestionAct q = startUnit(select, 0);
		see(q, "资金时间价值的实质是什么？");
		option(q, 0, 2).performClick();
		waitForRequest("saveanswerinfo", 1);
		q.findViewById(R.id.title_select_question_btn).performClick();
		advance(100);
		q.findViewById(R.id.btn_handinpaper_continue).performClick();
		waitForDialog("确定下次继续学习吗？");
		clickInDialog("确定");
		waitUntil(q::isFinishing);
		assertEquals("2", paper("6501").get("state").getAsString());

		// the unit again: accepting the last record restores the answer; declining it starts a new paper
		QuestionAct again = startUnitAndAnswerImport(select, "确定");
		see(again, "资金时间价值的实质是什么？");
		assertEquals("6501", App.getInstance().testPaper.getPaperId());
		assertTrue(option(again, 0, 2).isSelected());
		startUnitAndAnswerImport(select, "取消");
		assertEquals("6502", App.getInstance().testPaper.getPaperId());
	}

	private QuestionAct startUnitAndAnswerImport(SelectUnitAct select, String button) throws Exception {
		Thread.sleep(900); // the app takes taps within 800 ms (wall clock) for a double click
		ListView list = (ListView) select.findViewById(R.id.list_unit);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForDialog("是否导入最近一次的学习记录？");
		clickInDialog(button);
		return next(select, QuestionAct.class);
	}

	@Test
	public void wrongBookFavouritesAndNotes() throws Exception {
		// a wrong and collected answer, then out of the practice halfway
		SelectUnitAct select = openModule("智能刷题");
		QuestionAct q = startUnit(select, 0);
		see(q, "资金时间价值的实质是什么？");
		option(q, 0, 1).performClick();
		waitForRequest("saveanswerinfo", 1);
		((CheckBox) q.findViewById(R.id.title_collect_btn)).performClick();
		waitForDialog("收藏试题成功");
		clickInDialog("确定");
		q.onBackPressed();
		waitForDialog("您即将退出本次学习？");
		clickInDialog("中途退出");
		assertTrue(q.isFinishing());

		select.finish();

		// the wrong book from the personal centre: practise it and take the question out
		main.findViewById(R.id.lbl_person_center).performClick();
		advance(100);
		main.findViewById(R.id.error_collect_note_personal_center).performClick();
		SelectUnitAct wrong = next(main, SelectUnitAct.class);
		see(wrong, "第一章 资金时间价值");
		see(wrong, "1道");
		QuestionAct w = startUnit(wrong, 0);
		see(w, "资金时间价值的实质是什么？");
		// the question menu: 考点精解 explains the question's knowledge point, 移除错题 takes the question out
		w.findViewById(R.id.btn_question_menu).performClick();
		clickInPopup("考点精解");
		see(next(w, KnowledgePointAct.class), "资金在周转使用中随时间推移而产生的增值");
		w.findViewById(R.id.btn_question_menu).performClick();
		clickInPopup("移除错题");
		waitForDialog("已经将本题从错题库中移除");
		assertNull(rowOf("incorrectnew", "6101"));
		assertTrue(w.isFinishing());

		// the same screen's filter switches to the favourites: the collected question's unit
		wrong.findViewById(R.id.title_home_action).performClick();
		TextView collect = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.act_error_collect_note_collect_popwindow);
		final ListView list = (ListView) wrong.findViewById(R.id.list_unit);
		final Object before = list.getItemAtPosition(0);
		collect.performClick();
		see(wrong, "收藏");
		waitUntil(() -> list.getItemAtPosition(0) != before);
		assertEquals("第一章 资金时间价值", ((Unit) list.getItemAtPosition(0)).getTitle());
		// back to the wrong book, now empty: the message, and the screen stays for the filter
		wrong.findViewById(R.id.title_home_action).performClick();
		((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.act_error_collect_note_error_popwindow)).performClick();
		waitForDialog("暂无试题");
		clickInDialog("确定");
		assertFalse(wrong.isFinishing());

		// notes from the home menu: none yet, so the empty picture
		wrong.finish();
		main.findViewById(R.id.btn_home_menu).performClick();
		clickInPopup("我的笔记");
		SelectUnitAct notes = next(main, SelectUnitAct.class);
		ImageView empty = (ImageView) notes.findViewById(R.id.select_unit_no_data_img);
		waitUntil(() -> empty.getDrawable() != null && shadowOf(empty.getDrawable()).getCreatedFromResId() == R.drawable.note_none);
		assertEquals(0, ((ListView) notes.findViewById(R.id.list_unit)).getCount());
	}

	@Test
	public void answerCollectPauseAndHeartbeatsInAUnit() throws Exception {
		SelectUnitAct select = openModule("智能刷题");
		see(select, "第一章 资金时间价值");
		assertFalse("a unit without questions is left out", texts(select.getWindow().getDecorView()).contains("第三章 成本估算"));
		QuestionAct q = startUnit(select, 0);
		assertTrue("first use shows the guide", ShadowDialog.getLatestDialog() instanceof GuideDialog);
		see(q, "资金时间价值的实质是什么？");

		// a wrong answer: the server judges it from its data and puts it in the wrong book
		option(q, 0, 1).performClick();
		waitUntil(() -> rowOf("incorrectnew", "6101") != null);
		assertEquals("2", answer("6501", "6101").get("isright").getAsString());
		// the saved answer moves the screen on to the next question
		waitUntil(() -> q.getCurrentIndex() == 1);
		see(q, "影响资金时间价值的因素有哪些？");

		// collect, then pause: the clock stops until the pause overlay is closed
		((CheckBox) q.findViewById(R.id.title_collect_btn)).performClick();
		waitForDialog("收藏试题成功");
		clickInDialog("确定");
		assertNotNull(rowOf("collectnew", "6102"));
		// a question further on, collected before it is answered: the next answer still goes to the question shown
		ViewPager pager = (ViewPager) q.findViewById(R.id.view_pager_question);
		pager.setCurrentItem(2);
		see(q, "简述名义利率与有效利率的区别。");
		((CheckBox) q.findViewById(R.id.title_collect_btn)).performClick();
		waitForDialog("收藏试题成功");
		clickInDialog("确定");
		pager.setCurrentItem(1);
		option(q, 1, 0).performClick();
		option(q, 1, -1).findViewById(R.id.page_submit).performClick();
		waitUntil(() -> answer("6501", "6102") != null);
		q.findViewById(R.id.lyt_time).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof PauseDialog);
		TextView clock = (TextView) q.findViewById(R.id.lbl_time);
		String paused = clock.getText().toString();
		advance(5000);
		assertEquals(paused, clock.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		advance(3000);
		assertNotEquals(paused, clock.getText().toString());

		// heartbeats every 60 s; when the account studies from another session, the practice ends
		advance(60000);
		waitForRequest("setremainder", 1);
		assertEquals("6101", backend.find("studylogs", "action", "shuati").get("questionid").getAsString());
		waitUntil(() -> backend.find("online", "uid", "1001") != null);
		Map<String, String> other = new HashMap<String, String>();
		other.put("sessionid", backend.newSession("1001"));
		assertEquals(0, backend.call("setonline", other).get("errcode").getAsInt());
		advance(60000);
		waitForDialog("您的账号在其他地方登录学习，您将被迫退出");
		clickInDialog("确定");
		assertTrue(q.isFinishing());
	}
}
