/*
 * Robolectric tests of the video lesson screen, ViewVideoAct1, and the screens around it, run
 * against the same backend fake. The lesson screen is opened with LearnType 23 for plain lessons
 * or 14 for key points. The tests check which lesson is free and which asks the user to buy, the
 * WeChat share link, and the player's controls. They also cover the pause on mobile data, resuming
 * from the study history, and video settings kept across a simulated restart. advance moves the
 * clock, so playback positions follow elapsed time and the playback speed.
 */
package cn.selvenor.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import android.widget.PopupWindow;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXStandIn;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.StudyHistoryAct;
import cn.selvenor.main.SplashAct;
import cn.selvenor.pc.ModifyVideoAlertAct;
import cn.selvenor.pc.ModifyVideoDefinition;
import cn.selvenor.pc.ModifyVideoSettingAct;
import cn.selvenor.pc.PersonalSettings;
import android.widget.CompoundButton;
import cn.selvenor.vitamio.VitamioVideoView;

/** Video lessons (ViewVideoAct1), the player, the video history. */
public class VideoLessonTest extends BaseVideoTest {

	/**
	 * Builds the screen directly with the same extras the app would pass, then gives the player
	 * its surface so playback can start.
	 */
	private ViewVideoAct1 openLessons(MainAct main, String learnType) throws Exception {
		// the home grid hides the video modules, so the screen is started as HomeFragment.openVideoLesson does
		ViewVideoAct1 act = Robolectric.buildActivity(ViewVideoAct1.class,
				new Intent(main, ViewVideoAct1.class).putExtra("title", "习题精讲").putExtra("LearnType", learnType)).setup().get();
		createSurface(act.findViewById(R.id.act_video_alivc_player));
		return act;
	}

	/**
	 * Does not expand the group, so the caller must make sure the group is already open; group 0
	 * is open when the tests use it, and group 1 is opened by hand.
	 */
	private static void clickChild(ExpandableListView list, int group, int child) {
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
	}

	@Test
	public void theFirstLessonIsFreeAnUnboughtOneOffersToBuyAndABoughtCoursePlaysIt() throws Exception {
		MainAct main = signInToCourse();
		ViewVideoAct1 act = openLessons(main, "23");
		VitamioVideoView video = act.findViewById(R.id.act_video_alivc_player);
		waitUntil(() -> video.isPlaying());
		assertEquals("http://api.video-host.example/media/v10001-ld.mp4", video.getUrl());
		assertTrue(texts(act.getWindow().getDecorView()).contains("1.1 利息的计算"));

		// the course is owned, but without video: the second lesson is refused and the free one comes back
		ExpandableListView list = act.findViewById(R.id.expandList_list_expandable_tag);
		// The second lesson of the first chapter is refused while the owned course lacks video.
		clickChild(list, 0, 1);
		waitForDialog("你尚未购买此课程，是否立即购买");
		// The player is still on the free first lesson, because the refusal left it in place.
		assertEquals("http://api.video-host.example/media/v10001-ld.mp4", video.getUrl());

		// Marking the owned course as including video takes effect without reopening the screen,
		// since the check happens on each click.
		backend.find("mycourse", "courseid", "1101").addProperty("isvideo", "1");
		// Opens group 1 before clickChild, which needs an expanded group.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
		clickChild(list, 1, 0);
		waitUntil(() -> "http://api.video-host.example/media/v10003-ld.mp4".equals(video.getUrl()) && video.isPlaying());

		// share the lesson to WeChat: its H5 page
		act.findViewById(R.id.act_video_share).performClick();
		// The share menu is the newest popup window the application has shown.
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.share_WXFriend).performClick();
		WXWebpageObject page = (WXWebpageObject) ((SendMessageToWX.Req) WXStandIn.getLastRequest()).message.mediaObject;
		// The link carries the course id, the LearnType passed in as type, and the playing
		// lesson's id as kpid.
		assertTrue(page.webpageUrl, page.webpageUrl.contains("cid=1101&type=23&kpid=10003"));
		// the first lesson again, from its loaded code: the share names it
		clickChild(list, 0, 0);
		waitUntil(() -> "http://api.video-host.example/media/v10001-ld.mp4".equals(video.getUrl()) && video.isPlaying());
		act.findViewById(R.id.act_video_share).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_WXFriend).performClick();
		page = (WXWebpageObject) ((SendMessageToWX.Req) WXStandIn.getLastRequest()).message.mediaObject;
		// The trailing & keeps a longer id that starts with 10001 from matching.
		assertTrue(page.webpageUrl, page.webpageUrl.contains("kpid=10001&"));
	}

	@Test
	public void keyPointLessonsComeAsANodeTreeWithTheFirstPointFree() throws Exception {
		MainAct main = signInToCourse();
		// a second part, whose points load only when it is picked
		backend.table("videonodes").add(JsonParser.parseString("{NodeId:'10102',courseid:1101,NodeName:'第二篇 工程财务',childlist:[{NodeId:'10121',NodeName:'1 财务会计基础'}]}"));
		backend.table("kppoints").add(JsonParser.parseString("{kpid:'10204',nodeid:'10121',desc:'会计要素',file:'kp10204'}"));
		ViewVideoAct1 act = openLessons(main, "14");
		VitamioVideoView video = act.findViewById(R.id.act_video_alivc_player);
		waitUntil(() -> video.isPlaying());
		assertEquals("http://api.video-host.example/media/kp10201-ld.mp4", video.getUrl());
		// The unit button opens a popup whose first child is the list of parts.
		act.findViewById(R.id.layoutUnit_video_view).performClick();
		PopupWindow nodes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView nodeList = (ListView) ((ViewGroup) nodes.getContentView()).getChildAt(0);
		assertTrue(texts(nodeList.getAdapter().getView(0, null, nodeList)).contains("第一篇 工程经济"));
		ExpandableListView list = act.findViewById(R.id.expandList_list_expandable_tag);
		// The second point of the first part is refused, so only the first point is free.
		clickChild(list, 0, 1);
		waitForDialog("你尚未购买此课程，是否立即购买");
		clickDialogButton("暂不购买");

		// the second part from the popup: its points load and its first one is offered (not free)
		act.findViewById(R.id.layoutUnit_video_view).performClick();
		// Picking the second part loads its only point, 10204, which is the first of that part but
		// is still offered for sale.
		nodeList.performItemClick(null, 1, 0);
		waitForDialog("你尚未购买此课程，是否立即购买");
	}

	@Test
	public void thePlayerPausesSeeksSwitchesDefinitionAndSpeedAndEnds() throws Exception {
		MainAct main = signInToCourse();
		ViewVideoAct1 act = openLessons(main, "23");
		VitamioVideoView video = act.findViewById(R.id.act_video_alivc_player);
		// The wait also requires the HD link on the lesson tag, so the definitions are known
		// before the definition button is used.
		waitUntil(() -> video.isPlaying() && video.getTag().getHdUrl().endsWith("-hd.mp4"));
		act.findViewById(R.id.vmc_play).performClick();
		// After five paused seconds the position must still be within 500 ms of 0.
		advance(5000);
		assertFalse(video.isPlaying());
		assertEquals(0, video.getCurrentPosition(), 500);
		act.findViewById(R.id.vmc_play).performClick();

		SeekBar bar = act.findViewById(R.id.vmc_seekbar);
		// Progress 500 lands at 300000 ms, i.e. 600 ms of video per bar unit.
		bar.setProgress(500);
		// setProgress does not end a drag, so the test calls the listener's stop-tracking method
		// itself, which is what makes the seek happen.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(300000, video.getCurrentPosition(), 500);

		// the definitions come from getdefinition: the next one plays on from the same place
		act.findViewById(R.id.vmc_definition).performClick();
		waitUntil(() -> video.isPlaying());
		// The next definition after the starting one is SD, and it resumes at the same 300000 ms.
		assertEquals("http://api.video-host.example/media/v10001-sd.mp4", video.getUrl());
		assertEquals(300000, video.getCurrentPosition(), 500);

		TextView speed = act.findViewById(R.id.vmc_speed);
		speed.performClick();
		// One tap raises the speed from normal to 1.25.
		assertEquals(1.25f, video.getPlayBackSpeed(), 0.001);
		advance(40000);
		// 40000 ms at 1.25 plays 50000 ms of video: 300000 + 50000 = 350000.
		assertEquals(350000, video.getCurrentPosition(), 500);

		act.findViewById(R.id.vmc_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		// Full screen switches to landscape and hides the bottom panel.
		assertEquals(View.GONE, act.findViewById(R.id.act_video_bottom_layout).getVisibility());

		// 201000 ms at 1.25 plays 251250 ms, moving from 350000 to 601250 ms, which is enough to
		// reach the end message.
		advance(201000);
		assertTrue(texts(act.getWindow().getDecorView()).contains("视频播放完成\n点击重新观看"));
	}

	@Test
	public void onMobileDataTheVideoWaitsForATap() throws Exception {
		MainAct main = signInToCourse();
		ViewVideoAct1 act = openLessons(main, "23");
		VitamioVideoView video = act.findViewById(R.id.act_video_alivc_player);
		waitUntil(() -> video.isPlaying());
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes mobile data the active connection. The broadcast below tells the screen that the
		// connection changed.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		advance(100);
		assertFalse(video.isPlaying());
		assertEquals(View.VISIBLE, act.findViewById(R.id.vmc_flow_layout).getVisibility());
		// Tapping the data-use notice resumes playback.
		act.findViewById(R.id.vmc_flow_text).performClick();
		assertTrue(video.isPlaying());
	}

	@Test
	public void theHistoryReopensAVideoWhereItWasLeft() throws Exception {
		MainAct main = signInToCourse();
		ViewVideoAct1 act = openLessons(main, "23");
		VitamioVideoView video = act.findViewById(R.id.act_video_alivc_player);
		// The SD link must be known, because the history later replays that link.
		waitUntil(() -> video.isPlaying() && video.getTag().getSdUrl().endsWith("-sd.mp4"));
		advance(60000);
		// Tapping play here pauses the video at about 60000 ms, the point the history is expected
		// to resume from.
		act.findViewById(R.id.vmc_play).performClick();

		act.findViewById(R.id.act_video_history).performClick();
		StudyHistoryAct history = follow(act, StudyHistoryAct.class);
		advance(2000);
		assertTrue(texts(history.getWindow().getDecorView()).contains("1.1 利息的计算"));
		ExpandableListView list = history.findViewById(R.id.act_video_history_listview);
		clickChild(list, 0, 0);
		QuestionVideoAct player = follow(history, QuestionVideoAct.class);
		VitamioVideoView single = player.findViewById(R.id.act_video_alivc_video_view);
		createSurface(single);
		waitUntil(() -> single.isPlaying());
		assertEquals("http://api.video-host.example/media/v10001-sd.mp4", single.getUrl());
		// The history player resumes at the saved position, within 500 ms.
		assertEquals(60000, single.getCurrentPosition(), 500);
	}

	@Test
	public void videoSettingsAreKeptForTheNextStart() throws Exception {
		MainAct main = signInToCourse();
		main.findViewById(R.id.lbl_person_center).performClick();
		advance(100);
		main.findViewById(R.id.settings_personal_center).performClick();
		PersonalSettings settings = follow(main, PersonalSettings.class);
		settings.findViewById(R.id.settings_edit_video).performClick();
		ModifyVideoSettingAct video = follow(settings, ModifyVideoSettingAct.class);
		((CompoundButton) video.findViewById(R.id.notwifidownload_model_settings)).setChecked(true);
		video.findViewById(R.id.settings_video_definition_layout).performClick();
		ModifyVideoDefinition definition = follow(video, ModifyVideoDefinition.class);
		definition.findViewById(R.id.act_modify_video_definition_hd_layout).performClick();
		// Choosing a definition closes that screen at once.
		assertTrue(definition.isFinishing());
		video.findViewById(R.id.settings_video_playalert_layout).performClick();
		ModifyVideoAlertAct alert = follow(video, ModifyVideoAlertAct.class);
		alert.findViewById(R.id.act_modify_video_alert_once_layout).performClick();

		// a new process: the values come back from the preferences
		MainAct.noWifiDownload = false;
		// Each static field is set to the opposite of what was chosen, so the assertions below
		// pass only if the values are read back from the preferences.
		MainAct.noWifiAlert = true;
		// 1 differs from the HD choice, which the assertion expects to reload as 2.
		MainAct.downloadDefinition = 1;
		MainAct.menuPending = false;
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		// The splash screen moves on to MainAct after a delay, so the clock is advanced before
		// following it.
		advance(1000);
		follow(splash, MainAct.class);
		assertTrue(MainAct.noWifiDownload);
		assertFalse(MainAct.noWifiAlert);
		assertEquals(2, MainAct.downloadDefinition);
	}
}
