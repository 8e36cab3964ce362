package cn.selvenor.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.WXStandIn;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.course.SelectExamAct;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.main.MainAct;
import cn.selvenor.wxapi.WXPayEntryActivity;

/** Shop, checkout, WeChat payment through the stand-in, agreements, orders, coupons and top-up. */
public class ShopTest extends BackendTestCase {

	@Before
	public void unpaid() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		WXStandIn.reset();
	}

	// ---- helpers ----

	static void clickItem(final AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	void waitForItems(final AdapterView<?> list, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= count;
			}
		});
	}

	JsonObject user() {
		return backend.find("users", "uid", "1001");
	}

	JsonObject owned(String courseid) {
		for (JsonObject own : backend.findAll("mycourse", "uid", "1001")) {
			if (own.get("courseid").getAsString().equals(courseid)) {
				return own;
			}
		}
		return null;
	}

	/** The activity the stand-in (as WeChat) starts through the application. */
	<T extends Activity> T followApp(Class<T> expected) throws Exception {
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
	void waitForShown(final Activity activity, final String text) throws Exception {
		final long end = System.currentTimeMillis() + 14000;
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				advance(50);
				if (System.currentTimeMillis() > end) {
					System.out.println("SHOWN " + texts(activity.getWindow().getDecorView()) + " " + dump(activity.getWindow().getDecorView(), ""));
				}
				return texts(activity.getWindow().getDecorView()).contains(text);
			}
		});
	}

	static String dump(View v, String in) {
		String s = in + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + "-" + v.getRight() + "," + v.getBottom() + " vis " + v.getVisibility() + "\n";
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s += dump(((android.view.ViewGroup) v).getChildAt(i), in + "  ");
		return s;
	}

	void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		});
	}

	/** From the home screen, as a user buying: exam categories (buying mode) → exam → shop. */
	PackageListAct openShop() throws Exception {
		MainAct main = signIn();
		ExamTypeListAct types = Robolectric.buildActivity(ExamTypeListAct.class,
				new Intent(main, ExamTypeListAct.class).putExtra("type", 1)).setup().get();
		ListView list = (ListView) types.findViewById(R.id.list_exam);
		waitForItems(list, 1);
		clickItem(list, 0);
		SelectExamAct exams = follow(types, SelectExamAct.class);
		clickItem((ListView) exams.findViewById(R.id.list_exam), 0);
		PackageListAct shop = follow(exams, PackageListAct.class);
		waitForShown(shop, "建设工程法规");
		return shop;
	}

	/** Picks the first class type of a course row in the shop's dialog. */
	void pickClass(PackageListAct shop, int row, int classRow) throws Exception {
		ListView courses = (ListView) shop.findViewById(R.id.list_fragment_coupon);
		clickItem(courses, row);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView classes = (ListView) dialog.findViewById(R.id.list_layout_select_package);
		clickItem(classes, classRow);
		dialog.findViewById(R.id.btnSure_layout_select_package).performClick();
		advance(100);
	}

	@Test
	public void orderACourseCheckOutWithCouponCoinsBalanceAndPay() throws Exception {
		PackageListAct shop = openShop();
		pickClass(shop, 1, 0);
		waitForShown(shop, "￥ 200");
		shop.findViewById(R.id.btnSure_act_package_list).performClick();
		BuyCourseAct buy = follow(shop, BuyCourseAct.class);
		waitForShown(buy, "可用优惠券：法规课程优惠券-VIP签约取证班-30.0元");
		buy.findViewById(R.id.toggleBalance_act_buy_course).performClick();
		assertTrue(texts(buy.getWindow().getDecorView()).toString(), texts(buy.getWindow().getDecorView()).contains("-50.00元"));
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		waitForShown(pay, "您需付款：100.00元");

		WXStandIn.setNextPayResult(0);
		pay.findViewById(R.id.btnPay_act_paly).performClick();
		WXPayEntryActivity result = followApp(WXPayEntryActivity.class);
		waitForDialog("支付成功");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SignAgreementAct sign = follow(result, SignAgreementAct.class);
		assertNotNull(owned("1102"));
		assertEquals(0, user().get("bkgold").getAsInt());
		assertEquals(0.0, user().get("balance").getAsDouble(), 0.001);
		assertTrue(backend.find("coupons", "couponid", "12201").get("used").getAsBoolean());
		waitForShown(sign, "建设工程法规保过协议");
	}
}
