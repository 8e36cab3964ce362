/*
 * Lets the user pick a new exam period. onCreate binds a single-choice list to titles and requests
 * the selectable periods, and onJsonResponse rebuilds examDates and titles in the same order. The
 * confirm button sends the checked period's kaoqi value to ValidateCodeAct under the extra
 * "token". When that activity returns RESULT_OK, this one returns RESULT_OK to its own caller and
 * closes.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.ExamDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更换考期：选择新的考试时间，提交后经短信验证（ValidateCodeAct）完成更换
 */
public class ChangeTimeAct extends BaseActivity implements View.OnClickListener {

	/**
	 * LOAD_REQUEST tags requestData calls and VALIDATE_REQUEST_CODE tags startActivityForResult,
	 * so sharing the value 0 does not mix them.
	 */
	private static final int LOAD_REQUEST = 0;
	private static final int VALIDATE_REQUEST_CODE = 0;

	private ListView dateListView;
	private TextView currentText;
	private List<ExamDate> examDates = new ArrayList<ExamDate>();
	private List<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_change_time);
		TitleHomeFragment fragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_act_change_time);
		if (fragment != null) {
			fragment.setTitleText("修改考试时间");
		}
		currentText = (TextView) findViewById(R.id.tv_change_time_current);
		dateListView = (ListView) findViewById(R.id.list_change_time);
		dateListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The adapter reads titles directly, so the list view refreshes by clearing and refilling
		// that list and then calling notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, titles);
		dateListView.setAdapter(adapter);
		findViewById(R.id.btn_change_time_sure).setOnClickListener(this);
		loadExamDates();
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		Course course = App.getInstance().course;
		// With no current course, the course id is sent as an empty string.
		params.put("courseid", course != null ? String.valueOf(course.getCourseId()) : "");
		return params;
	}

	/**
	 * 加载可选的考期
	 */
	private void loadExamDates() {
		requestData("https://api.example/Api/changekq/getkaoqi.ashx", buildParams(), LOAD_REQUEST);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change_time_sure:
			int position = dateListView.getCheckedItemPosition();
			// The size check covers a checked row left over after a reload that returned fewer
			// periods, so get never goes out of range.
			if (position == ListView.INVALID_POSITION || position >= examDates.size()) {
				showToast("请选择考试时间");
			} else {
				// 短信验证后更换为所选考期
				Intent intent = new Intent(context, ValidateCodeAct.class);
				intent.putExtra("token", examDates.get(position).getKaoqi());
				startActivityForResult(intent, VALIDATE_REQUEST_CODE);
			}
			break;
		}
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		switch (requestCode) {
		case LOAD_REQUEST:
			currentText.setText(String.format("当前考期：%s", response.optString("kaoqi")));
			examDates.clear();
			titles.clear();
			JSONArray list = response.optJSONArray("list");
			if (list != null) {
				// Entries that are not JSON objects are skipped for both lists together. This
				// keeps index i of titles equal to index i of examDates, which onClick relies on.
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					if (item != null) {
						ExamDate examDate = ExamDate.parseJson(item.toString());
						examDates.add(examDate);
						titles.add(examDate.getTitle());
					}
				}
			}
			adapter.notifyDataSetChanged();
			if (examDates.isEmpty()) {
				showToast("暂无可选的考试时间");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VALIDATE_REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
