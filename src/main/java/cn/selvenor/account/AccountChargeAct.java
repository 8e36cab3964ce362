/*
 * Lets the user type a recharge amount and hands it to PalyAct as a top-up order. As the user
 * types, the text watcher trims the input to two decimal places. On submit, the click handler
 * rejects blank, dot-edged or non-positive amounts. It then starts PalyAct with the
 * accountRecharge flag and the amount formatted by StringUtils.format2Decimals.
 */
package cn.selvenor.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import util.KeyboardUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.pc.PalyAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class AccountChargeAct extends BaseActivity implements TextWatcher, View.OnClickListener {

	private EditText amountEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_account_charge);
		amountEdit = (EditText) findViewById(R.id.txt_amount);
		amountEdit.addTextChangedListener(this);
		findViewById(R.id.image_clear).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Truncates the text in place. For example, "12.345" has its point at index 2, and 2 + 3 = 5 <
	 * 6, so the text becomes "12.34". The setText call fires this method again, but then 5 < 5 is
	 * false, so it stops after one pass.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String charSequence = s.toString();
		if (!charSequence.contains(".")) {
			return;
		}
		// keep at most two digits after the decimal point
		int pointIndex = charSequence.indexOf(".");
		if (pointIndex + 3 < charSequence.length()) {
			charSequence = charSequence.substring(0, pointIndex + 3);
			amountEdit.setText(charSequence);
			// Puts the cursor back at the end of the shortened text.
			amountEdit.setSelection(charSequence.length());
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		// Every click hides the soft keyboard first, whichever view was hit.
		KeyboardUtil.hideKeyboard(context);
		Intent intent;
		switch (v.getId()) {
			case R.id.image_clear:
				amountEdit.setText("");
				break;

			case R.id.btn_submit:
				String amount = amountEdit.getText().toString().trim();
				// Blank input does nothing and shows no toast.
				if (TextUtils.isEmpty(amount)) {
					break;
				}
				try {
					// Catches "5." and ".5" before parsing, because Double.parseDouble would
					// accept both.
					if (amount.startsWith(".") || amount.endsWith(".")) {
						showToast("请填写正确的金额");
						break;
					}
					double amountDouble = Double.parseDouble(amount);
					// A zero or negative amount clears the field instead of leaving it for
					// editing.
					if (amountDouble <= 0) {
						amountEdit.setText("");
						showToast("充值金额必须大于0");
						break;
					}
					intent = new Intent(context, PalyAct.class);
					intent.putExtra("accountRecharge", true);
					intent.putExtra("orderprice", StringUtils.format2Decimals(amountDouble));
					startActivity(intent);
				} catch(Exception e) {
					showToast("请填写正确的金额");
				}
				break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

}
