/*
 * Withdrawal form for a rebate balance: onCreate reads the balance passed in the intent, caps the
 * amount at its whole-number part, prefills the ID card from the account and wires the buttons.
 * The submit button validates the fields in a fixed order, and then submitWithdrawal posts them
 * with HttpUtil and shows the server's errmsg. A help icon opens RebateDetail for a result, and
 * onActivityResult copies name, bank address and card number back into the form.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CustomToast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WithDrawal extends BaseActivity {
    /**
     * Final with a constant initializer, so it is a compile-time constant and can be a case label
     * in onActivityResult; it is also the request code for the help screen.
     */
    private final int initialValue = 0;
    private Button submitButton;
    private EditText amountEdit;
    private EditText cardNumberEdit;
    private EditText nameEdit;
    private EditText bankAddressEdit;
    private EditText idCardEdit;
    private CheckBox agreeCheckBox;
    private TextView detailView;
    private TextView balanceView;
    private ImageView helpImageView;
    /**
     * Keeps the bank-address format tip to one showing per activity instance.
     */
    private boolean tipShown = false;
    /**
     * Whole-number part of the balance as text; stays null when the balance is missing or zero,
     * and in those cases submit is disabled.
     */
    private String maxAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rebate_withdrawal);
        String balance = getIntent().getStringExtra("balance");
        submitButton = (Button) findViewById(R.id.rebate_withdrawal_button);
        balanceView = (TextView) findViewById(R.id.rebate_withdrawal_money);
        if (balance != null) {
            // Example: balance "12.8" gives maxAmount "12" and shows ￥ 12; "0" or "0.00" equals 0,
            // shows the tip and disables submit. A non-numeric extra makes parseDouble throw.
            double d = Double.parseDouble(balance);
            if (d == 0) {
                TextView tips = (TextView) findViewById(R.id.rebate_withdrawal_tips);
                tips.setVisibility(View.VISIBLE);
                balanceView.setText(balance);
                submitButton.setEnabled(false);
            } else {
                maxAmount = String.valueOf((int) d);
                balanceView.setText("￥ " + maxAmount);
            }

        } else {
            // A missing balance extra is treated like a zero balance.
            balanceView.setText("0");
            submitButton.setEnabled(false);
        }
        nameEdit = (EditText) findViewById(R.id.rebate_withdrawal_name);
        cardNumberEdit = (EditText) findViewById(R.id.rebate_withdrawal_alipaynumber);
        bankAddressEdit = (EditText) findViewById(R.id.rebate_withdrawal_accounttype);
        idCardEdit = (EditText) findViewById(R.id.rebate_withdrawal_idcard);
        amountEdit = (EditText) findViewById(R.id.rebate_withdrawal_gold);
        agreeCheckBox = (CheckBox) findViewById(R.id.rebate_withdrawal_checkbox);
        // The agreement box starts ticked.
        agreeCheckBox.setChecked(true);
        // A stored ID card is filled in and locked; without one the user gets a dialog whose
        // button closes this screen.
        if (!TextUtils.isEmpty(App.getAccount(this).getIdCard())) {
            idCardEdit.setText(App.getAccount(this).getIdCard());
            idCardEdit.setEnabled(false);
        } else {
            showDialog("您的个人信息中尚未填写身份证号码，请去完善个人信息", new BaseDialog.OnDialogButtonClickListener() {
                @Override
                public void onButtonClick(int type, View v) {
                    finish();
                }
            });
        }
        // A disabled submit also disables the amount field, so it can't be filled without a usable
        // balance.
        if (!submitButton.isEnabled()) {
            amountEdit.setHint("可提金额为0");
            amountEdit.setEnabled(false);
        }
        // Fires on both gaining and losing focus; tipShown lets only the first one show the tip.
        bankAddressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!tipShown) {
                    showToast("输入格式：××银行××支行" + "\n" + "例：中国工商银行河北保定大学支行");
                    tipShown = true;
                }
            }
        });
        helpImageView = (ImageView) findViewById(R.id.rebate_withdrawal_img);
        // Opened for a result with request code initialValue; RebateDetail gets rebate 3.
        helpImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                Intent intent = new Intent(WithDrawal.this, RebateDetail.class);
                intent.putExtra("rebate", 3);
                startActivityForResult(intent, initialValue);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Checks run in the order amount, name, card number, bank address, ID card,
                // agreement, then amount against maxAmount; the first failure shows one
                // CustomToast and stops. Every path calls onClickEventExit once.
                if (TextUtils.isEmpty(amountEdit.getText().toString())) {
                    CustomToast.makeText(WithDrawal.this, "金额不能为空", 0).show();
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                } else if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    CustomToast.makeText(WithDrawal.this, "姓名不能为空", 0).show();
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                } else if (TextUtils.isEmpty(cardNumberEdit.getText().toString())) {
                    CustomToast.makeText(WithDrawal.this, "卡号不能为空", 0).show();
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                } else if (TextUtils.isEmpty(bankAddressEdit.getText().toString())) {
                    CustomToast.makeText(WithDrawal.this, "开户行不能为空", 0).show();
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                } else if (TextUtils.isEmpty(idCardEdit.getText().toString())) {
                    CustomToast.makeText(WithDrawal.this, "身份证号码不能为空", 0).show();
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                } else if (!agreeCheckBox.isChecked()) {
                    CustomToast.makeText(WithDrawal.this, "您未同意协议", 0).show();
                    NBSEventTraceEngine.onClickEventExit();
                } else if (Integer.parseInt(amountEdit.getText().toString()) > Integer.parseInt(maxAmount)) {
                    CustomToast.makeText(WithDrawal.this, "输入金额超出可提现金额", 0).show();
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                } else {
                    submitWithdrawal();
                    NBSEventTraceEngine.onClickEventExit();
                }
            }
        });
        detailView = (TextView) findViewById(R.id.rebate_withdrawal_detail);
        // Opens RebateDetail with rebate 2 as a plain start; no result comes back.
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                Intent intent = new Intent(WithDrawal.this, RebateDetail.class);
                intent.putExtra("rebate", 2);
                startActivity(intent);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    private void submitWithdrawal() {
        // Posts directly with HttpUtil rather than requestData, so there is no loading dialog, no
        // market field and no entry in responseCallbacks. All fields are trimmed before sending.
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(WithDrawal.this).getSessionid());
        params.put("uid", App.getAccount(WithDrawal.this).getUid());
        params.put("exchangeamount", amountEdit.getText().toString().trim());
        params.put("bankcardnumber", cardNumberEdit.getText().toString().trim());
        params.put("truename", nameEdit.getText().toString().trim());
        params.put("bankaddress", bankAddressEdit.getText().toString().trim());
        params.put("idcard", idCardEdit.getText().toString().trim());
        String url = "https://api2.example/Api/fanli/tixian.ashx";
        HttpUtil.postString(url, params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }

            public void parseResponse(String response) {
                try {
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                    int errCode = json.optInt("errcode");
                    String errMsg = json.optString("errmsg");
                    // Success and failure both show the server's errmsg; a bad JSON body or a
                    // network error is only printed.
                    if (errCode == 0) {
                        showToast(errMsg);
                    } else {
                        showToast(errMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request initialValue with result code 5 is handled: the extras name, bankAddress
        // and bankcardnumber fill the matching fields, and every other code is ignored.
        switch (requestCode) {
            case initialValue:
                if (resultCode == 5) {
                    nameEdit.setText(data.getStringExtra("name"));
                    bankAddressEdit.setText(data.getStringExtra("bankAddress"));
                    cardNumberEdit.setText(data.getStringExtra("bankcardnumber"));
                }
                break;
            default:
                break;
        }
    }
}
