/*
 * Walks a signed-in user through the shop on Robolectric against the test backend, then checks the
 * backend's rows: owned courses, the user's coins and balance, coupons, orders and signed
 * agreements. openShop, pickClass and checkout build the common path from the exam lists to the
 * checkout screen, and the pay helper scripts the WeChat answer for each test. The amounts all
 * rest on one seeded setup: course 1102's 基础班 costs 200, the best coupon takes 30, the coins take
 * 20 and the balance holds 50. So a plain checkout owes 150, and 100 once the balance is applied.
 */
package cn.selvenor.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.account.AccountChargeAct;
import cn.selvenor.account.ViewAgreementAct;
import cn.selvenor.course.SelectExamAct;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TextEditAct;

/** Shop, checkout, WeChat payment through the stand-in, agreements, orders, coupons and top-up. */
public class ShopTest extends ShopTestCase {

	/** From the home screen, as a user buying: exam categories (buying mode) → exam → shop. */
	PackageListAct openShop() throws Exception {
		// The home screen is used only as the context of the first intent; the category list is
		// built directly instead of being reached through the home screen's views.
		MainAct main = signIn();
		// Extra type 1 is the buying mode named in the method's comment, so the chosen exam leads
		// on to SelectExamAct and then the shop.
		ExamTypeListAct types = Robolectric.buildActivity(ExamTypeListAct.class,
				new Intent(main, ExamTypeListAct.class).putExtra("type", 1)).setup().get();
		ListView list = (ListView) types.findViewById(R.id.list_exam);
		// The categories arrive asynchronously, so row 0 can only be clicked once the adapter
		// holds at least one row.
		waitForItems(list, 1);
		clickItem(list, 0);
		SelectExamAct exams = follow(types, SelectExamAct.class);
		clickItem((ListView) exams.findViewById(R.id.list_exam), 0);
		PackageListAct shop = follow(exams, PackageListAct.class);
		// Waiting for a course name proves the course list has loaded before any caller clicks a
		// row by position.
		waitForShown(shop, "建设工程法规");
		return shop;
	}

	/** Picks the first class type of a course row in the shop's dialog. */
	void pickClass(PackageListAct shop, int row, int classRow) throws Exception {
		ListView courses = (ListView) shop.findViewById(R.id.list_fragment_coupon);
		clickItem(courses, row);
		// The class-type dialog is not part of the activity's view tree, so it is reached as the
		// latest dialog shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView classes = (ListView) dialog.findViewById(R.id.list_layout_select_package);
		clickItem(classes, classRow);
		dialog.findViewById(R.id.btnSure_layout_select_package).performClick();
		// Lets the app's clock run so the chosen class and its price are laid out before callers
		// check them.
		advance(100);
	}

	/** Shop → course 1102 (基础班, 200) → checkout with its best coupon (30) and the coins (20). */
	BuyCourseAct checkout() throws Exception {
		PackageListAct shop = openShop();
		// Row 1 is course 1102 and class 0 is its 基础班, which explains the 200 awaited next.
		pickClass(shop, 1, 0);
		waitForShown(shop, "￥ 200");
		shop.findViewById(R.id.btnSure_act_package_list).performClick();
		BuyCourseAct buy = follow(shop, BuyCourseAct.class);
		// The coupon is chosen by the app, and seeing its label means the coupons have loaded: 200
		// − 30 − 20 coins leaves 150 due.
		waitForShown(buy, "可用优惠券：法规课程优惠券-基础特训班-30.0元");
		return buy;
	}

	@Test
	public void orderACourseCheckOutWithCouponCoinsBalanceAndPay() throws Exception {
		// The first class of course 1102 is given an xueshi of 1800 before checkout; the test
		// expects it shown as 0.5 hours (1800 / 3600).
		backend.find("courses", "id", "1102").getAsJsonArray("package").get(0).getAsJsonObject().addProperty("xueshi", "1800");
		BuyCourseAct buy = checkout();
		// the course row opens on its class: half an hour of class time
		ExpandableListView courses = (ExpandableListView) buy.findViewById(R.id.listView_act_buy_course);
		// Clicking the group at position 0 expands it to show its class row.
		courses.performItemClick(courses.getChildAt(0), 0, 0);
		waitForShown(buy, "基础班(0.5小时)");
		// Applying the balance takes the user's 50: 150 − 50 leaves the 100 awaited on the payment
		// screen.
		buy.findViewById(R.id.toggleBalance_act_buy_course).performClick();
		assertTrue(texts(buy.getWindow().getDecorView()).contains("-50.00元"));
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		waitForShown(pay, "您需付款：100.00元");

		// Result 0 is answered with the success dialog; once it is confirmed, the agreement screen
		// must follow.
		SignAgreementAct sign = follow(pay(pay, 0, "支付成功"), SignAgreementAct.class);
		// Everything was spent: coins and balance drop to zero and coupon 12201 is marked used,
		// while course 1102 is owned with coursetype 4.
		assertEquals("4", owned("1102").get("coursetype").getAsString());
		assertEquals(0, user().get("bkgold").getAsInt());
		assertEquals(0.0, user().get("balance").getAsDouble(), 0.001);
		assertTrue(backend.find("coupons", "couponid", "12201").get("used").getAsBoolean());
		waitForShown(sign, "建设工程法规保过协议");
	}

	@Test
	public void aPackageOfCoursesGrantsTheCoursesNotYetOwned() throws Exception {
		PackageListAct shop = openShop();
		// Row 3 is the two-course package at 350; the 9折 coupon takes 35 of it.
		pickClass(shop, 3, 0);
		waitForShown(shop, "已选：经济法规双科套餐(￥350)");
		shop.findViewById(R.id.btnSure_act_package_list).performClick();
		BuyCourseAct buy = follow(shop, BuyCourseAct.class);
		// 350, the 9折 coupon (35) and the coins (20)
		waitForShown(buy, "实付金额：295.00元");
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		follow(pay(pay, 0, "支付成功"), SignAgreementAct.class);
		// Course 1102 is now owned, and 1101's row is expected to end on 2027-12-31.
		assertEquals("4", owned("1102").get("coursetype").getAsString());
		assertEquals("2027-12-31", owned("1101").get("endtime").getAsString());
	}

	@Test
	public void aMembersDiscountAppliesWhenNoCouponBeatsIt() throws Exception {
		// A 0.8 membership row for user 1001 with a far expiry date, added before sign-in so that
		// the checkout finds it.
		JsonObject member = new JsonObject();
		member.addProperty("uid", "1001");
		member.addProperty("membertype", "goldmember");
		member.addProperty("title", "白金会员");
		member.addProperty("discount", 0.8);
		member.addProperty("expirydate", "2099-12-31");
		backend.table("memberships").add(member);
		PackageListAct shop = openShop();
		// Row 2 costs 180: 8折 takes 36, while the 9折 coupon would take only 18.
		pickClass(shop, 2, 0);
		shop.findViewById(R.id.btnSure_act_package_list).performClick();
		BuyCourseAct buy = follow(shop, BuyCourseAct.class);
		// 180 at 8折 (36 off) and the coins (20); the 9折 coupon is worth less than the membership
		waitForShown(buy, "可用优惠券：您是尊贵的白金会员，享受全场8折优惠。");
		waitForShown(buy, "实付金额：124.00元");
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		// The balance was not applied, so the 124 from checkout is owed in full.
		waitForShown(pay, "您需付款：124.00元");
	}

	@Test
	public void anUnpaidOrFailedPaymentGrantsNothing() throws Exception {
		BuyCourseAct buy = checkout();
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		waitForShown(pay, "您需付款：150.00元");
		// Null sets no answer, so the one left by WXStandIn.reset is used; the test expects it to
		// read as a cancellation.
		pay(pay, null, "取消支付");
		// Result −1 is expected to read as a failure.
		pay(pay, -1, "支付失败");
		// Neither answer may grant the course, spend the 20 coins, use the coupon or fetch the
		// agreement parameters.
		assertNull(owned("1102"));
		assertEquals(20, user().get("bkgold").getAsInt());
		assertFalse(backend.find("coupons", "couponid", "12201").get("used").getAsBoolean());
		assertEquals(0, requests("getxieyiparameter"));
	}

	@Test
	public void aCouponUsedMeanwhileIsRefusedAtCheckout() throws Exception {
		BuyCourseAct buy = checkout();
		// The coupon is marked used on the backend after the checkout already offered it, so only
		// the check made at payment can catch it.
		backend.find("coupons", "couponid", "12201").addProperty("used", true);
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		waitForDialog("优惠券不可用");
		// The refusal must stop the flow before the payment screen starts.
		assertNull(shadowOf(buy).getNextStartedActivity());
	}

	@Test
	public void nothingDueCompletesWithoutPaymentAndTheAgreementIsSigned() throws Exception {
		// A balance of 500 covers the whole 150.
		user().addProperty("balance", 500.0);
		BuyCourseAct buy = checkout();
		buy.findViewById(R.id.toggleBalance_act_buy_course).performClick();
		waitForShown(buy, "-150.00元");
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		// Nothing is due, so the agreement screen follows the checkout directly, without PalyAct.
		SignAgreementAct sign = follow(buy, SignAgreementAct.class);
		// 500 − 150 = 350.
		assertEquals(350.0, user().get("balance").getAsDouble(), 0.001);
		// A non-empty needxieyi marks an agreement still to sign; it is checked to be empty after
		// signing.
		assertFalse(owned("1102").get("needxieyi").getAsString().isEmpty());

		// the agreement text, filled in from the form
		sign.findViewById(R.id.lbl_agreement).performClick();
		ViewAgreementAct view = follow(sign, ViewAgreementAct.class);
		assertTrue(view.getIntent().getStringExtra("agreement").contains("甲方：王明"));

		// the address through the editor
		sign.findViewById(R.id.lyt_address).performClick();
		TextEditAct edit = follow(sign, TextEditAct.class);
		((EditText) edit.findViewById(R.id.txt_content)).setText("上海市浦东新区");
		edit.findViewById(R.id.title_home_action).performClick();
		// Robolectric does not return the editor's result to the sign screen, so the result code
		// and intent that TextEditAct set are handed over by hand.
		shadowOf(sign).receiveResult(new Intent(sign, TextEditAct.class), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		// a missing ID is refused; then it is signed
		sign.findViewById(R.id.txt_idcard).requestFocus();
		findButton(sign, "提交").performClick();
		waitForDialog("请输入正确的身份证号");
		// The refusal dialog is closed before a valid ID is entered and the form is sent again.
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) sign.findViewById(R.id.txt_idcard)).setText("110101199001011234");
		findButton(sign, "提交").performClick();
		waitForDialog("协议签署成功");
		assertEquals("", owned("1102").get("needxieyi").getAsString());
		// The first agreements row is taken as the one just signed, on the premise that the table
		// starts empty.
		JsonObject signed = backend.table("agreements").get(0).getAsJsonObject();
		assertEquals("上海市浦东新区", signed.get("address").getAsString());
		assertEquals("110101199001011234", user().get("idcard").getAsString());
	}

	@Test
	public void anUnfinishedOrderIsPaidFromItsDetail() throws Exception {
		PackageListAct shop = openShop();
		// Opens the order list, where unfinished order 12001 shows.
		shop.findViewById(R.id.act_package_order).performClick();
		waitForShown(shop, "12001");
		// The first 付款 button is taken to be 12001's.
		findButton(shop, "付款").performClick();
		OrderDetailAct detail = follow(shop, OrderDetailAct.class);
		waitForShown(detail, "建设工程法规(基础班)-200.00");
		assertTrue(texts(detail.getWindow().getDecorView()).contains("购买课程"));
		detail.findViewById(R.id.btn_pay).performClick();
		OrderBuyClassesAct buy = follow(detail, OrderBuyClassesAct.class);
		waitForShown(buy, "可用优惠券：法规课程优惠券-基础特训班-30.0元");
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		// The order's checkout works out as a fresh one: 200 − 30 − 20 coins = 150.
		waitForShown(pay, "您需付款：150.00元");
		follow(pay(pay, 0, "支付成功"), SignAgreementAct.class);
		assertNotNull(owned("1102"));
		// After payment the order's state is expected to be 1.
		assertEquals(1, backend.find("orders", "orderid", "12001").get("state").getAsInt());
	}

	@Test
	public void anOrderIsCancelledAndTheFinishedOnesAreListedApart() throws Exception {
		PackageListAct shop = openShop();
		shop.findViewById(R.id.act_package_order).performClick();
		waitForShown(shop, "12001");
		// Finished order 12002 must not appear among the unfinished ones.
		assertFalse(texts(shop.getWindow().getDecorView()).contains("12002"));
		findButton(shop, "取消订单").performClick();
		waitForDialog("取消订单？");
		dialogButton("确定").performClick();
		waitForDialog("取消订单成功");
		// A cancelled order is expected to have state 3.
		assertEquals(3, backend.find("orders", "orderid", "12001").get("state").getAsInt());
		// The bottom tab switches to the finished orders, where 12002 appears and the cancelled
		// 12001 must not.
		shop.findViewById(R.id.act_package_bottom_order_text).performClick();
		waitForShown(shop, "12002");
		assertTrue(texts(shop.getWindow().getDecorView()).contains("交易成功"));
		assertFalse(texts(shop.getWindow().getDecorView()).contains("12001"));
	}

	@Test
	public void theCheckoutOffersTheValidCouponsAndTheInvalidOnesAreListedApart() throws Exception {
		BuyCourseAct buy = checkout();
		buy.findViewById(R.id.tvCoupon_act_buy_course).performClick();
		ListView coupons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_layout_dialog_choice);
		// Two valid coupons are offered, and index 1 is the 9折 one.
		assertEquals(2, coupons.getAdapter().getCount());
		assertEquals("全品类可用-9折", coupons.getAdapter().getItem(1));
		clickItem(coupons, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnClose_layout_dialog_choice).performClick();
		// Choosing 9折 by hand replaces the 30 coupon: 200 − 20 − 20 coins = 160.
		waitForShown(buy, "实付金额：160.00元");

		// Built directly; only the invalid coupons must be listed.
		InvalidCouponAct invalid = Robolectric.buildActivity(InvalidCouponAct.class, new Intent(buy, InvalidCouponAct.class)).setup().get();
		// The period awaited here is expected among the invalid coupons, while the 2026–2027
		// period must be absent.
		waitForShown(invalid, "2025-01-01  —  2025-06-30");
		assertTrue(texts(invalid.getWindow().getDecorView()).contains("满100元可用"));
		assertFalse(texts(invalid.getWindow().getDecorView()).contains("2026-01-01  —  2027-12-31"));
	}

	@Test
	public void aTopUpAmountIsCheckedAndOnlyAPaidTopUpReachesTheBalance() throws Exception {
		MainAct main = signIn();
		AccountChargeAct charge = Robolectric.buildActivity(AccountChargeAct.class, new Intent(main, AccountChargeAct.class)).setup().get();
		EditText amount = (EditText) charge.findViewById(R.id.txt_amount);
		// A zero amount must be refused before any payment screen opens.
		amount.setText("0");
		charge.findViewById(R.id.btn_submit).performClick();
		waitForDialog("充值金额必须大于0");
		amount.setText("100");
		charge.findViewById(R.id.btn_submit).performClick();
		PalyAct pay = follow(charge, PalyAct.class);
		waitForShown(pay, "充值金额：100.00元");
		// A cancelled top-up leaves the balance at the seeded 50.
		pay(pay, null, "取消支付");
		assertEquals(50.0, user().get("balance").getAsDouble(), 0.001);

		pay(pay, 0, "支付成功");
		// The app's cached account is polled until it reads 150 = 50 + 100, after which the
		// backend row is checked too.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.getAccount(charge).getBalance() == 150.0;
			}
		});
		assertEquals(150.0, user().get("balance").getAsDouble(), 0.001);
	}

}
