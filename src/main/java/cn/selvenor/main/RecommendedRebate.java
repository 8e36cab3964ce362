/*
 * Drives the referral rebate home screen: it requests the user's rebate totals, shows the total
 * and keeps the balance for the withdrawal screen. Taps route to the two RebateDetail lists, the
 * rules page, withdrawal and invite sharing. onCreate calls loadBalance before initViews;
 * onJsonResponse stores total and balance and posts message 1 so onHandleMessage writes the total
 * into its TextView. A static needRefresh flag, set when withdrawal opens, makes the next onResume
 * request the balance once more. onActivityResult and onDestroy pass on to the shared tencent and
 * wxApi objects held by BaseActivity.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.view.xlist.SharePopup;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

import org.json.JSONObject;

public class RecommendedRebate extends BaseActivity implements View.OnClickListener{

    private SharePopup shareHelper;
    /**
     * Both stay null until the first reply; onClick uses a null balance to detect that no reply
     * has arrived, since optString returns an empty string rather than null for a missing key.
     */
    private String total, balance;
    /**
     * Static, so it is shared by every instance of this screen and survives this one being
     * recreated while withdrawal is open.
     */
    private static boolean needRefresh = false;

    @Override
    protected void onHandleMessage(Message msg) {
        // Message 1 is the only one handled; it copies the stored total into the money view.
        switch (msg.what) {
        case 1:
            ((TextView) findViewById(R.id.recommender_rebate_money)).setText(total);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommended_rebate);
        // The request goes out before the views are bound; the total is written only later, from
        // onHandleMessage.
        loadBalance();
        initViews();

    }

    /** 加载用户余额 */
    private void loadBalance() {
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("sessionid", App.getAccount(this).getSessionid());
        map.put("uid", App.getAccount(this).getUid());
        requestData("https://api2.examhub.example/Api/fanli/myfanlijin.ashx", map , 0);
    }

    /** 初始化 */
    private void initViews() {
        shareHelper = new SharePopup(this);
        ((TitleHomeFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_title)).getActionView().setVisibility(View.GONE);

        findViewById(R.id.recommender_rebate_detail).setOnClickListener(this);
        findViewById(R.id.recommender_rebate_invite_detail).setOnClickListener(this);
        ((TextView) findViewById(R.id.recommender_rebate_content)).setText(Html.fromHtml("送给好友价值888元的高级会员资格<br>当他/她购买课程后，您即可获得<font color='red'>10%</font>的返利"));
        // When BaseActivity.inNight is 2, the content text switches to the night text colour.
        if (BaseActivity.inNight == 2) {
            ((TextView) findViewById(R.id.recommender_rebate_content)).setTextColor(getResources().getColor(R.color.text_night));
        }
        findViewById(R.id.recommender_rebate_rules).setOnClickListener(this);
        findViewById(R.id.recommender_rebate_apply_withdrawal).setOnClickListener(this);
        findViewById(R.id.recommender_rebate_invite_friend).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        Intent it = null;
        switch (v.getId()) {
        case R.id.recommender_rebate_detail:
            it = new Intent(RecommendedRebate.this, RebateDetail.class);
            // Extra values 0 and 1 select RebateDetail's mode 0 and mode 1 lists.
            it.putExtra("rebate", 0);
            startActivity(it);
            break;
        case R.id.recommender_rebate_invite_detail:
            it = new Intent(RecommendedRebate.this, RebateDetail.class);
            it.putExtra("rebate", 1);
            startActivity(it);
            break;
        case R.id.recommender_rebate_rules:
            it = new Intent(RecommendedRebate.this, RebateRules.class);
            startActivity(it);
            break;
        case R.id.recommender_rebate_apply_withdrawal:
            // Guards against a tap before the balance reply arrives; the trace exit call must run
            // before this early return so that enter and exit stay paired.
            if (balance == null) {
                showToast("未知错误");
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            it = new Intent();
            it.setClass(RecommendedRebate.this, WithDrawal.class);
            it.putExtra("balance", balance);
            // Set before starting withdrawal so that coming back here reloads the balance in
            // onResume.
            needRefresh = true;
            startActivity(it);
            break;
        case R.id.recommender_rebate_invite_friend:
            // The invite link is built per user by appending the current uid as the uId parameter.
            String url = "http://h5.examhubweb.example/rebate.jsp?uId="+App.getAccount(context).getUid();
            shareHelper.bindShareButtons(url, "送给你价值888元的高级会员资格", "我为知题网代言！知题网真的很不错，我在这里刷题通过了考试！");
            shareHelper.showAtAnchor(R.id.activity_recommended_rebate_scrollview);
            break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    protected void onJsonResponse(JSONObject jsMain, int requestCode) {
        switch(requestCode)
        {
        case 0:
            total = jsMain.optString("total");
            balance = jsMain.optString("balance");
            handler.sendEmptyMessage(1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so each trip to withdrawal causes exactly one
        // reload.
        if (needRefresh) {
            needRefresh = false;
            loadBalance();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to BaseActivity.tencent when it is set.
        if (BaseActivity.tencent != null) {
            BaseActivity.tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the shared wxApi, if one exists, when this screen is destroyed.
        if (BaseActivity.wxApi != null) {
            BaseActivity.wxApi.unregisterApp();
        }
    }
}
