/*
 * Shows the user's expired courses and lets them pick one to apply for restudy. Each onResume
 * sends two requests: id 1 for the expired list and id 2 for the restudy options. onJsonResponse
 * routes each reply by that id. Expired courses go into the account's shared unavailable-course
 * list, which the adapter renders, and restudy options are kept in a field. Tapping a row opens
 * SubmitRestudy with the chosen course and the restudy list; that extra is null until an id-2
 * reply has been handled.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import cn.selvenor.domain.RestudyCourse;
import cn.selvenor.question.BaseQuestionFragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpiredCourseFragment extends BaseQuestionFragment {

	private ListView	listView;
	private ExpiredCourseAdapter	adapter;
	/**
	 * Rebuilt by each id-2 reply and passed as-is to SubmitRestudy on row taps.
	 */
	private ArrayList<RestudyCourse> restudyCourses;
	private View	rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_my_expiredcourse, null);
		listView = (ListView) rootView.findViewById(R.id.list_expired_course);
		// The empty-state image takes the list's place whenever the adapter has no rows.
		listView.setEmptyView(rootView.findViewById(R.id.course_expired_none_img));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both lists reload on every resume, so they are refreshed on return from SubmitRestudy;
		// the distinct ids let their replies be told apart.
		loadExpiredCourses();
		loadRestudyCourses();
	}

	// 加载复学课程
	private void loadRestudyCourses() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		// Only page 1, of up to 100 entries, is requested; no other page is fetched here.
		map.put("pagesize", "100");
		map.put("pageindex", "1");
		requestWithId("https://localapi2.edu-portal.example/api/restudylist.ashx", map, 2);
	}

	// 加载已到期课程
	private void loadExpiredCourses() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("pagesize", "100");
		map.put("pagecurrent", "1");
		String url = "https://api2.edu-portal.example/Api/mycourse_expired.ashx";
		requestWithId(url, map, 1);

	}

	@Override
	protected void onJsonResponse(JSONObject json, int id) {
		switch (id) {
		case 1:
			JSONArray val = json.optJSONArray("val");
			// The reply is read as val[0].data. A missing val, an empty val or a non-object first
			// entry yields null and leaves the stored list untouched.
			JSONArray courseArray = val != null && val.optJSONObject(0) != null ? val.optJSONObject(0)
					.optJSONArray("data") : null;
			if (courseArray != null) {
				int length = courseArray.length();
				// The shared list is cleared only once a data array is present, so a reply without
				// one redisplays the previous courses.
				App.getAccount(context).getUnAvailableCourses().clear();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = courseArray.optJSONObject(i);
					Course course = new Course();
					course.setEndTime(jsonObject.optString("endtime"));
					course.setAgreementId(jsonObject.optString("agreementid"));
					course.setCurState(jsonObject.optString("curstate"));
					course.setStudyTime(jsonObject.optString("studytime"));
					// optInt gives 0 for a missing or non-numeric courseid, and each optString
					// gives an empty string for a missing key.
					course.setCourseId(jsonObject.optInt("courseid"));
					course.setCourseType(jsonObject.optString("coursetype"));
					course.setRemainderTime(jsonObject
							.optString("remaindertime"));
					course.setCourseName(jsonObject.optString("coursename"));
					App.getAccount(context).getUnAvailableCourses().add(course);
				}
			}
			// A new adapter and click listener are built on each non-empty reply; an empty list
			// hides the ListView instead.
			if (App.getAccount(context).getUnAvailableCourses().size() > 0) {
				adapter = new ExpiredCourseAdapter(context, 1, App
						.getAccount(context).getUnAvailableCourses());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Course course = (Course) parent
								.getItemAtPosition(position);
						// Request code 0. onActivityResult only forwards to the base class, so the
						// refresh on return comes from onResume.
						startActivityForResult(new Intent(getActivity(),
								SubmitRestudy.class).putExtra("course", course)
										.putExtra("restudycourse", restudyCourses),
								0);

					}
				});
				rootView.findViewById(R.id.list_expired_course).setVisibility(View.VISIBLE);
			}else {
				rootView.findViewById(R.id.list_expired_course).setVisibility(View.GONE);
			}
			break;
		// 复学课程
		case 2:
			if (restudyCourses == null) {
				restudyCourses = new ArrayList<RestudyCourse>();
			}else {
				restudyCourses.clear();
			}
			JSONArray restudyVal = json.optJSONArray("val");
			// Same val[0].data shape as the expired list. A malformed reply leaves restudyCourses
			// empty rather than null, since it was already created or cleared above.
			JSONArray restudyList = restudyVal != null && restudyVal.optJSONObject(0) != null ? restudyVal.optJSONObject(0).optJSONArray("data") : null;
			if (restudyList != null) {
				int length = restudyList.length();
				restudyCourses.clear();
				for (int i = 0; i < length; i++) {
					Gson gson = new Gson();
					// optString on an object element yields its JSON text, which Gson then parses
					// into a RestudyCourse.
					String obj2 = restudyList.optString(i);
					RestudyCourse course = gson.fromJson(obj2, RestudyCourse.class);
					restudyCourses.add(course);
				}
				
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class ExpiredCourseAdapter extends ArrayAdapter<Course> {

		int	viewStyle;

		/**
		 * This fragment always passes 1 as viewStyle, so getView takes the second colour pair.
		 */
		public ExpiredCourseAdapter(Context context, int viewStyle,
				List<Course> courses) {
			super(context, viewStyle, courses);
			this.viewStyle = viewStyle;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Rows are inflated once and recycled; the holder on the tag spares repeated
			// findViewById calls on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_my_course, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.itemTitle);
				holder.typeView = (TextView) convertView.findViewById(R.id.itemType);			
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText(getItem(position).getCourseName());
			holder.typeView.setText(getItem(position).getCourseType());

			if (0 == viewStyle) {
				holder.titleView
						.setTextColor(Color.parseColor("#000000"));
				holder.typeView
				.setTextColor(Color.parseColor("#666460"));
			}
			else {
				holder.titleView
						.setTextColor(Color.parseColor("#666460"));
				holder.typeView
				.setTextColor(Color.parseColor("#9A9691"));
			}
			return convertView;
		}

		class ViewHolder {

			TextView	titleView, typeView;
		}
	}
}
