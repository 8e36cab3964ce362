/*
 * Shows the payment summary for an order that adds study time to a course, then submits how it is
 * paid. onCreate reads the shared Account and wires the views. loadOrderInfo then reads the order
 * extras and checks the coin box, which runs updatePaymentSummary. That method applies coins first
 * and account balance second, leaving coinsUsed, balanceUsed and amountDue in fields that
 * submitOrder posts. A successful reply comes back as message 1 to onHandleMessage, which either
 * confirms the change or opens PalyAct for the remainder; the result from PalyAct finishes this
 * screen.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import util.HttpUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.course.SelectExamAct;
import cn.selvenor.domain.Account;
import cn.selvenor.domain.UpdateCourse;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.view.BaseDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTimePayAct extends BaseActivity implements View.OnClickListener {
    private Button payButton;
    private TextView orderIdView;
    private TextView typeView;
    private TextView priceView;
    private TextView couponView;
    private TextView coinView;
    private TextView coinUsedView;
    private TextView balanceView;
    private TextView balanceUsedView;
    private TextView paymentView;
    private TextView rebateView;
    private TextView vipView;
    private CheckBox coinToggle;
    private CheckBox balanceToggle;
    private String orderGuid;
    private String orderId;
    private double orderPrice;
    private UpdateCourse course;
    private Account account;
    private double accountBalance;
    private int coinBalance;
    /**
     * Coins and balance applied to the order. Both are null until updatePaymentSummary first runs,
     * are rewritten on every toggle change, and are read by submitOrder.
     */
    private Double balanceUsed;
    private Double coinsUsed;
    /**
     * Amount still to pay after rebate, coins and balance; submitOrder sends it and the zhifu step
     * passes it on to PalyAct.
     */
    private double amountDue;
    private double rebatePrice;
    /**
     * Wraps an amount in a colored font tag for Html.fromHtml.
     */
    private final String priceFormat = "<font color='#0090FD'>%s元</font>";
    private int index = 0;
    private boolean isSingleBuy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_buy_addtime);
        account = App.getAccount(context);
        // The views must exist before loadOrderInfo fills them and checks the coin box, and
        // account must be set before either, since the summary reads it.
        initViews();
        loadOrderInfo();
    }

    private void initViews() {
        TitleBackFragment tf = (TitleBackFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title_act_buy_course);
        if (tf != null) {
            tf.b("增加学时");
        }
        orderIdView = (TextView) findViewById(R.id.tvOrderId_act_buy_course);// 订单编号
        typeView = (TextView) findViewById(R.id.tvType_act_buy_course);// 购买类型
        priceView = (TextView) findViewById(R.id.tvPrice_act_buy_course);// 价格

        couponView = (TextView) findViewById(R.id.tvCoupon_act_buy_course);// 优惠券
        couponView.setEnabled(false);

        coinView = (TextView) findViewById(R.id.tvCoin_act_buy_course);// 可用币数
        coinUsedView = (TextView) findViewById(R.id.tvUseCoin_act_buy_course);// 使用币数

        balanceView = (TextView) findViewById(R.id.tvBalance_act_buy_course);// 可用金额
        balanceUsedView = (TextView) findViewById(R.id.tvUseBalance_act_buy_course);// 使用金额

        paymentView = (TextView) findViewById(R.id.tvPayment_act_buy_course);// 应付金额
        rebateView = (TextView) findViewById(R.id.tvRebatePrice_act_buy_course);// 返点

        coinToggle = (CheckBox) findViewById(R.id.toggleCoin_act_buy_course);
        vipView = (TextView) findViewById(R.id.txtVip_act_buy_course);// vip
        // Either toggle recomputes the whole summary, so the split always matches the current pair
        // of check states.
        coinToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                updatePaymentSummary();
            }
        });

        balanceToggle = (CheckBox) findViewById(R.id.toggleBalance_act_buy_course);
        balanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                updatePaymentSummary();
            }
        });

        payButton = (Button) findViewById(R.id.btnPay_act_buy_course);
        payButton.setOnClickListener(this);
    }

    /**
     * Recomputes the payment split from scratch. Example: price 100, rebate 0, 30 coins, balance
     * 50, both boxes checked: coins cover 30, leaving 70; balance covers 50, leaving 20 due. With
     * price 20 and 30 coins, coins cover all 20, 10 coins remain, and the balance box is
     * unchecked.
     */
    private void updatePaymentSummary() {
        // Starting from the account's values on each call keeps repeated toggles from deducting
        // twice.
        coinBalance = account.getBkgold();
        amountDue = orderPrice - rebatePrice;
        // A rebate larger than the price gives zero due, not a negative amount.
        if (amountDue < 0) {
            amountDue = 0;
        }
        String text;
        if (coinToggle.isChecked()) {
            if (amountDue <= coinBalance) {
                coinsUsed = amountDue;
                text = String.format("-%s元", StringUtils.format2Decimals(amountDue));
                coinBalance -= amountDue;
                String format = getString(R.string.can_use_coin_str, StringUtils.formatNumber(account.getBkgold() - amountDue));
                amountDue = 0;
                // Unchecking fires the balance listener, which reruns this method from the top
                // before this call continues; with amountDue already zero, both runs leave the
                // balance unused.
                if (balanceToggle.isChecked()) {// 如果币可以抵扣，就不使用余额
                    balanceToggle.setChecked(false);
                }
                coinUsedView.setText(text);
                coinView.setText(format);
            } else {
                // Coins fall short, so all of them are applied and the rest stays due; the coin
                // count is shown without decimals.
                coinsUsed = Double.valueOf(coinBalance);
                amountDue -= coinBalance;
                text = String.format("-%s元", coinBalance);
                String format = getString(R.string.can_use_coin_str, "0");
                coinBalance = 0;
                coinUsedView.setText(text);
                coinView.setText(format);
            }
        } else {
            coinsUsed = 0d;
            coinUsedView.setText("");
            text = getString(R.string.can_use_coin_str, String.valueOf(coinBalance));
            coinView.setText(text);
        }

        accountBalance = account.getBalance();
        // Balance is applied only to what the coins left over; if coins covered the whole order,
        // or the box is off, nothing is taken from it.
        if (amountDue > 0 && balanceToggle.isChecked()) {
            if (amountDue <= accountBalance) {
                balanceUsed = amountDue;
                text = String.format("-%s元", StringUtils.format2Decimals(amountDue));
                accountBalance -= amountDue;
                amountDue = 0;
                String format = getString(R.string.can_use_balance_str,
                        StringUtils.format2Decimals(accountBalance));
                balanceUsedView.setText(text);
                balanceView.setText(format);
            } else {
                // Balance falls short, so all of it is used and the remainder stays due for
                // PalyAct.
                balanceUsed = accountBalance;
                amountDue -= accountBalance;
                text = String
                        .format("-%s元", StringUtils.format2Decimals(accountBalance));

                String format = getString(R.string.can_use_balance_str, "0");
                balanceUsedView.setText(text);
                balanceView.setText(format);
            }
        } else {
            balanceUsed = 0d;
            balanceUsedView.setText("");
            text = getString(R.string.can_use_balance_str,
                    StringUtils.format2Decimals(accountBalance));
            balanceView.setText(text);
        }

        // The due and rebate lines are rendered as HTML so the amounts appear in priceFormat's
        // color.
        paymentView.setText(Html.fromHtml(getString(R.string.payment_account_str,
                String.format(priceFormat, StringUtils.format2Decimals(amountDue)))));
        rebateView.setText(Html.fromHtml(getString(R.string.rebate_account_str,
                String.format(priceFormat, StringUtils.format2Decimals(rebatePrice)))));
    }

    /**
     * Reads the order passed in the intent: guid, id, price (0 if absent) and the serialized
     * course. The course must be present, since its fields are read right away.
     */
    private void loadOrderInfo() {
        orderGuid = getIntent().getStringExtra("orderguid");
        orderId = getIntent().getStringExtra("orderid");
        orderPrice = getIntent().getDoubleExtra("orderprice", 0);
        course = (UpdateCourse) getIntent().getSerializableExtra("course");
        orderIdView.setText(String.format("订单编号：%s", orderId));

        TextView tvNum = (TextView) findViewById(R.id.tvCourseName_act_buy_course);
        tvNum.setText("课程名称：" + course.getCoursename());

        tvNum = (TextView) findViewById(R.id.tvAddTime_act_buy_course);
        tvNum.setText("商品名称：" + "增加学时" + course.getUpdatetitle() + "(" + course.getCoursetype()
                + ")");

        typeView.setText(String.format("购买类型：%s", "增加学时"));
        priceView.setText(Html.fromHtml(String.format("价%s格：%s元", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;",
                course.getPrice())));
        coinView.setText(getString(R.string.can_use_coin_str,
                String.valueOf(account.getBkgold())));
        balanceView.setText(getString(R.string.can_use_balance_str,
                String.valueOf(account.getBalance())));
        // Shows the full price due before any deduction; the coin box checked below then
        // recomputes it.
        paymentView.setText(Html.fromHtml(getString(R.string.payment_account_str,String.format(priceFormat, StringUtils.format2Decimals(orderPrice - rebatePrice)))));
        // Checking the coin box by default applies coins first; the listener fires only if this
        // changes the box's state.
        coinToggle.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        // Only the pay button is handled; the trace engine calls bracket the click.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.btnPay_act_buy_course:
                submitOrder();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Posts the chosen split to the order-check endpoint with one course item and empty coupon
     * fields. errcode 0 hands the reply to the handler as message 1; any other code shows errmsg.
     */
    private void submitOrder() {
        showLoading(false);
        try {
            JSONObject params = new JSONObject();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("uid", App.getAccount(context).getUid());
            params.put("orderguid", orderGuid);
            params.put("orderid", orderId);
            // Total price goes as a string, the coin and balance amounts as numbers, and the
            // amount due as a two-decimal string.
            params.put("totalprice", orderPrice + "");
            params.put("bkgold", coinsUsed);
            params.put("balance", balanceUsed);
            params.put("amountdue", StringUtils.format2Decimals(amountDue));

            JSONArray list = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("courseid", course.getCourseid());
            item.put("price", course.getPrice());
            item.put("couponid", "");
            item.put("couponprice", "");
            list.put(item);
            params.put("list", list);
            HttpUtil.postJson("https://api.exam-app.example/Api/checkorder.ashx", params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            int errcode = response.optInt("errcode");
                            String errmsg = response.optString("errmsg");
                            if (errcode == 0) {
                                handler.obtainMessage(1, response).sendToTarget();
                            } else {
                                showToast(errmsg);
                            }
                            // The loading indicator is dismissed after both success and
                            // server-error replies.
                            dismissLoading();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissLoading();
                            showToast("网络出错啦");
                            error.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message 1 carries a successful check reply, and its step field picks the next action.
     */
    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 1:
                JSONObject r = (JSONObject) msg.obj;
                String step = r.optString("step");
                // This step means the time was added with nothing left to pay; confirming the
                // dialog returns RESULT_OK and closes the screen.
                if ("课程加时成功！".equals(step)) {
                    showDialog("课程加时成功，请点击课程刷新", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View view) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else if ("zhifu".equals(step)) {
                    // Step zhifu means money is still due: PalyAct gets the order ids and the
                    // remaining amountDue as a formatted string, under request code 3.
                    Intent intent = new Intent(context, PalyAct.class);
                    intent.putExtra("orderid", orderId);
                    intent.putExtra("orderguid", orderGuid);
                    intent.putExtra("orderprice", StringUtils.format2Decimals(amountDue));
                    intent.putExtra("isSingleBuy", isSingleBuy);
                    startActivityForResult(intent, 3);
                }
                // The purchase time is stored for every successful reply, whichever step came
                // back.
                savePurchaseTime();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 3 and 5 both finish this screen whatever the result code. When
        // LeftMenuFragment.exam is set, it is forwarded as the result and also kept in
        // SelectExamAct.resultIntent.
        if (requestCode == 3) {// 购买课程后
            if (LeftMenuFragment.exam != null) {
                Intent intent = new Intent();
                intent.putExtra("exam", LeftMenuFragment.exam);
                SelectExamAct.resultIntent = intent;
                setResult(RESULT_OK, intent);
            }
            finish();
        } else if (requestCode == 5) {
            if (LeftMenuFragment.exam != null) {
                Intent intent = new Intent();
                intent.putExtra("exam", LeftMenuFragment.exam);
                SelectExamAct.resultIntent = intent;
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * 保存购买时间记录
     */
    private void savePurchaseTime() {
        // Uses a private preferences file named after the user's uid; commit writes synchronously
        // before returning.
        SharedPreferences sp = getSharedPreferences("user_"+App.getAccount((Context) this).getUid(), 0);
        sp.edit().putLong("mycourse", System.currentTimeMillis()).commit();
    }
}
