/*
 * Picks how often the app warns about playing video without Wi-Fi: once, or every time. The
 * current choice is read from the static MainAct.noWifiAlert. A tap on either row writes both that
 * static and the preference, then finishes, and ModifyVideoSettingAct.onResume shows the new
 * value.
 */
package cn.selvenor.pc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;

public class ModifyVideoAlertAct extends BaseActivity{

	public SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_video_wifi_frequency);
		App.addActivity(this);
		initViews();
	}
	
	private void initViews() {
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // true means "every time". Only the matching row's status mark is made visible here.
	    if(MainAct.noWifiAlert){
	    	findViewById(R.id.act_modify_video_alert_every_status).setVisibility(View.VISIBLE);
	    }else{
	    	findViewById(R.id.act_modify_video_alert_once_status).setVisibility(View.VISIBLE);
	    }
	    findViewById(R.id.act_modify_video_alert_once_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAlertFrequency(false);
				finish();
			}
		});
	    findViewById(R.id.act_modify_video_alert_every_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAlertFrequency(true);
				finish();
			}
		});
	}
	
	/**
	 * Updating the static makes the change visible at once to the rest of the app. The commit
	 * writes it to preferences synchronously before finish() runs.
	 */
	private void saveAlertFrequency(boolean nowifi) {
		MainAct.noWifiAlert = nowifi;
		prefs.edit().putBoolean("nowifiAlertFrequency", nowifi).commit();
	}
}
