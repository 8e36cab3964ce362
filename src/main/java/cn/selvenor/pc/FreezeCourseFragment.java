/*
 * Shows the user's frozen courses and opens a course in MyCourseAvailable when a row is tapped.
 * Each onResume requests the list under id 1. onJsonResponse parses the reply into the account's
 * shared freeze-course list, which the adapter wraps and renders. It reuses the expired-course
 * layout but points the empty view at its own image.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.question.BaseQuestionFragment;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//冻结课程列表
public class FreezeCourseFragment extends BaseQuestionFragment {
	private ListView listView;
	private FreezeCourseAdapter adapter;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_my_expiredcourse, null);
		listView = (ListView) rootView.findViewById(R.id.list_expired_course);
		listView.setEmptyView(rootView
				.findViewById(R.id.course_freeze_none_img));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadFreezeCourses();
	}

	/**
	 * Asks for page 1 with up to 100 entries under request id 1, the only id onJsonResponse
	 * handles.
	 */
	public void loadFreezeCourses() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("pagesize", "100");
		map.put("pagecurrent", "1");
		String url = "https://api2.edu-portal.example/Api/mycourse_freeze.ashx";
		requestWithId(url, map, 1);

	}

	@Override
	protected void onJsonResponse(JSONObject json, int id) {
		switch (id) {
		case 1:
			JSONArray val = json.optJSONArray("val");
			// A missing val, first entry or data array gives null, so the stored freeze list and
			// the rows on screen stay as they were.
			JSONArray courseArray = val != null && val.optJSONObject(0) != null ? val.optJSONObject(0)
					.optJSONArray("data") : null;
			if (courseArray != null) {
				int length = courseArray.length();
				App.getAccount(context).getFreezeCourses().clear();
				for (int i = 0; i < length; i++) {
					JSONObject obj = courseArray.optJSONObject(i);
					Course course = new Course();
					course.setEndTime(obj.optString("endtime"));
					course.setAgreementId(obj.optString("agreementid"));
					course.setCurState(obj.optString("curstate"));
					course.setStudyTime(obj.optString("studytime"));
					course.setCourseId(obj.optInt("courseid"));
					course.setCourseType(obj.optString("coursetype"));
					course.setRemainderTime(obj.optString("remaindertime"));
					course.setCourseName(obj.optString("coursename"));
					// Besides the fields the expired-course parser reads, this one also copies the
					// id, which travels with the course to MyCourseAvailable.
					course.setId(obj.optString("id"));
					App.getAccount(context).getFreezeCourses().add(course);
				}
			}
			// On a non-empty list, a fresh adapter and click listener replace the previous ones on
			// each reply.
			if (App.getAccount(context).getFreezeCourses().size() > 0) {
				adapter = new FreezeCourseAdapter(context, 1, App.getAccount(
						context).getFreezeCourses());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Course course = (Course) parent
								.getItemAtPosition(position);
						// The isFreeze extra is set to true. The request code is 0, and the list
						// is reloaded by onResume on return.
						startActivityForResult(new Intent(
								getActivity(),
								MyCourseAvailable.class).putExtra("course",
								course).putExtra("isFreeze", true), 0);

					}
				});

			} else if (adapter != null) {
				// When the reply emptied the list, the old adapter still wraps that same account
				// list, so notifying it drops the rows and lets the empty view show. Before any
				// adapter exists, nothing is redrawn.
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class FreezeCourseAdapter extends ArrayAdapter<Course> {

		int viewStyle;

		public FreezeCourseAdapter(Context context, int viewStyle,
				List<Course> courses) {
			super(context, viewStyle, courses);
			this.viewStyle = viewStyle;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_my_course, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.itemTitle);
				holder.typeView = (TextView) convertView
						.findViewById(R.id.itemType);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText(getItem(position).getCourseName());
			holder.typeView.setText(getItem(position).getCourseType());

			try {
				// The theme attribute is resolved on every bind, but its colour is used only when
				// viewStyle is 0, and this fragment always passes 1.
				TypedValue colorId = new TypedValue();
				getContext()
						.getTheme()
						.resolveAttribute(R.attr.text_color_black, colorId,
								true);

				if (0 == viewStyle) {
					holder.titleView.setTextColor(getContext().getResources()
							.getColor(colorId.resourceId));
					holder.typeView
							.setTextColor(Color.parseColor("#666460"));
				} else {
					holder.titleView
							.setTextColor(Color.parseColor("#666460"));
					holder.typeView
							.setTextColor(Color.parseColor("#9A9691"));
				}
			} catch (Exception e) {
				// A failed lookup, such as an attribute that resolves to no resource, is logged,
				// and the row keeps its current colours.
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {

			TextView titleView, typeView;
		}
	}
}
