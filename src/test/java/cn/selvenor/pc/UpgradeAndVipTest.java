package cn.selvenor.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.selvenor.R;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.main.MainAct;

/** Upgrading a class, adding study hours, several courses at once and VIP memberships. */
public class UpgradeAndVipTest extends ShopTestCase {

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
		ListView types = (ListView) choice.findViewById(R.id.listView_act_course_type);
		assertEquals("智能刷题班|200.0", types.getAdapter().getItem(0));
		clickItem(types, 0);
		waitForDialog("您已拥有该课程的此班型或更高班型");
		ShadowDialog.getLatestDialog().dismiss();

		clickItem(types, 1);
		BuyCourseAct buy = follow(choice, BuyCourseAct.class);
		// 600 - 200 owned = 400; the 9折 coupon (40) and the coins (20)
		waitForShown(buy, "实付金额：340.00元");
		buy.findViewById(R.id.btnPay_act_buy_course).performClick();
		PalyAct pay = follow(buy, PalyAct.class);
		waitForShown(pay, "您需付款：340.00元");
		follow(pay(pay, 0, "支付成功"), SignAgreementAct.class);
		assertEquals("6", owned("1101").get("coursetype").getAsString());
	}

	@Test
	public void studyHoursAreAddedWithCoinsAndBalanceWithoutPayment() throws Exception {
		UpgradeCourseAct upgrade = openUpgrade();
		upgrade.findViewById(R.id.btnAdd_act_upgrade_course).performClick();
		waitForShown(upgrade, "建设工程经济");
		clickItem((ListView) upgrade.findViewById(R.id.list_act_upgrade_course), 0);
		ChooseCourseTypeAct choose = follow(upgrade, ChooseCourseTypeAct.class);
		waitForShown(choose, "50学时");
		clickItem((ListView) choose.findViewById(R.id.listView_act_course_type), 0);
		AddTimePayAct pay = follow(choose, AddTimePayAct.class);
		waitForShown(pay, "-20元");
		pay.findViewById(R.id.toggleBalance_act_buy_course).performClick();
		waitForShown(pay, "-20.00元");
		pay.findViewById(R.id.btnPay_act_buy_course).performClick();
		waitForDialog("课程加时成功，请点击课程刷新");
		assertEquals("170", owned("1101").get("studytime").getAsString());
		assertEquals(30.0, user().get("balance").getAsDouble(), 0.001);
		assertEquals(0, user().get("bkgold").getAsInt());
	}
}
