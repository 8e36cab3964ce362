package cn.selvenor.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.StudyHistoryAct;
import cn.selvenor.vitamio.VitamioVideoView;

/** Video lessons (ViewVideoAct1), the player, the video history. */
public class VideoLessonTest extends BaseVideoTest {

	private ViewVideoAct1 openLessons(MainAct main, String learnType) throws Exception {
		// the home grid hides the video modules, so the screen is started as HomeFragment.openVideoLesson does
		ViewVideoAct1 act = Robolectric.buildActivity(ViewVideoAct1.class,
				new Intent(main, ViewVideoAct1.class).putExtra("title", "习题精讲").putExtra("LearnType", learnType)).setup().get();
		createSurface(act.findViewById(R.id.act_video_alivc_player));
		return act;
	}

	private static void clickChild(ExpandableListView list, int group, int child) {
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
	}

	private long t0 = System.currentTimeMillis();
	private void lap(String s) { System.out.println("LAP " + s + " " + (System.currentTimeMillis() - t0)); }

	@Test
	public void theFirstLessonIsFreeAnUnboughtOneOffersToBuyAndABoughtCoursePlaysIt() throws Exception {
		MainAct main = signIn();
		ViewVideoAct1 act = openLessons(main, "23");
		VitamioVideoView video = act.findViewById(R.id.act_video_alivc_player);
		lap("a");
		waitUntil(() -> video.isPlaying());
		lap("b");
		assertEquals("http://api.video-host.example/media/v10001-ld.mp4", video.getUrl());
		assertTrue(texts(act.getWindow().getDecorView()).contains("1.1 利息的计算"));

		// the course is owned, but without video: the second lesson is refused and the free one comes back
		ExpandableListView list = act.findViewById(R.id.expandList_list_expandable_tag);
		clickChild(list, 0, 1);
		waitForDialog("你尚未购买此课程，是否立即购买");
		lap("c");
		assertEquals("http://api.video-host.example/media/v10001-ld.mp4", video.getUrl());

		backend.find("mycourse", "courseid", "1101").addProperty("isvideo", "1");
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
		clickChild(list, 1, 0);
		waitUntil(() -> "http://api.video-host.example/media/v10003-ld.mp4".equals(video.getUrl()) && video.isPlaying());
	}
}
