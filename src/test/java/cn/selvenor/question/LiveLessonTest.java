/*
 * Robolectric tests that drive the live-course screens: a public course from the home screen's
 * live tab, the live course home it leads to, and the chat room. They run against a backend fake.
 * Each test edits the fake's tables (livesessions, mycourse, users) before the screens open,
 * because the screens read that data when they load. openPublicCourse signs in and opens a course
 * row, and openLiveHome continues from that course's first ad row. Each helper gives the player's
 * video view a surface before any test waits for playback. Chat rooms that the tests build
 * themselves are collected so the @After method can pause them.
 */
package cn.selvenor.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ExpandableListView;
import cn.selvenor.pc.PackageListAct;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import com.google.gson.JsonObject;
import com.tencent.TIMManager;
import com.tencent.TIMCallBack;
import com.tencent.TIMGroupManager;
import org.robolectric.android.controller.ActivityController;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import emoji.EmojiTable;
import cn.selvenor.main.TextEditAct;

import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.vitamio.VitamioVideoView;

/** Public courses, formal live courses and the chat room. */
public class LiveLessonTest extends BaseVideoTest {
	/**
	 * Holds the rooms that are still open when a test ends; the first room in the chat test is
	 * destroyed through its controller, so it is never added.
	 */
	private final List<ChatRoomAct> rooms = new ArrayList<ChatRoomAct>();

	/** Pauses the chat rooms left open: their polls (a real timer each) would outlive the test and answer into the next. */
	@After
	public void leaveTheRooms() {
		for (ChatRoomAct room : rooms) {
			room.onPause();
		}
	}

	/** The home screen's 直播 tab lists the public courses; a row opens its course. */
	private PublicCourseLive openPublicCourse(int position) throws Exception {
		MainAct main = signInToCourse();
		main.findViewById(R.id.main_tab_live).performClick();
		ListView courses = main.findViewById(R.id.lv_fragment_live);
		// Exactly two rows are expected, so a change in the number of public courses in the fake
		// breaks every test that uses this helper.
		waitUntil(() -> courses.getAdapter().getCount() == 2);
		// the exam of the user (一建) first
		assertTrue(texts(courses.getAdapter().getView(0, null, courses)).contains("一建经济公开课：资金时间价值"));
		List<String> second = texts(courses.getAdapter().getView(1, null, courses));
		// The list of texts is the assertion message, so a failure shows what the row actually
		// showed.
		assertTrue(second.toString(), second.contains("二建实务公开课：进度控制") && second.contains("未开始"));
		// Every caller passes 1, the second-exam course, which is the row checked above as not yet
		// started.
		courses.performItemClick(null, position, 0);
		PublicCourseLive live = follow(main, PublicCourseLive.class);
		// The surface is created here, once the course screen exists, before any wait on
		// isPlaying.
		createSurface(live.findViewById(R.id.act_video_public_course_live_video_view));
		return live;
	}

	@Test
	public void aPublicCoursePlaysItsReplayCountsDownToTheNextAndLeadsToTheLiveCourse() throws Exception {
		// The course has not started, so its replay plays, its notice counts down, and its ad list
		// leads to the paid live course.
		PublicCourseLive live = openPublicCourse(1);
		VitamioVideoView video = live.getVideoView();
		waitUntil(() -> video.isPlaying());
		assertEquals("http://api.video-host.example/media/lv10403-ld.mp4", video.getUrl());
		List<String> shown = texts(live.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("[直播预告]施工进度控制考点串讲"));
		// the notice is years ahead: the days are counted in full, not overflowed
		String countdown = countdownTo(backend.find("livesessions", "id", "10402"));
		// startsWith is used because the screen text continues after "天 ".
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith(countdown)));

		ListView courses = live.findViewById(R.id.act_video_public_course_live_listview_ad);
		waitUntil(() -> courses.getAdapter() != null);
		assertTrue(texts(courses.getAdapter().getView(0, null, courses)).contains("建筑工程管理直播班"));
		courses.performItemClick(null, 0, 0);
		LiveHomeAct home = follow(live, LiveHomeAct.class);
		// Entering the live course from a public course asks it to check for free access.
		assertTrue(home.getIntent().getBooleanExtra("needCheckFree", false));
	}

	/**
	 * Joins date and starttime into an ISO local date-time, e.g. a date plus "19:30" becomes
	 * "<date>T19:30". Duration.toDays truncates, so 3 days 20 hours ahead gives "倒计时：3天 ".
	 */
	private static String countdownTo(JsonObject session) {
		LocalDateTime start = LocalDateTime.parse(session.get("date").getAsString() + "T" + session.get("starttime").getAsString());
		return "倒计时：" + Duration.between(LocalDateTime.now(), start).toDays() + "天 ";
	}

	/**
	 * Follows the same path as the first test up to LiveHomeAct, then gives that screen's player
	 * its surface.
	 */
	private LiveHomeAct openLiveHome() throws Exception {
		PublicCourseLive live = openPublicCourse(1);
		ListView courses = live.findViewById(R.id.act_video_public_course_live_listview_ad);
		waitUntil(() -> courses.getAdapter() != null);
		courses.performItemClick(null, 0, 0);
		LiveHomeAct home = follow(live, LiveHomeAct.class);
		createSurface(home.findViewById(R.id.act_live_home_alivc_video_view));
		return home;
	}

	/**
	 * A child's flat position exists only while its group is open. Clicking an open group's header
	 * would close it, so the header is clicked only when the group is collapsed.
	 */
	private static void clickLesson(ExpandableListView list, int group, int child) {
		if (!list.isGroupExpanded(group)) {
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		}
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	@Test
	public void aLiveCoursePlaysItsFirstReplayAndAnUnboughtOneOffersToBuy() throws Exception {
		LiveHomeAct home = openLiveHome();
		// The video view may not exist yet when the screen appears, so the wait checks for null
		// before isPlaying.
		waitUntil(() -> home.getVideoView() != null && home.getVideoView().isPlaying());
		assertEquals("http://api.video-host.example/media/lv10411-ld.mp4", home.getVideoView().getUrl());
		waitForText(home, "张老师");
		waitForText(home, "[直播预告]第2讲 网络计划技术");
		String countdown = countdownTo(backend.find("livesessions", "id", "10412"));
		assertTrue(texts(home.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(countdown)));
		// The first lesson of the first chapter is not owned, so clicking it asks the user to buy
		// instead of playing.
		clickLesson(home.findViewById(R.id.act_live_home_live_lesson_listview), 0, 0);
		waitForDialog("您尚未购买该直播课程，是否立即购买？");
		clickDialogButton("确定");
		// the purchase screen belongs to the shop (not started here)
		Intent buy = shadowOf(home).getNextStartedActivity();
		assertEquals(PackageListAct.class.getName(), buy.getComponent().getClassName());
		// The shop receives the public course as a serializable extra.
		assertNotNull(buy.getSerializableExtra("publicCourse"));
	}

	/** The user owns the live course and its first lesson is live now (today, all day). */
	private void ownTheLiveCourseWithALessonLiveNow() {
		// The copy gives the user a second owned course (10501) and leaves the stored 1101 record
		// unchanged for other lookups.
		JsonObject own = backend.find("mycourse", "courseid", "1101").deepCopy();
		own.addProperty("courseid", 10501);
		backend.table("mycourse").add(own);
		// Unlike the row above, the session is edited without a copy, so the new times reach what
		// the screens load.
		JsonObject lesson = backend.find("livesessions", "id", "10411");
		lesson.addProperty("date", LocalDate.now().toString());
		// From 00:00 to 23:59 covers the whole of today, so the lesson counts as live at whatever
		// time the test runs.
		lesson.addProperty("starttime", "00:00");
		lesson.addProperty("endtime", "23:59");
	}

	@Test
	public void theChatRoomJoinsTheLessonsGroupShowsWhatIsSentAndLeavesOnExit() throws Exception {
		// Must run before openLiveHome, because the screens load the course and session data when
		// they open.
		ownTheLiveCourseWithALessonLiveNow();
		LiveHomeAct home = openLiveHome();
		// the replay list and the live lesson come in two replies, in either order: the live one plays
		waitUntil(() -> home.getVideoView() != null && home.getVideoView().isPlaying()
				&& "http://api.video-host.example/live/lv10411.flv".equals(home.getVideoView().getUrl()));
		// an owned course (m26 1) needs no free check
		assertFalse(home.getIntent().getBooleanExtra("needCheckFree", false));
		// The live row starts the chat room. Robolectric only records that start, so the intent is
		// taken and the room is built from it below.
		home.findViewById(R.id.act_live_home_live_item).performClick();
		Intent enter = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatRoomAct.class.getName(), enter.getComponent().getClassName());
		// the first visitor creates the lesson's group
		ActivityController<ChatRoomAct> first = Robolectric.buildActivity(ChatRoomAct.class, enter).setup();
		ChatRoomAct chat = first.get();
		createSurface(chat.getVideoView());
		waitUntil(() -> chat.getVideoView().isPlaying());
		// The message is sent only after the IM login as user 1001 is seen.
		waitUntil(() -> "1001".equals(TIMManager.getInstance().getLoginUser()));
		((EditText) chat.findViewById(R.id.etContent_act_chat_room)).setText("老师好" + EmojiTable.EMOJIS[0].getEmoji());
		chat.findViewById(R.id.btnSend_act_chat_room).performClick();
		ListView messages = chat.findViewById(R.id.listView_act_chat_room);
		// One entry means the room listed the sent message without a reply from elsewhere.
		waitUntil(() -> messages.getAdapter().getCount() == 1);
		assertTrue(texts(messages.getAdapter().getView(0, null, messages)).contains("老师好" + EmojiTable.EMOJIS[0].getEmoji()));

		// leaving quits the group; the next visit joins it, with its history and the watchers
		first.pause().stop().destroy();
		// Advancing the clock gives the room's quit call time to finish before the test's own quit
		// call below.
		advance(100);
		final int[] quit = new int[1];
		// quit[0] holds the error code, or -1 on success. The assertion requires error code 10007
		// and not success, showing that the destroyed room had already left the group.
		TIMGroupManager.getInstance().quitGroup("10411", new TIMCallBack() {
			public void onError(int code, String desc) { quit[0] = code; }
			public void onSuccess() { quit[0] = -1; }
		});
		advance(100);
		assertEquals(10007, quit[0]);
		// The same enter intent opens the room again, so it joins the same lesson group.
		ChatRoomAct again = Robolectric.buildActivity(ChatRoomAct.class, enter).setup().get();
		rooms.add(again);
		waitForText(again, "35人在学");
		ListView history = again.findViewById(R.id.listView_act_chat_room);
		// The one entry is the message sent before leaving, loaded as history.
		waitUntil(() -> history.getAdapter().getCount() == 1);
	}

	@Test
	public void aMissingNicknameIsAskedFirstAndAReplayRefusesMessages() throws Exception {
		// An empty nickname makes the chat room ask for one before anything else.
		backend.find("users", "uid", "1001").addProperty("nickname", "");
		PublicCourseLive live = openPublicCourse(1);
		ListView replays = live.findViewById(R.id.act_video_public_course_live_listview);
		waitUntil(() -> replays.getAdapter() != null);
		// The first replay row opens the chat room for that replay.
		replays.performItemClick(null, 0, 0);
		ChatRoomAct chat = follow(live, ChatRoomAct.class);
		rooms.add(chat);
		// The chat room starts the nickname editor for a result. The result is passed back by hand
		// below, because Robolectric does not return it on its own.
		TextEditAct edit = follow(chat, TextEditAct.class);
		((EditText) edit.findViewById(R.id.txt_content)).setText("这个昵称实在是太长了超过十二个字");
		edit.findViewById(R.id.title_home_action).performClick();
		// Using the intent the room actually started for a result pairs the answer with that
		// request.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// The rejected name has 16 characters, above the limit of 12, so no change is sent.
		waitForDialog("昵称不能超过12个字");
		clickDialogButton("确定");
		// Closing the dialog makes the room ask again, starting a new editor.
		edit = follow(chat, TextEditAct.class);
		((EditText) edit.findViewById(R.id.txt_content)).setText("小红");
		edit.findViewById(R.id.title_home_action).performClick();
		shadowOf(chat).receiveResult(new Intent(chat, TextEditAct.class), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		waitForDialog("更改昵称成功");
		// The accepted name reached the backend fake's user record.
		assertEquals("小红", backend.find("users", "uid", "1001").get("nickname").getAsString());

		// on reentering, the replay plays and refuses messages
		ChatRoomAct again = Robolectric.buildActivity(ChatRoomAct.class, chat.getIntent()).setup().get();
		rooms.add(again);
		createSurface(again.getVideoView());
		waitUntil(() -> again.getVideoView().isPlaying());
		((EditText) again.findViewById(R.id.etContent_act_chat_room)).setText("提问");
		// the send button answers once the room has set itself up
		waitUntil(() -> again.findViewById(R.id.btnSend_act_chat_room).performClick() && ShadowToast.getLatestToast() != null
				&& texts(ShadowToast.getLatestToast().getView()).contains("回放课程不支持留言"));
	}
}
