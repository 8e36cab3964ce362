/*
 * Shows the child sections of one knowledge node as a list with their exam-point and mastered
 * counts, and lets the user open a section's exam points or start a chapter test. The node arrives
 * as JSON in the launching intent and is parsed in readIntent before initViews binds its child
 * list to the adapter. Tapping a row posts the node id, turns the server's list into
 * ExaminationPoint objects and opens KnowledgeExaminationPointAct for a result, whose mastered
 * count is added into the matching row. The test button queries the last paper and then loads a
 * paper, whose response reaches onJsonResponse with id 1 and opens the old or new question screen
 * depending on MainAct.initialized.
 */
package cn.selvenor.question;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import util.HttpUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.ExaminationPoint;
import cn.selvenor.domain.Knowledge;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TitleHomeFragment;
import cn.selvenor.questionnew.QuestionActNew;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 知识要点与考点分析标记考点页面
 */
public class KnowledgePointUnitSectionAct extends BaseActivity {

	private TextView noDataView, leftCountView, rightCountView, testButton;
	private ListView listView;

	private KnowledgeItemAdapter adapter;

	private TestPaper testPaper;
	private String title;
	private String knowledgeJson;// 章节数据，传到下一页面
	private String courseId;// 课程id
	private String chapterCount;// 节个数
	private String pointCount;// 考点个数
	/**
	 * Passed unchanged to the exam-point screen, and as fromLearnType to the old question screen.
	 */
	private String learnType;

	private String unitId;// 传入章节id

	private ProgressDialog progressDialog;
	private Course course;
	private List<ExaminationPoint> examinationPoints;

	private final int fixedMode = 1;
	/**
	 * Parsed from knowledgeJson in readIntent; the adapter wraps its child list, so rows changed
	 * in onActivityResult are these same objects.
	 */
	private Knowledge knowledge;
	private Knowledge selectedKnowledge;// 选中的知识节点

	/**
	 * 构造函数
	 */
	public KnowledgePointUnitSectionAct() {
		// Created once and cleared before each refill, so it holds only the exam points from the
		// latest successful row tap.
		examinationPoints = new ArrayList<ExaminationPoint>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// Must run before initViews, which reads knowledge's child list and the count strings to
		// fill the views.
		readIntent(getIntent());
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * 读取传递过来的参数
	 * 
	 * @param intent
	 */
	private void readIntent(Intent intent) {
		if (intent != null) {
			learnType = intent.getStringExtra("learnType");
			knowledgeJson = intent.getStringExtra("Knowledgelist");
			title = intent.getStringExtra("title");
			pointCount = intent.getStringExtra("kpcount");
			chapterCount = intent.getStringExtra("chlidcount");
			knowledge = new Gson().fromJson(knowledgeJson, Knowledge.class);
			unitId = intent.getStringExtra("unitid");
			// The course comes from the app-wide singleton; courseId stays null when no course is
			// set.
			course = App.getInstance().course;
			if (course != null) {
				courseId = String.valueOf(course.getCourseId());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is used for both the exam-point screen and the old question screen; only
		// RESULT_OK results update counts.
		if (resultCode == RESULT_OK && requestCode==1) {
			// The returned count is a delta of newly mastered points, default 0; a row showing
			// masterkpcount "3" with count 2 becomes "5".
			int masterCount = data.getIntExtra("count", 0);
			String nodeId = data.getStringExtra("nodeid");
			for (int i = 0, count = listView.getAdapter().getCount(); i < count; i++) {
				Knowledge k = (Knowledge) listView.getAdapter().getItem(i);
				// Only the first row whose node id matches is updated, then the list is redrawn.
				if (k.getNodeId().equals(nodeId)) {
					k.setMasterkpcount("" + (Integer.parseInt(k.getMasterkpcount()) + masterCount));
					((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
					break;
				}
			}
			// The same result is handed back to this screen's caller so the change propagates
			// upward; a "pos" extra also closes this screen.
			setResult(resultCode, data);
			if (data.hasExtra("pos")) {
				finish();
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		setContentView(R.layout.activity_select_knowledgepoint_unit);
		// The title is set only when it is neither empty nor the literal text "null".
		if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
			TitleHomeFragment fragTitle = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(
					R.id.fragment_title);
			fragTitle.setTitleText(title);
		}
		leftCountView = (TextView) findViewById(R.id.point_left_txt);
		// Both counts are shown as the strings passed in the intent, not computed from the list.
		leftCountView.setText("共" + chapterCount + "节");

		rightCountView = (TextView) findViewById(R.id.point_right_txt);
		rightCountView.setText(pointCount + "个考点");

		listView = (ListView) findViewById(R.id.list_unit);
		testButton = (TextView) findViewById(R.id.text_unit_test);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击开始测试
				loadLastPaper();
			}
		});
		// The adapter wraps the child list directly, so notifyDataSetChanged reflects edits made
		// to its items.
		adapter = new KnowledgeItemAdapter(context, R.layout.item_select_unit, knowledge.getChildlist());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
				selectedKnowledge = (Knowledge) parent.getItemAtPosition(index);
				// The node name is passed along as the "point" extra for the next screen.
				openKnowledgePoints(selectedKnowledge.getNodeId(), selectedKnowledge.getNodeName());
			}
		});
		noDataView = (TextView) findViewById(R.id.select_unit_no_data);
	}

	/**
	 * 查询本章节最近的试卷，然后加载试卷
	 */
	private void loadLastPaper() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("courseid", String.valueOf(course.getCourseId()));
		map.put("unitid", unitId);
		// Type "2" asks for the last paper of this unit.
		map.put("type", "2");

		HttpUtil.postString("https://api.example/App/getlastpaper.ashx", map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject result = new JSONObject(response);
					int errorCode = result.optInt("errcode");
					// Both paperid branches load a paper; when paperid is not "0" the load happens
					// only if StringUtils.isDoubleClick returns false.
					if (errorCode == 0) {
						if (result.optString("paperid").equals("0")) {
							loadPaper();
						} else {
							if (!StringUtils.isDoubleClick()) {
								loadPaper();
							}
						}
					} else {
						showToast(result.optString("errmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.unknown_json);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Any network failure is reported as the chapter having no questions.
				showToast("当前章节暂无试题");
				error.printStackTrace();
			}
		});
	}

	/**
	 * 加载章节练习试卷
	 */
	private void loadPaper() {
		HashMap<String, String> map = new HashMap<>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("courseid", String.valueOf(course.getCourseId()));
		map.put("videosource", "aly");
		// MainAct.initialized chooses the endpoint and type ("31" new-paper versus "2" init); both
		// use request id 1, so onJsonResponse repeats this check to parse the matching format.
		if (MainAct.initialized) {
			map.put("unitid", unitId);
			map.put("type", "31");
			requestData("https://localapi.example/App/loadpaper/loadnewpaper.ashx", map, 1);
		} else {
			map.put("unitid", unitId);
			map.put("type", "2");
			requestData("https://localapi.example/App/loadpaper/loadinit_v3.2.ashx", map, 1);
		}
	}

	/**
	 * 点击章节跳转，根据传过来的nodeId得到考点列表
	 * 
	 * @param nodeId
	 */
	private void openKnowledgePoints(final String nodeId, final String point) {
		// The loading dialog is dismissed on every path: success, server error code, parse failure
		// and network error.
		showLoading("页面加载中.....");
		// 获取知识点
		HashMap<String, String> map = new HashMap<>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("courseid", courseId);
		map.put("nodeid", nodeId);
		HttpUtil.postString("https://localapi.example/app/showknowpoint/getknowpointlist.ashx", map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject result = new JSONObject(response);
					int errorCode = result.optInt("errcode");
					String errmsg = result.optString("errmsg");
					if (errorCode == 0) {
						// Cleared first so points from an earlier tap are not sent with this one.
						examinationPoints.clear();
						JSONArray list = result.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {

							// Each entry is converted back to text and parsed by Gson into an
							// ExaminationPoint.
							String json = list.optJSONObject(i).toString();
							if (list.optJSONObject(i).optString("NodeId") != null) {
								examinationPoints.add(new Gson().fromJson(json, ExaminationPoint.class));
							}
						}

						Intent intent = new Intent(context, KnowledgeExaminationPointAct.class);
						// The collected points travel to the next screen as a JSON string.
						intent.putExtra("ExaminationPoinlist", new Gson().toJson(examinationPoints).toString());
						intent.putExtra("title", title);
						intent.putExtra("point", point);
						intent.putExtra("nodeid", nodeId);
						intent.putExtra("learnType", learnType);
						// Request code 1 routes the returned mastered count to onActivityResult,
						// which matches the row by this nodeid.
						startActivityForResult(intent, 1);
						dismissLoading();
					} else {
						dismissLoading();
						showToast(errmsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					dismissLoading();
					showToast(R.string.no_data);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showToast(R.string.network_error);
				dismissLoading();
			};
		});
	}

	@Override
	protected void onJsonResponse(JSONObject response, int what) {
		// Only request id 1, the paper load, is handled here.
		switch (what) {
		case 1:
			try {
				if (MainAct.initialized) {
					App.getInstance().testPaperNew = TestPaperNew.parse(response);
					// The parsed paper is stored on the App singleton for QuestionActNew; a null
					// paper or empty question list shows a toast instead.
					if (App.getInstance().testPaperNew != null && App.getInstance().testPaperNew.getQuestionList().size() > 0) {
						Intent intent = new Intent(context, QuestionActNew.class);
						intent.putExtra("isAnalysisMode", false);
						intent.putExtra("learnType", "31");
						// A Unit holding only this unit id is placed on the App singleton for the
						// next screen.
						Unit unit = new Unit();
						unit.setUnitid(Integer.valueOf(unitId));
						App.getInstance().unit = unit;
						startActivity(intent);
					} else {
						showToast("当前章节暂无试题");
					}
				} else {
					App.getInstance().testPaper = TestPaper.parse(response);
					testPaper = App.getInstance().testPaper;
					if (testPaper != null && testPaper.getQuestionList().size() > 0) {
						// The enabled flag is set on the App singleton before launching the old
						// question screen.
						App.getInstance().enabled = true;
						Intent intent = new Intent(context, QuestionAct.class);
						intent.putExtra("fromLearnType", learnType);
						intent.putExtra("learnType", "2");
						// Started for result with code 1, so its outcome also flows through
						// onActivityResult.
						startActivityForResult(intent, 1);
					} else {
						showToast("当前章节暂无试题");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.unknown_json);
			}
			break;
		}
	}

	/**
	 * 考点分析列表的Adapter
	 * 
	 */
	public class KnowledgeItemAdapter extends ArrayAdapter<Knowledge> {

		int layoutResId;

		public KnowledgeItemAdapter(Context context, int layoutId, List<Knowledge> l) {
			super(context, layoutId, l);
			layoutResId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views found on first inflation are kept in the row's tag, so a recycled convertView
			// reuses them without another lookup.
			ViewHolder holder = null;
			Knowledge item = getItem(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.item_knowledgepoint, null);
				holder.titleView = ((TextView) convertView.findViewById(R.id.knowledge_lbl_title));
				holder.testView = (TextView) convertView.findViewById(R.id.lbl_test);
				holder.masteredView = (TextView) convertView.findViewById(R.id.lbl_hlod);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleView.setText(item.getNodeName().trim());// 名称
			holder.testView.setText("考点" + item.getKpcount() + "个");
			// Mastered progress reads as mastered/total, e.g. "掌握：2/5".
			holder.masteredView.setText("掌握：" + item.getMasterkpcount() + "/" + item.getKpcount());

			return convertView;
		}

		class ViewHolder {
			TextView titleView, testView, masteredView;
		}
	}
}
