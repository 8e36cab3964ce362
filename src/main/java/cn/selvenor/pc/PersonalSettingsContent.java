/*
 * Lists the options for one setting and marks the current one with a check; the isModel extra
 * chooses between question mode and question count. Tapping a row sends both values to the server,
 * replacing only the edited one. A confirmation dialog then closes the screen, and
 * PersonalSettings reloads the settings on resume.
 */
package cn.selvenor.pc;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/** 个人中心设置 */
public class PersonalSettingsContent extends BaseActivity {

    private ListView listView;
    private boolean isModel;
    /**
     * The current mode (1-based) and count passed in by the caller; the one not being edited is
     * resent unchanged by saveSetting.
     */
    private int model;
    private int amount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_settings_content);
        TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        listView = (ListView) findViewById(R.id.personal_setting_content_listview);
        isModel = getIntent().getBooleanExtra("isModel", false);
        if (isModel) {
            titleFragment.setTitleText( "刷题模式");
        } else {
            titleFragment.setTitleText( "出题数量");
        }
        ArrayList<String> possibilities = getIntent().getStringArrayListExtra("list");
        model = getIntent().getIntExtra("model", 0);
        amount = getIntent().getIntExtra("amount", 0);
        ArrayList<HashMap<String, String>> listSource = new ArrayList<HashMap<String, String>>();
        // A missing or empty list leaves the adapter with no rows.
        if (possibilities != null && possibilities.size() != 0) {
            for (int i = 0; i < possibilities.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("item", possibilities.get(i));
                if (isModel) {
                    // Mode rows are matched by position: with model 2, the second row (i = 1) gets
                    // the check.
                    if (i + 1 == model) {
                        map.put("select", "√");
                    } else {
                        map.put("select", "");
                    }
                } else {
                    // Count rows are matched by value, so every entry has to parse as an int or
                    // parseInt throws NumberFormatException here.
                    if (amount == Integer.parseInt(possibilities.get(i))) {
                        map.put("select", "√");
                    } else {
                        map.put("select", "");
                    }
                }
				Log.d("PersonalSettingsContent", map.toString());
                listSource.add(map);
            }
        }
        // Binds each row map's item and select keys to the label and check views of the item
        // layout.
        SimpleAdapter adapter = new SimpleAdapter(PersonalSettingsContent.this, listSource, R.layout.personal_settings_content_item, new String[] { "item",
                "select" }, new int[] { R.id.personal_settings_content_item_txt, R.id.personal_settings_content_item_select });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				if (isModel) {
					// Turns the 0-based row into the 1-based mode number, so tapping the first row
					// saves mode 1 with the unchanged count.
					position += 1;
					if (position == 0) {
						try {
							CustomToast.makeText(PersonalSettingsContent.this, "数据错误", Toast.LENGTH_SHORT).show();
							PersonalSettingsContent.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						NBSEventTraceEngine.onItemClickExit();
						return;
					}
					saveSetting(amount, position);
				} else {
					// Reads the tapped row's label back from its adapter map and parses it as the
					// new count; a count of 0 is not sent.
					int amount_ = Integer.parseInt(((HashMap<String, String>) parent.getItemAtPosition(position)).get("item"));
					if (amount_ != 0) {
						saveSetting(amount_, model);
					}
				}
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    /** 修改配置信息 */
    private void saveSetting(int brushquestion_number, int brushquestion_mode) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(this).getSessionid());
        params.put("uid", App.getAccount(this).getUid());
        params.put("brushquestion_number", brushquestion_number + "");
        params.put("brushquestion_mode", brushquestion_mode + "");
        // Request code 0 is handled by onJsonResponse below.
        requestData("https://api.quizapp.example/App/brushquestionmode/saveset.ashx", params, 0);
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObj, int requestCode) {
        switch (requestCode) {
        case 0:
            // A reply for code 0 shows the confirmation, and its button closes this screen to
            // return to PersonalSettings, which reloads the settings on resume.
            showDialog("更改成功", new BaseDialog.OnDialogButtonClickListener() {

                @Override
                public void onButtonClick(int button, View view) {
                    PersonalSettingsContent.this.finish();
                }
            });

            break;
        }
    }

}
