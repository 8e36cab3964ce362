/*
 * Checks the rebate screens against the backend after sign-in. openRebates stores an ID-card
 * number on user 1001, signs in, launches RecommendedRebate by an explicit intent and waits for
 * its balance text. The tests then follow into the records, withdrawal and payee screens and
 * compare what is shown with backend tables. Some tests call backend endpoints directly with
 * session() parameters, to check refusals made by the server. Toast text is read from the app's
 * own toast layout.
 */
package cn.selvenor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXStandIn;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.pc.MineTestCase;
import cn.selvenor.wxapi.WXEntryActivity;

/** Rebates: the balance, the records, a withdrawal and the saved payees. */
public class RebateTest extends MineTestCase {


	/**
	 * Used both as the user's stored ID-card number and in direct tixian calls; the withdrawal
	 * form shows it prefilled.
	 */
	private static final String ID = "110101199001011234";

	/** Signs in, then opens the rebate home by an intent, as the host would (no class starts it). */
	private RecommendedRebate openRebates() throws Exception {
		// Set before signIn, so the user row holds it before the app makes any request.
		backend.find("users", "uid", "1001").addProperty("idcard", ID);
		MainAct main = signIn();
		RecommendedRebate home = Robolectric.buildActivity(RecommendedRebate.class, new Intent(main, RecommendedRebate.class)).setup().get();
		// A non-empty balance text is taken as the sign that the rebate home has its data.
		waitUntil(() -> ((TextView) home.findViewById(R.id.recommender_rebate_money)).getText().length() > 0);
		return home;
	}

	/**
	 * Reads my_toast_text from the latest toast's custom view; it fails if no toast has been shown
	 * yet.
	 */
	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.my_toast_text)).getText().toString();
	}


	@Test
	public void homeShowsTheTotalAndSharesTheInviteLinkToWeChat() throws Exception {
		BaseActivity.wxApi = null; // made afresh for this test's application (a static kept from an earlier test's)
		RecommendedRebate home = openRebates();
		assertEquals("120.00", ((TextView) home.findViewById(R.id.recommender_rebate_money)).getText().toString());
		home.findViewById(R.id.recommender_rebate_rules).performClick();
		follow(home, RebateRules.class);

		// The next share answer will carry error code 0, which is checked on the answer intent
		// below.
		WXStandIn.setNextShareResult(0);
		home.findViewById(R.id.recommender_rebate_invite_friend).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.share_WXFriend).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXStandIn.getLastRequest();
		assertEquals("http://h5.examhubweb.example/rebate.jsp?uId=1001", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		// The share answer arrives as an activity start on the application; building
		// WXEntryActivity with it shows that it finishes after handling it.
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(0, answer.getIntExtra("_wxapi_baseresp_errcode", -1));
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
	}

	@Test
	public void recordsArePagedNewestFirstAndLoadMoreFetchesTheNextPage() throws Exception {
		// Adds 11 records with ids 14110 to 14120 and events 返利0 to 返利10. Newest first puts 返利10,
		// the highest id, on the first page.
		for (int i = 0; i < 11; i++) {
			JsonObject row = new JsonObject();
			row.addProperty("id", 14110 + i);
			row.addProperty("uid", "1001");
			row.addProperty("amount", "1.00");
			row.addProperty("events", "返利" + i);
			row.addProperty("addtime", "2026-12-01");
			backend.table("fanli").add(row);
		}
		RecommendedRebate home = openRebates();
		home.findViewById(R.id.recommender_rebate_detail).performClick();
		RebateDetail records = follow(home, RebateDetail.class);
		waitForText(records, "返利10");
		assertFalse(texts(records.getWindow().getDecorView()).contains("好友购买无忧班"));
		// The load-more footer is a private field, reached through the local reflection helper.
		View footer = (View) field(records.findViewById(R.id.rebatedetail_listview), "footerView");
		footer.performClick();
		// Waits for any recorded request with pageindex 2, then for the list to hold at least 13
		// rows.
		waitUntil(() -> backend.requests.stream().anyMatch(r -> "2".equals(r.get("pageindex"))));
		waitUntil(() -> ((android.widget.ListView) records.findViewById(R.id.rebatedetail_listview)).getAdapter().getCount() >= 13);

		home.findViewById(R.id.recommender_rebate_invite_detail).performClick();
		RebateDetail invites = follow(home, RebateDetail.class);
		waitForText(invites, "邀请138****0002注册成功");
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses, so the field
	 * must be declared there.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void withdrawalToAPickedPayeeLowersTheBalanceAndShowsInTheRecords() throws Exception {
		RecommendedRebate home = openRebates();
		home.findViewById(R.id.recommender_rebate_apply_withdrawal).performClick();
		WithDrawal withdraw = follow(home, WithDrawal.class);
		assertTrue(texts(withdraw.getWindow().getDecorView()).contains("￥ 100"));
		assertEquals(ID, ((EditText) withdraw.findViewById(R.id.rebate_withdrawal_idcard)).getText().toString());

		withdraw.findViewById(R.id.rebate_withdrawal_img).performClick();
		RebateDetail payees = follow(withdraw, RebateDetail.class);
		waitForText(payees, "*明");
		MineTestCase.tapRow(payees.getWindow().getDecorView(), "*明");
		// The payee screen's own result code and intent are handed back by hand, which fills the
		// account number.
		shadowOf(withdraw).receiveResult(new Intent(withdraw, RebateDetail.class), shadowOf(payees).getResultCode(), shadowOf(payees).getResultIntent());
		assertEquals("6227000011112222", ((EditText) withdraw.findViewById(R.id.rebate_withdrawal_alipaynumber)).getText().toString());

		EditText amount = (EditText) withdraw.findViewById(R.id.rebate_withdrawal_gold);
		// 101 is one over the 100 shown, so the form refuses it locally with a toast.
		amount.setText("101");
		withdraw.findViewById(R.id.rebate_withdrawal_button).performClick();
		assertEquals("输入金额超出可提现金额", toast());
		amount.setText("100");
		withdraw.findViewById(R.id.rebate_withdrawal_button).performClick();
		waitForDialog("提现申请已提交，请等待审核");
		assertEquals(0, backend.call("myfanlijin", session()).get("balance").getAsDouble(), 0.001);

		withdraw.findViewById(R.id.rebate_withdrawal_detail).performClick();
		RebateDetail history = follow(withdraw, RebateDetail.class);
		waitForText(history, "￥ 100");
		assertTrue(texts(history.getWindow().getDecorView()).contains("审核中"));
	}


	@Test
	public void anEmptyFieldIsRefusedHereAndAWrongIdOrTooMuchByTheServer() throws Exception {
		RecommendedRebate home = openRebates();
		home.findViewById(R.id.recommender_rebate_apply_withdrawal).performClick();
		WithDrawal withdraw = follow(home, WithDrawal.class);
		((EditText) withdraw.findViewById(R.id.rebate_withdrawal_gold)).setText("10");
		((EditText) withdraw.findViewById(R.id.rebate_withdrawal_name)).setText("王明");
		// The missing card number is refused before any request is sent, so no tixian row is
		// stored.
		withdraw.findViewById(R.id.rebate_withdrawal_button).performClick();
		assertEquals("卡号不能为空", toast());
		assertEquals(0, count("tixian"));

		// Builds the request by hand to reach server-side checks: first a wrong ID-card number,
		// then the right one with 101, more than the withdrawable amount.
		java.util.Map<String, String> p = session();
		p.put("exchangeamount", "10");
		p.put("bankcardnumber", "6227000011112222");
		p.put("truename", "王明");
		p.put("bankaddress", "建设银行北京海淀支行");
		p.put("idcard", "110101199001019999");
		assertEquals("身份证号码与账户不符", backend.call("tixian", p).get("errmsg").getAsString());
		p.put("idcard", ID);
		p.put("exchangeamount", "101");
		assertEquals("提现金额超出可提现金额", backend.call("tixian", p).get("errmsg").getAsString());
	}

	@Test
	public void savedPayeesAreListedAndCleared() throws Exception {
		signIn();
		Context app = RuntimeEnvironment.getApplication();
		// The three values are parallel comma-separated lists; entry i of each forms one payee.
		app.getSharedPreferences("selectPayee1001", 0).edit().putString("getPayName", "王明,李红")
				.putString("getAccountNumber", "6227000011112222,6222000033334444").putString("getAccountType", "建设银行,工商银行").commit();
		SelectPayee payees = Robolectric.buildActivity(SelectPayee.class, new Intent(app, SelectPayee.class)).setup().get();
		waitForText(payees, "李红");
		assertTrue(texts(payees.getWindow().getDecorView()).contains("6222000033334444"));
		payees.findViewById(R.id.rebate_selectpayee_listview_clear).performClick();
		// Clearing removes the saved names and hides the list.
		assertNull(app.getSharedPreferences("selectPayee1001", 0).getString("getPayName", null));
		assertEquals(View.GONE, payees.findViewById(R.id.rebate_selectpayee_listview).getVisibility());
	}
}
