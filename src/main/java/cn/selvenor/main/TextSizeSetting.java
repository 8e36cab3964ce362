/*
 * Lets the user pick a small, normal or large text size, stored as codes 1, 2 and 3. The current
 * choice is marked from the inherited textSize. Each option asks for confirmation; confirming
 * saves the code, starts MainAct, finishes this screen and calls App.finishActivities.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.view.BaseDialog.OnDialogButtonClickListener;

public class TextSizeSetting extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_textsize_setting);

		findViewById(R.id.textsize_settings_small).setOnClickListener(this);
		findViewById(R.id.textsize_settings_normal).setOnClickListener(this);
		findViewById(R.id.textsize_settings_big).setOnClickListener(this);

		// The codes 0 and 2, and any value other than 1 or 3, all mark the normal option; for
		// example, 0 marks normal.
		if (textSize == 0 || textSize == 2) {
			findViewById(R.id.textsize_settings_normal_status).setVisibility(View.VISIBLE);
		} else if (textSize == 1) {
			findViewById(R.id.textsize_settings_small_status).setVisibility(View.VISIBLE);
		} else if (textSize == 3) {
			findViewById(R.id.textsize_settings_big_status).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.textsize_settings_normal_status).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.textsize_settings_small:
			showTwoButtonDialog("提示", "确定更改为小号字体吗？", "确定", new OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int which, View view) {
					saveTextSize(1);
					Intent intent = new Intent(context, MainAct.class);
					startActivity(intent);
					TextSizeSetting.this.finish();
					App.finishActivities();
				}
			}, "取消", null);
			break;
		case R.id.textsize_settings_normal:
			showTwoButtonDialog("提示", "确定更改为中号字体吗？", "确定", new OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int which, View view) {
					saveTextSize(2);
					Intent intent = new Intent(context, MainAct.class);
					startActivity(intent);
					TextSizeSetting.this.finish();
					App.finishActivities();
				}
			}, "取消", null);
			break;
		case R.id.textsize_settings_big:
			showTwoButtonDialog("提示", "确定更改为大号字体吗？", "确定", new OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int which, View view) {
					saveTextSize(3);
					Intent intent = new Intent(context, MainAct.class);
					startActivity(intent);
					TextSizeSetting.this.finish();
					App.finishActivities();
				}
			}, "取消", null);
			break;
		}
	}

	/**
	 * Updates the inherited textSize and writes it along with the current inNight into default
	 * preferences with two separate synchronous commits. Then clears two static flags on MainAct
	 * before the caller restarts it.
	 */
	private void saveTextSize(int textsize) {
		textSize = textsize;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt("textSize", textsize).commit();
		prefs.edit().putInt("inNight", inNight).commit();
		MainAct.nightModeChanged = false;
		MainAct.menuPending = false;
	}

}
