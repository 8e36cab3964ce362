/*
 * Parses the exam JSON passed in the intent into courses and their class packages. Each course is
 * shown as a checkbox row that expands into a grid of packages. Tapping an open package selects
 * it. At most one package per course is selected, tracked by selectedClasses, selectedKeys and the
 * running totalPrice. The check button posts the selection as an order, and success is routed
 * through handler message 0 to the payment screen. The payment screen's result is passed back to
 * this screen's caller and this screen closes. The detail button opens ClassesDetailAct with a
 * copy of the current selection.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import util.HttpUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Classes;
import cn.selvenor.domain.ClassesWrapper;
import cn.selvenor.domain.Course;
import cn.selvenor.main.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassesListAct extends BaseActivity
{

	private ListView courseList;
	// 已选定的班型
	private HashMap<String, Classes> selectedClasses = new HashMap<String, Classes>();
	// 总金额
	private double totalPrice = 0;
	// 记录每门课程(课程id)当前选中的班型key
	private Map<Integer, String> selectedKeys = new HashMap<Integer, String>();
	private TextView detailButton, totalPriceView;
	// 标识单科购买
	private boolean singleBuy;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
		loadCourses();
	}

	private void initViews()
	{
		setContentView(R.layout.activity_classes_list);
		totalPriceView = (TextView) findViewById(R.id.total_price);
		detailButton = (TextView) findViewById(R.id.btn_classes_detail);
		findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NBSEventTraceEngine.onClickEventEnter(v, this);
				showLoading(false);
				if (selectedClasses.size() > 0)
				{
					// 提交选中的
					Iterator<String> ite = selectedClasses.keySet().iterator();
					List<Classes> classes = new ArrayList<Classes>();
					while (ite.hasNext())
					{
						classes.add(selectedClasses.get(ite.next()));
					}
					try
					{
						JSONObject param = new JSONObject();
						param.put("sessionid", App.getAccount(context).getSessionid());
						param.put("uid", App.getAccount(context).getUid());
						JSONArray list = new JSONArray();
						for (Classes cls : classes)
						{
							JSONObject obj = new JSONObject();
							obj.put("coursename", cls.getParent().getCourseName());
							obj.put("courseid", cls.getParent().getCourseId());
							obj.put("categoryid", cls.getParent().getCategoryid());
							obj.put("coursetype", cls.getCoursetype());
							// Prices and the total are sent with two decimals through
							// StringUtils.format2Decimals.
							obj.put("price", StringUtils.format2Decimals(cls.getPrice()));
							obj.put("studytime", cls.getXueshi());
							list.put(obj);
						}
						param.put("totalprice", StringUtils.format2Decimals(totalPrice));
						param.put("list", list);
						HttpUtil.postJson("https://api2.example/Api/buycourse.ashx", param, new Response.Listener<JSONObject>()
						{

							@Override
							public void onResponse(JSONObject result)
							{
								int errCode = result.optInt("errcode");
								String errMsg = result.optString("errmsg");
								if (errCode == 0)
								{ // 创建订单成功时调到支付界面
									// The success reply goes to onHandleMessage case 0, which
									// opens the payment screen.
									handler.obtainMessage(0, result).sendToTarget();
								}
								else
								{
									showToast(errMsg);
								}
								dismissLoading();
							}
						}, new Response.ErrorListener()
						{

							@Override
							public void onErrorResponse(VolleyError arg0)
							{
								showToast(R.string.network_error);
								dismissLoading();
								arg0.printStackTrace();
							}
						});
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
				else
				{
					showToast("你还没有选中任何班型");
					dismissLoading();
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		detailButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				NBSEventTraceEngine.onClickEventEnter(v, this);
				Intent intent = new Intent(ClassesListAct.this, ClassesDetailAct.class);
				// 当前选中的课程
				ArrayList<Classes> list = new ArrayList<Classes>(selectedClasses.values());
				// 打包成一个对象
				ClassesWrapper wrapper = new ClassesWrapper();
				wrapper.setList(list);
				intent.putExtra("classesWrapper", wrapper);
				startActivity(intent);
				NBSEventTraceEngine.onClickEventExit();
			}
		});
	}

	@Override
	protected void onHandleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 0:
			JSONObject result = (JSONObject) msg.obj;
			String orderGuid = result.optString("orderguid");
			String orderId = result.optString("orderid");
			// optDouble yields NaN when "orderprice" is missing.
			double orderPrice = result.optDouble("orderprice");
			// 跳转至支付界面
			Intent intent = new Intent(context, BuyClassesAct.class);
			intent.putExtra("orderguid", orderGuid);
			intent.putExtra("orderid", orderId);
			intent.putExtra("orderprice", orderPrice);
			// Rebuilds the same selection list that the check button sent with the order.
			Iterator<String> ite = selectedClasses.keySet().iterator();
			List<Classes> classes = new ArrayList<Classes>();
			while (ite.hasNext())
			{
				classes.add(selectedClasses.get(ite.next()));
			}
			intent.putExtra("packages", (Serializable) classes);
			intent.putExtra("isSingleBuy", singleBuy);
			// Request code 1 is what onActivityResult checks for.
			startActivityForResult(intent, 1);
			break;
		}
		super.onHandleMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the payment screen, including a cancel, is passed on to the caller, and
		// this screen closes.
		if (requestCode == 1)
		{
			// 订单页面回退
			setResult(resultCode);
			finish();
		}
	}

	private void loadCourses()
	{
		// 获取传递过来的考试数据
		singleBuy = getIntent().getBooleanExtra("isNeedResult", false);
		String originExam = getIntent().getStringExtra("exam");
		try
		{
			// Expects an object with a "courselist" array. Each entry supplies "categoryid", "id",
			// "title" and an optional "package" array.
			JSONObject root = NBSJSONObjectInstrumentation.init(originExam);
			JSONArray courselist = root.optJSONArray("courselist");
			List<Course> listCourses = new ArrayList<Course>();
			for (int i = 0; i < courselist.length(); i++)
			{
				Course course = new Course();
				JSONObject jsonCourse = courselist.optJSONObject(i);
				course.setCategoryid(jsonCourse.optString("categoryid"));
				course.setCourseId(jsonCourse.optInt("id"));
				course.setCourseName(jsonCourse.optString("title"));
				JSONArray packages = jsonCourse.optJSONArray("package");
				if (packages != null && packages.length() > 0)
				{
					// Default packages are cleared only when the JSON supplies some. A course
					// without packages keeps whatever its list starts with.
					course.getPackages().clear();
					for (int j = 0; j < packages.length(); j++)
					{
						Classes cls = Classes.parse(packages.optJSONObject(j));
						// The parent link is needed later to build selection keys and to fill
						// course fields in the order.
						cls.setParent(course);
						course.getPackages().add(cls);
					}
				}
				listCourses.add(course);
			}
			// The adapter is set only after parsing succeeds, so a JSONException leaves the list
			// empty.
			courseList = (ListView) findViewById(R.id.list_course);
			courseList.setAdapter(new CourseAdapter(context, listCourses));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	class CourseAdapter extends ArrayAdapter<Course>
	{

		/**
		 * Holds the expanded state per row position. Every row starts collapsed.
		 */
		private HashMap<Integer, Boolean> checkStates = new HashMap<Integer, Boolean>();

		public CourseAdapter(Context context, List<Course> courses)
		{
			super(context, 0, courses);
			for (int i = 0; i < courses.size(); i++)
			{
				checkStates.put(i, false);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_course, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_title);
				holder.gridContainer = convertView.findViewById(R.id.lyt_gridView);
				holder.grid = (GridView) convertView.findViewById(R.id.gridView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			Course course = getItem(position);
			holder.checkBox.setText(course.getCourseName());
			// Each bind creates a new grid adapter, so its colours reflect the current selection.
			holder.grid.setAdapter(new ClassesGridAdapter(context, course.getPackages()));
			// The listener is attached before setChecked. When a recycled checkbox changes state,
			// it writes the stored value back to this row's position, not to the row the view last
			// showed.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked)
				{
					// Refreshing the list re-runs getView, which shows or hides the grid to match.
					checkStates.put(position, isChecked);
					notifyDataSetChanged();
				}
			});
			holder.checkBox.setChecked(checkStates.get(position));
			// The package grid is visible only while the course row is checked.
			holder.gridContainer.setVisibility(checkStates.get(position) ? View.VISIBLE : View.GONE);
			return convertView;
		}

		class ViewHolder
		{
			CheckBox checkBox;
			View gridContainer;
			GridView grid;
		}

	}

	public class ClassesGridAdapter extends ArrayAdapter<Classes>
	{

		public ClassesGridAdapter(Context context, List<Classes> objects)
		{
			super(context, 0, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final TextView checker;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_course_grid, null);
				checker = (TextView) convertView.findViewById(R.id.check_title);
				convertView.setTag(checker);
			}
			else
			{
				checker = (TextView) convertView.getTag();
			}
			final Classes classes = getItem(position);
			checker.setText(classes.getTitle());
			// 是否开启
			boolean open = classes.getOpen();
			// For course "Math" and package "Basic", the key is "Math(Basic)".
			final String key = classes.getParent().getCourseName() + "(" + classes.getTitle() + ")";
			// Closed packages get the normal color and no click handler.
			if (open)
			{
				// Selected packages are drawn blue, and the others use the normal colour.
				if (selectedClasses.containsKey(key))
				{
					checker.setTextColor(getResources().getColor(R.color.lbl_blue));
				}
				else
				{
					checker.setTextColor(getResources().getColor(R.color.class_title_nor));
				}
				checker.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						NBSEventTraceEngine.onClickEventEnter(v, this);
						// The key currently selected for this package's course, or null if the
						// course has none.
						String remove = selectedKeys.get(classes.getParent().getCourseId());
						// Tapping the already selected package deselects it. For example, a total
						// of 300 with Math(Basic) at 100 selected drops to 200, and the course
						// entry is cleared.
						if (TextUtils.equals(key, remove))
						{
							Classes removeClasses = selectedClasses.remove(remove);
							totalPrice -= removeClasses.getPrice();
							selectedKeys.remove(classes.getParent().getCourseId());
						}
						else
						{
							// Tapping another package of the same course replaces the old one.
							// With Basic at 100 selected, tapping Advanced at 150 moves the total
							// from 100 to 0 to 150.
							if (selectedClasses.containsKey(remove))
							{
								Classes removeClasses = selectedClasses.remove(remove);
								totalPrice -= removeClasses.getPrice();
							}
							selectedClasses.put(key, classes);
							selectedKeys.put(classes.getParent().getCourseId(), key);
							totalPrice += classes.getPrice();
						}
						notifyDataSetChanged();
						// 更新总金额
						totalPriceView.setText("" + totalPrice);
						NBSEventTraceEngine.onClickEventExit();
					}
				});
			}
			else
			{
				checker.setTextColor(getResources().getColor(R.color.class_title_nor));
				// The listener is cleared because a recycled view may still hold one from an open
				// package.
				checker.setOnClickListener(null);
			}
			return convertView;
		}

	}
}
