/*
 * Shows the result screen after a question paper. It reads the shared paper, course and unit from
 * App, asks the server for a summary of the attempt, and lays out a numbered grid of questions
 * coloured by answer state. The summary response replaces the paper's question list, accuracy and
 * time spent, fills the time and right/wrong labels, then posts message 98 so the handler animates
 * the accuracy ring. Compound questions (type 10) get their branch questions fetched separately
 * and attached to their Question objects. Grid cells and the explanation buttons open SolutionAct
 * with the incoming extras, and tapping another unit returns its index to the caller.
 */
package cn.selvenor.question;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import util.DateFormatUtil;
import util.HttpUtil;
import util.LogUtil2;
import util.StringUtils;
import util.XmlMapper;

import adapter.KnowledgeAdapter;
import adapter.UnitSpinnerAdapter;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Knowledge;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.view.CircleProgressView;
import cn.selvenor.view.ReportGridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so the title bar back button and the explanation entries
 * share one onClick switch.
 */
public class ReportAct extends BaseActivity implements View.OnClickListener{




	private ListView unitListView;
	private CircleProgressView progressView;
	/**
	 * Right answer count as text. It is taken from the paper in initViews and parsed as a number
	 * by the accuracy handler and both summary callbacks.
	 */
	private String rightNum;
	/**
	 * Answered count as text, set in each summary callback just before the wrong count is derived
	 * from it.
	 */
	private String answerNum;
	private TextView accuracyLabel;
	private Course course;
	private Unit unit;
	private String learnType;    //试卷类型,当前是那种学习类型
	/**
	 * Extra from the launching screen; "17" selects the knowledge-point list for the other-units
	 * section instead of the unit list.
	 */
	private String fromLearnType;
	/**
	 * The launching intent's extras, reused as the extras for every SolutionAct launch; keys
	 * written into it ("map", "isWrong", "indexs") stay there for later launches.
	 */
	private  Bundle args;
	/**
	 * App's shared paper; this screen reads it and rewrites its question list, accuracy and time
	 * spent.
	 */
	private TestPaper paper;
	/**
	 * Handles only message 98, which both summary callbacks send once the paper holds its final
	 * data.
	 */
	private Handler accuracyHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String currentaccuracy = paper.getCurrentaccuracy();
			switch (msg.what) {
			case 98:
				// An empty server accuracy counts as "0", and a percent sign is stripped, so "85%"
				// becomes "85".
				if (TextUtils.isEmpty(currentaccuracy)) {
					currentaccuracy = "0";
				}
				if (currentaccuracy.contains("%")) {
					currentaccuracy = currentaccuracy.replaceAll("%", "");
					if (TextUtils.isEmpty(currentaccuracy)) {
						currentaccuracy = "0";
					}
				}
				try {
					// A zero accuracy is recomputed locally as right answers over question count,
					// e.g. rightNum "7" with 10 questions gives 70, formatted by
					// StringUtils.format1Decimal.
					if (currentaccuracy.equals("0")) {
						double ri = Double.parseDouble(rightNum);
						double qus = Double.parseDouble(""+ paper.getQuestionList().size());
						double bai = 100.00;
						currentaccuracy = StringUtils.format1Decimal((ri / qus) * bai);
					}
				} catch (Exception e) {
					currentaccuracy = "0";
					Log.d("ReportAct", "handler bug");
					e.printStackTrace();
				}
				Float accuracy = Float.parseFloat(currentaccuracy);
				// If the label or ring view is not yet found, the message is posted again after
				// 500 ms, repeating until both exist.
				if(accuracyLabel!=null&&progressView!=null){
					accuracyLabel.setText("正确率");
					// The ring animates to the rounded percentage, e.g. 66.7 becomes 67.
					progressView.startAnimation(Math.round(accuracy),"%");
				}else{
					accuracyHandler.sendEmptyMessageDelayed(98, 500);
				}


				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen in App's activity list.
		App.addActivity(this);
		Bundle extras = getIntent().getExtras();
		readArguments(extras);
		loadReport();
		initViews();
	}

	/**按下返回键返回上个界面**/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (App.getInstance().enabled) {

			if (paper.getLearnType().equals("2")){
				App.getInstance().enabled = true;
			}else {
				Map<String, String> map = new HashMap<String, String>();
				map.put("sessionid", App.getAccount(this.context).getSessionid());
				map.put("uid", App.getAccount(this.context).getUid());
				map.put("courseid", ""+course.getCourseId());
				// The unit id is resolved from the learn type the same way as in loadReport, so
				// both requests name the same unit.
				map.put("unitid", SelectQuestionFragment.resolveUnitId(paper.getLearnType(), unit));
				map.put("type", paper.getLearnType());
				map.put("times", "" +paper.getTiming());
				requestData("https://api.quizapp.example/App/quitlearning.ashx", map, 0);
			}
		}
	}

	/**
	 * Precondition: extras must not be null, since containsKey is called on it directly. Learn
	 * type "7" is read but not copied onto the paper, so the paper keeps its earlier type. Unit
	 * and course come from App, not from the intent.
	 */
	private void readArguments(Bundle extras) {

		args = extras;

		// This is App's shared instance, not a copy taken from the intent.
		paper = App.getInstance().testPaper;
		if (extras.containsKey("learnType")){
			learnType = extras.getString("learnType");
			if(!TextUtils.equals("7", learnType)){
				paper.setLearnType(learnType);
			}  
		}
		unit = App.getInstance().unit;
		fromLearnType = extras.getString("fromLearnType");
		course = App.getInstance().course;
	}

	private void initViews() {
		setContentView(R.layout.activity_question_report);

		TextView unit_name_tv = (TextView) findViewById(R.id.unit_name);
		unit_name_tv.setText(paper.getUnitname());

		// Taken from the paper as it stands now, before the summary response arrives; the summary
		// callbacks reuse this same value.
		rightNum = String.valueOf(paper.getRightNum());
		TextView tmpTV=(TextView)findViewById(R.id.lbl_right_number);
		tmpTV.setText(rightNum + "道");

		accuracyLabel = (TextView) findViewById(R.id.tvTag_activity_question_report);
		progressView = (CircleProgressView) findViewById(R.id.report_circle_progress_view);

		final ReportGridView gridView = (ReportGridView) findViewById(R.id.reportGridView);
		gridView.setFocusable(false);
		// A transparent selector hides the default highlight on the round cells.
		gridView.setSelector(new ColorDrawable(0));
		gridView.setAdapter(new ReportGridAdapter(buildGridData(paper)));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// The cell's map holds the Question under "Item" and its 1-based number under
				// "ItemText". It is stored in args under "map" so SolutionAct can open at that
				// question.
				HashMap<String, Object> item = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				args.putSerializable("map", item);
				openSolution(args);
				NBSEventTraceEngine.onItemClickExit();
			}
		});

		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		findViewById(R.id.view_error_explain).setOnClickListener(this);
		findViewById(R.id.view_all_explain).setOnClickListener(this);
		//错题解析
		findViewById(R.id.lay_toact_show_error).setOnClickListener(this);
		unitListView = (ListView) findViewById(R.id.listView_activity_question_report);
		unitListView.setFocusable(false);

		// Lists every unit except the current one: from the knowledge-point list when
		// fromLearnType is "17", from the unit list otherwise. Copies are made so the shared lists
		// keep the current unit.
		BaseAdapter adapter;
		if(TextUtils.equals("17", fromLearnType)){
			List<Knowledge> units = new ArrayList<Knowledge>(KnowledgePointUnitAct.getUnitList());
			if(!units.isEmpty()){
				units.remove(KnowledgePointUnitAct.getCurrentUnit());
			}
			adapter = new KnowledgeAdapter(context, R.layout.item_select_unit, units);
		}else{
			List<Unit> units = new ArrayList<Unit>(SelectUnitAct.getUnits());
			if(!units.isEmpty()){
				units.remove(App.getInstance().unit);
			}
			adapter = new UnitSpinnerAdapter(this,R.layout.item_select_unit, units,true);
		}

		View lay=findViewById(R.id.layoutPractice_activity_question_report);
		// With no other units the whole practice section is hidden and no listener is attached.
		if(adapter.isEmpty()){
			lay.setVisibility(View.GONE);
		}else{
			lay.setVisibility(View.VISIBLE);
			unitListView.setAdapter(adapter);
			unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					NBSEventTraceEngine.onItemClickEnter(view, position, this);
					int i = 0;//未找到时返回位置0
					// The tapped item is found by identity in the full shared list, not the
					// filtered copy, so the index matches the caller's list. With units A, B, C
					// and current B, the list shows A and C, and tapping C (position 1) returns
					// pos 2.
					Object u=parent.getItemAtPosition(position);
					if(u instanceof Unit){
						Unit unit=(Unit) u;
						for (int j=0;j< SelectUnitAct.getUnits().size();j++) {
							if(SelectUnitAct.getUnits().get(j)==unit){
								i=j;
								break;
							}
						}

					}else if(u instanceof Knowledge){
						Knowledge knowledge=(Knowledge) u;
						for (int j=0;j<KnowledgePointUnitAct.getUnitList().size();j++) {
							if(knowledge==KnowledgePointUnitAct.getUnitList().get(j)){
								i=j;
								break;
							}
						}
					}

					// The index goes back as "pos" with RESULT_OK, and the screen closes.
					Intent intent = new Intent();
					intent.putExtra("pos",i);
					setResult(Activity.RESULT_OK, intent);
					finish();
					NBSEventTraceEngine.onItemClickExit();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		case R.id.lay_toact_show_error:
		case R.id.view_error_explain://错题解析
			//获取错题在questionlist中的位置
			int len = paper.getQuestionList().size();
			// A question counts as wrong when isRight is "2". A compound (type 10) question with
			// branches counts when it is itself "2", or otherwise when any branch is "2". Example:
			// question 0 marked "2" and compound question 3 with one branch "2" give indexes [0,
			// 3].
			ArrayList<Integer> cuolist = new ArrayList<Integer>();
			for (int i = 0; i <len ; i++) {
				if(String.valueOf(paper.getQuestionList().get(i).getType()).equals("10")){
					Question question=paper.getQuestionList().get(i);
					if(question.getBranchque()!=null){
						if(!"2".equals(question.isRight())){
							for (int j = 0; j < question.getBranchque().size(); j++) {
								if("2".equals(question.getBranchque().get(j).isRight())){
									cuolist.add(i);
									break;
								}
							}
						}else{
							cuolist.add(i);
						}
					}else{
						if("2".equals(question.isRight())){
							cuolist.add(i);
						}
					}
				}else{
					if("2".equals(paper.getQuestionList().get(i).isRight())){
						cuolist.add(i);
					}
				}
			}
			// Wrong indexes go to SolutionAct under "indexs" with isWrong true; with none, only a
			// toast is shown.
			if(cuolist.size()>0){
				args.putBoolean("isWrong", true);
				args.putIntegerArrayList("indexs",cuolist);
				openSolution(args);
			}else{
				showToast("暂无错题");
			}

			break;
		case R.id.view_all_explain:
			// Shows all questions with isWrong false; an "indexs" entry from an earlier
			// wrong-answer launch stays in args.
			args.putBoolean("isWrong", false);
			openSolution(args);
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * Builds one map per question in paper order, with the Question under "Item" and its number as
	 * text under "ItemText", e.g. the third question gets "3".
	 */
	private List<? extends Map<String, ?>> buildGridData(TestPaper paper) {
		List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
		int questionNumber = paper.getQuestionList().size();
		for (int i = 0; i < questionNumber; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("Item", paper.getQuestionList().get(i));
			item.put("ItemText", String.valueOf(i + 1));
			data.add(item);
		}
		return data;

	}

	/**
	 * Launches with request code 1; onActivityResult takes no action for that code.
	 */
	private void openSolution(Bundle args) {
		Intent intent = new Intent(context, SolutionAct.class);
		intent.putExtras(args);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		switch (requestCode) {
		case 1:

			break;
		}
	}


	/**
	 * Backs the question grid: each cell shows the question number inside a circle whose style
	 * marks the answer state.
	 */
	public  class ReportGridAdapter extends BaseAdapter{
		private List<? extends Map<String, ?>> items;
		@Override
		public Object getItem(int position) {
			return itemAt(position);
		}
		public ReportGridAdapter(List<? extends Map<String, ?>> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public Map<String, ?> itemAt(int position) {
			return items.get(position);
		}

		/**
		 * Ids are 1-based positions, and getView uses them as the cell's number label, so position
		 * 0 shows 1.
		 */
		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New cells are inflated at a fixed square size from the report_grid_item dimension;
			// recycled cells reuse their ViewHolder.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_question_report, null);
				int itemSize=getResources().getDimensionPixelSize(R.dimen.report_grid_item);
				convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
				holder.itemText = (TextView) convertView.findViewById(R.id.ItemText);
				holder.recordText=(TextView) convertView.findViewById(R.id.report_item_record);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemText.setText(""+getItemId(position));

			// The theme's blue and white text colours are resolved to resource ids, which the
			// state branches below pass to getColor.
			TypedValue blue = null;
			TypedValue white = null;
			try {
				blue = new TypedValue();
				getTheme().resolveAttribute(R.attr.text_color_lbl_blue, blue, true);
				white = new TypedValue();
				getTheme().resolveAttribute(R.attr.text_color_white, white, true);
			} catch (final Exception e) {
				e.printStackTrace();
			}


			Question question = null;
			try {
				// The cell's Question is read from its map under "Item".
				question = (Question) this.itemAt(position).get("Item");
			} catch (ClassCastException e) {
				// ignore e
			}

			// The compound check comes before the engine mode check, so a type-10 question is
			// always drawn with the compound rules.
			int enginemode=question.getEnginemode();
			if("10".equals(String.valueOf(question.getType()))){
				holder.recordText.setVisibility(View.GONE);
				// Compound state is wrong if the question or any branch is "2"; otherwise
				// unanswered if the question or any branch is "0"; otherwise right. E.g. branches
				// "1", "0", "1" draw as unanswered.
				int state = 0;
				boolean answer=false;
				if("2".equals(question.isRight())){
					state=2;
				}else{
					if("0".equals(question.isRight())){
						answer=true;
					}
					if(question.getBranchque()!=null){
						for (int i = 0; i < question.getBranchque().size(); i++) {
							if("2".equals(question.getBranchque().get(i).isRight())){
								state=2;
								break;
							}else if("0".equals(question.getBranchque().get(i).isRight())){
								answer=true;
							}

						}
					}
				}

				if(state==2){
					holder.itemText.setTextColor(getResources().getColor(white.resourceId));
					holder.itemText.setBackgroundResource(R.drawable.circle_question_wrong);
				}else{
					if(answer){
						holder.itemText.setTextColor(getResources().getColor(blue.resourceId));
						holder.itemText.setBackgroundResource(R.drawable.circle_question_noanswer);
					}else{
						holder.itemText.setTextColor(getResources().getColor(white.resourceId));
						holder.itemText.setBackgroundResource(R.drawable.circle_question_right);
					}

				}



			}else if(enginemode==4){
				// Engine mode 4 is unanswered when "0". Any other value draws the answered circle
				// plus the score from getScore with the paper's fenzhi, followed by "分".
				if("0".equals(question.isRight())){
					holder.itemText.setTextColor(getResources().getColor(blue.resourceId));
					holder.itemText.setBackgroundResource(R.drawable.circle_question_noanswer);
					holder.recordText.setVisibility(View.GONE);
				}else{
					holder.itemText.setTextColor(getResources().getColor(white.resourceId));
					holder.itemText.setBackgroundResource(R.drawable.circle_subject_question_answer);
					String tmpFz = question.getScore(App.getInstance().testPaper.getFenzhi());
					holder.recordText.setText(tmpFz+"分");
					holder.recordText.setVisibility(View.VISIBLE);
				}

			}else{
				// Other questions: "0" is unanswered, "1" right, anything else wrong. The score
				// label is hidden in every case except a scored mode-4 cell, which recycled cells
				// need.
				holder.recordText.setVisibility(View.GONE);
				if("0".equals(question.isRight())){
					holder.itemText.setTextColor(getResources().getColor(blue.resourceId));
					holder.itemText.setBackgroundResource(R.drawable.circle_question_noanswer);
				}else if("1".equals(question.isRight())){
					holder.itemText.setTextColor(getResources().getColor(white.resourceId));
					holder.itemText.setBackgroundResource(R.drawable.circle_question_right);
				}else{
					holder.itemText.setTextColor(getResources().getColor(white.resourceId));
					holder.itemText.setBackgroundResource(R.drawable.circle_question_wrong);
				}
			}

			return convertView;
		}

		class ViewHolder{
			TextView itemText;
			TextView recordText;
		}
	}




	/**
	 * Requests the attempt summary for the paper, course, unit and learn type. Without waiting, it
	 * then requests branch detail for each compound question not yet loaded. Both summary
	 * callbacks fill the time and count labels and post message 98; the detail callbacks attach
	 * branches to their captured Question and dismiss the loading indicator.
	 */
	private void loadReport(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		Log.d("ReportAct", App.getAccount(context).getUid());
		params.put("uid", App.getAccount(context).getUid());
		Log.d("ReportAct", "" + App.getInstance().course.getCourseId());
		params.put("courseid", "" + App.getInstance().course.getCourseId());
		Log.d("ReportAct", SelectQuestionFragment.resolveUnitId(paper.getLearnType(), unit));
		params.put("unitid", SelectQuestionFragment.resolveUnitId(paper.getLearnType(), unit));
		Log.d("ReportAct", paper.getLearnType());
		params.put("type", paper.getLearnType());
		Log.d("ReportAct", paper.getPaperId());
		params.put("paperid", paper.getPaperId());
		params.put("videosource", "aly");
		HttpUtil.postString("https://api.quizapp.example/App/loadinitbylidcid_v2.ashx", params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				handleInitResponse(response);
			}

			public void handleInitResponse(String response) {
				try {
					// Time spent and accuracy are copied onto the paper. When "list" is present,
					// the question list is cleared and rebuilt from it in response order.
					JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
					int errcode = jsonObject.optInt("errcode");
					paper.setWastetime(jsonObject.optInt("wastetime"));
					paper.setCurrentaccuracy(jsonObject.optString("currentaccuracy"));
					JSONArray list = jsonObject.optJSONArray("list");
					if (list != null) {
						paper.getQuestionList().clear();
						for (int i = 0; i < list.length(); i++) {
							JSONObject optJSON = list.optJSONObject(i);
							Question question = new Question();
							// Each rebuilt Question carries only qid, answer, user answer, time
							// spent, type and engine mode; type and engine mode must be numeric
							// strings.
							question.setqId(optJSON.optString("qid"));

							question.setAnswers(optJSON.optString("answer"));
							question.setUseranswer(optJSON.optString("useranswer"));
							if(optJSON.optString("wastetime") != null){
								question.setQwastetime(optJSON.optString("wastetime"));
							}
							String tmpQueType = optJSON.optString("quetype");
							question.setEnginemode(Integer.parseInt(optJSON.optString("enginemode")));
							question.setType(Integer.parseInt(tmpQueType));
							paper.getQuestionList().add(question);
						}
						// The branch answer list is stored only when "list" was present; the
						// detail callbacks read it to fill branch user answers.
						JSONArray branchJsonArray = jsonObject.optJSONArray("branchlist");
						paper.setBranchlist(branchJsonArray);
					}
					answerNum = String.valueOf(paper.getAnsewrNum());
					TextView wasteTimeTV = (TextView)findViewById(R.id.lyt_question_time);
					wasteTimeTV.setText(formatSeconds(paper.getWastetime()));
					// The submit line shows today's date and weekday, then the range from now
					// minus the time spent to now, then the duration, e.g. 125 seconds adds
					// "（2分5秒）".
					long timeMillis = System.currentTimeMillis();
					long wastetimes = paper.getWastetime()*1000L;
					StringBuffer sb = new StringBuffer()
							.append(DateFormatUtil.formatTime(timeMillis, "yyyy年MM月dd日")).append(" ")
							.append(DateFormatUtil.getWeekdayName())
							.append(" ")
							.append(DateFormatUtil.formatTimeRange(timeMillis-wastetimes, timeMillis))
							.append("（"+formatDuration(String.valueOf(paper.getWastetime()))+"）");

					TextView submitTimeTV = (TextView)findViewById(R.id.submit_time);
					submitTimeTV.setText(sb.toString());
					// Wrong count is answered minus right, e.g. 9 answered and 7 right gives "答对7道
					// 错误2道".
					int wrongNum = Integer.parseInt(answerNum) - Integer.parseInt(rightNum);
					TextView tmpRightTV = (TextView)findViewById(R.id.lbl_right_error_number);
					tmpRightTV.setText("答对"+rightNum+"道 错误"+wrongNum+"道");
					accuracyHandler.sendEmptyMessage(98);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a failed request the same labels are filled from the paper's existing data,
				// so the screen still shows a summary and the ring.
				Log.d("ReportAct", "onErrorResponse");
				answerNum = String.valueOf(paper.getAnsewrNum());
				TextView wasteTimeTV = (TextView)findViewById(R.id.lyt_question_time);
				wasteTimeTV.setText(formatSeconds(paper.getWastetime()));
				long timeMillis = System.currentTimeMillis();
				long wastetimes = paper.getWastetime()*1000L;
				StringBuffer sb = new StringBuffer()
						.append(DateFormatUtil.formatTime(timeMillis, "yyyy年MM月dd日")).append(" ")
						.append(DateFormatUtil.getWeekdayName())
						.append(" ")
						.append(DateFormatUtil.formatTimeRange(timeMillis-wastetimes, timeMillis))
						.append("（"+formatDuration(String.valueOf(paper.getWastetime()))+"）");

				TextView submitTimeTV = (TextView)findViewById(R.id.submit_time);
				submitTimeTV.setText(sb.toString());
				int wrongNum = Integer.parseInt(answerNum) - Integer.parseInt(rightNum);
				TextView tmpRightTV = (TextView)findViewById(R.id.lbl_right_error_number);
				tmpRightTV.setText("答对"+rightNum+"道 错误"+wrongNum+"道");
				accuracyHandler.sendEmptyMessage(98);
				error.printStackTrace();
			}
		});
		// This loop runs as soon as the summary request is queued, so it walks the question list
		// as it was before that response rebuilds it; each callback writes to the Question it
		// captured.
		for (int i = 0; i < paper.getQuestionList().size(); i++) {
			Question question = paper.getQuestionList().get(i);
			//判断是否是综合题
			if(question.getType() == 10){

				if(question.isHasLoadDetail()){
					continue;
				}
				final Question realQuestion = question;
				Map<String, String> map = new HashMap<String, String>();
				map.put("sessionid", App.getAccount(context).getSessionid());
				map.put("courseid",""+App.getInstance().course.getCourseId());
				// Unit id is "-1" when App has no unit.
				map.put("unitid", App.getInstance().unit == null?"-1":""+App.getInstance().unit.getUnitid());
				map.put("qid", realQuestion.getqId());
				map.put("uid", App.getAccount(context).getUid());
				map.put("paperid", paper.getPaperId());
				// The question-type rule is looked up by "case" plus the type, i.e. "case10".
				map.put("tixingguize", paper.getTixingguize().get("case"+realQuestion.getType()));
				map.put("videosource", "aly");
				// Screen size is sent as twice MainAct's dp values.
				map.put("screenwidth", String.valueOf(MainAct.screenWidthDp * 2));
				map.put("screenheight", String.valueOf(MainAct.screenHeightDp * 2));
				HttpUtil.postString("https://localapi.quizapp.example/APP/loadpaper/loadquestion_v2.2.ashx", map, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleDetailResponse(response);
					}
					public void handleDetailResponse(String response) {
						try {
							JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
							int errcode = jsonObject.optInt("errcode");
							String errmsg = jsonObject.optString("errmsg");
							// Only errcode 0 with a non-empty branchque array replaces the
							// question's branches; otherwise they are left as they were.
							if (errcode == 0) {
								JSONArray allBranches = jsonObject.optJSONArray("branchque");
								if (allBranches != null && allBranches.length()>0){
									// 解析支题并打印
									LogUtil2.logInfo("ReportAct", "branchque:" + allBranches);
									ArrayList<Question> branches = new ArrayList<Question>();
									for (int j = 0; j < allBranches.length(); j++) {
										JSONObject branchObj = allBranches.optJSONObject(j);
										Question branch = new Question();
										branch.setCollectState(branchObj.optString("collectstate"));
										branch.setNoteContent(branchObj.optString("notecontent"));
										branch.setStatistics(branchObj.optString("statistics"));
										try {
											JSONArray zhishidian = branchObj.optJSONArray("zhishidian");
											if (zhishidian != null) {
												// Knowledge points and their codes are joined with a
												// newline after every entry except the one at the
												// last index, e.g. points A and B end up on two
												// lines.
												StringBuffer sb = new StringBuffer();
												StringBuffer sbKnowcode = new StringBuffer();
												int zhishidianLength = zhishidian.length();
												for (int i = 0; i < zhishidianLength; i++) {
													JSONObject knowObject = zhishidian.getJSONObject(i);
													if (knowObject.has("knowpoint")) {
														sb.append(knowObject.optString("knowpoint"));
														if (i < zhishidianLength-1) {
															sb.append("\n");
														}
													}
													if (knowObject.has("knowpointcode")) {
														sbKnowcode.append(knowObject.optString("knowpointcode"));
														if (i < zhishidianLength-1) {
															sbKnowcode.append("\n");
														}
													}

												}
												branch.setZhishidian(sb.toString());
												branch.setKnowcontent(sbKnowcode.toString());
											}
										} catch (Exception e) {
											e.printStackTrace();

										}
										String branchsitr = branchObj.optString("content");
										// The branch body is an XML string parsed into a map;
										// String.valueOf turns a missing key into the text "null".
										Map<String, Object> branchMap = XmlMapper.parseXmlToMap(branchsitr);
										LogUtil2.logInfo("ReportAct", "支题题干:" + (j + 1)
												+ branchMap.get("Title"));
										branch.setTitle(String.valueOf(branchMap.get("Title")));
										branch.setUnitId(String.valueOf(branchMap.get("UnitId")));
										branch.setqGuid(String.valueOf(branchMap.get("QGuid")));
										branch.setStem(String.valueOf(branchMap.get("Stem")));
										branch.setExtent(String.valueOf(branchMap.get("Extent")));
										branch.setThisType(String.valueOf(branchMap.get("ThisType")));
										branch.setPageCode(String.valueOf(branchMap.get("PageCode")));
										branch.setExplanation(String.valueOf(branchMap
												.get("Explanation")));
										branch.setOption(String.valueOf(branchMap.get("Option")));
										branch.setOptionID(String.valueOf(branchMap.get("OptionID")));
										branch.setqId(String.valueOf(branchMap.get("QId")));
										branch.setOptionList(String.valueOf(branchMap
												.get("OptionList")));
										// Options are joined with commas into the branch's
										// answers, e.g. A, B, C gives "A,B,C".
										String option = "";
										for (int i = 0; i < branch.getOptionList().length; i++) {
											option += branch.getOptionList()[i];
											if (i <= branch.getOptionList().length - 2 && i >= 0) {
												option += ",";
											}
										}
										branch.setAnswers(option);
										branch.setVideocode(String.valueOf(branchMap.get("videocode")).trim());
										// The user's branch answer comes from the paper's branch
										// list by qid match, and the last matching entry wins. A
										// missing qid or useranswer key throws JSONException,
										// which drops every branch of this question.
										JSONArray paperBranch = paper.getBranchlist();
										if(paperBranch != null && paperBranch.length() > 0){
											for (int i = 0; i < paperBranch.length(); i++) {
												String qid = paperBranch.optJSONObject(i).getString("qid");
												String branchUserAnswer = paperBranch.optJSONObject(i).getString("useranswer");
												if(qid.equals(branchMap.get("QId"))){
													branch.setUseranswer(branchUserAnswer);
												}
											}
										}
										branches.add(branch);
									}
									realQuestion.setBranchque(branches);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast(R.string.unknown_json);

						}
						dismissLoading();
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						showToast(R.string.network_error);
						dismissLoading();
					}
				});
			}
		}
	}
	/**
	 * Formats seconds as mm:ss, adding hh: only from one hour up; zero or a negative value gives
	 * "00:00". E.g. 125 gives "02:05" and 3725 gives "01:02:05".
	 */
	private String formatSeconds(int seconds) {
		String time = "00:00";
		if (seconds <= 0) {
			time = "00:00";
		} else {
			int minute = 0, hour = 0;
			if (seconds >= 60) {
				int second = seconds % 60;
				minute = seconds / 60;
				if (minute >= 60) {
					hour = minute / 60;
					minute %= 60;
				}
				seconds = second;
			}
			String hourStr = (hour < 10 ? "0" + hour : "" + hour);
			String minuteStr = (minute < 10 ? "0" + minute : "" + minute);
			String secondStr = (seconds < 10 ? "0" + seconds : "" + seconds);
			time = (hour > 0 ? hourStr + ":" + minuteStr + ":" + secondStr : minuteStr + ":"
					+ secondStr);
		}
		return time;
	}
	
	/**
	 * Spells out a duration in seconds with 小时, 分 and 秒, dropping zero parts. Null or empty input,
	 * zero and negatives give "0秒"; 45 gives "45秒", 120 "2分", 125 "2分5秒", 3600 "1小时", 3605
	 * "1小时5秒", 3725 "1小时2分5秒". Non-empty input must be a decimal integer, since Integer.parseInt
	 * reads it.
	 */
	private String formatDuration(String wasteTime) {
		String result = "0秒";
		if (wasteTime == null || "".equals(wasteTime)) {
			result = "0秒";
		} else {
			int wt = Integer.parseInt(wasteTime);
			if (wt >0 && wt < 60) {
				result = String.format("%s秒",wasteTime);
			} else if (wt >= 60 && wt < 3600) {
				int min = Integer.parseInt(wasteTime)/60; 
				int sec = Integer.parseInt(wasteTime)%60; 
				
				if (sec == 0) {
					result = String.format("%s分",min);//去掉秒
				} else {
					result = String.format("%s分%s秒",min,sec);
				}
			} else if (wt >= 3600) {
				int hour = Integer.parseInt(wasteTime)/3600; 
				int min = Integer.parseInt(wasteTime)%3600/60; 
				int sec = Integer.parseInt(wasteTime)%60; 
				
				if (min != 0 && sec == 0) {
					result = String.format("%s小时%s分", hour, min);//去掉秒
				} else if (min == 0 && sec != 0) {
					result = String.format("%s小时%s秒", hour, sec);//去掉分
				} else if (min == 0 && sec == 0) {
					result = String.format("%s小时", hour);//去掉分和秒
				} else {
					result = String.format("%s小时%s分%s秒", hour,min,sec);
				}
			}
		
		}
		return result;
	}

}
