/*
 * Lists the sub-exams of the exam passed in the launching intent and handles a tap in one of two
 * modes set by the "type" extra. In mode 0 it stores the tapped title in shared preferences, may
 * post it to the server, returns the exam as the result and in the static resultIntent, flags the
 * main screen for a menu refresh, and closes. In mode 1 it requests that exam's courses;
 * onJsonResponse opens the package list when there are any, and whatever that screen returns
 * becomes this screen's result.
 */
package cn.selvenor.course;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Exam;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.pc.PackageListAct;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择考试
 */
public class SelectExamAct extends BaseActivity {
	private ExamAdapter adapter;
	private ListView listExam;
	Exam exam;// 考试实体类
	/**
	 * Read from the "type" extra with a default of 0; any value other than 0 or 1 makes a tap do
	 * nothing.
	 */
	private int examType = 0; // 0 选择当前考试，1 选择要购买课程的考试
	/**
	 * Static, so other classes can read the last mode-0 pick without onActivityResult; each mode-0
	 * tap replaces it.
	 */
	public static Intent resultIntent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// Must run before setupViews, which reads the exam's title and small-class list, so the
		// "exam" extra has to be present.
		readIntent(getIntent());
		setupViews();
	}

	private void readIntent(Intent data) {
		this.exam = (Exam) data.getSerializableExtra("exam");
		this.examType = data.getIntExtra("type", 0);
	}

	private void setupViews() {
		setContentView(R.layout.activity_exam_type_list);
		findViewById(R.id.bottom_title).setVisibility(View.GONE);
		if (examType == 1) {
			((TextView) findViewById(R.id.top_title)).setText("请选择您要购买课程的考试");
		}
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_title);
		titleFragment.setTitleText(exam.getTitle());

		listExam = (ListView) findViewById(R.id.list_exam);
		// Each row is a small class of the parent exam and is itself an Exam.
		adapter = new ExamAdapter(context, R.layout.item_select_unit, exam.getSmallclass());
		listExam.setAdapter(adapter);
		listExam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Shadows the field: this is the tapped sub-exam, not the parent exam.
				Exam exam = (Exam) parent.getItemAtPosition(position);
				if (examType == 0) {
					SharedPreferences sharedPreferences = context
							.getSharedPreferences("exameTitle", MODE_PRIVATE);
					SharedPreferences.Editor exameTitle = sharedPreferences.edit();
					exameTitle.putString("exameTitle", exam.getTitle());
					// commit writes synchronously, so the title is stored before finish closes the
					// screen.
					exameTitle.commit();
					// The server is updated only while App's flag is false; the local save and the
					// result happen either way.
					if (!App.getInstance().flag) {
						setProject(exam.getTitle());
					}
					Intent result = new Intent();
					result.putExtra("exam", exam);
					setResult(RESULT_OK, result);
					resultIntent = result;
					MainAct.menuRefreshPending = true; 
					finish();
				} else if (1 == examType) {
					// The screen stays open; the reply arrives later in onJsonResponse.
					loadCourses(exam.getId());
				}
			}
		});
	}

	private void setProject(String examtitle) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("project", examtitle);

		// The reply body is ignored; only a network error is shown, as a toast.
		HttpUtil.postString("https://api2.edu-service.example/Api/project/setproject.ashx", params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// 返回结果不做处理
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				showToast(R.string.network_error);
			}
		});
	}

	/**
	 * 获取课程列表
	 * 
	 * @param examId
	 *            考试编号
	 */
	private void loadCourses(String examId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categoryid", examId);
		requestData("https://api.edu-service.example/App/getcoursebycategory_v3.ashx", params);
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestId) {
		super.onJsonResponse(response, requestId);

		// A missing or empty "courselist" both lead to the toast; otherwise the whole response
		// goes to PackageListAct as a string for it to parse.
		JSONArray array = response.optJSONArray("courselist");
		if (array != null && array.length() > 0) {
			Intent intent = new Intent(context, PackageListAct.class);
			intent.putExtra("exam", response.toString());
			startActivityForResult(intent, 0);
		} else {
			showToast("暂无课程");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes PackageListAct's result code and data on unchanged; it reaches this screen's
		// caller only once this screen finishes, which this method does not do.
		setResult(resultCode, data);
	}

	public class ExamAdapter extends ArrayAdapter<Exam> {
		int layoutRes;

		public ExamAdapter(Context context, int layoutRes, List<Exam> objects) {
			super(context, layoutRes, objects);
			this.layoutRes = layoutRes;
		}

		class ViewHolder {
			TextView titleView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the holder kept in its tag, so the title view is looked up
			// only once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.itemTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Exam exam = getItem(position);
			holder.titleView.setText(exam.getTitle());
			return convertView;
		}
	}
}
