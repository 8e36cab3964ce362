/*
 * Tests the questions that users ask about an exam question, and the replies to them, against the
 * test backend. openAskAnswer builds a one-question TestPaper in the App singleton and opens 有问必答
 * from QuestionMenuPopup, which reads the current question from that paper. Tests then ask, reply
 * or page through my questions, and check both the screen texts and the comments and replies
 * tables and the requests the backend logged. Seeded comment 8001 is on question 8001 and has one
 * reply. Seeded comment 8002 is the signed-in user's own question on another question.
 */
package cn.selvenor.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.selvenor.App;
import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.account.CommentDeatilAct;
import cn.selvenor.domain.Comment;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.Reply;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.main.MainAct;
import cn.selvenor.pc.MyCommentAct;
import cn.selvenor.view.QuestionMenuPopup;

/** Questions and answers on a question: asking, replying, the thread, my questions, avatars. */
public class AskAnswerTest extends BackendTestCase {

	/** Signs in and opens 有问必答 from the question menu on seeded question 8001, as QuestionAct does. */
	private AskAnswerAct openAskAnswer() throws Exception {
		MainAct main = signIn();
		waitForText(main, "智能刷题");
		// The question fields set here are what a new question must carry on the backend: qid
		// 8001, unitid 8101 and the title.
		Question question = new Question();
		question.setqId("8001");
		question.setUnitId("8101");
		question.setTitle("资金时间价值的计算");
		List<Question> questions = new ArrayList<Question>();
		questions.add(question);
		// Replaces the app-wide paper, so later code in the same process sees this single
		// question.
		App.getInstance().testPaper = new TestPaper();
		App.getInstance().testPaper.setQuestionList(questions);
		QuestionMenuPopup menu = new QuestionMenuPopup(main, false, 0, "");
		clickItem((ListView) menu.getContentView().findViewById(R.id.home_list_view), "有问必答");
		AskAnswerAct ask = follow(main, AskAnswerAct.class);
		// The author's name proves the question's comments have loaded.
		waitForText(ask, "学霸老李");
		return ask;
	}

	/**
	 * Finds a row by the String.valueOf of its item and clicks it with no view; a missing label
	 * fails the test with AssertionError instead of clicking nothing.
	 */
	private static void clickItem(ListView list, String label) {
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	private List<Map<String, String>> requests(String endpoint) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		// Iterates over a copy, so requests logged while the loop runs cannot disturb it.
		for (Map<String, String> r : new ArrayList<Map<String, String>>(backend.requests)) {
			if (endpoint.equals(r.get("@endpoint"))) {
				found.add(r);
			}
		}
		return found;
	}

	private void askQuestion(AskAnswerAct ask, String text) {
		// Opens the input first; the text and the ok button are only used afterwards.
		ask.findViewById(R.id.ask_question_btn).performClick();
		((EditText) ask.findViewById(R.id.question_edit_text)).setText(text);
		ask.findViewById(R.id.title_bar_ok_btn).performClick();
	}

	private static void confirmDialog() {
		// Confirms the app's own dialog layout by its dialog_button_confirm button.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
	}

	@Test
	public void askingOnAQuestionListsItsCommentsWithAvatarsAndThenTheNewQuestion() throws Exception {
		final AskAnswerAct ask = openAskAnswer();
		List<String> shown = texts(ask.getWindow().getDecorView());
		// A question's text is shown after two full-width spaces, and a reply is shown as
		// name:text.
		assertTrue(shown.contains("　　终值怎么算？"));
		assertTrue(shown.contains("小明:F=P(1+i)^n"));
		assertTrue(shown.contains("2026-05-01 09:30"));
		// Comment 8002 is on another question, so it must not appear here.
		assertFalse(shown.contains("实际利率为什么更高？"));
		// the author's avatar comes from the stand-in server
		final ListView list = (ListView) ask.findViewById(R.id.listView);
		// The avatar loads asynchronously through the backend's genpic endpoint, so the first
		// row's image is polled until it has a drawable.
		waitUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.userphoto)).getDrawable() != null);
		assertTrue(requests("genpic").size() > 0);

		askQuestion(ask, "我也想问：年金终值呢？");
		waitForText(ask, "　　我也想问：年金终值呢？");
		// The new row must carry the user's uid and the question's id, unit and title from the
		// TestPaper.
		JsonObject row = backend.find("comments", "content", "我也想问：年金终值呢？");
		assertEquals("1001", row.get("uid").getAsString());
		assertEquals("8001", row.get("qid").getAsString());
		assertEquals("8101", row.get("unitid").getAsString());
		assertEquals("资金时间价值的计算", row.get("questiontitle").getAsString());
	}

	@Test
	public void askingRefusesEmptyTextAndCutsOverLongTextTo1000() throws Exception {
		AskAnswerAct ask = openAskAnswer();
		// Whitespace alone is refused before any pushcomment request is sent.
		askQuestion(ask, "   ");
		waitForDialog("内容不能为空");
		assertTrue(requests("pushcomment").isEmpty());
		confirmDialog();

		StringBuilder longText = new StringBuilder();
		// 1200 digits (0–9 repeating), so it can be checked where the text is cut.
		for (int i = 0; i < 1200; i++) {
			longText.append(i % 10);
		}
		askQuestion(ask, longText.toString());
		waitUntil(() -> requests("pushcomment").size() == 1);
		// Only the first 1000 characters are sent and shown.
		assertEquals(1000, requests("pushcomment").get(0).get("content").length());
		waitForText(ask, "　　" + longText.substring(0, 1000));
	}

	@Test
	public void aReplyShowsUnderTheCommentAndInItsThread() throws Exception {
		AskAnswerAct ask = openAskAnswer();
		ListView list = (ListView) ask.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		CommentDeatilAct detail = follow(ask, CommentDeatilAct.class);
		waitForText(detail, "2楼");
		detail.findViewById(R.id.reply_replyLL).performClick();
		CommentReplyAct reply = follow(detail, CommentReplyAct.class);
		// The input's hint names the person being replied to.
		assertEquals("@小明", ((EditText) reply.findViewById(R.id.reply_edit_text)).getHint().toString());

		// Sending with the input empty must be refused before any pushcommentreply request.
		reply.findViewById(R.id.title_bar_ok_btn).performClick();
		waitForDialog("内容不能为空");
		assertTrue(requests("pushcommentreply").isEmpty());
		confirmDialog();

		((EditText) reply.findViewById(R.id.reply_edit_text)).setText("先算复利系数");
		reply.findViewById(R.id.title_bar_ok_btn).performClick();
		waitForDialog("回复成功");
		confirmDialog();
		// Confirming the success dialog closes the reply screen.
		assertTrue(reply.isFinishing());
		JsonObject row = backend.find("replies", "content", "先算复利系数");
		assertEquals("8001", row.get("commentid").getAsString());
		assertEquals("1001", row.get("uid").getAsString());

		// Robolectric does not pass the reply screen's result back, so it is delivered by hand as
		// RESULT_OK.
		shadowOf(detail).receiveResult(new Intent(detail, CommentReplyAct.class), Activity.RESULT_OK,
				shadowOf(reply).getResultIntent());
		waitForText(detail, "先算复利系数");
		// The thread grows from 2 floors to 3.
		assertTrue(texts(detail.getWindow().getDecorView()).contains("3楼"));
		// the new row is the signed-in user's, not the comment author's
		ListView replies = (ListView) detail.findViewById(R.id.reply);
		assertTrue(texts(replies.getChildAt(1)).contains("小明"));
		assertFalse(texts(replies.getChildAt(1)).contains("学霸老李"));
		// The new row's photo is the signed-in account's icon.
		assertEquals(App.getAccount(detail).getIcon(), ((Reply) replies.getItemAtPosition(1)).reply_userphoto);

		// the whole thread, as AskAnswerDetailAct shows it from the comment CommentDeatilAct handed on
		AskAnswerDetailAct thread = Robolectric.buildActivity(AskAnswerDetailAct.class,
				new Intent(RuntimeEnvironment.getApplication(), AskAnswerDetailAct.class)).setup().get();
		List<String> shown = texts(thread.getWindow().getDecorView());
		assertTrue(shown.contains("学霸老李"));
		assertTrue(shown.contains("终值怎么算？"));
		assertTrue(shown.contains("F=P(1+i)^n"));
		assertTrue(shown.contains("先算复利系数"));
		final ListView rows = (ListView) thread.findViewById(R.id.aad_listView);
		// The thread's avatars also load asynchronously.
		waitUntil(() -> ((ImageView) rows.getChildAt(0).findViewById(R.id.userphoto)).getDrawable() != null);

		// the list shows the reply the server kept
		ask.onResume();
		waitForText(ask, "小明:先算复利系数");
	}

	@Test
	public void aReplyToACommentThatIsGoneShowsTheServersMessage() throws Exception {
		AskAnswerAct ask = openAskAnswer();
		ListView list = (ListView) ask.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		CommentDeatilAct detail = follow(ask, CommentDeatilAct.class);
		waitForText(detail, "2楼");
		detail.findViewById(R.id.reply_replyLL).performClick();
		CommentReplyAct reply = follow(detail, CommentReplyAct.class);
		// The comment is deleted after the reply screen opened, so only the server can refuse the
		// reply.
		backend.table("comments").remove(backend.find("comments", "commentid", "8001"));
		((EditText) reply.findViewById(R.id.reply_edit_text)).setText("还在吗");
		reply.findViewById(R.id.title_bar_ok_btn).performClick();
		waitForDialog("该提问不存在");
		// On refusal the reply screen stays open and no row is written.
		assertFalse(reply.isFinishing());
		assertTrue(backend.findAll("replies", "content", "还在吗").isEmpty());
	}

	@Test
	public void myQuestionsFromTheHomeMenuLoadPageByPageAndOpenTheDetail() throws Exception {
		for (int i = 0; i < 11; i++) {
			// Eleven copies of the user's question 8002, with ids 8100–8110, give the user 12
			// questions in all.
			JsonObject c = backend.find("comments", "commentid", "8002").deepCopy();
			c.addProperty("commentid", String.valueOf(8100 + i));
			c.addProperty("content", "第" + i + "问");
			backend.table("comments").add(c);
		}
		MainAct main = signIn();
		waitForText(main, "智能刷题");
		main.findViewById(R.id.btn_home_menu).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		clickItem((ListView) popup.getContentView().findViewById(R.id.home_list_view), "我的提问");
		final MyCommentAct mine = follow(main, MyCommentAct.class);
		final ListView list = (ListView) mine.findViewById(R.id.list_order);
		// header + 10 rows of page 1 + footer
		waitUntil(() -> list.getAdapter().getCount() == 12);
		assertEquals("1", requests("mycomment").get(0).get("pageindex"));

		// load more: the footer asks for page 2, which holds the first question asked
		View footer = list.getAdapter().getView(11, null, list);
		// The footer's click requests page 2, whose 2 questions bring the count to 14.
		footer.performClick();
		waitUntil(() -> list.getAdapter().getCount() == 14);
		assertEquals("2", requests("mycomment").get(requests("mycomment").size() - 1).get("pageindex"));

		int first = -1;
		// Skips the header at 0 and the footer at the end; the last match is the position of 8002,
		// the first question asked.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			if ("8002".equals(((Comment) list.getAdapter().getItem(i)).commentid)) {
				first = i;
			}
		}
		list.performItemClick(null, first, first);
		CommentDeatilAct detail = follow(mine, CommentDeatilAct.class);
		List<String> shown = texts(detail.getWindow().getDecorView());
		// The detail shows the question's text and the title of the exam question it was asked on.
		assertTrue(shown.contains("实际利率为什么更高？"));
		assertTrue(shown.contains("名义利率与实际利率"));
	}
}
