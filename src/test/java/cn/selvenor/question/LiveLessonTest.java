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

import java.util.List;

import org.junit.Test;

import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.PublicCourseFragment;
import cn.selvenor.vitamio.VitamioVideoView;

/** Public courses, formal live courses and the chat room. */
public class LiveLessonTest extends BaseVideoTest {

	/** No class shows the public-course list: it is placed on the home screen as a host would. */
	private PublicCourseLive openPublicCourse(int position) throws Exception {
		MainAct main = signIn();
		PublicCourseFragment list = new PublicCourseFragment();
		main.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, list).commitNow();
		list.onRefresh(); // pull to refresh
		ListView courses = list.getView().findViewById(R.id.lv_fragment_live);
		waitUntil(() -> courses.getAdapter().getCount() == 2);
		// the exam of the user (一建) first
		assertTrue(texts(courses.getAdapter().getView(0, null, courses)).contains("一建经济公开课：资金时间价值"));
		List<String> second = texts(courses.getAdapter().getView(1, null, courses));
		assertTrue(second.toString(), second.contains("二建实务公开课：进度控制") && second.contains("未开始"));
		courses.performItemClick(null, position, 0);
		PublicCourseLive live = follow(main, PublicCourseLive.class);
		createSurface(live.findViewById(R.id.act_video_public_course_live_video_view));
		return live;
	}

	@Test
	public void aPublicCoursePlaysItsReplayCountsDownToTheNextAndLeadsToTheLiveCourse() throws Exception {
		PublicCourseLive live = openPublicCourse(1);
		VitamioVideoView video = live.getVideoView();
		waitUntil(() -> video.isPlaying());
		assertEquals("http://api.video-host.example/media/lv10403-ld.mp4", video.getUrl());
		List<String> shown = texts(live.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("[直播预告]施工进度控制考点串讲"));
		assertTrue(shown.stream().anyMatch(t -> t.startsWith("倒计时：")));

		ListView courses = live.findViewById(R.id.act_video_public_course_live_listview_ad);
		waitUntil(() -> courses.getAdapter() != null);
		assertTrue(texts(courses.getAdapter().getView(0, null, courses)).contains("建筑工程管理直播班"));
		courses.performItemClick(null, 0, 0);
		LiveHomeAct home = follow(live, LiveHomeAct.class);
		assertTrue(home.getIntent().getBooleanExtra("needCheckFree", false));
	}

	private LiveHomeAct openLiveHome() throws Exception {
		PublicCourseLive live = openPublicCourse(1);
		ListView courses = live.findViewById(R.id.act_video_public_course_live_listview_ad);
		waitUntil(() -> courses.getAdapter() != null);
		courses.performItemClick(null, 0, 0);
		LiveHomeAct home = follow(live, LiveHomeAct.class);
		createSurface(home.getVideoView());
		return home;
	}

	private static void clickLesson(ExpandableListView list, int group, int child) {
		if (!list.isGroupExpanded(group)) {
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		}
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	@Test
	public void aLiveCoursePlaysItsFirstReplayAndAnUnboughtOneOffersToBuy() throws Exception {
		LiveHomeAct home = openLiveHome();
		waitUntil(() -> home.getVideoView().isPlaying());
		assertEquals("http://api.video-host.example/media/lv10411-ld.mp4", home.getVideoView().getUrl());
		List<String> shown = texts(home.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("张老师") && shown.contains("[直播预告]第2讲 网络计划技术"));
		clickLesson(home.findViewById(R.id.act_live_home_live_lesson_listview), 0, 0);
		waitForDialog("您尚未购买该直播课程，是否立即购买？");
		clickDialogButton("确定");
		// the purchase screen belongs to the shop (not started here)
		Intent buy = shadowOf(home).getNextStartedActivity();
		assertEquals(PackageListAct.class.getName(), buy.getComponent().getClassName());
		assertNotNull(buy.getSerializableExtra("publicCourse"));
	}
}
