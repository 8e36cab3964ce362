package cn.selvenor.pc;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import cn.selvenor.BackendTestCase;

/** Helpers shared by the tests of my courses, the personal centre and the rebates. */
public abstract class MineTestCase extends BackendTestCase {

	/** Puts back the statics these screens change, so later tests start as a new process would. */
	@After
	public void resetStatics() throws Exception {
		// let answers still on their way arrive while their session is valid
		for (int i = 0; i < 25; i++) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		cn.selvenor.pc.OptionFragment.selectedCourse = null;
		cn.selvenor.main.MainAct.menuPending = false;
		cn.selvenor.main.MainAct.menuRefreshPending = false;
		cn.selvenor.main.MainAct.nightModeChanged = false;
		cn.selvenor.main.BaseActivity.textSize = 0;
		cn.selvenor.main.BaseActivity.inNight = 0;
		cn.selvenor.course.SelectExamAct.resultIntent = null;
		com.alibaba.sdk.android.push.noonesdk.PushServiceFactory.reset();
	}

	/** Clicks the visible view under root whose text is the given one. */
	public static boolean click(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root.performClick();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (click(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void clickInDialog(String text) {
		assertTrue(text, click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}

	/** Taps the visible list row that shows the text. */
	public static void tapRow(View root, String text) {
		AdapterView<?> list = findList(root, text);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
	}

	static AdapterView<?> findList(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AdapterView && texts(v).contains(text)) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = findList(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected long count(String endpoint) {
		return backend.requests.stream().filter(r -> endpoint.equals(r.get("@endpoint"))).count();
	}

	/** Parameters carrying the signed-in user's session, for calling an endpoint directly. */
	protected Map<String, String> session() {
		Map<String, String> p = new HashMap<String, String>();
		p.put("sessionid", backend.sessions.keySet().iterator().next());
		return p;
	}
}
