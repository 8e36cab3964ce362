/*
 * Turns a course-list JSON reply into Course objects held on the current account.
 * parseAvailableCourses replaces the available list with the first page of results. When the
 * reported total is larger than one page of 100, it also posts one request for each remaining
 * page, and appendAvailableCourses adds each of those replies. parseUnAvailableCourses refills the
 * unavailable list from a single reply. Every method expects an object at index 0 of the "val"
 * array, because the chained optJSONArray/optJSONObject calls throw NullPointerException when that
 * object is missing.
 */
package util;

import android.content.Context;

import cn.selvenor.App;
import cn.selvenor.domain.Course;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseListParser {
	
	public static void parseAvailableCourses(final Context context, JSONObject json) {
		JSONObject mycourse = json.optJSONArray("val").optJSONObject(0);
		int total = mycourse.optInt("total");
		// The list is cleared before total is checked, so a reply with total 0 leaves the account
		// with no available courses.
		App.getAccount(context).getAvailableCourses().clear();
		if (total > 0) {
			JSONArray temp = mycourse.optJSONArray("data");
			if (temp != null) {
				JSONObject jobj = null;
				int length = temp.length();
				for (int k = 0; k < length; k++) {
					jobj = temp.optJSONObject(k);
					Course course = new Course();
					course.setEndTime(jobj.optString("endtime"));
					course.setAgreementId(jobj.optString("agreementid"));
					course.setCurState(jobj.optString("curstate"));
					course.setStudyTime(jobj.optString("studytime"));
					course.setCourseId(jobj.optInt("courseid"));
					course.setCourseType(jobj.optString("coursetype"));
					course.setRemainderTime(jobj.optString("remaindertime"));
					course.setCourseName(jobj.optString("coursename"));
					course.setIsvideo(jobj.optString("isvideo"));
					course.setIsyearsquestion(jobj.optString("isyearsquestion"));
					// Missing keys come back as an empty string from optString and as 0 from
					// optInt, so every array item still yields a Course.
					App.getAccount(context).getAvailableCourses().add(course);
				}
			}
			// This reply holds page 1; later pages are requested here. Example: total 250 requests
			// page 2 (100 < 250) and page 3 (200 < 250), then stops at page 4 because 300 is not
			// below 250.
			if (total > 100) {
				final int pagesize = 100;
				for (int page = 2; (page - 1) * pagesize < total; page++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("sessionid", App.getAccount(context).getSessionid());
				map.put("uid", App.getAccount(context).getUid());
				map.put("pagesize", String.valueOf(pagesize));
				map.put("pagecurrent", String.valueOf(page));
				// The page requests are asynchronous, so their courses are appended only when the
				// replies arrive, after this method has returned.
				HttpUtil.postString("https://api2.edu-platform.example/Api/mycourse.ashx", map, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(URLDecoder.decode(response, "utf-8"));
							if (json.optInt("errcode") == 0) {
								// A reply with a nonzero errcode, or one that fails to decode or
								// parse, is dropped with only a stack trace.
								appendAvailableCourses(context, json);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});
				}
			}
		}
	}
	
	public static void appendAvailableCourses(final Context context, JSONObject json) {
		// Uses the same per-item mapping as parseAvailableCourses but never clears the list or
		// requests more pages, so it only adds this reply's items.
		JSONObject mycourse = json.optJSONArray("val").optJSONObject(0);
		int total = mycourse.optInt("total");
		if (total > 0) {
			JSONArray temp = mycourse.optJSONArray("data");
			if (temp != null) {
				JSONObject jobj = null;
				int length = temp.length();
				for (int k = 0; k < length; k++) {
					jobj = temp.optJSONObject(k);
					Course course = new Course();
					course.setEndTime(jobj.optString("endtime"));
					course.setAgreementId(jobj.optString("agreementid"));
					course.setCurState(jobj.optString("curstate"));
					course.setStudyTime(jobj.optString("studytime"));
					course.setCourseId(jobj.optInt("courseid"));
					course.setCourseType(jobj.optString("coursetype"));
					course.setRemainderTime(jobj.optString("remaindertime"));
					course.setCourseName(jobj.optString("coursename"));
					course.setIsvideo(jobj.optString("isvideo"));
					course.setIsyearsquestion(jobj.optString("isyearsquestion"));
					App.getAccount(context).getAvailableCourses().add(course);
				}
			}
		}
	}
	
	public static void parseUnAvailableCourses(final Context context, JSONObject json) {
		JSONObject mycourse = json.optJSONArray("val").optJSONObject(0);
		// total is not read here, and the list is cleared only when a "data" array exists, so a
		// reply without one keeps the previous unavailable courses.
		JSONArray temp = mycourse.optJSONArray("data");
		if (temp != null) {
			JSONObject jobj = null;
			int length = temp.length();
			App.getAccount(context).getUnAvailableCourses().clear();
			for (int k = 0; k < length; k++) {
				jobj = temp.optJSONObject(k);
				// Unlike the available list, isvideo and isyearsquestion are not copied here.
				Course course = new Course();
				course.setEndTime(jobj.optString("endtime"));
				course.setAgreementId(jobj.optString("agreementid"));
				course.setCurState(jobj.optString("curstate"));
				course.setStudyTime(jobj.optString("studytime"));
				course.setCourseId(jobj.optInt("courseid"));
				course.setCourseType(jobj.optString("coursetype"));
				course.setRemainderTime(jobj.optString("remaindertime"));
				course.setCourseName(jobj.optString("coursename"));
				App.getAccount(context).getUnAvailableCourses().add(course);
			}
		}
	}

}
