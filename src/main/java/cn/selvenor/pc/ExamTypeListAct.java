/*
 * Loads exam categories from the server, turns each top-level entry and its nested "smallclass"
 * entries into Exam objects, and shows them in a list. Tapping a category opens SelectExamAct for
 * it. When that screen returns RESULT_OK with data, the same data is handed back to this
 * activity's caller and this screen closes. The response callback fills the shared exams list and
 * then posts message 1 to handler6, which refreshes the adapter; failures post message 1000
 * instead. The "type" extra changes the header texts and is passed on to the next screen.
 */
package cn.selvenor.pc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.course.SelectExamAct;
import cn.selvenor.domain.Exam;
import cn.selvenor.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamTypeListAct extends BaseActivity implements View.OnClickListener {

	/**
	 * Value of the "type" extra, 0 when absent; 1 hides the bottom title and replaces the top
	 * title, and any value is forwarded unchanged to SelectExamAct.
	 */
	private int categoryType;
	/**
	 * The adapter is built on this same list, so responses change it in place and only need a
	 * notifyDataSetChanged to show.
	 */
	protected List<Exam> exams = new ArrayList<Exam>();
	protected ListView examList;
	protected ExamAdapter examAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// Views must exist before the request starts, because the response path touches examList
		// and examAdapter.
		categoryType = getIntent().getIntExtra("type", 0);
		initViews();
		loadCategories();
	}

	protected void initViews() {
		setContentView(R.layout.activity_exam_type_list);
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this); //返回按钮
		if (categoryType == 1) {
			findViewById(R.id.bottom_title).setVisibility(View.GONE);
			((TextView) findViewById(R.id.top_title)).setText("请选择您要购买课程的考试");
		}

		examList = (ListView) findViewById(R.id.list_exam);
		examAdapter = new ExamAdapter(context, R.layout.item_select_units, exams);
		examList.setAdapter(examAdapter);
		examList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				Exam exam = (Exam) parent.getItemAtPosition(position);
				Intent intent = new Intent(context, SelectExamAct.class);
				intent.putExtra("exam", exam);
				intent.putExtra("type", categoryType);
				// Request code 0 is the only code that onActivityResult acts on.
				startActivityForResult(intent, 0);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, or one without data, leaves this screen open for another choice.
		if (RESULT_OK == resultCode && null != data) {
			switch (requestCode) {
			case 0:
				// Passes the child's result intent through unchanged, so the caller sees the
				// selection made two screens down.
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void loadCategories() {
		// Posts with no parameters and request type 0; requestType is not checked on the way back,
		// so every response is parsed as a category list.
		requestWithParams("https://api.learning.example/App/getcategory.ashx", new ArrayList(), 0);
	}

	@Override
	protected void onJsonResponse(JSONObject responseObj, int requestType) {
		super.onJsonResponse(responseObj, requestType);

		JSONArray bigClass = responseObj.optJSONArray("bigclass");
		if (null != bigClass && bigClass.length() > 0) {
			// Cleared only once a non-empty array has arrived, so an empty or missing "bigclass"
			// keeps whatever was shown before.
			exams.clear();
			for (int i = 0; i < bigClass.length(); i++) {
				Exam exam = new Exam();
				JSONObject bigClassObj = bigClass.optJSONObject(i);
				exam.setId(bigClassObj.optString("id"));
				exam.setTitle(bigClassObj.optString("title"));

				// Subcategories are appended to their parent's list; a missing or empty
				// "smallclass" adds none, and the parent is still added.
				JSONArray smallClass = bigClassObj.optJSONArray("smallclass");
				if (null != smallClass && smallClass.length() > 0) {
					for (int j = 0; j < smallClass.length(); j++) {
						JSONObject smallClassObj = smallClass.optJSONObject(j);
						Exam examSmall = new Exam();
						examSmall.setId(smallClassObj.optString("id"));
						examSmall.setTitle(smallClassObj.optString("title"));
						exam.getSmallclass().add(examSmall);
					}
				}
				exams.add(exam);
			}

			// The list is refreshed through the handler rather than here.
			handler6.sendEmptyMessage(1);
		}
		else {
			// Message 1000 carries its toast text in obj.
			handler6.obtainMessage(1000, "获取考试门类为空").sendToTarget();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler6 = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				examList.setVisibility(View.GONE);
				examAdapter.notifyDataSetChanged();
				examList.setVisibility(View.VISIBLE);
				break;
			case 1000: // 错误消息
				showToast(String.valueOf(message.obj));
				break;
			default:
				break;
			}
			super.handleMessage(message);
		}
	};

	/**
	 * Shows each Exam's title plus a fixed subtitle chosen by an exact match on that title.
	 */
	public class ExamAdapter extends ArrayAdapter<Exam> {

		/**
		 * Kept because ArrayAdapter only uses its own layout id in the default getView, which this
		 * class replaces.
		 */
		int itemLayoutId;

		public ExamAdapter(Context context, int itemLayoutId, List<Exam> objects) {
			super(context, itemLayoutId, objects);
			this.itemLayoutId = itemLayoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows inflate the layout once and cache both text views in the tag; recycled rows
			// reuse them through getTag.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(itemLayoutId, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.itemTitle);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.child_itemTitle);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The constant is on the left, so a null title fails every test and falls through to
			// the last branch without throwing.
			if ("金融类".equals(getItem(position).getTitle())) {
				holder.titleView.setText(getItem(position).getTitle());
				holder.subtitleView.setText("证券从业、银行从业、期货从业");
			}
			else if ("财会类".equals(getItem(position).getTitle())) {
				holder.titleView.setText(getItem(position).getTitle());
				holder.subtitleView.setText("经济师、会计从业");
			}
			else if ("法律类".equals(getItem(position).getTitle())) {
				holder.titleView.setText(getItem(position).getTitle());
				holder.subtitleView.setText("国家司法");
			}
			else if ("工程类".equals(getItem(position).getTitle())) {
				holder.titleView.setText(getItem(position).getTitle());
				holder.subtitleView.setText("建造师、造价工程师");
			}
			else if ("其它类".equals(getItem(position).getTitle())) {
				holder.titleView.setText(getItem(position).getTitle());
				holder.subtitleView.setText("人力资源、心理咨询师");
			}
			else if ("医药类".equals(getItem(position).getTitle())) {
				holder.titleView.setText(getItem(position).getTitle());
				holder.subtitleView.setText("临床医师、护士、护师");
			}
			else {
				// Any unmatched title gets an empty subtitle, which also wipes a subtitle left on
				// a recycled row.
				holder.titleView.setText(getItem(position).getTitle());
				holder.subtitleView.setText("");
			}
			return convertView;
		}

		class ViewHolder {

			TextView titleView;
			TextView subtitleView;
		}

	}
}
