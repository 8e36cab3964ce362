/*
 * Shows the personal settings screen: question count, question mode, text size, night mode,
 * password, video, feedback and version rows. On every resume it requests the user's current
 * settings. onJsonResponse stores the count and mode, also in MainAct's static fields, builds the
 * option lists and posts to handler18, which writes them into the row labels. Tapping the count or
 * mode row hands the option list and both current values to PersonalSettingsContent, which saves
 * the choice. The night switch restyles this screen in place and sets MainAct.nightModeChanged,
 * which onBackPressed reads to restart from MainAct.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.SessionUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TextSizeSetting;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 个人中心设置 */
public class PersonalSettings extends BaseActivity implements View.OnClickListener {

	private LinearLayout 				amountLayout, modelLayout, versionLayout;
	private TextView 					amountText, versionText, pwdText;
	private TextView 					modelText;
	private SwitchCompat 				nightSwitch;
	/**
	 * Night state captured by isNightMode when the views are built; the switch listener compares
	 * against it to tell whether the mode really changed while this screen was open.
	 */
	private boolean 					nightMode;

	/** 出题数量标题 */
	private ArrayList<String> 			amountNumbers = null;
	/** 出题模式标题 */
	private ArrayList<String> 			modelTitles = null;
	/** 出题数量 */
	private int 						questionAmount;
	/** 出题模式 */
	private int 						questionModel;
	/**
	 * Root view recolored by initViews and applyTheme; applyTheme checks it for null before use.
	 */
	private View 						rootView;
	private TextView videoText;

	private TextView feedbackText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_settings);
		// Registered with App, whose finishAllActivities is called from onBackPressed after a
		// night mode change.
		App.addActivity(this);
		initViews();
	}

	private void initViews() {
		rootView = findViewById(R.id.personal_settings_root);
		// An inNight of 2 means night mode and any other value gets the day background, the same
		// test isNightMode uses.
		if(inNight !=2){
			rootView.setBackgroundColor(Color.parseColor("#F8F8F8"));
		}else{
			rootView.setBackgroundColor(getResources().getColor(R.color.left_bg_night));
		}
		findViewById(R.id.settings_text_size_layout).setOnClickListener(this);

		amountLayout = (LinearLayout) findViewById(R.id.settings_question_amount_layout);
		amountLayout.setOnClickListener(this);
		modelLayout = (LinearLayout) findViewById(R.id.settings_question_model_layout);
		modelLayout.setOnClickListener(this);
		versionLayout = (LinearLayout) findViewById(R.id.settings_version_layout);
		versionLayout.setOnClickListener(this);

		amountText = (TextView) findViewById(R.id.question_amount_settings);
		modelText = (TextView) findViewById(R.id.question_model_settings);
		versionText = (TextView) findViewById(R.id.version_settings);
		versionText.setText(SessionUtil.getVersionName(this));
		pwdText = (TextView) findViewById(R.id.settings_edit_pwd);
		pwdText.setOnClickListener(this);
		videoText = (TextView) findViewById(R.id.settings_edit_video);
		videoText.setOnClickListener(this);
		feedbackText = (TextView)findViewById(R.id.settings_feedback);
		feedbackText.setOnClickListener(this);
		nightSwitch = (SwitchCompat) findViewById(R.id.night_model_settings);
        // The checked state is set before the listener is attached, so this initial setChecked
        // does not run applyTheme or mark a mode change.
        nightSwitch.setChecked(isNightMode());
        nightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                applyTheme(isChecked);
                // The flag is true only when the new state differs from the one captured at
                // startup: switching day to night and back to day ends with false, so going back
                // does not restart MainAct.
                MainAct.nightModeChanged = !(nightMode == isChecked);// 夜间模式切换，作标志记录
                // Stores the new mode in inNight with the same coding isNightMode reads, 2 for
                // night and 1 for day.
                inNight = isChecked ? 2 : 1;
            }
        });
	}

    private boolean isNightMode() {
        nightMode = inNight == 2;
        return nightMode;
    }

    /**
     * 设置布局
     */
    private void applyTheme(boolean night) {
        // Both branches recolor the root, the rows, the title fragment and the status bar; they
        // differ only in the colors they choose.
        if (night) {
        	if (rootView != null)
        		rootView.setBackgroundColor(getResources().getColor(R.color.left_bg_night));
            applyTextColors(night);
            TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_title);
            titleFragment.applyNightMode(night);
            // setStatusBarColor exists only from API 21, so older devices keep their status bar
            // color.
            if (Build.VERSION.SDK_INT >= 21)
                getWindow().setStatusBarColor(getResources().getColor(R.color.title_bg_night));
        } else {
        	if (rootView != null)
        		rootView.setBackgroundColor(Color.parseColor("#F8F8F8"));
            applyTextColors(night);
            TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_title);
            titleFragment.applyNightMode(night);
            if (Build.VERSION.SDK_INT >= 21)
                getWindow().setStatusBarColor(getResources().getColor(R.color.title_bg));
        }

    }
    
    /**
     * Looks up each view by id on every call and picks the night color or its day counterpart;
     * section headers, row labels, row backgrounds and value texts each have their own day color.
     */
    private void applyTextColors(boolean nightMode) {

		((TextView)findViewById(R.id.text_personal_settings_smart_brush)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.w70000000));

		((TextView)findViewById(R.id.text_personal_settings_general)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.w70000000));

		((TextView)findViewById(R.id.text_personal_settings_softwear)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.w70000000));

		((TextView)findViewById(R.id.text_personal_settings_question_number)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.g333333));

		((TextView)findViewById(R.id.text_personal_settings_question_model)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.g333333));

		((TextView)findViewById(R.id.text_personal_settings_textsize)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.g333333));

		((TextView)findViewById(R.id.settings_edit_video)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.g333333));

		((TextView)findViewById(R.id.text_personal_settings_nightmodel)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.g333333));

		((TextView)findViewById(R.id.text_personal_settings_curversion)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.g333333));

		((TextView)findViewById(R.id.settings_edit_pwd)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.g333333));

		((TextView)findViewById(R.id.settings_feedback)).setTextColor(getResources().getColor(nightMode ? R.color.text_night : R.color.g333333));

		((LinearLayout)findViewById(R.id.settings_question_amount_layout)).setBackgroundColor(getResources().getColor(nightMode ? R.color.act_bg_night : R.color.gffffff));

		((LinearLayout)findViewById(R.id.settings_question_model_layout)).setBackgroundColor(getResources().getColor(nightMode ? R.color.act_bg_night : R.color.gffffff));

		((LinearLayout)findViewById(R.id.settings_text_size_layout)).setBackgroundColor(getResources().getColor(nightMode ? R.color.act_bg_night : R.color.gffffff));

		((LinearLayout)findViewById(R.id.settings_night_layout)).setBackgroundColor(getResources().getColor(nightMode ? R.color.act_bg_night : R.color.gffffff));

		((LinearLayout)findViewById(R.id.settings_version_layout)).setBackgroundColor(getResources().getColor(nightMode ? R.color.act_bg_night : R.color.gffffff));

		((TextView)findViewById(R.id.settings_edit_pwd)).setBackgroundColor(getResources().getColor(nightMode ? R.color.act_bg_night : R.color.gffffff));

		((TextView)findViewById(R.id.settings_edit_video)).setBackgroundColor(getResources().getColor(nightMode ? R.color.act_bg_night : R.color.gffffff));
		
		((TextView)findViewById(R.id.settings_feedback)).setBackgroundColor(getResources().getColor(nightMode ? R.color.act_bg_night : R.color.gffffff));

		((TextView)findViewById(R.id.question_amount_settings)).setTextColor(getResources().getColor(
              		nightMode ? R.color.text_night : R.color.line_gray));
    	
        ((TextView)findViewById(R.id.question_model_settings)).setTextColor(getResources().getColor(
              		nightMode ? R.color.text_night : R.color.line_gray));
    	
        ((TextView)findViewById(R.id.version_settings)).setTextColor(getResources().getColor(
              		nightMode ? R.color.text_night : R.color.line_gray));
    	
        ((TextView)findViewById(R.id.text_size_settings)).setTextColor(getResources().getColor(
              		!nightMode ? R.color.line_gray : R.color.text_night));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from PersonalSettingsContent after a save reloads
		// the stored count and mode.
		loadSettings();
	}

	@Override
	public void onClick(View v) {
		// Trace enter and exit calls are paired; each early return below makes its own exit call
		// before leaving.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()){

		case R.id.settings_question_amount_layout:
			if(amountNumbers == null || amountNumbers.size() == 0){
				showToast("无法更改");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			// Both values come from optInt, which yields 0 when the response lacks them, so a 0
			// means the settings were not loaded and the editor is not opened.
			if(questionModel == 0 || questionAmount == 0){
				showToast("无法更改");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			Log.d("personalSettings 0000", amountNumbers.toString());
			// isModel tells PersonalSettingsContent which list it is given; both current values go
			// along so the save request can resend the one not being edited.
			startActivity(new Intent(PersonalSettings.this, PersonalSettingsContent.class)
			.putExtra("isModel", false).putStringArrayListExtra("list", amountNumbers)
			.putExtra("model", questionModel)
			.putExtra("amount", questionAmount));
			break;

		case R.id.settings_question_model_layout:
			if(modelTitles == null || modelTitles.size() == 0){
				showToast("无法更改");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			if(questionModel == 0 || questionAmount == 0){
				showToast("无法更改");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			startActivity(new Intent(PersonalSettings.this, PersonalSettingsContent.class)
			.putExtra("isModel", true).putStringArrayListExtra("list", modelTitles)
			.putExtra("model", questionModel)
			.putExtra("amount", questionAmount));
			break;
		case R.id.settings_text_size_layout:
			startActivity(new Intent(context,TextSizeSetting.class));
			break;
		case R.id.settings_edit_video:
			startActivity(new Intent(PersonalSettings.this, ModifyVideoSettingAct.class));
			break;
		case R.id.settings_version_layout:
			openMarket();
			break;
		case R.id.settings_edit_pwd:
			startActivity(new Intent(PersonalSettings.this, ModifyPwdAct.class));
			break;
		case R.id.settings_feedback:
			startActivity(new Intent(PersonalSettings.this, FeedbackAct.class));
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/** 获取我的配置信息 */
	private void loadSettings(){
		// Request code 1 routes the reply to the case 1 branch of onJsonResponse.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(this).getSessionid());
		params.put("uid", App.getAccount(this).getUid());
		requestData("https://api.quizapp.example/App/brushquestionmode/myset.ashx", params, 1);
	}

	/**
	 * Copies the loaded values into the labels once onJsonResponse posts message 2; other message
	 * codes are ignored.
	 */
	private Handler handler18=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// 出题数量
				if (amountText != null)
					amountText.setText(questionAmount + "");
				// 出题模式
				try {
					// The mode is 1-based: mode 1 shows modelTitles[0] and mode 2 shows
					// modelTitles[1], while any other value leaves the label unchanged. A null
					// title list or too few titles lands in the catch and is shown as a toast.
					switch (questionModel) {
					case 1:
						modelText.setText(modelTitles.get(0));
						break;
					case 2:
						modelText.setText(modelTitles.get(1));
						break;
					}
				} catch (Exception e) {
					showToast(e.toString());
				}
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onJsonResponse(JSONObject jsonObj, int requestCode) {
		switch (requestCode) {
		case 1:
			// optInt gives 0 for missing keys, which onClick treats as settings not loaded.
			questionAmount = jsonObj.optInt("brushquestion_number");
			questionModel = jsonObj.optInt("brushquestion_mode");
			MainAct.brushQuestionNumber = questionAmount;
			MainAct.brushQuestionMode = questionModel;
			// 出题数量标题
			JSONArray amountNumbersJA = jsonObj.optJSONArray("numberlist");
			// 出题模式标题
			JSONArray modelTitlesJA = jsonObj.optJSONArray("modelist");
			// 拼装
			try {
				// The lists are rebuilt before filling. If numberlist is absent, optJSONArray
				// returns null and the loop throws, which leaves amountNumbers empty and
				// modelTitles as the previous load left it; onClick then refuses the change with a
				// toast.
				amountNumbers = new ArrayList<String>();
				for (int i = 0; i < amountNumbersJA.length(); i++) {
					amountNumbers.add(amountNumbersJA.optString(i));
				}
				modelTitles = new ArrayList<String>();
				for (int i = 0; i < modelTitlesJA.length(); i++) {
					// Each mode entry is an object whose title field is the label, and list order
					// sets the mode number, so index 0 is mode 1.
					modelTitles.add(modelTitlesJA.optJSONObject(i).optString("title"));
				}
			} catch (Exception e) {
				showToast("获取数据异常");
				e.printStackTrace();
			}
			// Sent even after a parse failure, so the labels still show the count and mode read
			// above.
			handler18.sendEmptyMessage(2);
			break;
		}
	}

	/**
	 * 开启应用市场
	 */
	private void openMarket() {
		try {
			// The market URI asks an installed store app to show this package; if none can handle
			// it, startActivity throws and the catch below shows a toast.
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			CustomToast.makeText(context, "打开应用市场失败", Toast.LENGTH_SHORT).show();
		}

	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When night mode flipped, a fresh MainAct is started and the activities registered with
        // App are finished, so the app restarts from MainAct in the new theme.
        if(MainAct.nightModeChanged){
        	startActivity(new Intent(context, MainAct.class));
        	finish();
        	App.finishAllActivities();
        }
    }
}
