package cn.selvenor.question;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowSurfaceView;

import cn.selvenor.BackendTestCase;

/** Helpers for the player screens: the host creates a player's surface. */
public abstract class BaseVideoTest extends BackendTestCase {
	/** The download manager is a process-wide singleton: each test starts it afresh on its own app. */
	@org.junit.Before
	public void freshDownloads() throws Exception {
		java.lang.reflect.Field f = cn.selvenor.offline.DownloadManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	protected static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
	}
}
