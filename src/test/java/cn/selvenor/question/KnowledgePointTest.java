/*
 * Drives the knowledge-point screens against the test backend: each test signs in, starts or
 * follows activities by hand, and checks both the texts the screens show and the requests the
 * backend recorded, by endpoint and parameter. openUnit, openSection and openPoint chain into one
 * another, each clicking the first row and following the intent it starts. deliver carries a
 * finished child's result back to its parent so the parent's counts and marks reload. Explanations
 * are reached through QuestionMenuPopup after App's testPaper is seeded by hand. Content screens
 * opened through openPoint are kept in opened so the @After hook can stop their periodic senders.
 */
package cn.selvenor.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


import cn.selvenor.App;
import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.main.MainAct;
import cn.selvenor.pic.ImageControl;
import cn.selvenor.pic.ImageViewActivity;
import cn.selvenor.questionnew.QuestionActNew;
import cn.selvenor.view.QuestionMenuPopup;
import util.LogCollector;

/** Knowledge points: the module (units, sections, points, one point), explanations, the unit e-book, HTML pictures. */
public class KnowledgePointTest extends BackendTestCase {

	/**
	 * Collects every request recorded for one endpoint, oldest first. The loop runs over a copy of
	 * backend.requests, so it reads a fixed snapshot rather than the live list.
	 */
	private List<Map<String, String>> requests(String endpoint) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : new ArrayList<Map<String, String>>(backend.requests)) {
			if (endpoint.equals(r.get("@endpoint"))) {
				found.add(r);
			}
		}
		return found;
	}

	/**
	 * Returns the newest request for the endpoint. With none recorded, found.get(-1) throws
	 * IndexOutOfBoundsException, so callers use it only after a wait or an action that sent one.
	 */
	private Map<String, String> last(String endpoint) {
		List<Map<String, String>> found = requests(endpoint);
		return found.get(found.size() - 1);
	}

	/**
	 * Tests check membership with contains, which uses equals, so a text must match a shown string
	 * whole, not in part.
	 */
	private static List<String> shown(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** Hands the finished child's result back to the screen that started it, as the host does. */
	private static void deliver(Activity parent, Activity child) {
		// Accepts a child that has finished or has at least set a result intent. The request
		// intent handed to the parent is built fresh around the child's class instead of being
		// taken from the child.
		assertTrue(child.isFinishing() || shadowOf(child).getResultIntent() != null);
		shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** The module as HomeFragment.openModule starts it for learnType 17 (its grid leaves m17 out). */
	private KnowledgePointUnitSectionAct openUnit() throws Exception {
		// Starts the unit list directly with the extras the home screen would pass (LearnType as
		// the string "17"), waits for both chapters, then clicks row 0. Every helper below
		// therefore begins at 第一章.
		MainAct main = signIn();
		waitForText(main, "智能刷题");
		Intent intent = new Intent(main, KnowledgePointUnitAct.class).putExtra("title", "考点精解").putExtra("LearnType", "17");
		KnowledgePointUnitAct units = Robolectric.buildActivity(KnowledgePointUnitAct.class, intent).setup().get();
		waitForText(units, "第一章 资金时间价值");
		assertTrue(shown(units).contains("第二章 财务分析"));
		ListView list = (ListView) units.findViewById(R.id.list_unit);
		list.performItemClick(null, 0, 0);
		return follow(units, KnowledgePointUnitSectionAct.class);
	}

	/**
	 * Clicks the first section and returns only once its first point, 单利与复利, is on screen, so
	 * callers can use the list rows at once.
	 */
	private KnowledgeExaminationPointAct openSection(KnowledgePointUnitSectionAct section) throws Exception {
		((ListView) section.findViewById(R.id.list_unit)).performItemClick(null, 0, 0);
		KnowledgeExaminationPointAct points = follow(section, KnowledgeExaminationPointAct.class);
		waitForText(points, "单利与复利");
		return points;
	}

	/**
	 * Only content screens opened through openPoint are listed here; a screen started any other
	 * way keeps its sender running.
	 */
	private final List<KnowledgePointContentAct> opened = new ArrayList<KnowledgePointContentAct>();

	private KnowledgePointContentAct openPoint(KnowledgeExaminationPointAct points) throws Exception {
		((ListView) points.findViewById(R.id.list_unit)).performItemClick(null, 0, 0);
		KnowledgePointContentAct content = follow(points, KnowledgePointContentAct.class);
		opened.add(content);
		return content;
	}

	/** Stops the points' study-log heartbeats (a real thread each), which would outlive the test and count reads in the next. */
	@After
	public void stopStudyLogs() {
		// The sender sits in the private field "requester" and is read by reflection, so renaming
		// that field breaks this hook.
		for (KnowledgePointContentAct content : opened) {
			((LogCollector) ReflectionHelpers.getField(content, "requester")).stopPeriodic();
		}
	}

	@Test
	public void unitsSectionsAndPointsShowTheCountsAndMasteringAPointCountsBackUp() throws Exception {
		KnowledgePointUnitSectionAct section = openUnit();
		waitForText(section, "共3节");
		assertTrue(shown(section).contains("6个考点"));
		assertTrue(shown(section).contains("第一节 利息的计算"));
		assertTrue(shown(section).contains("掌握：1/3"));

		KnowledgeExaminationPointAct points = openSection(section);
		// The point list request must carry the node id of the section clicked in openSection.
		assertEquals("8111", last("getknowpointlist").get("nodeid"));
		List<String> rows = shown(points);
		assertTrue(rows.contains("已学习3次"));
		assertTrue(rows.contains("标记为\"难点\""));
		// 单利与复利 is not mastered yet: its cross marks it mastered
		ListView list = (ListView) points.findViewById(R.id.list_unit);
		// The cross on row 0 marks point 8201 as mastered: type 1 with typevalue 1, and the
		// backend's kpmarks row gets master 1.
		list.getChildAt(0).findViewById(R.id.itemExe_false).performClick();
		waitForDialog("已掌握");
		assertEquals("1", last("markknowpoint_v2").get("type"));
		assertEquals("1", last("markknowpoint_v2").get("typevalue"));
		assertEquals("1", backend.find("kpmarks", "kpid", "8201").get("master").getAsString());
		// a mark given on a point's own page keeps that count for the section
		KnowledgePointContentAct content = openPoint(points);
		content.findViewById(R.id.biaoji).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.title_important).performClick();
		waitForDialog("标记成功");
		content.finish();
		// Results must be delivered level by level: content to points here, then points to section
		// below. Only then does the section reload its count, moving 掌握 from 1/3 to 2/3.
		deliver(points, content);

		points.finish();
		deliver(section, points);
		waitForText(section, "掌握：2/3");
	}

	@Test
	public void aMarkTheServerRefusesChangesNothing() throws Exception {
		KnowledgeExaminationPointAct points = openSection(openUnit());
		// Deleting point 8201 from knowpoints before the click makes the backend refuse the mark.
		// The screen must then show no success dialog, leave result code 0 and keep the cross
		// visible.
		backend.table("knowpoints").remove(backend.find("knowpoints", "kpid", "8201"));
		ListView list = (ListView) points.findViewById(R.id.list_unit);
		list.getChildAt(0).findViewById(R.id.itemExe_false).performClick();
		waitUntil(() -> requests("markknowpoint_v2").size() == 1);
		// Once the single request is seen, the clock advances 500 ms so that any late dialog or
		// list change would already have appeared.
		advance(500);
		assertFalse(dialogTexts().contains("已掌握"));
		assertEquals(0, shadowOf(points).getResultCode());
		assertEquals(android.view.View.VISIBLE, list.getChildAt(0).findViewById(R.id.itemExe_false).getVisibility());
	}

	@Test
	public void aPointShowsItsHtmlTakesAMarkBackToTheListAndReadsInNightMode() throws Exception {
		KnowledgePointUnitSectionAct section = openUnit();
		KnowledgeExaminationPointAct points = openSection(section);
		KnowledgePointContentAct content = openPoint(points);
		List<String> shown = shown(content);
		assertTrue(shown.contains("单利与复利"));
		assertTrue(shown.contains("已学习0次"));
		assertTrue(shown.contains("1"));
		assertTrue(shown.contains("3"));
		assertTrue(shown.contains("复利就是利滚利"));
		// the study log's heartbeat names the point (screens left by earlier tests may still send their own logs)
		waitUntil(() -> requests("CollectLog").stream().anyMatch(r -> r.get("content").contains("kaodianjingjie")));
		assertTrue(requests("CollectLog").stream().anyMatch(r -> r.get("content").contains("kaodianjingjie") && r.get("content").contains("8201")));

		content.findViewById(R.id.biaoji).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.title_important).performClick();
		waitForDialog("标记成功");
		assertEquals("标记为\"重点\"", ((TextView) content.findViewById(R.id.knowledhold)).getText().toString());
		assertEquals("2", last("markknowpoint_v2").get("type"));
		assertEquals("1", backend.find("kpmarks", "kpid", "8201").get("sign").getAsString());
		content.finish();
		deliver(points, content);
		waitForText(points, "标记为\"重点\"");
		// the read is counted: the section's points, loaded again, show it
		waitForText(openSection(section), "已学习1次");

		// reading settings, under the app's 大号字体 (level 3 of 设置 → 字体大小): the reader keeps its own
		// size (16 sp until chosen), and choosing one leaves the app's level alone
		PreferenceManager.getDefaultSharedPreferences(points).edit().putInt("textSize", 3).commit();
		KnowledgePointContentAct again = openPoint(points);
		float sp = again.getResources().getDisplayMetrics().scaledDensity;
		// getTextSize returns pixels; dividing by scaledDensity gives sp. Reading 16 here, with
		// the app level at 3, shows the reader's own default applies.
		assertEquals(16f, ((TextView) again.findViewById(R.id.content)).getTextSize() / sp, 0.01);
		again.findViewById(R.id.yuedu).performClick();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((android.widget.CheckBox) popup.getContentView().findViewById(R.id.night_switch)).setChecked(true);
		assertEquals(Color.WHITE, ((TextView) again.findViewById(R.id.content)).getCurrentTextColor());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(again).getBoolean("isnight", false));
		// Choosing this size in the reading popup raises the content to 18 sp, while the shared
		// textSize preference still reads 3.
		popup.getContentView().findViewById(R.id.bkw_point_bigwhitei).performClick();
		assertEquals(18f, ((TextView) again.findViewById(R.id.content)).getTextSize() / sp, 0.01);
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(again).getInt("textSize", 0));
	}

	@Test
	public void startTestPractiseAndWrongQuestionsLoadTheirPapers() throws Exception {
		KnowledgePointUnitSectionAct section = openUnit();
		waitForText(section, "共3节");
		section.findViewById(R.id.text_unit_test).performClick();
		// The unit test asks getlastpaper for unit 8101, then loadnewpaper with type 31. The
		// practice started carries learnType 31 and a three-question paper.
		waitUntil(() -> !requests("loadnewpaper").isEmpty());
		assertEquals("8101", last("getlastpaper").get("unitid"));
		assertEquals("31", last("loadnewpaper").get("type"));
		Intent test = waitForStart(section);
		assertEquals("31", test.getStringExtra("learnType"));
		assertEquals(3, App.getInstance().testPaperNew.getQuestionList().size());
		assertEquals(8101, (int) App.getInstance().unit.getUnitid());

		KnowledgePointContentAct content = openPoint(openSection(section));
		content.findViewById(R.id.shuati).performClick();
		Intent practice = waitForStart(content);
		assertEquals("17", practice.getStringExtra("learnType"));
		assertEquals("8201", last("loadnewpaper").get("kpid"));
		assertEquals(2, App.getInstance().testPaperNew.getQuestionList().size());

		content.findViewById(R.id.cuoti).performClick();
		Intent wrong = waitForStart(content);
		assertEquals("7", wrong.getStringExtra("learnType"));
		assertEquals("8002", App.getInstance().testPaperNew.getQuestionList().get(0).getQid());

		// a point without questions
		backend.table("questionsnew").remove(backend.find("questionsnew", "qid", "8001"));
		backend.table("questionsnew").remove(backend.find("questionsnew", "qid", "8003"));
		content.findViewById(R.id.shuati).performClick();
		waitForDialog("当前章节暂无试题");
	}

	/**
	 * Polls getNextStartedActivity inside the lambda and keeps each result in a one-element array,
	 * because a lambda cannot assign a local. Each poll takes the intent off the shadow's queue,
	 * so one call consumes one start. Every start checked here must open QuestionActNew.
	 */
	private Intent waitForStart(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(QuestionActNew.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Opens 考点精解 from the question menu (as QuestionAct does) on a question of the knowledge point code given. */
	private MainAct openExplanationMenu(String code) throws Exception {
		MainAct main = signIn();
		waitForText(main, "智能刷题");
		// Builds a one-question paper for unit 8101 with e-book unit 8301. An empty code also
		// empties zhishidian, which is the case that leads to the unit e-book instead of an
		// explanation.
		Question question = new Question();
		question.setqId("8001");
		question.setUnitId("8101");
		question.setZhishidian(code.isEmpty() ? "" : "单利与复利");
		question.setKnowcontent(code);
		List<Question> questions = new ArrayList<Question>();
		questions.add(question);
		App.getInstance().testPaper = new TestPaper();
		App.getInstance().testPaper.setQuestionList(questions);
		App.getInstance().testPaper.setEbookunitid("8301");
		QuestionMenuPopup menu = new QuestionMenuPopup(main, false, 0, "");
		ListView items = (ListView) menu.getContentView().findViewById(R.id.home_list_view);
		// The loop clicks every row titled 考点精解 and does not stop at the first.
		for (int i = 0; i < items.getCount(); i++) {
			if ("考点精解".equals(items.getItemAtPosition(i))) {
				items.performItemClick(null, i, i);
			}
		}
		return main;
	}

	@Test
	public void anExplanationShowsItsPictureWhichOpensZoomedAndDragged() throws Exception {
		MainAct main = openExplanationMenu("KP8204");
		final KnowledgePointAct explanation = follow(main, KnowledgePointAct.class);
		waitUntil(() -> !requests("getknowpointbycode_v2").isEmpty());
		assertEquals("KP8204", last("getknowpointbycode_v2").get("knowpointcode"));
		final TextView content = (TextView) explanation.findViewById(R.id.content);
		// the picture is fetched from the server and drawn in place
		waitUntil(() -> content.getText() instanceof Spanned
				&& ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length == 1
				&& ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0].getDrawable() instanceof BitmapDrawable);
		assertTrue(content.getText().toString().startsWith("资产=负债＋所有者权益"));
		// the stand-in's picture for this point is 120 x 60
		ImageSpan picture = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0];
		assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		ClickableSpan tap = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0];
		tap.onClick(content);
		ImageViewActivity viewer = follow(explanation, ImageViewActivity.class);
		// Window focus is given by hand before any touch event is sent to the viewer.
		viewer.onWindowFocusChanged(true);
		ImageControl image = (ImageControl) viewer.findViewById(R.id.common_imageview_imageControl1);
		assertNotNull(image.getDrawable());
		float[] before = values(image);
		long t = SystemClock.uptimeMillis() + 1000;
		// Two ACTION_DOWN events at the same point 100 ms apart act as a double tap and must raise
		// MSCALE_X. The down at t+1000 followed by a move 40 px left (100 to 60) must then lower
		// MTRANS_X, a drag.
		viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		viewer.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
		float[] zoomed = values(image);
		assertTrue(zoomed[Matrix.MSCALE_X] > before[Matrix.MSCALE_X]);
		viewer.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_DOWN, 100, 100, 0));
		viewer.onTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, 60, 100, 0));
		assertTrue(values(image)[Matrix.MTRANS_X] < zoomed[Matrix.MTRANS_X]);
		viewer.findViewById(R.id.btn_img_close).performClick();
		assertTrue(viewer.isFinishing());
	}

	/**
	 * Copies the image matrix into nine floats, read by the Matrix index constants such as
	 * MSCALE_X and MTRANS_X.
	 */
	private static float[] values(ImageControl image) {
		float[] v = new float[9];
		image.getImageMatrix().getValues(v);
		return v;
	}

	@Test
	public void anExplanationWithoutContentSaysSo() throws Exception {
		// Point code KP8203 has no content on the backend, so the explanation screen must report
		// it in the 知识点内容为空 dialog.
		MainAct main = openExplanationMenu("KP8203");
		follow(main, KnowledgePointAct.class);
		waitForDialog("知识点内容为空");
	}

	@Test
	public void aQuestionWithoutAPointOpensTheUnitEbookNodeByNode() throws Exception {
		// With an empty code the menu opens the e-book for unit 8301 instead. The first click on
		// row 0 expands a node to show 复利; the second click on row 0 opens that leaf's text.
		MainAct main = openExplanationMenu("");
		UnitKnowledgePointAct ebook = follow(main, UnitKnowledgePointAct.class);
		waitForText(ebook, "第一节 利息的计算");
		assertEquals("8301", last("getebooknode").get("ebookunitid"));
		assertFalse(shown(ebook).contains("【NULL】"));
		ListView list = (ListView) ebook.findViewById(R.id.list_exam);
		list.performItemClick(null, 0, 0);
		waitForText(ebook, "复利");
		list.performItemClick(null, 0, 0);
		UnitEbookAct leaf = follow(ebook, UnitEbookAct.class);
		String text = ((TextView) leaf.findViewById(R.id.lbl_ebook)).getText().toString();
		assertTrue(text, text.contains("单利只对本金计息"));
		assertTrue(shown(leaf).contains("单利"));
	}
}
