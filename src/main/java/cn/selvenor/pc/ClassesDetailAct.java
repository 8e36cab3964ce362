/*
 * Lists the class packages handed over in the "classesWrapper" extra, without allowing edits. Each
 * row shows the parent course name, the package title and the price with the yuan suffix. The
 * title-bar button acts as back. The inner adapter reads the activity's classes field directly, so
 * that field must be set before the adapter is attached.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Classes;
import cn.selvenor.domain.ClassesWrapper;
import cn.selvenor.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

/*
 * 查看课程详情
 */
public class ClassesDetailAct extends BaseActivity implements View.OnClickListener
{

	// data
	private ArrayList<Classes> classes;
	// view
	private TextView titleView;
	private ListView detailList;

	@Override
	public void onCreate(Bundle savedInstanceStated)
	{
		super.onCreate(savedInstanceStated);
		setContentView(R.layout.activity_classes_detail);
		// 监听
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title_txt);
		titleView.setText(getTitle());
		detailList = (ListView) findViewById(R.id.list_detail_course);
		// 载入数据
		ClassesWrapper wrapper = (ClassesWrapper) getIntent().getSerializableExtra("classesWrapper");
		// The wrapper extra must be present. The adapter is attached only for a non-empty list, so
		// an empty selection shows a list with no adapter.
		classes = wrapper.getList();
		if (classes != null && classes.size() > 0)
		{
			detailList.setAdapter(new ClassesDetailAdapter(this));
		}
	}

	@Override
	public void onClick(View v)
	{
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId())
		{
		case R.id.title_bar_menu_btn: // 返回
			onBackPressed();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * Reads the outer classes field rather than holding its own list.
	 */
	class ClassesDetailAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public ClassesDetailAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return classes.size();
		}

		@Override
		public Object getItem(int position)
		{
			return classes.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View current, ViewGroup parent)
		{
			Classes cls = classes.get(position);
			// The recycled row in current is never reused, so every call inflates a fresh row.
			View view = inflater.inflate(R.layout.item_checked_course, null);
			TextView cousreName = (TextView) view.findViewById(R.id.courseName);
			TextView className = (TextView) view.findViewById(R.id.className);
			TextView classPrice = (TextView) view.findViewById(R.id.classPrice);
			// Relies on each package carrying its parent course, which ClassesListAct sets while
			// parsing.
			cousreName.setText(cls.getParent().getCourseName());
			className.setText(cls.getTitle());
			classPrice.setText(cls.getPrice() + "元");
			return view;
		}

	}
}
