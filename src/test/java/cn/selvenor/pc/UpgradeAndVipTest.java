/*
 * Covers purchases made from owned courses and the personal centre: upgrading a class for the
 * price difference, adding study hours, buying several courses in one order and buying a VIP
 * membership. Each test reaches its screen, scripts the WeChat answer through the shared pay
 * helper and then reads the backend's mycourse, users and members rows. The seeded user owns
 * course 1101's 基础班 (200) with 120 study hours, 20 coins and a balance of 50, and the prices
 * asserted below derive from that.
 */
package cn.selvenor.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import util.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.selvenor.R;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.main.MainAct;

/** Upgrading a class, adding study hours, several courses at once and VIP memberships. */
public class UpgradeAndVipTest extends ShopTestCase {

	/**
	 * Built directly from the home screen; waiting for an owned course's name means the list has
	 * loaded.
	 */
	UpgradeCourseAct openUpgrade() throws Exception {
		MainAct main = signIn();
		UpgradeCourseAct upgrade = Robolectric.buildActivity(UpgradeCourseAct.class, new Intent(main, UpgradeCourseAct.class)).setup().get();
		waitForShown(upgrade, "建设工程经济");
		return upgrade;
	}

	@Test
	public void anOwnedCourseIsUpgradedToAHigherClassTypeForTheDifference() throws Exception {
		UpgradeCourseAct upgrade = openUpgrade();
		clickItem((ListView) upgrade.findViewById(R.id.list_act_upgrade_course), 0);
		ChoiceCourseTypeAct choice = follow(upgrade, ChoiceCourseTypeAct.class);
		waitForShown(choice, "无忧班");
		// the owned 基础班 is not offered, only the higher 无忧班
		ListView types = (ListView) choice.findViewById(R.id.listView_act_course_type);
		// Only one class type is offered, and it is the higher one at 600; the item is that class
		// type's name and price joined by '|'.
		assertEquals(1, types.getAdapter().getCount());
		assertEquals("无忧班|600.0", types.getAdapter().getItem(0));

		clickItem(types, 0);
		BuyCourseAct buy = follow(choice, BuyCourseAct.class);
		// 600 - 200 owned = 400; the 9折 coupon (40) and the coins (20)
		waitForShown(buy, "实付金额：340.00元");
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		waitForShown(pay, "您需付款：340.00元");
		follow(pay(pay, 0, "支付成功"), SignAgreementAct.class);
		// The upgraded course is expected to carry coursetype 6.
		assertEquals("6", owned("1101").get("coursetype").getAsString());
	}

	@Test
	public void studyHoursAreAddedWithCoinsAndBalanceWithoutPayment() throws Exception {
		UpgradeCourseAct upgrade = openUpgrade();
		// Switches the screen to adding hours, which lists the owned courses again.
		upgrade.findViewById(R.id.btnAdd_act_upgrade_course).performClick();
		waitForShown(upgrade, "建设工程经济");
		clickItem((ListView) upgrade.findViewById(R.id.list_act_upgrade_course), 0);
		ChooseCourseTypeAct choose = follow(upgrade, ChooseCourseTypeAct.class);
		waitForShown(choose, "50学时");
		clickItem((ListView) choose.findViewById(R.id.listView_act_course_type), 0);
		// Option 0 is the 50-hour one.
		AddTimePayAct pay = follow(choose, AddTimePayAct.class);
		waitForShown(pay, "-20元");
		// Coins and the balance each take 20, so nothing is due and no payment screen opens.
		pay.findViewById(R.id.toggleBalance_act_buy_course).performClick();
		waitForShown(pay, "-20.00元");
		pay.findViewById(R.id.btnPay_act_buy_course).performClick();
		waitForDialog("课程加时成功，请点击课程刷新");
		// 120 + 50 = 170 hours; the balance drops from 50 to 30 and the coins are spent.
		assertEquals("170", owned("1101").get("studytime").getAsString());
		assertEquals(30.0, user().get("balance").getAsDouble(), 0.001);
		assertEquals(0, user().get("bkgold").getAsInt());
	}

	@Test
	public void studyHoursNotCoveredAreAddedOnlyOncePaid() throws Exception {
		// With no balance, the coins cannot cover the 100-hour option.
		user().addProperty("balance", 0.0);
		UpgradeCourseAct upgrade = openUpgrade();
		upgrade.findViewById(R.id.btnAdd_act_upgrade_course).performClick();
		waitForShown(upgrade, "建设工程经济");
		clickItem((ListView) upgrade.findViewById(R.id.list_act_upgrade_course), 0);
		ChooseCourseTypeAct choose = follow(upgrade, ChooseCourseTypeAct.class);
		waitForShown(choose, "100学时");
		// Option 1 is the 100-hour one; after the 20 coins, 50 is left to pay.
		clickItem((ListView) choose.findViewById(R.id.listView_act_course_type), 1);
		AddTimePayAct add = follow(choose, AddTimePayAct.class);
		waitForShown(add, "-20元");
		add.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(add, PalyAct.class);
		waitForShown(pay, "您需付款：50.00元");
		pay(pay, null, "取消支付");
		// A cancelled payment changes neither the hours nor the coins.
		assertEquals("120", owned("1101").get("studytime").getAsString());
		assertEquals(20, user().get("bkgold").getAsInt());
		follow(pay(pay, 0, "支付成功"), SignAgreementAct.class);
		// 120 + 100 = 220 once paid, and the coins are spent.
		assertEquals("220", owned("1101").get("studytime").getAsString());
		assertEquals(0, user().get("bkgold").getAsInt());
	}

	/** The shop of several courses, given an exam's courses as the app receives them (getcoursebycategory_v3). */
	ClassesListAct openClassesList() throws Exception {
		MainAct main = signIn();
		Map<String, String> exam = new HashMap<String, String>();
		exam.put("categoryid", "1016");
		// The exam extra is the backend's own getcoursebycategory_v3 answer for category 1016,
		// turned to a string, so the screen reads the same JSON the app would receive.
		Intent intent = new Intent(main, ClassesListAct.class).putExtra("exam", backend.call("getcoursebycategory_v3", exam).toString());
		return Robolectric.buildActivity(ClassesListAct.class, intent).setup().get();
	}

	/** Ticks a course row and picks one of its class types. */
	static void pickClass(ClassesListAct act, int row, int type) {
		ListView list = (ListView) act.findViewById(R.id.list_course);
		// The row is built by the adapter rather than taken from the screen, so ticking it acts
		// only through the listeners that the adapter attached.
		View view = list.getAdapter().getView(row, null, list);
		((CheckBox) view.findViewById(R.id.check_title)).setChecked(true);
		GridView grid = (GridView) view.findViewById(R.id.gridView);
		// Clicking the class type's own check_title inside the row's grid selects that type.
		grid.getAdapter().getView(type, null, grid).findViewById(R.id.check_title).performClick();
	}

	@Test
	public void severalCoursesAreOrderedReviewedAndPaidAtOnce() throws Exception {
		ClassesListAct classes = openClassesList();
		// Rows 1 and 2 are 200 and 180, giving the 380 awaited next.
		pickClass(classes, 1, 0);
		pickClass(classes, 2, 0);
		waitForShown(classes, "380.0");
		classes.findViewById(R.id.btn_classes_detail).performClick();
		ClassesDetailAct detail = follow(classes, ClassesDetailAct.class);
		waitForShown(detail, "建设工程项目管理");
		assertTrue(texts(detail.getWindow().getDecorView()).contains("180.0元"));

		classes.findViewById(R.id.btn_check).performClick();
		BuyClassesAct buy = follow(classes, BuyClassesAct.class);
		// 380, the 9折 coupon (38) and the coins (20)
		waitForShown(buy, "实付金额：322.00元");
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		waitForShown(pay, "您需付款：322.00元");
		follow(pay(pay, 0, "支付成功"), SignAgreementAct.class);
		assertNotNull(owned("1102"));
		// Course 1103 is expected to end later than the string 2026, compared as text.
		assertTrue(owned("1103").get("endtime").getAsString().compareTo("2026") > 0);
	}

	@Test
	public void aClassAlreadyOwnedIsNotOrderedAgain() throws Exception {
		ClassesListAct classes = openClassesList();
		// Row 0 is course 1101, whose 基础班 the user already owns.
		pickClass(classes, 0, 0);
		classes.findViewById(R.id.btn_check).performClick();
		waitForDialog("您已拥有该课程的此班型或更高班型");
		// The refusal must stop the flow before the checkout starts.
		assertNull(shadowOf(classes).getNextStartedActivity());
	}

	@Test
	public void aMembershipIsBoughtFromThePersonalCentreAndListedWithItsEndDate() throws Exception {
		MainAct main = signIn();
		waitForShown(main, "建设工程经济");
		main.findViewById(R.id.lbl_person_center).performClick();
		// The personal centre is laid out only after the clock runs.
		advance(100);
		main.findViewById(R.id.personal_center_buy_vip).performClick();
		EightExamVip courses = follow(main, EightExamVip.class);
		ListView list = (ListView) courses.findViewById(R.id.act_eight_exam_vip_listview);
		waitForItems(list, 3);
		clickItem(list, 0);
		EightExamBuyVip buy = follow(courses, EightExamBuyVip.class);
		waitForShown(buy, "总计98元");
		// Option 1 changes the total from the default 98 to 168.
		clickItem((ListView) buy.findViewById(R.id.act_eight_exam_buy_vip_listview), 1);
		waitForShown(buy, "总计168元");
		buy.findViewById(R.id.act_eight_exam_buy_vip_confirm).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		waitForShown(pay, "您需付款：168.00元");
		pay(pay, null, "取消支付");
		// A cancelled payment creates no members row.
		assertEquals(0, backend.findAll("members", "uid", "1001").size());
		pay(pay, 0, "支付成功");
		// The membership row is written after the payment result arrives, so it is polled for.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backend.findAll("members", "uid", "1001").size() == 1;
			}
		});
		String end = backend.findAll("members", "uid", "1001").get(0).get("endtime").getAsString();

		// my memberships, then the detail with its end date and the renewal
		main.findViewById(R.id.personal_center_my_vip).performClick();
		EightExamVip mine = follow(main, EightExamVip.class);
		ListView mineList = (ListView) mine.findViewById(R.id.act_eight_exam_vip_listview);
		waitForItems(mineList, 1);
		clickItem(mineList, 0);
		EightExamVipContent content = follow(mine, EightExamVipContent.class);
		assertTrue(texts(content.getWindow().getDecorView()).contains("建设工程经济"));
		// The detail must show the end date the backend stored, formatted the way
		// StringUtils.formatChineseDate does.
		assertTrue(texts(content.getWindow().getDecorView()).contains(StringUtils.formatChineseDate(end)));
		// The renewal button leads back to the purchase screen.
		content.findViewById(R.id.act_eight_exam_vip_content_buy).performClick();
		follow(content, EightExamBuyVip.class);
	}
}
