/*
 * Shows the user's available courses and opens MyCourseAvailable for the one tapped. Each onResume
 * requests page 1 of up to 100 courses. onJsonResponse reads val[0].data, refills the account's
 * available-course list and binds a new CourseAdapter over it, or clears the adapter so the empty
 * view shows. Because loading runs in onResume, coming back from the detail screen reloads the
 * list.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.question.BaseQuestionFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCourseFragment extends OptionFragment{

	private CourseAdapter adapter;
	private ListView courseList;
	
	public MyCourseFragment() {
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_course, null);
        initViews(v);
        return v;
    }
    
    private void initViews(View v){
    	
    	//可用课程
		courseList=(ListView) v.findViewById(R.id.list_available_course);
		// ListView shows this view whenever its adapter is null or empty.
		courseList.setEmptyView(v.findViewById(R.id.course_noexpired_none_img));
		courseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				Course course = (Course) parent.getItemAtPosition(position);
				// selectedCourse is an inherited field, set before the detail screen starts so it
				// still holds the tapped course when control returns.
				selectedCourse = course;
				startActivityForResult(
						new Intent(getActivity(), MyCourseAvailable.class).putExtra("course", course),0);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
    }
    
	@Override
	public void onResume() {
		super.onResume();
		loadCourses();
	}
	
	//加载可用课程
	private void loadCourses(){
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("sessionid", App.getAccount(context).getSessionid());
		paramsMap.put("uid", App.getAccount(context).getUid());
		paramsMap.put("pagesize", "100");
		paramsMap.put("pagecurrent", "1");
		requestWithId("https://api2.app-host.example/Api/mycourse.ashx", paramsMap, 0);
	}
	
	@Override
	protected void onJsonResponse(JSONObject response, int methodId) {
		JSONArray dataArray;
		switch (methodId) {
		case 0:
			dataArray=response.optJSONArray("val");
			// Any missing level, such as no val array or no first element, yields null, so the
			// parsing loop is skipped.
			dataArray=dataArray!=null && dataArray.optJSONObject(0)!=null ? dataArray.optJSONObject(0).optJSONArray("data") : null;
			if (dataArray!=null) {
				int length = dataArray.length();
				JSONObject jsonObject;
				Course course;
				// Cleared only when a data array arrived; if the reply lacks it, the previous
				// courses remain and are bound again below.
				App.getAccount(context).getAvailableCourses().clear();
				for (int i = 0; i < length; i++) {
					jsonObject=dataArray.optJSONObject(i);
					course=new Course();
					course.setEndTime(jsonObject.optString("endtime"));
					course.setAgreementId(jsonObject.optString("agreementid"));
					course.setCurState(jsonObject.optString("curstate"));
					course.setStudyTime(jsonObject.optString("studytime"));
					// courseid is read as an int, unlike the string fields; optInt gives 0 when
					// the value is absent or not numeric.
					course.setCourseId(jsonObject.optInt("courseid"));
					course.setCourseType(jsonObject.optString("coursetype"));
					course.setRemainderTime(jsonObject.optString("remaindertime"));
					course.setCourseName(jsonObject.optString("coursename"));
					course.setIsvideo(jsonObject.optString("isvideo"));
					course.setId(jsonObject.optString("id"));
					course.setIsyearsquestion(jsonObject.optString("isyearsquestion"));
					App.getAccount(context).getAvailableCourses().add(course);
				}
			}
			
			if (App.getAccount(context).getAvailableCourses().size()>0) {
				// A new adapter is built on every reply over the account's list itself, so the
				// rows reflect what was just stored.
				adapter=new CourseAdapter(context, App.getAccount(context).getAvailableCourses());
				courseList.setAdapter(adapter);
			} else {
				// A null adapter lets the empty view set in initViews appear.
				adapter=null;
				courseList.setAdapter(null);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
