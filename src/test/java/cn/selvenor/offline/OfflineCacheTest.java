/*
 * Robolectric tests of the offline video cache. Each test starts a lesson playing through
 * playFirstLesson, then drives the download button, the DownloadManager singleton and the offline
 * manager screens. It checks the finished and unfinished lists, the saved file and what the rows
 * show. Downloads finish asynchronously, so every check on the lists waits with waitUntil rather
 * than assuming an order.
 */
package cn.selvenor.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.selvenor.R;
import cn.selvenor.pc.ModifyVideoSettingAct;
import android.widget.CompoundButton;
import util.OfflineCacheHelper;
import cn.selvenor.main.MainAct;
import cn.selvenor.question.BaseVideoTest;
import cn.selvenor.question.QuestionVideoAct;
import cn.selvenor.question.ViewVideoAct1;
import cn.selvenor.vitamio.VitamioVideoView;

/** The offline cache: the download button, DownloadManager, the manager screens. */
public class OfflineCacheTest extends BaseVideoTest {

	@Before
	public void storage() {
		// Downloaded files are written under the external storage directory, so storage is marked
		// mounted before every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Signs in, opens the 习题精讲 player with LearnType 23 and gives its video view a surface. It
	 * returns only once the first lesson plays with a standard-definition URL ending in -sd.mp4,
	 * which is the definition the first test expects the download to use.
	 */
	private ViewVideoAct1 playFirstLesson() throws Exception {
		MainAct main = signInToCourse();
		ViewVideoAct1 act = Robolectric.buildActivity(ViewVideoAct1.class,
				new Intent(main, ViewVideoAct1.class).putExtra("title", "习题精讲").putExtra("LearnType", "23")).setup().get();
		VitamioVideoView video = act.findViewById(R.id.act_video_alivc_player);
		createSurface(video);
		waitUntil(() -> video.isPlaying() && video.getTag().getSdUrl().endsWith("-sd.mp4"));
		return act;
	}

	@Test
	public void aLessonIsCachedOnWifiAndPlaysFromTheDownloadedTab() throws Exception {
		ViewVideoAct1 act = playFirstLesson();
		// On Wi-Fi the download button goes straight to the cache confirmation; the mobile-data
		// prompts are covered by the third test.
		joinNetwork(act, ConnectivityManager.TYPE_WIFI);
		advance(100);
		act.findViewById(R.id.act_video_download).performClick();
		waitForDialog("确定缓存该视频课程么？");
		clickDialogButton("确定");
		DownloadManager downloads = DownloadManager.getInstance();
		// Exactly one finished task is expected; waiting on the size covers the background
		// download.
		waitUntil(() -> downloads.getFinishedList().size() == 1);
		DownloadInfo info = downloads.getFinishedList().get(0);
		// the download definition (标清 unless set) of the lesson, into the app's download folder
		assertEquals("http://api.video-host.example/media/v10001-sd.mp4", info.getUrl());
		File file = new File(info.getFileSavePath());
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory() + "/bkw/download/"));
		// The whole file must have been written: 256 × 1024 = 262144 bytes.
		assertEquals(256 * 1024, Files.readAllBytes(file.toPath()).length);

		// With type 0 the manager shows the downloaded tab, whose rows group videos by course name
		// with the learn type in brackets.
		OffLineManageActivity manager = Robolectric.buildActivity(OffLineManageActivity.class,
				new Intent(act, OffLineManageActivity.class).putExtra("type", 0)).setup().get();
		ListView groups = manager.findViewById(R.id.lv_offline_downloaded);
		assertTrue(texts(groups.getAdapter().getView(0, null, groups)).contains("建设工程经济(习题精讲)"));
		// The group row opens that course's videos, and the video row opens a player that must
		// play the local file's path rather than the remote URL.
		groups.performItemClick(null, 0, 0);
		OffLineDownloadedActivity group = follow(manager, OffLineDownloadedActivity.class);
		ListView videos = group.findViewById(R.id.offline_downloaded_list);
		assertTrue(texts(videos.getAdapter().getView(0, null, videos)).contains("1.1 利息的计算"));
		videos.performItemClick(null, 0, 0);
		QuestionVideoAct player = follow(group, QuestionVideoAct.class);
		VitamioVideoView local = player.findViewById(R.id.act_video_alivc_video_view);
		createSurface(local);
		waitUntil(() -> local.isPlaying());
		assertEquals(file.getPath(), local.getUrl());
	}

	@Test
	public void theDownloadingTabShowsStoppedDownloadsAndStartsThemAll() throws Exception {
		ViewVideoAct1 act = playFirstLesson();
		joinNetwork(act, ConnectivityManager.TYPE_WIFI);
		// Mobile data is reported as disconnected, so Wi-Fi is the only connected network when the
		// task is added.
		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, State.DISCONNECTED));
		DownloadManager downloads = DownloadManager.getInstance();
		// The task is added and then cancelled at once, so it stays in the unfinished list in the
		// STOPPED state that the downloading tab shows as 已暂停.
		downloads.addTask("http://api.video-host.example/media/v10002-ld.mp4", "1.2 资金等值计算", "建设工程经济(习题精讲)", false);
		downloads.cancelAll();
		waitUntil(() -> downloads.getUnfinishedList().size() == 1 && downloads.getUnfinishedList().get(0).getState() == DownloadState.STOPPED);
		OffLineManageActivity manager = Robolectric.buildActivity(OffLineManageActivity.class,
				new Intent(act, OffLineManageActivity.class).putExtra("type", 0)).setup().get();
		manager.findViewById(R.id.lbl_downloading).performClick();
		ListView rows = manager.findViewById(R.id.lv_offline_downloading);
		// The tab's adapter is filled asynchronously, so the wait covers both a missing adapter
		// and an empty one.
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		List<String> row = texts(rows.getAdapter().getView(0, null, rows));
		assertTrue(row.toString(), row.contains("1.2 资金等值计算") && row.contains("已暂停"));
		// Start-all must resume the stopped task and carry it through to the finished list.
		manager.findViewById(R.id.tv_downloading_startall).performClick();
		waitUntil(() -> downloads.getFinishedList().size() == 1);
	}

	@Test
	public void onMobileDataTheWifiOnlySettingDecidesAndRepeatsAndTheTwentyFirstAreRefused() throws Exception {
		ViewVideoAct1 act = playFirstLesson();
		DownloadManager downloads = DownloadManager.getInstance();
		// The Wi-Fi-only setting is still on, so the click leads to a prompt pointing to the
		// settings screen and no task is added.
		act.findViewById(R.id.act_video_download).performClick();
		advance(100);
		waitForDialog("当前仅在wifi下缓存，如使用流量缓存请至“设置”更改");
		clickDialogButton("去设置");
		ModifyVideoSettingAct settings = follow(act, ModifyVideoSettingAct.class);
		assertEquals(0, downloads.getDownloadCount());
		((CompoundButton) settings.findViewById(R.id.notwifidownload_model_settings)).setChecked(true);

		// Once mobile-data caching is allowed, two confirmations follow: first the mobile-network
		// warning, then the usual cache prompt.
		act.findViewById(R.id.act_video_download).performClick();
		waitForDialog("当前处于移动数据网络，确定继续？");
		clickDialogButton("确定");
		waitForDialog("确定缓存该视频课程么？");
		clickDialogButton("确定");
		assertEquals(1, downloads.getDownloadCount());
		// A second task for the same lesson name and group is refused, even though its URL asks
		// for the hd file instead of the sd one.
		assertFalse(downloads.addTask("http://api.video-host.example/media/v10001-hd.mp4", "1.1 利息的计算", "建设工程经济(习题精讲)", true));

		// Adds lessons 2 to 20, which is 19 tasks on top of the first, so the limit of 20 is
		// reached exactly and the 21st is refused.
		for (int i = 2; i <= 20; i++) {
			assertTrue(downloads.addTask("http://api.video-host.example/media/n" + i + "-ld.mp4", "n" + i, "其他", false));
		}
		assertFalse(downloads.addTask("http://api.video-host.example/media/n21-ld.mp4", "n21", "其他", false));
		assertEquals(20, downloads.getDownloadCount());
	}

	@Test
	public void theManagerDeletesTheSelectedVideosWithTheirFiles() throws Exception {
		ViewVideoAct1 act = playFirstLesson();
		DownloadManager downloads = DownloadManager.getInstance();
		downloads.addTask("http://api.video-host.example/media/v10001-ld.mp4", "1.1 利息的计算", "建设工程经济(习题精讲)", true);
		waitUntil(() -> downloads.getFinishedList().size() == 1);
		File file = new File(downloads.getFinishedList().get(0).getFileSavePath());
		OffLineManageActivity manager = Robolectric.buildActivity(OffLineManageActivity.class,
				new Intent(act, OffLineManageActivity.class).putExtra("type", 0)).setup().get();
		// These three clicks select every downloaded video and submit them for deletion, which
		// first asks for confirmation.
		manager.findViewById(R.id.tv_update_requestbutton).performClick();
		manager.findViewById(R.id.tv_update_checkallbutton).performClick();
		manager.findViewById(R.id.tv_update_submitbutton).performClick();
		waitForDialog("是否删除选中的缓存视频？");
		clickDialogButton("删除");
		advance(100);
		assertEquals(0, downloads.getDownloadCount());
		assertFalse(file.exists());
		// The deletion must clear OfflineCacheHelper's record as well as the manager's list and
		// the file.
		assertFalse(OfflineCacheHelper.isVideoCached(act, "http://api.video-host.example/media/v10001-ld.mp4"));
	}
}
