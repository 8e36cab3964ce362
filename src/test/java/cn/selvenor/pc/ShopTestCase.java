package cn.selvenor.pc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.WXStandIn;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.wxapi.WXPayEntryActivity;

/** Helpers of the shop tests: lists, the payment stand-in, the backend's rows. */
abstract class ShopTestCase extends BackendTestCase {

	@Before
	public void unpaid() {
		// The app keeps its WeChat API in a static field, made with the application of the test that ran first.
		BaseActivity.wxApi = null;
		WXStandIn.reset();
	}

	@After
	public void leaveThePersonalCentre() {
		// Opening the personal centre from the side menu is remembered in a static field, so the next
		// test's home screen would open on it.
		MainAct.menuPending = false;
	}

	// ---- helpers ----

	static void clickItem(final AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	protected void waitForItems(final AdapterView<?> list, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= count;
			}
		});
	}

	protected JsonObject user() {
		return backend.find("users", "uid", "1001");
	}

	protected JsonObject owned(String courseid) {
		for (JsonObject own : backend.findAll("mycourse", "uid", "1001")) {
			if (own.get("courseid").getAsString().equals(courseid)) {
				return own;
			}
		}
		return null;
	}

	/** The activity the stand-in (as WeChat) starts through the application. */
	protected <T extends Activity> T followApp(Class<T> expected) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	/** Waits until the activity shows the text, letting the app's clock run so that new rows get laid out. */
	protected void waitForShown(final Activity activity, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				advance(50);
				return texts(activity.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/** Pays on the payment screen with the stand-in's answer; returns its result screen after its dialog's button. */
	protected WXPayEntryActivity pay(PalyAct pay, Integer result, String title) throws Exception {
		if (result != null) {
			WXStandIn.setNextPayResult(result);
		}
		pay.findViewById(R.id.btnPay_act_paly).performClick();
		WXPayEntryActivity entry = followApp(WXPayEntryActivity.class);
		waitForDialog(title);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return entry;
	}

	protected long requests(String endpoint) {
		long n = 0;
		for (Map<String, String> r : backend.requests) {
			n += endpoint.equals(r.get("@endpoint")) ? 1 : 0;
		}
		return n;
	}

	static View dialogButton(String text) {
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	static View findButton(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}
}
