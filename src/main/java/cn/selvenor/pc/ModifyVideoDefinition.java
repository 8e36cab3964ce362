/*
 * Picks the download definition: 0, 1 or 2 (low, standard, high). The current value in the static
 * MainAct.downloadDefinition decides which row shows a status mark. A tap stores the chosen code
 * in both the static and the "downloadDefinition" preference, then closes the screen so the
 * settings page can show the new label.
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

public class ModifyVideoDefinition extends BaseActivity{

	public SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_video_download_definition);
		App.addActivity(this);
		initViews();
	}
	
	private void initViews() {
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // Any value outside 0–2 is shown as high, matching the default branch in
	    // ModifyVideoSettingAct.onResume. For example a stored 5 marks the HD row.
	    if(MainAct.downloadDefinition == 0){
	    	findViewById(R.id.act_modify_video_definition_ld_status).setVisibility(View.VISIBLE);
	    }else if(MainAct.downloadDefinition == 1){
	    	findViewById(R.id.act_modify_video_definition_sd_status).setVisibility(View.VISIBLE);
	    }else if(MainAct.downloadDefinition == 2){
	    	findViewById(R.id.act_modify_video_definition_hd_status).setVisibility(View.VISIBLE);
	    }else{
	    	findViewById(R.id.act_modify_video_definition_hd_status).setVisibility(View.VISIBLE);
	    }
	    findViewById(R.id.act_modify_video_definition_ld_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDefinition(0);
				finish();
			}
		});
	    findViewById(R.id.act_modify_video_definition_sd_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDefinition(1);
				finish();
			}
		});
	    findViewById(R.id.act_modify_video_definition_hd_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDefinition(2);
				finish();
			}
		});
	}
	
	/**
	 * The int codes must stay in step with the switch in ModifyVideoSettingAct.onResume, which
	 * maps 0/1/2 to its labels.
	 */
	private void saveDefinition(int definition) {
		MainAct.downloadDefinition = definition;
		prefs.edit().putInt("downloadDefinition", definition).commit();
	}
}
