/*
 * Handles WeChat payment results. onCreate builds its own API handle from the app id, loads the
 * order id and a recharge flag from default shared preferences, and passes the launching intent to
 * the SDK, which calls onResp. After a successful payment, the dialog's OK button closes the
 * screen and then starts one of two POST requests. When the flag is set, it refreshes the cached
 * account balance; otherwise it fetches agreement parameters and opens SignAgreementAct with the
 * returned JSON. Failure and cancel only show a dialog that closes the screen. Server errors are
 * shown to the user, while network and parse errors are only printed.
 */
package cn.selvenor.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.AppKeys;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.main.MainAct;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.DialogBuilder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    protected Context context;
    private SharedPreferences prefs;
    /**
     * onCreate replaces this empty default with the stored "orderguid", which becomes null when
     * that key is absent.
     */
    private String orderGuid = "";
    /**
     * When true, a successful payment leads to the balance refresh instead of the agreement
     * request.
     */
    private boolean rechargeFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, AppKeys.wxAppId);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        orderGuid = prefs.getString("orderguid", null);
        // Both values are read once here, so later preference changes are not seen by this
        // instance.
        rechargeFlag = prefs.getBoolean("flag", false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The dialog titles map 0 to success, -1 to failure and -2 to cancel; any other code shows
        // nothing and does not call finish.
        switch (resp.errCode) {
            case 0:
                new AlertDialog.Builder(context).setTitle("支付成功")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface v, int which) {
                                // The screen is closed first; the request that follows still uses
                                // this activity as its context and its callbacks still run on it.
                                finish();
                                if (rechargeFlag) {
                                    fetchBalance();
                                    // The flag is cleared with a synchronous commit, so the next
                                    // successful payment takes the agreement path unless the flag
                                    // is set again.
                                    prefs.edit().putBoolean("flag", false).commit();
                                } else {
                                    fetchAgreement();
                                }
                            }
                        }).create().show();
                break;
            case -1:
                new AlertDialog.Builder(context).setTitle("支付失败")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface v, int which) {
                                finish();
                            }
                        }).create().show();
                break;
            case -2:
                new AlertDialog.Builder(context).setTitle("取消支付")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface v, int which) {
                                finish();
                            }
                        }).create().show();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Unlike onCreate, a new intent closes the activity right after dispatch, before any
        // result dialog can be confirmed.
        wxApi.handleIntent(intent, this);
        finish();
    }

    public void showMessage(String message) {
        // A null or empty message shows nothing, and the OK handler does nothing further.
        if (!TextUtils.isEmpty(message)) {
            DialogBuilder.create(context)
                    .setMessage(message, Gravity.CENTER)
                    .setPositiveButton("确定", new BaseDialog.OnDialogButtonClickListener() {

                        @Override
                        public void onButtonClick(int which, View v) {

                        }
                    }).show();
        }
    }

    private void fetchAgreement() {

        // Session id and uid come from the cached account; orderGuid may be null if no order id
        // was stored.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("orderguid", orderGuid);
        params.put("uid", App.getAccount(context).getUid());

        HttpUtil.postString("https://localapi2.edu-app.example/Api/getxieyiparameter.ashx", params, new Response.Listener<String>() {
            public void onResponse(String response) {
                onAgreementResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only printed, and the user sees no message.
                error.printStackTrace();
            }
        });
    }

    /**********************
     * 获得协议参数的返回信息
     **********************/
    protected void onAgreementResponse(String response) {
        try {
            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
            // optInt yields 0 when "errcode" is missing, so a reply without it counts as success.
            int errcode = jsonObject.optInt("errcode");
            String errmsg = jsonObject.optString("errmsg");
            if (errcode == 0) {
                App.finishActivitiesExcept(MainAct.class);
                Intent intent = new Intent(context, SignAgreementAct.class);
                try {
                    // The order id is added to the server's parameters, so the agreement screen
                    // gets everything in one string extra named "jsonObject".
                    jsonObject.put("orderguid", orderGuid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("jsonObject", !(jsonObject instanceof JSONObject) ? jsonObject.toString() : NBSJSONObjectInstrumentation.toString((JSONObject) jsonObject));
                startActivity(intent);
            } else {
                // An empty errmsg shows no dialog, because showMessage skips empty text.
                showMessage(errmsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void fetchBalance() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Sends no order id, since only the balance and bkgold fields are read back.
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());

        HttpUtil.postString("https://api2.edu-app.example/Api/mybalance.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onBalanceResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }
    /***********************
     * 获得我的帐户的返回信息
     ***********************/
    protected void onBalanceResponse(String response) {
        try {
            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
            int errcode = jsonObject.optInt("errcode");
            String errmsg = jsonObject.optString("errmsg");
            if (errcode == 0) {
                // optDouble yields NaN when "balance" is missing.
                App.getAccount(context).setBalance(jsonObject.optDouble("balance"));
                App.getAccount(context).setBkgold(
                        Integer.parseInt(jsonObject.optString("bkgold", "0").split("\\.")[0]));
                // After the account is updated, App is asked to finish activities except MainAct;
                // no new screen is opened.
                App.finishActivitiesExcept(MainAct.class);
            } else {
                showMessage(errmsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
