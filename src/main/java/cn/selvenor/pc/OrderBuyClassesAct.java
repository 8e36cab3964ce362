/*
 * Shows an unpaid multi-course order, chooses the best coupon or member discount, lets the user
 * spend gold coins and account balance, and submits the order. Start-up runs as a chain. onCreate
 * fills the order views from the Intent and requests the member type with flag 6. That reply
 * builds memberSystem and posts message 7, which requests coupons with flag 0. The coupon reply
 * fills coupons, buildCouponList filters them into couponNames and couponIndexes and posts message
 * 0, and applyBestCoupon then sets selectedCoupon and couponDiscount. refreshPaymentSummary turns
 * couponDiscount, the two check boxes and the account's coins and balance into amountDue,
 * bkgoldUsed and balanceUsed, which submitOrder sends; the reply's step opens either the payment
 * screen or the agreement screen.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import util.ChoiceDialog;
import util.HttpUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.domain.Account;
import cn.selvenor.domain.Coupon;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.MemberSystem;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TitleBackFragment;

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
 * 课程订单页面
 * @描述 支持多个课程批量购买
 *
 */
public class OrderBuyClassesAct extends BaseActivity implements OnClickListener {

    private TextView orderIdText;                               // 订单编号
    private TextView typeText;                                  // 购买类型
    private TextView priceText;                                 // 价格
    private TextView couponText;                                // 可用优惠券
    private TextView coinText;                                  // 可用金币
    private TextView useCoinText;                               // 使用金币
    private TextView balanceText;                               // 可用账户余额
    private TextView useBalanceText;                            // 使用账户余额
    private TextView paymentText;                               // 您需付款
    private TextView vipText;                                   // VIP特权标签
    private TextView rebateText;                                // 优惠折扣金额
    private CheckBox coinCheckBox;                              // 金币开关
    private CheckBox balanceCheckBox;                           // 账户余额开关
    private Button payButton;                                   // 去支付
    private ListView listView;                                  // 产品列表
    private CourseAdapter courseAdapter;                        // ListView的adapter
    private List<Coupon> coupons;                               // 账号的优惠券信息
    /**
     * Read from the "courseList" extra in initOrderViews; it also drives coupon matching and the
     * per-course entries of the submitted order.
     */
    private ArrayList<Course> courses;                          // 要购买的课程列表(参数传入)
    private MemberSystem memberSystem;                          // 会员体系
    private Account account;                                    // 账号信息
    private String[] couponNames;                               // 优惠券名称列表 
    private String orderGuid;                                   // 订单guid（参数：传入）
    /**
     * Sum of the prices of courses whose course type is "-1"; package coupons that are rates are
     * applied to this sum rather than to orderPrice, e.g. a 0.8 package coupon on a 150 package
     * gives 30 off.
     */
    private double packagePrice;                                // 套餐价格
    /**
     * All reductions and non-package rate discounts are computed from this Intent value, not from
     * the sum of course prices shown in priceText.
     */
    private double orderPrice;                                  // 订单总价格（参数：传入）
    private String orderId;                                     // 订单编号（参数：传入）
    /**
     * Set by refreshPaymentSummary to what remains after couponDiscount, coins and balance, never
     * below 0; submitOrder sends it and the payment screen receives it formatted to two decimals.
     */
    private double amountDue;                                   // 应付金额
    /**
     * Both hold text built with String.valueOf, such as "20.0", and are "0" when the matching
     * check box is off.
     */
    private String bkgoldUsed;                                  // 使用的金币
    private String balanceUsed;                                 // 使用的余额

    /**
     * Working copies reloaded from the account at the start of each refreshPaymentSummary, so
     * repeated refreshes never subtract twice.
     */
    private int bkgold;                                         // 账号的金币余额
    private double balance;                                     // 账号的可用余额

    private ChoiceDialog couponDialog;                          // 优惠券选择弹出框
    private int mode = 0;
    private boolean isSingleBuy = false;                        // 是否单个课程购买，默认不是
    /**
     * Wraps an amount in a colored font tag; it renders as colored text only because callers pass
     * the result through Html.fromHtml.
     */
    private final String priceFormat = "<font color='#0090FD'>%s元</font>";
    private final String couponLabelFormat = "可用优惠券：%s";
    /**
     * Total taken off orderPrice by the chosen coupon, the member discount, or both; starts at 0,
     * and applyBestCoupon only replaces it with a candidate at least as large.
     */
    private double couponDiscount;                              // 优惠金额
    /**
     * Either a real entry of coupons or a Coupon built locally for the member discount;
     * getCouponId and getCouponPrice tell them apart only by comparing the title with the member
     * label, and null means nothing applies.
     */
    private Coupon selectedCoupon;                              // 选中的优惠券
    /**
     * Positions into the coupon list for each usable entry, filled in the same order as
     * couponNames, so couponNames[k] describes coupons.get(couponIndexes.get(k)).
     */
    private ArrayList<Integer> couponIndexes;                   // 预存可用优惠券的下标值


    /**
     * Row tapped in the coupon dialog, or -1 when none; the dialog is opened with it as the
     * preselected row, and it is reset to -1 after each confirm.
     */
    private int selectedPosition = -1;                          // 优惠券当前选中项   
    /**
     * Records only the tapped row; nothing is applied until the dialog's confirm button runs
     * couponClickListener.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            NBSEventTraceEngine.onItemClickEnter(view, position, this);
            selectedPosition = position;
            NBSEventTraceEngine.onItemClickExit();
        }
    };

    /**
     * Confirm handler of the coupon dialog: applies the tapped coupon, or falls back to the member
     * discount or to no coupon when no row was tapped, then recomputes the summary.
     */
    private OnClickListener couponClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            couponDialog.dismiss();
            if (selectedPosition != -1){
                couponText.setText(String.format(couponLabelFormat, couponNames[selectedPosition]));
                //选择优惠券之后给优惠金额赋值
                selectedCoupon = coupons.get(couponIndexes.get(selectedPosition));
                double price = coupons.get(couponIndexes.get(selectedPosition)).getPrice();
                //判断是否为折扣，是则进入if，否则else
                if(String.valueOf(price).startsWith("0")){//判断优惠券是否为折扣 0开头则为折扣
                    couponDiscount = (1-price)*orderPrice;
                }else {
                    // For members a fixed-amount coupon stacks with the member rate: a 30 coupon
                    // with discount 0.9 on orderPrice 300 gives 30 + 300 * 0.1 = 60.
                    if(checkMember(memberSystem)){
                        couponDiscount = price + orderPrice*(1-memberSystem.getDiscount());
                    }else{
                        couponDiscount = price;
                    }
                }
                // Both texts are written again by refreshPaymentSummary just below, which also
                // subtracts coins and balance and floors the amount due at 0.
                paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str,String.format(priceFormat, StringUtils
                        .format2Decimals(orderPrice - couponDiscount)))));
                rebateText.setText(Html.fromHtml(getString(R.string.rebate_account_str,String.format(priceFormat, StringUtils
                        .format2Decimals(couponDiscount)))));

                refreshPaymentSummary();
            }else{
                // With no row chosen a member still gets the member rate, stored as a locally
                // built Coupon whose title matches the member label, so no coupon id is sent for
                // it.
                if(checkMember(memberSystem)){
                    couponText.setText(String.format(couponLabelFormat, "您是尊贵的" + memberSystem.getTitle()+ "，享受全场" + formatDiscount(memberSystem.getDiscount()) + "优惠。"));
                    couponDiscount = orderPrice * (1-memberSystem.getDiscount());
                    selectedCoupon = new Coupon();
                    selectedCoupon.setTitle(memberSystem.getTitle()+formatDiscount(memberSystem.getDiscount())+ "优惠");
                    selectedCoupon.setPrice(orderPrice * (1-memberSystem.getDiscount()));
                }else{
                    // Non-members with no row chosen get no reduction and no coupon id in the
                    // submitted order.
                    couponText.setText(String.format(couponLabelFormat, ""));
                    couponDiscount = 0;
                    selectedCoupon = null;
                }
                paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str,String.format(priceFormat, StringUtils
                        .format2Decimals(orderPrice - couponDiscount))))); 
                rebateText.setText(Html.fromHtml(getString(R.string.rebate_account_str,String.format(priceFormat, StringUtils
                        .format2Decimals(couponDiscount)))));
                refreshPaymentSummary();
            }
            // Clearing the selection makes the next dialog open with no row preselected.
            selectedPosition = -1;
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_order_buy_course);
        // The dialog is created once and reused each time the coupon text is tapped.
        couponDialog = new ChoiceDialog(OrderBuyClassesAct.this);
        account = App.getAccount(context);
        // bindViews must run before initOrderViews, which writes into the views it looks up, and
        // loadMemberType starts the network chain last so replies find the views and order data in
        // place.
        bindViews();
        initOrderViews();
        loadMemberType();
    }

    /**
     * 加载当前账号的会员类型
     */
    private void loadMemberType() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(this).getSessionid());
        params.put("uid", App.getAccount(this).getUid());
        // Flag 6 routes the reply to the member branch of onJsonResponse.
        requestData("https://api2.school.example/Api/member/mymembertype.ashx", params,6);
    }

    /**
     * 应用最优优惠券
     */
    private void applyBestCoupon() {
        // Runs from message 0 after buildCouponList, so couponIndexes and memberSystem are already
        // filled.
        if(couponIndexes.size()!=0){
            // Holds the position in coupons, not in couponIndexes, of the last coupon taken; it
            // starts at 0 and is used to build the label.
            int temp = 0;
            for (int i = 0; i < couponIndexes.size(); i++) {
                // 如果开通会员：比较会员优惠与优惠券优惠金额，取最大者
                // 如果没开通会员：取优惠金额最大者
                if(checkMember(memberSystem)){
                    // Package coupons apply rates to packagePrice and other coupons to orderPrice;
                    // fixed amounts are treated the same way in both branches.
                    if(coupons.get(couponIndexes.get(i)).getCoupontype().equals("package")){
                        //判断优惠券金额是否为折扣
                        double priceAll = coupons.get(couponIndexes.get(i)).getPrice();
                        double price ;
                        if(isAmountCoupon(priceAll)){//满足，不是折扣
                            price = priceAll + orderPrice*(1-memberSystem.getDiscount());
                        }else{//不满足则为折扣
                            // Example: rate 0.8 on packagePrice 150 gives (1 - 0.8) * 150 = 30.
                            price = (1-priceAll)*packagePrice;
                        }
                        // The negated comparison also takes a candidate equal to the current best,
                        // so among equal candidates the later one wins.
                        if (!(couponDiscount > price)) {//判断优惠金额和会员优惠金额是否相等，相等取会员金额
                            // Example with orderPrice 300 and member rate 0.9: the member
                            // reduction alone is 30; a candidate worth 60 is taken, while one
                            // worth exactly 30 leads to the member Coupon.
                            if (price > orderPrice*(1-memberSystem.getDiscount())) {
                                selectedCoupon = coupons.get(couponIndexes.get(i));
                                couponDiscount = price;
                                temp = couponIndexes.get(i);
                            } else {
                                selectedCoupon = new Coupon();
                                selectedCoupon.setTitle(memberSystem.getTitle()+formatDiscount(memberSystem.getDiscount())+ "优惠");
                                selectedCoupon.setPrice(orderPrice * (1-memberSystem.getDiscount()));
                                couponDiscount = orderPrice * (1-memberSystem.getDiscount());
                            }
                        }
                    }else{
                        //判断优惠券金额是否为折扣
                        double priceAll = coupons.get(couponIndexes.get(i)).getPrice();
                        double price ;
                        if(isAmountCoupon(priceAll)){//满足，不是折扣
                            price = priceAll + orderPrice*(1-memberSystem.getDiscount());
                        }else{//不满足则为折扣
                            price = (1-priceAll)*orderPrice;
                        }
                        if (!(couponDiscount > price)) {
                            if (price > orderPrice*(1-memberSystem.getDiscount())) {
                                selectedCoupon = coupons.get(couponIndexes.get(i));
                                couponDiscount = price;
                                temp = couponIndexes.get(i);
                            } else {
                                selectedCoupon = new Coupon();
                                selectedCoupon.setTitle(memberSystem.getTitle()+formatDiscount(memberSystem.getDiscount())+ "优惠");
                                selectedCoupon.setPrice(orderPrice * (1-memberSystem.getDiscount()));
                                couponDiscount = orderPrice * (1-memberSystem.getDiscount());
                            }
                        }
                    }
                    // The member label is rebuilt here to recognize the member Coupon by title,
                    // the same test getCouponId and getCouponPrice use.
                    String couponInfo = memberSystem.getTitle()+formatDiscount(memberSystem.getDiscount())+ "优惠";
                    if(selectedCoupon.getTitle().equals(couponInfo)){
                        couponText.setText(String.format(couponLabelFormat, selectedCoupon.getTitle()));
                        // Making the text unclickable keeps onClick from opening the coupon dialog
                        // while the member discount is in force.
                        couponText.setClickable(false);//设为false优惠金额为会员优惠金额的时，则优惠券不可选

                    }else{
                        // The label joins the title of coupons.get(temp), its class type name when
                        // banxing is set, and its formatted price.
                        couponText.setText(String.format(couponLabelFormat, coupons.get(temp).getTitle() + "-"
                                + (TextUtils.isEmpty(coupons.get(temp).getBanxing()) ? "" : coupons.get(temp).getBanxingForChinese() + "-")
                                + (formatDiscount(coupons.get(temp).getPrice()))));

                    }
                }else{
                    // Non-members simply keep the largest reduction, turning a rate into money
                    // first; e.g. 0.9 on packagePrice 200 becomes 20 before the comparison.
                    if(coupons.get(couponIndexes.get(i)).getCoupontype().equals("package")){
                        //判断优惠券金额是否为折扣
                        double amount = coupons.get(couponIndexes.get(i)).getPrice();
                        if(String.valueOf(amount).startsWith("0")){
                            amount = (1-amount)*packagePrice;
                        }
                        if (!(couponDiscount > amount)) {
                            selectedCoupon = coupons.get(couponIndexes.get(i));
                            couponDiscount = amount;
                            temp = couponIndexes.get(i);
                        }
                    }else{
                        //判断优惠券金额是否为折扣
                        double amount = coupons.get(couponIndexes.get(i)).getPrice();
                        if(String.valueOf(amount).startsWith("0")){
                            amount = (1-amount)*orderPrice;
                        }
                        if (!(couponDiscount > amount)) {
                            selectedCoupon = coupons.get(couponIndexes.get(i));
                            couponDiscount = amount;
                            temp = couponIndexes.get(i);
                        }
                    }
                }
                // This label is rewritten on every pass of the loop, so after the loop it names
                // coupons.get(temp).
                if (!checkMember(memberSystem)) {
                    couponText.setText(String.format(couponLabelFormat, coupons.get(temp).getTitle() + "-"
                            + (TextUtils.isEmpty(coupons.get(temp).getBanxing()) ? "" : coupons.get(temp).getBanxingForChinese() + "-")
                            + (formatDiscount(coupons.get(temp).getPrice()))));
                }
            }
        }else{
            // With no usable coupon a member still gets the member reduction, and disabling the
            // text keeps the empty dialog from opening.
            if(checkMember(memberSystem)){
                // 是会员且无优惠券，直接保存优惠金额，并提示不能使用优惠券
                couponText.setText(String.format(couponLabelFormat, "您是尊贵的" + memberSystem.getTitle()
                        + "，享受全场" + formatDiscount(memberSystem.getDiscount()) + "优惠。"));
                couponDiscount = orderPrice * (1-memberSystem.getDiscount());
                couponText.setEnabled(false);
            }else{
                // Non-members with nothing usable keep couponDiscount as it was and see a notice
                // instead of a dialog.
                couponText.setText(String.format(couponLabelFormat, "暂无可用优惠券"));
                couponText.setEnabled(false);
            }
        }
        // This local amountDue hides the field; the field itself is set only in
        // refreshPaymentSummary.
        double amountDue = orderPrice - couponDiscount;
        // A reduction larger than the order, e.g. 50 off a 40 order, shows 0 rather than a
        // negative amount.
        if (amountDue < 0) {
            amountDue = 0;
        }
        paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str, String
                .format(priceFormat, StringUtils.format2Decimals(amountDue)))));
        rebateText.setText(Html.fromHtml(getString(R.string.rebate_account_str, String
                .format(priceFormat, StringUtils.format2Decimals(couponDiscount)))));
        // CompoundButton calls the change listener only when the state changes, so this triggers
        // refreshPaymentSummary only if the coin box was unchecked.
        coinCheckBox.setChecked(true);
    }

    /**
     * 加载优惠券
     */
    private void loadCoupons() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(this).getSessionid());
        params.put("uid", App.getAccount(this).getUid());
        params.put("isexpired", "0");
        // Flag 0 routes the reply to the coupon-parsing branch of onJsonResponse.
        requestData("https://api2.school.example/Api/mycoupon_v2.ashx", params, 0);
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObject, int flag) {
        // flag is the number passed to requestData: 0 for the coupon list and 6 for the member
        // type.
        switch (flag) {
            case 0:
                coupons = new ArrayList<Coupon>();
                // Each list entry becomes a Coupon; "price" is read as a double, whose text later
                // tells a rate (starting with "0") from a fixed amount.
                JSONArray couponArray = jsonObject.optJSONArray("list");
                if (couponArray.length() > 0) {
                    for (int i = 0; i < couponArray.length(); i++) {
                        JSONObject couponObject = couponArray.optJSONObject(i);
                        Coupon coupon = new Coupon();
                        coupon.setCouponType(0);
                        coupon.setCoupontype(couponObject.optString("coupontype"));//优惠券类型
                        coupon.setTitle(couponObject.optString("title"));//优惠券名称
                        coupon.setBanxing(couponObject.optString("banxing"));//适用班型
                        coupon.setCouponid(couponObject.optString("couponid"));//优惠券id
                        coupon.setCourseid(couponObject.optString("courseid"));//适用课程id
                        coupon.setNeedamount(couponObject.optString("needamount"));//满多少可用
                        coupon.setPrice(couponObject.optDouble("price"));//优惠金额
                        coupon.setStarttime(couponObject.optString("starttime"));//生效时间
                        coupon.setValidtime(couponObject.optString("validtime"));//有效期限
                        coupons.add(coupon);
                    }
                }
                // The list is stored on the account because buildCouponList reads it back from
                // there, while the positions it records are used against the coupons field, so
                // both must hold the same order.
                App.getAccount(this).setCouponList(coupons);

                buildCouponList();
                break;
            case 6:
                //给会员赋值
                memberSystem = new MemberSystem();
                memberSystem.setMembertype(jsonObject.optString("membertype"));
                memberSystem.setTitle(jsonObject.optString("title"));
                // discount is the member's price rate, so 0.9 means paying 90 percent of
                // orderPrice.
                memberSystem.setDiscount(jsonObject.optDouble("discount"));
                memberSystem.setExpirydate(jsonObject.optString("expirydate"));
                // Coupons are requested only after memberSystem exists, since coupon filtering and
                // the best-coupon choice both read it.
                handler.sendEmptyMessage(7);
                break;
            default:
                break;
        }
    }

    private void bindViews() {
        TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title_act_buy_course);

        orderIdText = (TextView) findViewById(R.id.tvOrderId_act_buy_course);
        typeText = (TextView) findViewById(R.id.tvType_act_buy_course);
        priceText = (TextView) findViewById(R.id.tvPrice_act_buy_course);
        couponText = (TextView) findViewById(R.id.tvCoupon_act_buy_course);
        // The coupon text and the pay button share this activity's onClick, which tells them apart
        // by view id.
        couponText.setOnClickListener(this);

        coinText = (TextView) findViewById(R.id.tvCoin_act_buy_course);
        useCoinText = (TextView) findViewById(R.id.tvUseCoin_act_buy_course);
        balanceText = (TextView) findViewById(R.id.tvBalance_act_buy_course);
        useBalanceText = (TextView) findViewById(R.id.tvUseBalance_act_buy_course);
        paymentText = (TextView) findViewById(R.id.tvPayment_act_buy_course);
        rebateText = (TextView) findViewById(R.id.tvRebatePrice_act_buy_course);

        coinCheckBox = (CheckBox) findViewById(R.id.toggleCoin_act_buy_course);
        vipText = (TextView) findViewById(R.id.txtVip_act_buy_course);
        // Both check boxes call refreshPaymentSummary whenever they change, including changes made
        // in code.
        coinCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                refreshPaymentSummary();
            }
        });
        balanceCheckBox = (CheckBox) findViewById(R.id.toggleBalance_act_buy_course);
        balanceCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                refreshPaymentSummary();
            }
        });
        payButton = (Button) findViewById(R.id.btnPay_act_buy_course);
        payButton.setOnClickListener(this);

    }

    private void refreshPaymentSummary() {
        // Starts from fresh account values on every call, so the result depends only on
        // couponDiscount and the current box states.
        bkgold = account.getBkgold();
        amountDue = orderPrice - couponDiscount;
        if (amountDue < 0) {
            amountDue = 0;
        }
        // Coins are spent before balance. Example: orderPrice 100 with couponDiscount 30 leaves
        // 70; with 50 coins all 50 are used and 20 remains for balance.
        if (coinCheckBox.isChecked()) {
            String useStr;
            String canStr;
            // When coins cover everything the balance box is unchecked; that change fires its
            // listener, which runs a nested refreshPaymentSummary before this call continues.
            if (amountDue <= bkgold) {
                bkgoldUsed = String.valueOf(amountDue);
                useStr = String.format("-%s元", StringUtils.format2Decimals(amountDue));
                bkgold -= amountDue;
                // Remaining coins shown are the account's coins minus the amount used, e.g. 100 -
                // 70 = 30.
                canStr = getString(R.string.can_use_coin_str, StringUtils.formatNumber(account.getBkgold() - amountDue));
                amountDue = 0.0;
                if (balanceCheckBox.isChecked()) {
                    balanceCheckBox.setChecked(false);
                }
            } else {
                bkgoldUsed = String.valueOf(bkgold);
                // Otherwise every coin is used and the rest stays due.
                amountDue -= bkgold;
                useStr = String.format("-%s元", bkgold);
                bkgold = 0;
                canStr = getString(R.string.can_use_coin_str, String.valueOf(bkgold));
            }
            useCoinText.setText(useStr);
            coinText.setText(canStr);
        } else {
            bkgoldUsed = "0";
            useCoinText.setText("");
            coinText.setText(getString(R.string.can_use_coin_str, String.valueOf(bkgold)));
        }
        balance = account.getBalance();
        // Balance is used only while something is still due; e.g. 20 due with 100 balance uses 20
        // and shows 80 remaining.
        if (amountDue > 0 && balanceCheckBox.isChecked()) {
            String useStr;
            String canStr;
            if (amountDue <= balance) {
                balanceUsed = String.valueOf(amountDue);
                useStr = String.format("-%s元", StringUtils.format2Decimals(amountDue));
                balance -= amountDue;
                amountDue = 0;
                canStr = getString(R.string.can_use_balance_str, StringUtils
                        .format2Decimals(balance));
            } else {
                // A balance smaller than the amount due is spent in full and the difference stays
                // in amountDue for the payment screen.
                balanceUsed = String.valueOf(balance);
                amountDue -= balance;
                useStr = String.format("-%s元", StringUtils.format2Decimals(balance));
                canStr = getString(R.string.can_use_balance_str, "0");
            }
            useBalanceText.setText(useStr);
            balanceText.setText(canStr);
        } else {
            // With the box off or nothing due, no balance is used and the full account balance is
            // shown.
            balanceUsed = "0";
            useBalanceText.setText("");
            balanceText.setText(getString(R.string.can_use_balance_str, StringUtils
                    .format2Decimals(balance)));
        }
        // Both texts are written last so they reflect coins and balance as well as the coupon.
        paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str,
                String.format(priceFormat, StringUtils.format2Decimals(amountDue)))));
        rebateText.setText(Html.fromHtml(getString(R.string.rebate_account_str, String
                .format(priceFormat, StringUtils.format2Decimals(couponDiscount)))));


    }

    private void initOrderViews() {
        // The Intent carries orderguid, orderid, orderprice and a serializable courseList;
        // orderprice defaults to 0.0 when absent.
        Intent data = getIntent();

        orderGuid = data.getStringExtra("orderguid");
        orderId = data.getStringExtra("orderid");
        orderPrice = data.getDoubleExtra("orderprice", 0.0);
        courses = (ArrayList<Course>) data.getSerializableExtra("courseList");

        listView = (ListView) findViewById(R.id.listView_act_buy_course);
        courseAdapter = new CourseAdapter(context, courses);
        listView.setAdapter(courseAdapter);


        orderIdText.setText(String.format("订单编号：%s", orderId));
        typeText.setText(String.format("购买类型：%s", "未完成订单付款"));
        // totalPrice sums course prices, which are text parsed with Double.valueOf, and is only
        // displayed; packagePrice adds only courses of type "-1".
        double totalPrice = 0;
        for (Course course : courses) {
            totalPrice += Double.valueOf(course.getPrice());
            if (course.getCourseType().equals("-1")) {
                packagePrice += Double.valueOf(course.getPrice());
            }
        }

        // Html.fromHtml collapses plain spaces, so non-breaking spaces are used to pad the label.
        priceText.setText(Html.fromHtml(String.format("价%s格：%s元", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;", totalPrice)));

        couponText.setText(String.format(couponLabelFormat, ""));
        // These first values come straight from the account until refreshPaymentSummary runs.
        coinText.setText(getString(R.string.can_use_coin_str, String.valueOf(account.getBkgold())));
        balanceText.setText(getString(R.string.can_use_balance_str, String.valueOf(account.getBalance())));
        // couponDiscount is still 0 here, so the amount due first shows orderPrice.
        paymentText.setText(Html.fromHtml(getString(R.string.payment_account_str,
                String.format(priceFormat, StringUtils.format2Decimals(orderPrice - couponDiscount)))));
        rebateText.setText(Html.fromHtml(getString(R.string.rebate_account_str, String
                .format(priceFormat, StringUtils.format2Decimals(couponDiscount)))));
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Views are told apart by id; clicks on any other view do nothing.
        switch (v.getId()) {
            case R.id.tvCoupon_act_buy_course:
                // couponNames is set only once buildCouponList has run, after the member and
                // coupon replies.
                String[] categories = couponNames;
                // selectedPosition is passed as the row to preselect.
                couponDialog.showChoices("优惠券", categories, itemClickListener,
                        couponClickListener, selectedPosition);
                break;
            case R.id.btnPay_act_buy_course:
                submitOrder();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * 提交订单
     */
    private void submitOrder() {
        // The loading indicator is dismissed in both response listeners.
        showLoading(false);
        try {
            JSONObject jo = new JSONObject();
            jo.put("sessionid", App.getAccount(context).getSessionid());
            jo.put("uid", App.getAccount(context).getUid());
            jo.put("orderguid", orderGuid);
            jo.put("orderid", orderId);
            // totalprice is the Intent's orderPrice, while bkgold, balance and amountdue come from
            // the last refreshPaymentSummary.
            jo.put("totalprice", orderPrice);
            jo.put("bkgold", bkgoldUsed);
            jo.put("balance", balanceUsed);
            jo.put("amountdue", StringUtils.format2Decimals(amountDue));
            // The order-level couponid is filled only for all-category coupons; course and package
            // coupons go on each course entry below.
            jo.put("couponid", getCouponId("all"));
            JSONArray classArray = new JSONArray();
            for (Course c : courses) {
                JSONObject classObj = new JSONObject();
                classObj.put("coursetype", c.getCourseType());
                classObj.put("courseid", c.getCourseId());
                classObj.put("price", c.getPrice());
                // Courses of type "-1" get the package coupon; others are matched by a key built
                // from course type and id, which getCouponId compares with the coupon's banxing
                // and courseid.
                if (c.getCourseType().equals("-1")) {
                    classObj.put("couponid", getCouponId("package"));
                    classObj.put("couponprice", getCouponPrice("package"));
                } else {
                    // Example: type "3" and id 12 give the key course班型3课程id12, matching a course
                    // coupon with banxing "3" and courseid "12".
                    classObj.put("couponid", getCouponId("course" + "班型" + c.getCourseType() + "课程id" + c.getCourseId()));
                    classObj.put("couponprice", getCouponPrice("course" + "班型" + c.getCourseType() + "课程id" + c.getCourseId()));
                }
                classArray.put(classObj);
            }
            jo.put("list", classArray);

            HttpUtil.postJson("https://api2.school.example/Api/checkorder_v2.1.ashx", jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResult(response);
                        }

                        // errcode 0 hands the whole reply to the handler as message 1; any other
                        // code shows errmsg as a toast.
                        void handleResult(JSONObject result) {

                            int errcode = result.optInt("errcode");
                            String errmsg = result.optString("errmsg");

                            if (errcode == 0) {

                                // sendToTarget moves the reply onto the handler, where
                                // onHandleMessage reads its step field.
                                handler.obtainMessage(1, result).sendToTarget();

                            } else {

                                showToast(errmsg);

                            }

                            dismissLoading();
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A network failure only dismisses the indicator and shows a generic
                            // toast; no order state changes on this path.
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
     * Returns the selected coupon's id only when it fits the requested slot, otherwise an empty
     * string; the member Coupon never yields an id.
     */
    private String getCouponId(String type) {
        String couponId = "";
        if (selectedCoupon == null) {
        } else {
            String couponInfo = memberSystem.getTitle()+formatDiscount(memberSystem.getDiscount())+ "优惠";
            // A title equal to the member label marks the locally built member Coupon, which has
            // no server id.
            if(selectedCoupon.getTitle().equals(couponInfo)){//是会员优惠，不是真实优惠券
            }else{
                if (type.equals("all")) {
                    // "all" matches only the two all-category coupon types.
                    if (TextUtils.equals("allcategorydiscount", selectedCoupon.getCoupontype()) || TextUtils.equals("allcategoryrebate", selectedCoupon.getCoupontype())) {
                        couponId = selectedCoupon.getCouponid();
                    }
                } else if (type.contains("course")) {
                    // A course coupon matches only the key built for its own class type and course
                    // id.
                    if (TextUtils.equals("course", selectedCoupon.getCoupontype()) && type.equals("course" + "班型" + selectedCoupon.getBanxing() + "课程id" + selectedCoupon.getCourseid())) {
                        couponId = selectedCoupon.getCouponid();
                    }
                } else if (type.equals("package")) {
                    if (TextUtils.equals("package", selectedCoupon.getCoupontype())) {
                        couponId = selectedCoupon.getCouponid();
                    }
                }
            }
        }
        return couponId;
    }

    /**
     * Same matching as getCouponId, but returns the coupon's price as text, e.g. "30.0" or "0.8",
     * and "0" when nothing matches.
     */
    private String getCouponPrice(String type) {
        String couponPrice = "0";
        if (selectedCoupon == null) {
        } else {
            String couponInfo = memberSystem.getTitle()+formatDiscount(memberSystem.getDiscount())+ "优惠";
            if(selectedCoupon.getTitle().equals(couponInfo)){//是会员优惠，不是真实优惠券
            }else{
                if (type.equals("all")) {
                    if (TextUtils.equals("allcategorydiscount", selectedCoupon.getCoupontype()) || TextUtils.equals("allcategoryrebate", selectedCoupon.getCoupontype())) {
                        couponPrice = String.valueOf(selectedCoupon.getPrice());
                    }
                } else if (type.contains("course")) {
                    if (TextUtils.equals("course", selectedCoupon.getCoupontype()) && type.equals("course" + "班型" + selectedCoupon.getBanxing() + "课程id" + selectedCoupon.getCourseid())) {
                        couponPrice = String.valueOf(selectedCoupon.getPrice());
                    }
                } else if (type.equals("package")) {
                    if (TextUtils.equals("package", selectedCoupon.getCoupontype())) {
                        couponPrice = String.valueOf(selectedCoupon.getPrice());
                    }

                }
            }
        }
        return couponPrice;
    }


    /**
     * 生成优惠券列表
     */
    private String[] buildCouponList() {
        StringBuffer sb = new StringBuffer();
        // couponIndexes and the names are rebuilt from scratch on each call, from the list the
        // account holds.
        couponIndexes = new ArrayList<Integer>();
        for (int i = 0; i < App.getAccount(this).getCouponList().size(); i++) {
            Coupon coupon = (Coupon) App.getAccount(this).getCouponList().get(i);
            // Three cases: course coupons need a course with the same id and class type, package
            // coupons need a course of type "-1", and any other type applies to the whole order.
            if (coupon.getCoupontype().equals("course")) {
                for (Course course : courses) {
                    // A coupon is added once for each matching course, so the same coupon can
                    // appear more than once when several courses match.
                    if (course.getCourseId() == Integer.parseInt(coupon.getCourseid()) && course.getCourseType().equals(coupon.getBanxing())) {//判定优惠券是否可用
                        //判断优惠券金额是否满足会员体系，若满足计算优惠金额，不满足不计算优惠金额
                        if(isAmountCoupon(coupon.getPrice())){//满足，不是折扣
                            //判定优惠券是否可用,若是金额优惠则检查优惠券是否可用

                            if(Double.valueOf(course.getPrice()) >=  Double.valueOf(TextUtils.isEmpty(coupon.getNeedamount())?"0":coupon.getNeedamount())){
                                // Fixed-amount coupons need the course price to reach needamount,
                                // which counts as 0 when empty; e.g. needamount 100 admits a 120
                                // course but not an 80 one.
                                couponIndexes.add(i);
                                // The last three characters of the title are dropped before the
                                // class type name and the formatted price are appended.
                                sb.append(coupon.getTitle().substring(0, coupon.getTitle().length() - 3) + coupon.getBanxingForChinese()
                                        + "-" + formatDiscount(coupon.getPrice()) + ",");
                            }
                        }else{//不满足则为折扣
                            // Rate coupons are offered to members only when the member rate is
                            // higher, i.e. the coupon cuts more: rate 0.9 admits a 0.8 coupon but
                            // not a 0.95 one. Non-members get every rate coupon.
                            if(checkMember(memberSystem)){
                                //判定会员折扣是否比优惠券折扣优惠力度大
                                if(memberSystem.getDiscount()> coupon.getPrice()){
                                    couponIndexes.add(i);
                                    sb.append(coupon.getTitle().substring(0, coupon.getTitle().length() - 3) + coupon.getBanxingForChinese()
                                            + "-" + formatDiscount(coupon.getPrice()) + ",");
                                }
                            }else{//不是会员则折扣优惠券可用
                                couponIndexes.add(i);
                                sb.append(coupon.getTitle().substring(0, coupon.getTitle().length() - 3) + coupon.getBanxingForChinese()
                                        + "-" + formatDiscount(coupon.getPrice()) + ",");
                            }
                        }
                    }
                }
            } else if (coupon.getCoupontype().equals("package")) {
                for (Course course : courses) {
                    // Package coupons use the price of each type "-1" course for the needamount
                    // check.
                    if (course.getCourseType().equals("-1")) {//课程类型为套餐
                        //判断优惠券金额是否满足会员体系，若满足计算优惠金额，不满足不计算优惠金额
                        if(isAmountCoupon(coupon.getPrice())){//是，不是折扣
                            //判定优惠券是否可用,若是金额优惠券则检查优惠券是否可用
                            if(Double.valueOf(course.getPrice())>=  Double.valueOf(TextUtils.isEmpty(coupon.getNeedamount())?"0":coupon.getNeedamount())){
                                couponIndexes.add(i);
                                sb.append(coupon.getTitle() + "-" + formatDiscount(coupon.getPrice()) + ",");
                            }
                        }else{//不满足则为折扣
                            if(checkMember(memberSystem)){
                                //判定会员折扣是否比优惠券折扣优惠力度大
                                if(memberSystem.getDiscount()> coupon.getPrice()){
                                    couponIndexes.add(i);
                                    sb.append(coupon.getTitle() + "-" + formatDiscount(coupon.getPrice()) + ",");
                                }
                            }else{//不是会员则折扣优惠券可用
                                couponIndexes.add(i);
                                sb.append(coupon.getTitle() + "-" + formatDiscount(coupon.getPrice()) + ",");
                            }
                        }

                    }
                }
            } else {
                //判断优惠券金额是否满足会员体系，若满足计算优惠金额，不满足不计算优惠金额
                if(isAmountCoupon(coupon.getPrice())){//是，不是折扣
                    //判定优惠券是否可用,若是金额优惠券则检查优惠券是否可用
                    if(orderPrice >=  Double.valueOf(TextUtils.isEmpty(coupon.getNeedamount())?"0":coupon.getNeedamount())){
                        // All-category coupons check needamount against orderPrice instead of a
                        // single course price.
                        couponIndexes.add(i);
                        sb.append("全品类可用" + "-" + formatDiscount(coupon.getPrice()) + ",");
                    }
                }else{//不满足则为折扣
                    if(checkMember(memberSystem)){
                        //判定会员折扣是否比优惠券折扣优惠力度大
                        if(memberSystem.getDiscount()> coupon.getPrice()){
                            couponIndexes.add(i);
                            sb.append("全品类可用" + "-" + formatDiscount(coupon.getPrice()) + ",");
                        }
                    }else{//不是会员则折扣优惠券可用
                        couponIndexes.add(i);
                        sb.append("全品类可用" + "-" + formatDiscount(coupon.getPrice()) + ",");
                    }
                }
            }
        }
        // An empty buffer splits into a one-element array holding an empty string; otherwise the
        // trailing comma is removed before splitting.
        if (TextUtils.isEmpty(sb.toString())) {
            couponNames = sb.toString().split(",");
        } else {
            couponNames = sb.toString().substring(0, sb.toString().length() - 1).split(",");
        }
        // Message 0 runs applyBestCoupon on the handler once couponIndexes and couponNames are
        // ready.
        handler.sendEmptyMessage(0);

        return couponNames;
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);

        // Message 0 comes from buildCouponList, 1 from a successful order reply, and 7 after the
        // member type is loaded.
        switch (msg.what) {
            case 0:
                applyBestCoupon();
                break;
            case 1:
                JSONObject jsonObject = (JSONObject) msg.obj;
                String step = jsonObject.optString("step");

                // The step field picks the next screen: one value shows a toast and requests
                // agreement data, the other opens PalyAct with request code 3.
                if ("qianyue".equals(step)) {
                    showToast("课程购买成功，请稍后进入我的课程查看");
                    requestSignAgreement();
                } else if ("zhifu".equals(step)) {

                    Intent it = new Intent(context, PalyAct.class);
                    it.putExtra("orderid", orderId);
                    it.putExtra("orderguid", orderGuid);
                    // The payment screen gets the amount still due after coupon, coins and
                    // balance.
                    it.putExtra("orderprice", StringUtils.format2Decimals(amountDue));
                    it.putExtra("isSingleBuy", isSingleBuy);
                    startActivityForResult(it, 3);
                }
                // The purchase time is recorded whatever the step value is.
                recordPurchaseTime();
                break;
            case 7:
                //加载优惠券
                loadCoupons();
                break;
            default:
                break;
        }

    }

    /**
     * 检查是否为会员
     */
    private boolean checkMember(MemberSystem memberSystem){
        // Any membertype other than "ordinary" counts as a member, and each call that finds one
        // also writes the member notice into vipText.
        boolean b = false;
        if(memberSystem.getMembertype().equals("ordinary")){//普通用户
            b = false;
        }else{//vip用户，显示会员优惠提示
            vipText.setText( "您是尊贵的" + memberSystem.getTitle() + ",享受全场" + formatDiscount(memberSystem.getDiscount()) + "优惠。\n(选择折扣幅度更大的优惠券时失效)");
            b =true;
        }
        return b;
    }
    /**
     * 格式化打折优惠和金额优惠
     */
    private String formatDiscount(Double discount){
        // Text starting with "0" marks a rate, which goes through StringUtils.scaleByTen and gets
        // 折 appended; anything else prints as a Double followed by 元, e.g. 20.0 gives "20.0元".
        String str = "";
        if(String.valueOf(discount).startsWith("0")){
            str = StringUtils.scaleByTen(discount.doubleValue())+"折";//折扣
        }else{
            str = discount+"元"; //金额
        }
        return str;
    }
    /**
     * 判断优惠券是否为金额优惠券
     * @param discount
     * @return
     */
    private boolean isAmountCoupon(Double discount){//判断优惠券是否为金额券
        // Same leading-"0" test as formatDiscount, so 0.8 is a rate and 30.0 a fixed amount.
        boolean b = false;
        if(String.valueOf(discount).startsWith("0")){//判断优惠券是否为折扣 0开头则为折扣
            b = false;
        }else{
            b = true;
        }
        return b;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is the payment screen and 5 the agreement screen; either one passes its
        // result code up and closes this screen.
        switch (requestCode) {
            case 3:
                setResult(resultCode);
                finish();
                break;
            case 5:
                setResult(resultCode);
                finish();
                break;
        }
    }
    
    // 记录时间
    private void recordPurchaseTime() {
        // Saves the current time in milliseconds under "mycourse" in a preferences file named
        // after the user id; commit writes synchronously.
        long time = System.currentTimeMillis();
    	String SHARE_NAME = "user_" + App.getAccount(this).getUid();
        SharedPreferences sp = getSharedPreferences(SHARE_NAME, MODE_PRIVATE);
        Editor editor = sp.edit();

        editor.putLong("mycourse", time);
        editor.commit();

    }

    private void requestSignAgreement() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("orderguid", orderGuid);
        params.put("uid", App.getAccount(context).getUid());

        // Posts form parameters and parses the string reply itself.
        HttpUtil.postString("https://localapi2.school.example/Api/getxieyiparameter.ashx", params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        handleAgreement(response);

                    }

                    void handleAgreement(String result) {

                        try {
                            // A reply that is not valid JSON jumps to the catch below.
                            JSONObject jo = NBSJSONObjectInstrumentation.init(result);

                            int errcode = jo.optInt("errcode");
                            String errmsg = jo.optString("errmsg");

                            if (errcode == 0 ) {
                                // For multi-course purchases every activity except MainAct is
                                // closed before the agreement screen opens.
                                if (!isSingleBuy) {
                                    App.finishActivitiesExcept(MainAct.class);
                                } 

                                Intent it = new Intent(context,
                                        SignAgreementAct.class);
                                try{
                                    // orderguid is added to the reply before the whole object is
                                    // passed to the agreement screen as a string extra.
                                    jo.put("orderguid", orderGuid);
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                it.putExtra("isSingleBuy", isSingleBuy);
                                it.putExtra("jsonObject", NBSJSONObjectInstrumentation.toString(jo));
                                // Request code 5 routes the agreement screen's result to
                                // onActivityResult, which finishes this screen.
                                startActivityForResult(it, 5);

                            } else {

                                showToast(errmsg);
                            }
                            dismissLoading();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        dismissLoading();

                        error.printStackTrace();

                    }
                });
    }

    /**
     * getView inflates its own row layout, so the resource id passed to ArrayAdapter is not used
     * for rows.
     */
    private class CourseAdapter extends ArrayAdapter<Course> {
        public CourseAdapter(Context context, List<Course> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused: a new view gets a ViewHolder stored as its tag, and a recycled view
            // reuses the holder's text views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_classes_order_list, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.buyTypeView = (TextView) convertView.findViewById(R.id.buytype);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Course course = getItem(position);

            // Row title is the course name, then ctname in parentheses when present, then a dash
            // and the price passed through StringUtils.format2Decimals.
            holder.titleView.setText(new StringBuilder().append(course.getCourseName()).append(TextUtils.isEmpty(course.getCtname()) ? "" : "(" + course.getCtname() + ")").append("-").append(StringUtils.format2Decimals(Double.valueOf(course.getPrice()))).toString());
            holder.buyTypeView.setText(course.getBuyTypeName());

            return convertView;
        }

        class ViewHolder {
            TextView titleView;
            TextView buyTypeView;
        }
    }
}
