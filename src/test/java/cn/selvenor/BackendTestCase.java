package cn.selvenor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import cn.selvenor.account.LoginAct;
import cn.selvenor.main.LogInActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.SplashAct;

/** Runs the app under Robolectric against the backend stand-in, seeded afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.reset();
	}

	/** No session id or user id reached the backend in cleartext on its web port: those requests go over https. */
	@After
	public void sessionsTravelOverHttps() {
		TreeSet<String> cleartext = new TreeSet<String>();
		for (Map<String, String> r : backend.requests) {
			if ("80".equals(r.get("@port")) && (r.containsKey("sessionid") || r.containsKey("uid"))) {
				cleartext.add(r.get("@endpoint"));
			}
		}
		if (!cleartext.isEmpty()) {
			fail("sent over http: " + cleartext);
		}
	}

	/** Runs the main looper (Volley answers on it) until the condition holds, for at most 30 s. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given time of the app's clock (its delayed messages come due). */
	protected void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The texts of every TextView under the view, in order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The texts of the dialog shown last, or an empty list when none is showing. */
	protected static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return new ArrayList<String>();
		}
		return texts(dialog.getWindow().getDecorView());
	}

	/** Waits until a TextView under the activity's window shows the text. */
	protected void waitForText(final Activity activity, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(activity.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/** Waits until the dialog shown last holds the text. */
	protected void waitForDialog(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialogTexts().contains(text);
			}
		});
	}

	/** Starts the app as a new user does: SplashAct, the entry screen, its account login; returns the login screen. */
	protected LoginAct loginScreen() throws Exception {
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		advance(1000);
		LogInActivity entry = follow(splash, LogInActivity.class);
		entry.findViewById(R.id.btn_log_in_account).performClick();
		return follow(entry, LoginAct.class);
	}

	/** Starts the app as a user does and signs in the seeded user; returns the home screen. */
	protected MainAct signIn() throws Exception {
		LoginAct login = loginScreen();
		((EditText) login.findViewById(R.id.txt_account)).setText("13800000001");
		((EditText) login.findViewById(R.id.txt_password)).setText("abc123");
		login.findViewById(R.id.btn_login).performClick();
		return follow(login, MainAct.class);
	}

	/**
	 * Waits for the activity of the expected class that {@code from} starts (others it starts meanwhile
	 * are passed over) and starts it, as the host would.
	 */
	protected <T extends Activity> T follow(final Activity from, final Class<T> expected) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
					if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
						next[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}
}
