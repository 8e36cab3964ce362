/*
 * Video settings hub. It shows the current alert frequency and download definition, and opens
 * ModifyVideoAlertAct or ModifyVideoDefinition to change them. A switch toggles downloading
 * without Wi-Fi, stored in MainAct.noWifiDownload and the "nowifidownload" preference. Labels are
 * refreshed in onResume because the child screens change the shared MainAct statics and then
 * finish back to this one.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;

public class ModifyVideoSettingAct extends BaseActivity{

	private TextView playAlertText, definitionText;
	private SwitchCompat wifiDownloadSwitch;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_video_settings);
		App.addActivity(this);
		initViews();
	}
	
	private void initViews() {
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    wifiDownloadSwitch = (SwitchCompat) findViewById(R.id.notwifidownload_model_settings);
	    playAlertText = (TextView) findViewById(R.id.text_playalert_settings);
	    definitionText = (TextView) findViewById(R.id.text_definition_settings);
	    
	    findViewById(R.id.settings_video_playalert_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ModifyVideoSettingAct.this, ModifyVideoAlertAct.class));
			}
		});
	    
	    findViewById(R.id.settings_video_definition_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ModifyVideoSettingAct.this, ModifyVideoDefinition.class));
			}
		});
	    
	    // The saved state is set before the listener is attached, so setting it does not trigger a
	    // save on creation.
	    wifiDownloadSwitch.setChecked(MainAct.noWifiDownload);
	    wifiDownloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveWifiDownload(isChecked);
			}
		});
	}

	private void saveWifiDownload(boolean nowifi) {
		MainAct.noWifiDownload = nowifi;
		prefs.edit().putBoolean("nowifidownload", nowifi).commit();
	}
	
	/**
	 * Runs after creation and again each time a child screen returns, so the labels reflect
	 * whatever ModifyVideoAlertAct or ModifyVideoDefinition just saved.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    if(playAlertText!=null) playAlertText.setText(MainAct.noWifiAlert?"每次":"一次");
	    if(definitionText!=null){
		    // 0 → normal, 1 → standard, 2 → high; any other code shows high, as the definition
		    // picker does.
		    switch (MainAct.downloadDefinition) {
			case 0:
				definitionText.setText("普清");
				break;
			case 1:
				definitionText.setText("标清");
				break;
			case 2:
				definitionText.setText("高清");
				break;
			default:
				definitionText.setText("高清");
				break;
			}
	    }
	}
}
