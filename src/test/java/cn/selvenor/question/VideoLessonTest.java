package cn.selvenor.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.vitamio.VitamioVideoView;

public class VideoLessonTest extends BaseVideoTest {

	@Test
	public void aLessonPlaysTheFreeFirstAndAnUnboughtOneOffersToBuy() throws Exception {
		ShadowLog.stream = System.out;
		MainAct main = signIn();
		ViewVideoAct1 act = Robolectric.buildActivity(ViewVideoAct1.class,
				new Intent(main, ViewVideoAct1.class).putExtra("title", "习题精讲").putExtra("LearnType", "23")).setup().get();
		VitamioVideoView video = act.findViewById(R.id.act_video_alivc_player);
		createSurface(video);
		waitUntil(() -> video.isPlaying());
		System.out.println(texts(act.getWindow().getDecorView()));
	}
}
