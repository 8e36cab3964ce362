/*
 * Shows a course order before payment and works out what is still owed after a coupon or
 * membership discount, coins and account balance. Startup reads the order from the launching
 * Intent, then chains steps in a fixed order: membership info, then the coupon list, then
 * filtering coupons against the ordered items, then picking the largest saving. Handler messages
 * carry each step to the next. Coupon choice, both check boxes and the coupon dialog all lead into
 * updatePaymentSummary, which holds the amounts submitOrder sends. A successful check routes on
 * the returned step to the agreement or payment screen, and either screen's result finishes this
 * one.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import util.ChoiceDialog;
import util.HttpUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.course.SelectExamAct;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.domain.Account;
import cn.selvenor.domain.Classes;
import cn.selvenor.domain.Coupon;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.MemberSystem;
import cn.selvenor.domain.Packages;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.view.MyExpandableListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程订单
 */
public class BuyCourseAct extends BaseActivity implements View.OnClickListener {
    /**
     * Wraps a money amount in a colored font tag; the result is parsed with Html.fromHtml inside
     * the payment_account_str and rebate_account_str strings.
     */
    private final String priceFormat = "<font color='#0090FD'>%s元</font>";
    /**
     * Prefix for the coupon line, filled with a coupon label, the membership text or an empty
     * string.
     */
    private final String couponTitleFormat = "可用优惠券：%s";
    private TextView orderIdText;// 订单编号
    private TextView typeText;// 购买类型
    private TextView priceText;// 价 格
    private TextView couponText;// 可用优惠券
    private MyExpandableListView courseListView;
    private TextView coinText;// 可用币
    private TextView useCoinText;// 使用币
    private TextView balanceText;// 剩余余额
    private TextView useBalanceText;// 使用余额
    private TextView vipText;
    private TextView paymentText;
    private TextView rebatePriceText;
    private CheckBox coinToggle;// 勾选取币复选框
    private CheckBox balanceToggle;// 勾选余额复选框
    private Button payButton;// 去支付

    /**
     * Logged-in account, the source of the coin count and balance that updatePaymentSummary reads
     * on every call.
     */
    private Account account;
    /**
     * 1 means a new purchase and changes the title and purchase-type label; any other value,
     * including the default 0, is shown as an upgrade.
     */
    private int courseType = 0;

    private String orderId;// 订单编号
    private String orderGuid;
    /**
     * Order total from the Intent; every discount and the amount due start from this, not from the
     * summed item prices shown in priceText.
     */
    private double orderPrice;// 原价
    /**
     * Coins left after the last summary; counted one-to-one against money in amountDue.
     */
    private int bkgold;// 现有币数
    private double balance;// 现有余额
    /**
     * Coins and balance applied to this order, kept as text; set by updatePaymentSummary and sent
     * unchanged in the checkorder request.
     */
    private String bkgoldUsed;// 使用币
    private String balanceUsed;// 使用的余额
    /**
     * What remains after coupon, coins and balance; updatePaymentSummary clamps it at zero.
     */
    private double amountDue; // 合计费用
    /**
     * Sum of the package item prices only; rate coupons of type package are applied to this
     * instead of orderPrice.
     */
    private double packagePriceTotal;

    /**
     * Passed to the payment and agreement screens; when false, a successful agreement lookup
     * finishes every activity except MainAct first.
     */
    private boolean isSingleBuy = false;

    private PackageExpandableAdapter adapter;
    /**
     * Items from the Intent: each element is either a Course or a list of Packages, and every loop
     * over it branches on that.
     */
    private ArrayList<Object> courses;
    private ChoiceDialog couponDialog;
    /**
     * Labels shown in the coupon dialog, one per entry in couponIndexes and in the same order.
     */
    private String[] couponTitles;
    private List<Classes> classList = new ArrayList<Classes>();
    /**
     * Dialog row last tapped, or -1 when none has been tapped since the dialog last closed.
     */
    private int selectedCouponPos = -1;
    private List<Coupon> couponList;
    /**
     * For each dialog label, the position of its coupon in couponList; the same coupon can appear
     * several times when it matches several ordered items.
     */
    private ArrayList<Integer> couponIndexes;
    /**
     * Money taken off orderPrice by the chosen coupon or membership, already converted from a rate
     * when needed.
     */
    private double couponDiscount;
    /**
     * Coupon applied to the order; may be a locally built Coupon holding only the membership title
     * and saving, which getCouponId and getCouponPrice recognise by title and report as no coupon.
     */
    private Coupon selectedCoupon;
    /**
     * Set from the membership response before any coupon code runs; showVipBanner and the coupon
     * maths dereference it.
     */
    private MemberSystem member;

    /**
     * Only remembers the tapped row; nothing is applied until the dialog's confirm listener runs.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NBSEventTraceEngine.onItemClickEnter(view, position, this);
            selectedCouponPos = position;
            NBSEventTraceEngine.onItemClickExit();
        }
    };
    /**
     * Confirm handler of the coupon dialog: turns the chosen coupon into a money discount, or
     * falls back to the membership discount or to none when no row was tapped.
     */
    private View.OnClickListener couponClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            couponDialog.dismiss();
            if (selectedCouponPos != -1) {
                couponText.setText(String.format(couponTitleFormat, couponTitles[selectedCouponPos]));
                // The dialog row is mapped through couponIndexes because couponTitles and
                // couponList are not aligned one to one.
                selectedCoupon = couponList.get(couponIndexes.get(selectedCouponPos));
                double couponPrice = couponList.get(couponIndexes.get(selectedCouponPos)).getPrice();
                // A price whose decimal text starts with 0 is a rate: with orderPrice 400 and
                // price 0.85 the discount is 400 × 0.15 = 60; package coupons use
                // packagePriceTotal in place of orderPrice.
                if (String.valueOf(couponPrice).startsWith("0")) {
                    couponDiscount = ("package".equals(selectedCoupon.getCoupontype()) ? packagePriceTotal : orderPrice) * (1 - couponPrice);
                } else {
                    // A fixed-amount coupon stacks with the membership saving: price 30,
                    // orderPrice 400 and member discount 0.9 give 30 + 40 = 70.
                    if (showVipBanner(member)) {
                        couponDiscount = couponPrice + orderPrice * (1 - member.getDiscount());
                    } else {
                        couponDiscount = couponPrice;
                    }
                }
                paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str, String.format(priceFormat, StringUtils.format2Decimals(orderPrice - couponDiscount)))));
                rebatePriceText.setText(Html.fromHtml(getString(R.string.rebate_account_str, String.format(priceFormat, StringUtils.format2Decimals(couponDiscount)))));
                // Re-applies coins and balance to the new amount and rewrites both labels set just
                // above.
                updatePaymentSummary();
            } else {
                if (showVipBanner(member)) {
                    couponText.setText(String.format(couponTitleFormat, "您是尊贵的" + member.getTitle()
                            + "，享受全场" + formatDiscount(member.getDiscount()) + "优惠。"));
                    couponDiscount = orderPrice * (1 - member.getDiscount());
                    // Builds a local Coupon holding the membership title and saving so the order
                    // shows it; that title makes getCouponId send an empty id.
                    selectedCoupon = new Coupon();
                    selectedCoupon.setTitle(member.getTitle() + formatDiscount(member.getDiscount()) + "优惠");
                    selectedCoupon.setPrice(orderPrice * (1 - member.getDiscount()));
                } else {
                    couponText.setText(String.format(couponTitleFormat, ""));
                    couponDiscount = 0;
                    selectedCoupon = null;
                }
                paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str, String.format(priceFormat, StringUtils.format2Decimals(orderPrice - couponDiscount)))));
                rebatePriceText.setText(Html.fromHtml(getString(R.string.rebate_account_str, String.format(priceFormat, StringUtils.format2Decimals(couponDiscount)))));
                updatePaymentSummary();
            }
            // Reset so the next dialog opens with no preselection and confirming without a tap
            // takes the no-coupon branch.
            selectedCouponPos = -1;
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the dialog and adapter must exist before initViews wires them up,
        // initViews reads courseType before loadOrderInfo uses it, and loadOrderInfo sets
        // orderPrice before the membership request starts the coupon chain.
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_buy_course);
        couponDialog = new ChoiceDialog(this);
        account = App.getAccount(context);
        adapter = new PackageExpandableAdapter(this);
        initViews();
        loadOrderInfo();
        loadMemberType();
    }

    /**
     * First link of the startup chain; its response comes back to onJsonResponse as tag 6, which
     * posts message 7 to load coupons.
     */
    private void loadMemberType() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount((Context) this).getSessionid());
        params.put("uid", App.getAccount((Context) this).getUid());
        requestData("https://api2.training.example/Api/member/mymembertype.ashx", params, 6);
    }

    /**
     * Runs once the coupon labels are built (message 0) and picks the coupon with the largest
     * money saving, setting selectedCoupon, couponDiscount and the coupon line. Each candidate is
     * converted to money and compared with the running couponDiscount, which is zero on the first
     * run. For members a coupon wins only if its saving beats the membership saving alone;
     * otherwise the membership discount is recorded as a local Coupon.
     */
    private void refreshCouponDisplay() {
        // With no usable coupons the line is disabled so the dialog cannot open; members still get
        // orderPrice × (1 − discount) off, e.g. 500 × (1 − 0.9) = 50.
        if (couponIndexes.size() == 0) {
            if (showVipBanner(member)) {
                couponText.setText(String.format(couponTitleFormat, "您是尊贵的" + member.getTitle()
                        + "，享受全场" + formatDiscount(member.getDiscount()) + "优惠。"));
                couponDiscount = orderPrice * (1 - member.getDiscount());
                couponText.setEnabled(false);
            } else {
                couponText.setText(String.format(couponTitleFormat, "暂无可用优惠券"));
                couponText.setEnabled(false);
            }
        } else {
            int pos = 0;
            for (int i = 0; i < couponIndexes.size(); i++) {
                // 显示优惠券
                if (showVipBanner(member)) {
                    if (couponList.get(couponIndexes.get(i)).getCoupontype().equals("package")) {
                        double couponPrice = couponList.get(couponIndexes.get(i)).getPrice();
                        // Fixed amounts add the membership saving on top, rates apply to the
                        // package total. Example: orderPrice 500, member discount 0.9 and a coupon
                        // of 20 give 20 + 50 = 70.
                        if (isFullPrice(couponPrice)) {
                            couponPrice = couponPrice + orderPrice * (1 - member.getDiscount());
                        } else {
                            couponPrice = packagePriceTotal * (1 - couponPrice);
                        }
                        // The empty branch keeps the current best when it is already larger.
                        if (couponDiscount > couponPrice) {

                        } else if (couponPrice > orderPrice * (1 - member.getDiscount())) {
                            selectedCoupon = couponList.get(couponIndexes.get(i));
                            couponDiscount = couponPrice;
                            pos = couponIndexes.get(i);
                        } else {
                            selectedCoupon = new Coupon();
                            selectedCoupon.setTitle(member.getTitle() + formatDiscount(member.getDiscount()) + "优惠");
                            selectedCoupon.setPrice(orderPrice * (1 - member.getDiscount()));
                            couponDiscount = orderPrice * (1 - member.getDiscount());
                        }
                    } else {
                        double couponPrice = couponList.get(couponIndexes.get(i)).getPrice();
                        if (isFullPrice(couponPrice)) {
                            couponPrice = couponPrice + orderPrice * (1 - member.getDiscount());
                        } else {
                            // Non-package rate coupons apply to the whole order: 0.8 on 500 gives
                            // 100, which would beat the fixed 70 above.
                            couponPrice = orderPrice * (1 - couponPrice);
                        }
                        if (couponDiscount > couponPrice) {

                        } else if (couponPrice > orderPrice * (1 - member.getDiscount())) {
                            selectedCoupon = couponList.get(couponIndexes.get(i));
                            couponDiscount = couponPrice;
                            pos = couponIndexes.get(i);
                        } else {
                            selectedCoupon = new Coupon();
                            selectedCoupon.setTitle(member.getTitle() + formatDiscount(member.getDiscount()) + "优惠");
                            selectedCoupon.setPrice(orderPrice * (1 - member.getDiscount()));
                            couponDiscount = orderPrice * (1 - member.getDiscount());
                        }
                    }

                    // A title equal to the membership label means no coupon won, so the line shows
                    // the membership text and stops reacting to clicks.
                    if (selectedCoupon.getTitle().equals(member.getTitle() + formatDiscount(member.getDiscount()) + "优惠")) {
                        couponText.setText(String.format(couponTitleFormat, selectedCoupon.getTitle()));
                        couponText.setClickable(false);
                    } else {
                        // pos already holds a couponList position taken from couponIndexes, so
                        // couponList is read at pos directly.
                        couponText.setText(String.format(couponTitleFormat, couponList.get(pos).getTitle() + "-" + (TextUtils.isEmpty(couponList.get(pos).getBanxing())
                                ? "" : couponList.get(pos).getBanxingForChinese() + "-") + formatDiscount(couponList.get(pos).getPrice())));
                    }

                } else {
                    if (couponList.get(couponIndexes.get(i)).getCoupontype().equals("package")) {
                        double couponPrice = couponList.get(couponIndexes.get(i)).getPrice();
                        // Non-members compare raw fixed amounts with rates converted to money; the
                        // largest saving wins, and on a tie the later coupon replaces the earlier
                        // one.
                        if (String.valueOf(couponPrice).startsWith("0")) {
                            couponPrice = packagePriceTotal * (1 - couponPrice);
                        }
                        if (couponDiscount > couponPrice) {

                        } else {
                            selectedCoupon = couponList.get(couponIndexes.get(i));
                            couponDiscount = couponPrice;
                            pos = couponIndexes.get(i);
                        }
                    } else {
                        double couponPrice = couponList.get(couponIndexes.get(i)).getPrice();
                        if (String.valueOf(couponPrice).startsWith("0")) {
                            couponPrice = orderPrice * (1 - couponPrice);
                        }
                        if (couponDiscount > couponPrice) {

                        } else {
                            selectedCoupon = couponList.get(couponIndexes.get(i));
                            couponDiscount = couponPrice;
                            pos = couponIndexes.get(i);
                        }
                    }
                }
                // The non-member label is rewritten on each pass, so it ends up showing the coupon
                // at pos after the last comparison.
                if (!showVipBanner(member)) {
                    couponText.setText(String.format(couponTitleFormat, couponList.get(pos).getTitle() + "-" + (TextUtils.isEmpty(couponList.get(pos).getBanxing())
                            ? "" : couponList.get(pos).getBanxingForChinese() + "-") + formatDiscount(couponList.get(pos).getPrice())));
                }

            }
        }
        // Clamped so a discount larger than the order shows zero due rather than a negative
        // amount.
        double payAmount = orderPrice - couponDiscount;
        if (payAmount < 0) {
            payAmount = 0;
        }
        paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str, String.format(priceFormat, StringUtils.format2Decimals(payAmount)))));
        rebatePriceText.setText(Html.fromHtml(getString(R.string.rebate_account_str, String.format(priceFormat, StringUtils.format2Decimals(couponDiscount)))));
        // Checking the coin box fires its listener if it was unchecked, which runs
        // updatePaymentSummary and spends coins by default.
        coinToggle.setChecked(true);
    }

    /**
     * Requests only unexpired coupons (isexpired 0); the answer comes back as tag 0.
     */
    private void loadCoupons() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount((Context) this).getSessionid());
        params.put("uid", App.getAccount((Context) this).getUid());
        params.put("isexpired", "0");
        requestData("https://api2.training.example/Api/mycoupon_v2.ashx", params, 0);
    }

    /**
     * Receives the bodies of requestData calls; the tag passed there picks the branch.
     */
    @Override
    protected void onJsonResponse(JSONObject jsonObject, int tag) {
        switch (tag) {
            case 0:
                // Rebuilt on each response; every entry of list becomes a Coupon whose price is
                // read as a double, which isFullPrice later sorts into rate or amount.
                couponList = new ArrayList<Coupon>();
                JSONArray array = jsonObject.optJSONArray("list");
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.optJSONObject(i);
                        Coupon coupon = new Coupon();
                        coupon.setCouponType(0);
                        coupon.setCoupontype(json.optString("coupontype"));
                        coupon.setTitle(json.optString("title"));
                        coupon.setBanxing(json.optString("banxing"));
                        coupon.setCouponid(json.optString("couponid"));
                        coupon.setCourseid(json.optString("courseid"));
                        coupon.setNeedamount(json.optString("needamount"));
                        coupon.setPrice(json.optDouble("price"));
                        coupon.setStarttime(json.optString("starttime"));
                        coupon.setValidtime(json.optString("validtime"));
                        couponList.add(coupon);
                    }
                }
                // Stored on the account; loadAvailableCoupons reads the list back from there.
                App.getAccount((Context) this).setCouponList(couponList);
                loadAvailableCoupons();
                break;
            case 6:
                member = new MemberSystem();
                member.setMembertype(jsonObject.optString("membertype"));
                member.setTitle(jsonObject.optString("title"));
                // A discount below one is a rate such as 0.9; optDouble yields NaN when the key is
                // missing.
                member.setDiscount(jsonObject.optDouble("discount"));
                member.setExpirydate(jsonObject.optString("expirydate"));
                // Coupon filtering needs member, so the coupon request starts only after it is
                // set, through message 7.
                handler.sendEmptyMessage(7);
                break;
        }
    }

    /**
     * Binds views and listeners; both check boxes send every change to updatePaymentSummary, so
     * toggling either recomputes coin and balance use.
     */
    private void initViews() {
        TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title_act_buy_course);
        // 1 selects the purchase title; any other value keeps the upgrade title.
        courseType = getIntent().getIntExtra("courseType", 0);
        if (titleFragment != null) {
            String title = getString(R.string.upgrade_course_str);
            if (courseType == 1) {
                title = getString(R.string.buy_course_str);
            }
            titleFragment.setTitleText(title);
        }
        orderIdText = (TextView) findViewById(R.id.tvOrderId_act_buy_course);
        typeText = (TextView) findViewById(R.id.tvType_act_buy_course);
        priceText = (TextView) findViewById(R.id.tvPrice_act_buy_course);
        couponText = (TextView) findViewById(R.id.tvCoupon_act_buy_course);
        couponText.setOnClickListener(this);
        courseListView = (MyExpandableListView) findViewById(R.id.listView_act_buy_course);
        courseListView.setAdapter(adapter);
        coinText = (TextView) findViewById(R.id.tvCoin_act_buy_course);
        useCoinText = (TextView) findViewById(R.id.tvUseCoin_act_buy_course);
        balanceText = (TextView) findViewById(R.id.tvBalance_act_buy_course);
        useBalanceText = (TextView) findViewById(R.id.tvUseBalance_act_buy_course);
        paymentText = (TextView) findViewById(R.id.tvPayment_act_buy_course);
        rebatePriceText = (TextView) findViewById(R.id.tvRebatePrice_act_buy_course);
        coinToggle = (CheckBox) findViewById(R.id.toggleCoin_act_buy_course);
        vipText = (TextView) findViewById(R.id.txtVip_act_buy_course);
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
     * Applies coins first, then balance, to orderPrice minus couponDiscount. Example: 240 due, 100
     * coins and a balance of 200 with both boxes checked uses 100 coins and 140 balance and leaves
     * 0 due. bkgoldUsed and balanceUsed keep what submitOrder sends.
     */
    private void updatePaymentSummary() {
        // Starts from the account's current values on each call, so repeated calls do not spend
        // the same coins or balance twice.
        bkgold = account.getBkgold();
        amountDue = orderPrice - couponDiscount;
        if (amountDue < 0) {
            amountDue = 0;
        }
        if (coinToggle.isChecked()) {
            String use = "", over = "";
            // Coins cover everything: the balance box is cleared, and that change fires its
            // listener, running this method once more with balance off before this call goes on.
            if (amountDue <= bkgold) {
                bkgoldUsed = String.valueOf(amountDue);
                bkgold -= amountDue;
                use = String.format("-%s元", StringUtils.format2Decimals(amountDue));
                over = getString(R.string.can_use_coin_str, StringUtils.formatNumber(account.getBkgold() - amountDue));
                amountDue = 0;
                if (balanceToggle.isChecked()) {
                    balanceToggle.setChecked(false);
                }
            } else {
                bkgoldUsed = String.valueOf(bkgold);
                amountDue -= bkgold;
                // Partial cover: all coins are used and the rest passes on to balance; the coin
                // count is an int, so the label shows it without decimals.
                use = String.format("-%s元", bkgold);
                over = getString(R.string.can_use_coin_str, "0");
                bkgold = 0;
            }
            useCoinText.setText(use);
            coinText.setText(over);
        } else {
            bkgoldUsed = "0";
            useCoinText.setText("");
            coinText.setText(getString(R.string.can_use_coin_str, String.valueOf(bkgold)));
        }
        // 余额勾选
        balance = account.getBalance();
        if (amountDue > 0 && balanceToggle.isChecked()) {
            String use = "", over = "";
            // Enough balance: due becomes zero and the remaining balance is shown; otherwise the
            // whole balance is used and due keeps the rest.
            if (amountDue <= balance) {
                balanceUsed = String.valueOf(amountDue);
                over = String.format("-%s元", StringUtils.format2Decimals(amountDue));
                balance -= amountDue;
                amountDue = 0;
                use = getString(R.string.can_use_balance_str, StringUtils.format2Decimals(balance));
            } else {
                balanceUsed = String.valueOf(balance);
                amountDue -= balance;
                over = String.format("-%s元", StringUtils.format2Decimals(balance));
                use = getString(R.string.can_use_balance_str, "0");
            }
            useBalanceText.setText(over);
            balanceText.setText(use);
        } else {
            balanceUsed = "0";
            useBalanceText.setText("");
            balanceText.setText(getString(R.string.can_use_balance_str, StringUtils.format2Decimals(balance)));
        }
        // Final due after coins and balance; the rebate label still shows only the coupon or
        // membership saving.
        paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str, String.format(priceFormat, StringUtils.format2Decimals(amountDue)))));
        rebatePriceText.setText(Html.fromHtml(getString(R.string.rebate_account_str, String.format(priceFormat, StringUtils.format2Decimals(couponDiscount)))));
    }

    /**
     * Reads the order from the Intent and fills the fixed labels. The shown price is summed from
     * the items, while orderPrice drives all payment maths. Example: a course with selected
     * classes at 200 and 100 plus a package list at 150 shows 450.0 and sets packagePriceTotal to
     * 150.
     */
    private void loadOrderInfo() {
        Intent intent = getIntent();
        orderGuid = intent.getStringExtra("orderguid");
        orderId = intent.getStringExtra("orderid");
        orderPrice = intent.getDoubleExtra("orderprice", 0);
        // The Intent must carry courses; each element is a Course or an ArrayList of Packages.
        courses = (ArrayList<Object>) intent.getSerializableExtra("courses");
        adapter.setItems(courses);
        orderIdText.setText(String.format("订单编号：%s", orderId));
        String priceType = getString(R.string.upgrade_course_str);
        if (courseType == 1) {
            priceType = "新购课程";
        }
        typeText.setText(String.format("购买类型：%s", priceType));
        double price = 0;
        for (final Object object : courses) {
            classList.clear();
            if (object instanceof Course) {
                for (Classes acls : ((Course) object).getSelectedPackageByType()) {
                    price += acls.getPrice();
                    classList.add(acls);
                }
            } else {
                // Any element that is not a Course is cast to a Packages list; its prices also go
                // into packagePriceTotal, which is only ever added to, so this must run once.
                for (Packages packages : (ArrayList<Packages>) object) {
                    price += packages.getPrice();
                    packagePriceTotal += packages.getPrice();
                }
            }
        }
        // price is a double, so %s prints it as, for example, 450.0; the run of non-breaking
        // spaces pads the label.
        priceText.setText(Html.fromHtml(String.format("价%s格：%s元", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;", price)));
        couponText.setText(String.format(couponTitleFormat, ""));
        coinText.setText(getString(R.string.can_use_coin_str, String.valueOf(account.getBkgold())));
        balanceText.setText(getString(R.string.can_use_balance_str, String.valueOf(account.getBalance())));
        // couponDiscount is still zero here, so this shows the full orderPrice until coupons load.
        paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str, String.format(priceFormat, StringUtils.format2Decimals(orderPrice - couponDiscount)))));
        rebatePriceText.setText(Html.fromHtml(getString(R.string.rebate_account_str, String.format(priceFormat, StringUtils.format2Decimals(couponDiscount)))));
    }

    /**
     * Tapping the coupon line opens the dialog with couponTitles, preselecting selectedCouponPos;
     * the pay button submits the order.
     */
    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.tvCoupon_act_buy_course:
                couponDialog.showChoices("优惠券", couponTitles, itemClickListener,
                        couponClickListener, selectedCouponPos);
                break;
            case R.id.btnPay_act_buy_course:
                submitOrder();
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Sends the checkorder request with the amounts from the last updatePaymentSummary and one
     * line per ordered item. Order-level coupons go in couponid, line-level ones into each line
     * through the key strings built below. An errcode of 0 posts message 1 with the response; any
     * other code shows errmsg.
     */
    private void submitOrder() {
        showLoading(false);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionid", App.getAccount(context).getSessionid());
            jsonObject.put("uid", App.getAccount(context).getUid());
            jsonObject.put("orderguid", orderGuid);
            jsonObject.put("orderid", orderId);
            jsonObject.put("totalprice", orderPrice);
            jsonObject.put("bkgold", bkgoldUsed);
            jsonObject.put("balance", balanceUsed);
            // amountdue is sent as text from StringUtils.format2Decimals, while totalprice stays a
            // double.
            jsonObject.put("amountdue", StringUtils.format2Decimals(amountDue));
            jsonObject.put("couponid", getCouponId("all"));
            JSONArray array = new JSONArray();
            for (Object object : courses) {
                if (object instanceof Course) {
                    Course courseContent = (Course) object;
                    // 每门课程至少有1个规格被勾选
                    if (courseContent.getSelectedCount() != 0) {
                        for (int j = 0; j < courseContent.getSelectedCount(); j++) {
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("coursetype", String.valueOf(courseContent
                                    .getSelectedPackage(j).getCoursetype()));
                            jsonObject1.put("courseid", courseContent.getCourseId());
                            jsonObject1.put("price", courseContent.getSelectedPackage(j).getPrice());
                            // Key format course班型<coursetype>课程id<courseid>, which getCouponId and
                            // getCouponPrice match against the selected coupon's banxing and
                            // courseid.
                            jsonObject1.put("couponid", getCouponId("course班型" + courseContent
                                    .getSelectedPackage(j).getCoursetype() + "课程id" + courseContent.getCourseId()));
                            jsonObject1.put("couponprice", getCouponPrice("course班型" + courseContent
                                    .getSelectedPackage(j).getCoursetype() + "课程id" + courseContent.getCourseId()));
                            array.put(jsonObject1);
                        }
                    }
                } else {
                    List<Packages> packages = (ArrayList<Packages>) object;
                    for (Packages pks : packages) {
                        JSONObject jsonObject1 = new JSONObject();
                        // Package lines use coursetype -1 and the package-scope coupon key.
                        jsonObject1.put("coursetype", "-1");
                        jsonObject1.put("courseid", pks.getId());
                        jsonObject1.put("price", pks.getPrice());
                        jsonObject1.put("couponid", getCouponId("package"));
                        jsonObject1.put("couponprice", getCouponPrice("package"));
                        array.put(jsonObject1);
                    }
                }
            }
            jsonObject.put("list", array);
            HttpUtil.postJson("https://api2.training.example/Api/checkorder_v2.1.ashx", jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            handleOrderResponse(jsonObject);
                        }

                        private void handleOrderResponse(JSONObject data) {
                            int errcode = data.optInt("errcode");
                            String errmsg = data.optString("errmsg");
                            if (errcode == 0) {
                                // Handled in onHandleMessage, which reads step from this response.
                                handler.obtainMessage(1, data)
                                        .sendToTarget();
                            } else {
                                showToast(errmsg);
                            }
                            dismissLoading();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure only hides the loader and shows a toast; nothing
                            // is retried.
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
     * Returns the coupon id for one scope: all, a course key or package. An empty id means no
     * coupon: none selected, the local membership coupon, or a coupon whose type does not fit the
     * scope. Example: a course coupon with banxing 2 and courseid 15 matches the key
     * course班型2课程id15.
     */
    private String getCouponId(String coursetype) {
        String couponId = "";
        if (selectedCoupon == null) {
            couponId = "";
        } else if (selectedCoupon.getTitle().equals(member.getTitle() + formatDiscount(member.getDiscount()) + "优惠")) {
            couponId = "";
        } else {
            if (coursetype.equals("all")) {
                // Only the two all-category types count at order level.
                if (TextUtils.equals("allcategorydiscount", selectedCoupon.getCoupontype()) || TextUtils.equals("allcategoryrebate", selectedCoupon.getCoupontype())) {
                    couponId = selectedCoupon.getCouponid();
                }
            } else if (coursetype.contains("course")) {
                if (TextUtils.equals("course", selectedCoupon.getCoupontype()) && coursetype.contains("班型" + selectedCoupon.getBanxing()) && coursetype.contains("课程id" + selectedCoupon.getCourseid())) {
                    couponId = selectedCoupon.getCouponid();
                }
            } else if (coursetype.equals("package")) {
                if (TextUtils.equals("package", selectedCoupon.getCoupontype())) {
                    couponId = selectedCoupon.getCouponid();
                }
            }
        }
        return couponId;
    }

    /**
     * Same scope rules as getCouponId, returning the coupon's raw price as text (a rate such as
     * 0.8 or an amount), or 0 when nothing applies.
     */
    private String getCouponPrice(String coursetype) {
        String price = "0";
        if (selectedCoupon == null) {
            price = "0";
        } else if (selectedCoupon.getTitle().equals(member.getTitle() + formatDiscount(member.getDiscount()) + "优惠")) {
            price = "0";
        } else {
            if (coursetype.equals("all")) {
                if (TextUtils.equals("allcategorydiscount", selectedCoupon.getCoupontype()) || TextUtils.equals("allcategoryrebate", selectedCoupon.getCoupontype())) {
                    price = String.valueOf(selectedCoupon.getPrice());
                }
            } else if (coursetype.contains("course")) {
                if (TextUtils.equals("course", selectedCoupon.getCoupontype()) && coursetype.contains("班型" + selectedCoupon.getBanxing()) && coursetype.contains("课程id" + selectedCoupon.getCourseid())) {
                    price = String.valueOf(selectedCoupon.getPrice());
                }
            } else if (coursetype.equals("package")) {
                if (TextUtils.equals("package", selectedCoupon.getCoupontype())) {
                    price = String.valueOf(selectedCoupon.getPrice());
                }
            }
        }
        return price;
    }

    /**
     * Filters the account's coupons against the ordered items, filling couponIndexes and the
     * matching couponTitles, then posts message 0 to auto-select. Course coupons need a matching
     * course id and class type, package coupons need a package list, and the rest apply to the
     * whole order. Fixed amounts must reach needamount, an empty one counting as 0. Rate coupons
     * pass for non-members, and for members only when the rate is below the member discount, e.g.
     * 0.8 under 0.9.
     */
    private String[] loadAvailableCoupons() {
        StringBuffer buffer = new StringBuffer();
        couponIndexes = new ArrayList<Integer>();
        // i is the position in the account's list; refreshCouponDisplay and the dialog look
        // coupons up in couponList by it.
        for (int i = 0; i < App.getAccount((Context) this).getCouponList().size(); i++) {
            Coupon mCoupon = (Coupon) App.getAccount((Context) this).getCouponList().get(i);
            if (mCoupon.getCoupontype().equals("course")) {
                for (Object child : courses) {
                    if (child instanceof Course) {
                        Course courseContent = (Course) child;
                        // courseid and banxing are parsed as integers, so course coupons must
                        // carry numeric values.
                        if (courseContent.getCourseId() == Integer.parseInt(mCoupon.getCourseid())) {
                            if (courseContent.getSelectedCount() != 0) {
                                for (int j = 0; j < courseContent.getSelectedCount(); j++) {
                                    // Checked for each selected class, so one coupon is added once
                                    // per matching class.
                                    if (courseContent.getSelectedPackage(j).getCoursetype() == Integer.parseInt(mCoupon.getBanxing())) {
                                        if (isFullPrice(mCoupon.getPrice())) {
                                            if (courseContent.getSelectedPackage(j).getPrice() >= Double
                                                    .valueOf(TextUtils.isEmpty(mCoupon.getNeedamount()) ? "0" : mCoupon.getNeedamount())) {
                                                couponIndexes.add(i);
                                                // Drops the last three characters of the title
                                                // before appending the class type, so titles must be
                                                // at least three characters long.
                                                buffer.append(mCoupon.getTitle().substring(0, mCoupon.getTitle().length() - 3)
                                                        + mCoupon.getBanxingForChinese() + "-" + formatDiscount(mCoupon.getPrice()) + ",");
                                            }
                                        } else {
                                            if (showVipBanner(member)) {
                                                if (member.getDiscount() > mCoupon.getPrice()) {
                                                    couponIndexes.add(i);
                                                    buffer.append(mCoupon.getTitle().substring(0, mCoupon.getTitle().length() - 3)
                                                            + mCoupon.getBanxingForChinese() + "-" + formatDiscount(mCoupon.getPrice()) + ",");
                                                }
                                            } else {
                                                couponIndexes.add(i);
                                                buffer.append(mCoupon.getTitle().substring(0, mCoupon.getTitle().length() - 3)
                                                        + mCoupon.getBanxingForChinese() + "-" + formatDiscount(mCoupon.getPrice()) + ",");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (mCoupon.getCoupontype().equals("package")) {
                for (Object child : courses) {
                    if (!(child instanceof Course)) {
                        List<Packages> packages = (ArrayList<Packages>) child;
                        // Added once per package in each package list.
                        for (Packages pks : packages) {
                            if (isFullPrice(mCoupon.getPrice())) {
                                if (pks.getPrice() >= Double.valueOf(TextUtils.isEmpty(mCoupon.getNeedamount()) ? "0" : mCoupon.getNeedamount())) {
                                    couponIndexes.add(i);
                                    buffer.append(mCoupon.getTitle() + "-" + formatDiscount(mCoupon.getPrice()) + ",");
                                }
                            } else {
                                if (showVipBanner(member)) {
                                    if (member.getDiscount() > mCoupon.getPrice()) {
                                        couponIndexes.add(i);
                                        buffer.append(mCoupon.getTitle() + "-" + formatDiscount(mCoupon.getPrice()) + ",");
                                    }
                                } else {
                                    couponIndexes.add(i);
                                    buffer.append(mCoupon.getTitle() + "-" + formatDiscount(mCoupon.getPrice()) + ",");
                                }
                            }
                        }
                    }
                }

            } else {
                if (isFullPrice(mCoupon.getPrice())) {
                    // Whole-order coupons compare needamount with orderPrice.
                    if (orderPrice >= Double
                            .valueOf(TextUtils.isEmpty(mCoupon.getNeedamount()) ? "0" : mCoupon.getNeedamount())) {
                        couponIndexes.add(i);
                        buffer.append("全品类可用-" + formatDiscount(mCoupon.getPrice()) + ",");
                    }
                } else {
                    if (showVipBanner(member)) {
                        if (member.getDiscount() > mCoupon.getPrice()) {
                            couponIndexes.add(i);
                            buffer.append("全品类可用-" + formatDiscount(mCoupon.getPrice()) + ",");
                        }
                    } else {
                        couponIndexes.add(i);
                        buffer.append("全品类可用-" + formatDiscount(mCoupon.getPrice()) + ",");
                    }
                }
            }

        }
        // Each label ends with a comma; when any were added, the last comma is cut before
        // splitting so no empty label trails.
        if (TextUtils.isEmpty(buffer.toString())) {
            couponTitles = buffer.toString().split(",");
        } else {
            couponTitles = buffer.toString().substring(0, buffer.toString().length() - 1).split(",");
        }
        // The message makes refreshCouponDisplay run on the handler after this method returns.
        handler.sendEmptyMessage(0);
        return couponTitles;
    }

    /**
     * Message 0 follows coupon filtering, 1 a successful order check, 7 the membership load.
     */
    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 0:
                refreshCouponDisplay();
                break;
            case 1:
                JSONObject jsonObject = (JSONObject) msg.obj;
                String step = jsonObject.optString("step");
                // step qianyue leads to the agreement lookup and zhifu to the payment screen with
                // the computed amountDue; any other value opens nothing.
                if ("qianyue".equals(step)) {
                    getSignAgreement();
                } else if ("zhifu".equals(step)) {
                    Intent intent = new Intent(context, PalyAct.class);
                    intent.putExtra("orderid", orderId);
                    intent.putExtra("orderguid", orderGuid);
                    intent.putExtra("orderprice",
                            StringUtils.format2Decimals(amountDue));
                    intent.putExtra("isSingleBuy", isSingleBuy);
                    startActivityForResult(intent, 3);
                }
                // Stamps the time for every successful check, whichever step came back.
                saveMyCourseTime();
                break;
            case 7:
                loadCoupons();
                break;
            default:
                break;
        }
    }

    /**
     * Only membertype ordinary returns false; for every other type each call also rewrites the
     * membership banner in vipText.
     */
    private boolean showVipBanner(MemberSystem member) {
        boolean isShow = true;
        if (member.getMembertype().equals("ordinary")) {
            isShow = false;
        } else {
            isShow = true;
            vipText.setText("您是尊贵的" + member.getTitle() + ",享受全场" + formatDiscount(member.getDiscount()) + "优惠。\n(选择折扣幅度更大的优惠券时失效)");
        }
        return isShow;

    }

    /**
     * Rates, whose decimal text starts with 0 such as 0.85, go through StringUtils.scaleByTen with
     * 折 added; other values print as the double with 元, e.g. 30.0元.
     */
    private String formatDiscount(Double discount) {
        if (String.valueOf(discount).startsWith("0")) {
            return StringUtils.scaleByTen(discount) + "折";
        } else {
            return discount + "元";
        }
    }

    /**
     * False for values whose decimal text starts with 0, so 0.0 up to just under 1 count as rates
     * and 1 or more as fixed amounts.
     */
    private boolean isFullPrice(Double discount) {
        if (String.valueOf(discount).startsWith("0")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Either downstream screen ends this one whatever its result code; when an exam is set it is
     * also handed back through SelectExamAct.resultIntent and setResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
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
     * Per-user preferences file named after the uid; commit writes synchronously.
     */
    private void saveMyCourseTime() {
        SharedPreferences sp = getSharedPreferences("user_"
                + App.getAccount((Context) this).getUid(), MODE_PRIVATE);
        sp.edit().putLong("mycourse", System.currentTimeMillis()).commit();
    }

    /**
     * Fetches agreement parameters for the order and opens SignAgreementAct with the whole
     * response plus orderguid as a JSON string; its result returns with request code 5.
     */
    private void getSignAgreement() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("orderguid", orderGuid);
        params.put("uid", App.getAccount(context).getUid());
        showLoading(false);
        HttpUtil.postString("https://localapi2.training.example/Api/getxieyiparameter.ashx", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonObject) {
                        handleAgreementResponse(jsonObject);
                    }

                    private void handleAgreementResponse(String data) {
                        try {
                            // The body arrives as a string and is parsed here, so a malformed body
                            // lands in the JSONException branch with the network toast.
                            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(data);
                            int errcode = jsonObject.optInt("errcode");
                            String errmsg = jsonObject.optString("errmsg");
                            if (errcode == 0) {
                                if (!isSingleBuy) {
                                    App.finishActivitiesExcept(MainAct.class);
                                }
                                Intent intent = new Intent(context,
                                        SignAgreementAct.class);
                                try {
                                    // orderguid is added to the response so the agreement screen
                                    // receives it inside the same JSON.
                                    jsonObject.put("orderguid", orderGuid);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.putExtra("isSingleBuy", isSingleBuy);
                                intent.putExtra("jsonObject",
                                        JSONObject.class.isInstance(jsonObject) ? NBSJSONObjectInstrumentation.toString(jsonObject) : jsonObject.toString());
                                startActivityForResult(intent, 5);
                            } else {
                                showToast(errmsg);
                            }
                            dismissLoading();
                        } catch (JSONException e) {
                            dismissLoading();
                            showToast("网络出错啦");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures here only hide the loader; no message is shown.
                        dismissLoading();
                        error.printStackTrace();
                    }
                });
    }

}
