/*
 * Lists courses that can be upgraded or extended, with two tabs that reload the list using the
 * "update" or "buytime" type. Both tabs load through loadUpdateCourses with code TYPE_UPGRADE, and
 * onJsonResponse rebuilds upgradeCourses and refills the one shared adapter. On the second tab,
 * tapping a row remembers its id, name and type and fetches prices with code TYPE_ADD; the price
 * reply becomes a list of UpdateCourse entries passed to ChooseCourseTypeAct. On the first tab,
 * tapping a row passes its course id and a section string to CourseManager. Any RESULT_OK that
 * comes back closes this screen.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import util.CourseManager;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.UpdateCourse;
import cn.selvenor.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeCourseAct extends BaseActivity {

     /**
      * These are request codes passed to requestData and matched in onJsonResponse. TYPE_UPGRADE
      * covers the list loads of both tabs, and TYPE_ADD covers the price load.
      */
     private final int TYPE_UPGRADE = 1;
     private final int TYPE_ADD = 2;
     
     /**
      * Starts on the upgrade tab, matching the loadUpdateCourses(0) call in onCreate; item clicks
      * and the price reply both branch on this value.
      */
     private int selectedTabId = R.id.btnUpgrade_act_upgrade_course;
     private TextView upgradeButton,addButton;
     private ArrayList<TextView> tabButtons;
     private ListView listView;
     private CourseAdapter2 courseAdapter;
     private ArrayList<UpdateCourse> upgradeCourses,addCourses;

     /**
      * Indexed by the type argument of loadUpdateCourses and loadPrice: 0 sends "update" and 1
      * sends "buytime". Here, loadPrice is only called with 1.
      */
     final String[] typeParams = new String[]{"update", "buytime"};
     private CourseManager courseTypeDialog;
     
     private String courseId;
     private String courseName;
     private String courseType;

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.act_upgrade_course);

          initViews();
          loadUpdateCourses(0);
     }

     private void initViews() {
          findViewById(R.id.bkw_login_back).setOnClickListener(new OnClickListener() {
               public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    finish();
                    NBSEventTraceEngine.onClickEventExit();
               }
          });
          ((TextView) findViewById(R.id.tvTitle_layout_login_title)).setText(R.string.upgrade_course_str);

          listView = (ListView) findViewById(R.id.list_act_upgrade_course);
          courseAdapter = new CourseAdapter2(this, new ArrayList<UpdateCourse>());
          listView.setAdapter(courseAdapter);
          listView.setOnItemClickListener(new OnItemClickListener() {
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NBSEventTraceEngine.onItemClickEnter(view, position, this);
                    UpdateCourse course = (UpdateCourse) parent.getItemAtPosition(position);
                    if(selectedTabId==R.id.btnAdd_act_upgrade_course){
                    	 // Kept in fields because the price reply holds only price rows;
                    	 // onJsonResponse copies these values into every entry it builds.
                    	 courseId = course.getCourseid();
                         courseName = course.getCoursename();
                         courseType = course.getCoursetype();
                    	 loadPrice(1, course.getCourseid(), course.getToken());
                    }else{
                    	// A new CourseManager is made on each tap and kept in courseTypeDialog so
                    	// onDestroy can cancel its requests; only the latest one is held.
                    	courseTypeDialog = new CourseManager(UpgradeCourseAct.this);
                    	
                    	courseTypeDialog.loadCourseByCourseId(String.valueOf(course.getCourseid()), courseTypeToSections(course.getCoursetype()));
                    }
                    NBSEventTraceEngine.onItemClickExit();
               }
          });
          
          tabButtons = new ArrayList<TextView>();
          upgradeButton = (TextView) findViewById(R.id.btnUpgrade_act_upgrade_course);
          addButton = (TextView) findViewById(R.id.btnAdd_act_upgrade_course);
          tabButtons.add(upgradeButton);
          tabButtons.add(addButton);
          // Both tabs share one listener. It stores the clicked id, disables the selected tab so
          // it cannot be tapped again, moves the highlight line under it, and reloads the list
          // with type 0 or 1.
          for(int j=0;j<tabButtons.size();j++){
        	  tabButtons.get(j).setOnClickListener(new OnClickListener(){
      			@Override
      			public void onClick(View v){
      				NBSEventTraceEngine.onClickEventEnter(v, this);
      				selectedTabId = v.getId();
      				switch (selectedTabId) {	
      				case R.id.btnUpgrade_act_upgrade_course:
      					upgradeButton.setEnabled(false);
      					addButton.setEnabled(true);
      					findViewById(R.id.line_btnUpgrade_act_upgrade_course).setBackgroundColor(Color.parseColor("#900081ee"));
      					findViewById(R.id.line_btnAdd_act_upgrade_course).setBackgroundColor(getResources().getColor(R.color.color_0));
      					loadUpdateCourses(0);
      					break;
      				case R.id.btnAdd_act_upgrade_course:
      					upgradeButton.setEnabled(true);
      					addButton.setEnabled(false);
      					findViewById(R.id.line_btnUpgrade_act_upgrade_course).setBackgroundColor(getResources().getColor(R.color.color_0));
      					findViewById(R.id.line_btnAdd_act_upgrade_course).setBackgroundColor(Color.parseColor("#900081ee"));
      					loadUpdateCourses(1);
      					break;
      				}
      		        NBSEventTraceEngine.onClickEventExit();
      			}
      		});
          }
     }
     
     private String courseTypeToSections(String courseType) {
          // Maps a class type name to a comma-separated section list, where each later name drops
          // the first section of the one before. The first name gives "1,2,6,3" and the last gives
          // "3". Because equals is called on the literals, an unknown or null type returns an
          // empty string.
          String[] courseTypes = { "基础班", "标准班", "VIP班", "无忧班" };
          String sections = "";
          if (courseTypes[0].equals(courseType)) {
               sections = "1,2,6,3";
          } else if (courseTypes[1].equals(courseType)) {
               sections = "2,6,3";
          } else if (courseTypes[2].equals(courseType)) {
               sections = "6,3";
          } else if (courseTypes[3].equals(courseType)) {
               sections = "3";
          }
          return sections;
     }

     private void refreshCourseList() {
          // Clearing and refilling replaces the rows of the other tab; ArrayAdapter notifies the
          // list of each change by default.
          courseAdapter.clear();
          courseAdapter.addAll(upgradeCourses);
     }

     /**
      * 加载可升级或延期的班别
      */
     private void loadUpdateCourses(int type) {
          showLoading(false);
          
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("sessionid", App.getAccount(context).getSessionid());
          map.put("uid", App.getAccount(context).getUid());
          map.put("type", typeParams[type]);
          // Both tabs use code TYPE_UPGRADE, so reply handling does not depend on which tab asked;
          // only the type parameter differs.
          requestData("https://api2.courseapp.example/Api/getupdatecourse.ashx", map, TYPE_UPGRADE);
     }

     private void loadPrice(int type,String courseid,String token) {
          showLoading(false);

          HashMap<String, String> map = new HashMap<String, String>();
          map.put("sessionid", App.getAccount(context).getSessionid());
          map.put("uid", App.getAccount(context).getUid());
          map.put("type", typeParams[type]);
          map.put("courseid", courseid);
          map.put("token", token);
          requestData("https://api2.courseapp.example/Api/getupdateprice.ashx", map, TYPE_ADD);
     }

     @Override
     protected void onJsonResponse(JSONObject json, int requestType) {
          // The base handler runs first, and then this one branches on the request code.
          super.onJsonResponse(json, requestType);

          if (requestType == TYPE_UPGRADE) {
               //班别列表
               JSONArray listArray = json.optJSONArray("list");
               upgradeCourses = new ArrayList<UpdateCourse>();
               for (int i = 0; i < listArray.length(); i++) {
                    JSONObject itemObject = listArray.optJSONObject(i);
                    UpdateCourse updateCourse = new UpdateCourse();
                    // optString yields an empty string for any missing key, so incomplete items
                    // still produce a row.
                    updateCourse.setToken(itemObject.optString("token"));
                    updateCourse.setCourseid(itemObject.optString("courseid"));
                    updateCourse.setCoursename(itemObject.optString("coursename"));
                    updateCourse.setCoursetype(itemObject.optString("coursetype"));
                    upgradeCourses.add(updateCourse);
               }
               refreshCourseList();
          } else if(requestType == TYPE_ADD){
        	    //班别价格列表
            	JSONArray listArray = json.optJSONArray("list");
            	addCourses = new ArrayList<UpdateCourse>();
            	for (int i = 0; i < listArray.length(); i++) {
            		UpdateCourse updateCourse = new UpdateCourse();
            		JSONObject itemObject = listArray.optJSONObject(i);
            		// Course id, name and type come from the row tapped before loadPrice; each
            		// price item adds its own typeid, price and updatetitle.
            		updateCourse.setCourseid(courseId);
            		updateCourse.setCoursename(courseName);
            		updateCourse.setCoursetype(courseType);
            		updateCourse.setTypeid(itemObject.optString("typeid"));
            		updateCourse.setPrice(itemObject.optString("price"));
            		updateCourse.setUpdatetitle(itemObject.optString("updatetitle"));
            		addCourses.add(updateCourse);
            	}
            	Intent intent = new Intent(UpgradeCourseAct.this, ChooseCourseTypeAct.class);
            	Bundle bundle = new Bundle();
            	bundle.putSerializable("list", addCourses);
            	intent.putExtras(bundle);
            	// The current tab sets the "type" extra and the request code, 0 or 1.
            	// onActivityResult ignores the code and finishes on RESULT_OK either way.
            	if(selectedTabId==R.id.btnUpgrade_act_upgrade_course){
            		intent.putExtra("type", 0);
            		startActivityForResult(intent, 0);
            	}else{
            		intent.putExtra("type", 1);
            		startActivityForResult(intent, 1);
            	}
          }
     }

     @Override
     protected void onDestroy() {
        super.onDestroy();
        // courseTypeDialog is only set after a tap on the upgrade tab, so it can still be null
        // here.
        if(courseTypeDialog != null){
          courseTypeDialog.cancelRequests();
       }
     }

     @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any started activity that returns RESULT_OK closes this screen; other results leave it
		// open.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
}
