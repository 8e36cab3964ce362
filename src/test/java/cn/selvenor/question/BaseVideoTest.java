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
		Object old = f.get(null);
		if (old != null) {
			// xUtils keeps its open databases by name for the process: close the last test's one
			java.lang.reflect.Field db = old.getClass().getDeclaredField("db");
			db.setAccessible(true);
			((org.xutils.DbManager) db.get(old)).close();
		}
		f.set(null, null);
		org.xutils.x.app().deleteDatabase("download"); // xUtils keeps the first app it was given
	}

	/** Signs in and waits until the home screen holds the user's course (the lessons are of App's course). */
	protected cn.selvenor.main.MainAct signInToCourse() throws Exception {
		cn.selvenor.main.MainAct main = signIn();
		waitUntil(() -> cn.selvenor.App.getInstance().course != null && cn.selvenor.App.getInstance().course.getCourseId() != 0);
		return main;
	}

	protected static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
	}

	/** The settings live in MainAct's statics for the whole process: put back the defaults of a new start. */
	@org.junit.After
	public void defaultSettings() throws Exception {
		// downloads still running answer on this test's looper while their database is open
		java.lang.reflect.Field f = cn.selvenor.offline.DownloadManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		if (f.get(null) != null) {
			((cn.selvenor.offline.DownloadManager) f.get(null)).cancelAll();
			for (int i = 0; i < 25; i++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
		cn.selvenor.main.MainAct.noWifiDownload = false;
		cn.selvenor.main.MainAct.noWifiAlert = true;
		cn.selvenor.main.MainAct.downloadDefinition = 1;
		cn.selvenor.main.MainAct.pendingSwitchCount = 0;
		cn.selvenor.main.MainAct.menuPending = false;
	}

	/** Clicks the button with the text in the dialog shown last. */
	protected static void clickDialogButton(String text) {
		android.view.View button = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		org.junit.Assert.assertNotNull(text, button);
		button.performClick();
	}

	private static android.view.View find(android.view.View view, String text) {
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The device joins a network of the type (ConnectivityManager.TYPE_WIFI / TYPE_MOBILE), as the system broadcasts it. */
	protected static void joinNetwork(android.content.Context context, int type) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, android.net.NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
