/*
 * Shows a form for re-studying a course. The course from the intent and the signed-in account's
 * name, phone and ID number fill read-only views, while the user picks an exam area through
 * SelectProvince, picks a next exam time from a server list, and types an exam account and
 * password. onClick dispatches the area, time and submit taps; the time fetch and the submission
 * both go through requestData with request codes 2 and 3, and onJsonResponse routes each reply by
 * that code. Fetched times are kept in availableTimes and offered in a bottom dialog that writes
 * the chosen value into nextTimeView.
 */
package cn.selvenor.pc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.RestudyCourse;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.util.SizeBar.SelectProvince;
import cn.selvenor.view.BaseDialog.OnDialogButtonClickListener;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitRestudyInfo extends BaseActivity implements OnClickListener {

     private Course course;
     private TextView courseNameView;
     private TextView nameView;
     private TextView telView;
     private TextView idCardView;
     private TextView lastTimeView;
     private TextView addressView;
     private TextView nextTimeView;
     private TextView bottomView;
     private EditText accountEdit;
     private EditText pwdEdit;
     private Button submitButton;
     private RestudyCourse restudyCourse;

     private ArrayList<String> availableTimes;

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.act_submit_restudy_info);
          initViews();
     }

     private void initViews() {
          // The launching intent must carry a serializable Course under "course", because its
          // name, end time, id and type are read below and in every request.
          course = (Course) getIntent().getSerializableExtra("course");
          restudyCourse = (RestudyCourse) getIntent().getSerializableExtra("restudycourse");
          
          courseNameView = (TextView) findViewById(R.id.act_submit_restudy_info_coursename);
          nameView = (TextView) findViewById(R.id.act_submit_restudy_info_name);
          telView = (TextView) findViewById(R.id.act_submit_restudy_info_tel);
          idCardView = (TextView) findViewById(R.id.act_submit_restudy_info_idnumber);
          lastTimeView = (TextView) findViewById(R.id.act_submit_restudy_info_lasttime);
          addressView = (TextView) findViewById(R.id.act_submit_restudy_info_adress);
          nextTimeView = (TextView) findViewById(R.id.act_submit_restudy_info_nexttime);
          bottomView = (TextView) findViewById(R.id.act_submit_restudy_info_bottom);
          accountEdit = (EditText) findViewById(R.id.act_submit_restudy_info_account);
          pwdEdit = (EditText) findViewById(R.id.act_submit_restudy_info_pwd);
          submitButton = (Button) findViewById(R.id.act_submit_restudy_info_btn);

          courseNameView.setText(course.getCourseName());

          // Each required profile field is copied from the account. If a field is empty, a dialog
          // asks the user to complete their profile, and its button finishes this screen. Each
          // empty field raises its own dialog.
          if (!TextUtils.isEmpty(App.getAccount(this).getUsername())) {
               nameView.setText(App.getAccount(this).getUsername());
          } else {
               //没有填姓名
               showDialog("您的个人信息中尚未填写姓名，请去完善个人信息", new OnDialogButtonClickListener() {

                    @Override
                    public void onButtonClick(int which, View button) {
                         finish();
                    }
               });
          }
          
          if (!TextUtils.isEmpty(App.getAccount(this).getTel())) {
               telView.setText(App.getAccount(this).getTel());
          } else {
               //没有填手机号码
               showDialog("您的个人信息中尚未填写手机号码，请去完善个人信息", new OnDialogButtonClickListener() {

                    @Override
                    public void onButtonClick(int which, View button) {
                         finish();
                    }
               });
          }
          
          if (!TextUtils.isEmpty(App.getAccount(this).getIdCard())) {
               idCardView.setText(App.getAccount(this).getIdCard());
          } else {
               //没有填身份证号码
               showDialog("您的个人信息中尚未填写身份证号码，请去完善个人信息", new OnDialogButtonClickListener() {

                    @Override
                    public void onButtonClick(int which, View button) {
                         finish();
                    }
               });
          }
          
          // The course end time is shown as the last exam time and is sent unchanged as
          // lastexamtime on submit.
          lastTimeView.setText(course.getEndTime());

          // The HTML renders a red asterisk, which is the marker for required fields.
          bottomView.setText(Html.fromHtml("提示：<font color='red'>*</font>为必填项"));

          accountEdit.setHintTextColor(getResources().getColor(R.color.lbl_blue));
          pwdEdit.setHintTextColor(getResources().getColor(R.color.lbl_blue));

          // Only these three views react to clicks; the other fields are either fixed text or
          // edited directly.
          addressView.setOnClickListener(this);
          nextTimeView.setOnClickListener(this);
          submitButton.setOnClickListener(this);
     }

     @Override
     public void onClick(View v) {
          // The enter and exit tracing calls wrap the switch, so every branch passes through both.
          NBSEventTraceEngine.onClickEventEnter(v, this);
          switch (v.getId()) {
          case R.id.act_submit_restudy_info_adress:
               // Request code 1 is matched in onActivityResult, which reads the chosen area from
               // the "adress" extra.
               startActivityForResult(new Intent(this, SelectProvince.class), 1);
               break;
          case R.id.act_submit_restudy_info_nexttime:
               // The time list is fetched again on every tap; the dialog is built only after the
               // reply reaches onJsonResponse.
               fetchExamTimes();
               break;
          case R.id.act_submit_restudy_info_btn:// 提交
               submitInfo();
               break;
          }
          NBSEventTraceEngine.onClickEventExit();
     }

     private void submitInfo() {

          // Only name, phone and ID number are checked here; area, next time, exam account and
          // password are sent even when empty.
          if (!TextUtils.isEmpty(nameView.getText().toString()) && !TextUtils.isEmpty(telView.getText().toString())
                    && !TextUtils.isEmpty(idCardView.getText().toString())) {

               // Values are read back from the views, so the request carries exactly what is
               // displayed, including the profile fields copied in initViews.
               HashMap<String, String> submitMap = new HashMap<String, String>();
               submitMap.put("sessionid", App.getAccount(context).getSessionid());
               submitMap.put("uid", App.getAccount(context).getUid());
               submitMap.put("linkman", nameView.getText().toString());
               submitMap.put("courseid", String.valueOf(course.getCourseId()));
               submitMap.put("idcard", idCardView.getText().toString());
               submitMap.put("tel", telView.getText().toString());
               submitMap.put("lastexamtime", lastTimeView.getText().toString());
               submitMap.put("examarea", addressView.getText().toString());
               submitMap.put("ksac", accountEdit.getText().toString());
               submitMap.put("ksacpassword", pwdEdit.getText().toString());
               submitMap.put("nextexamtime", nextTimeView.getText().toString());
               submitMap.put("coursetype", course.getCourseType());

               // Request code 3 marks this as the submission, so onJsonResponse shows the server's
               // errmsg.
               requestData("https://localapi2.courseapp.example/api/submitrestudy.ashx", submitMap, 3);
          }else{
               showToast("必填项不能为空!");
          }
     }

     private void fetchExamTimes() {
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("sessionid", App.getAccount(context).getSessionid());
          map.put("uid", App.getAccount(context).getUid());
          map.put("courseid", String.valueOf(course.getCourseId()));

          // Request code 2 makes onJsonResponse parse the reply's list into availableTimes and
          // open the time dialog.
          requestData("https://api.courseapp.example/App/getkqlist.ashx", map, 2);
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          switch (requestCode) {
          case 1:
               // If the pick is cancelled, no data or an empty "adress" comes back, and the
               // previous area text stays in place.
               if (data != null && !TextUtils.isEmpty(data.getStringExtra("adress"))) {
                    addressView.setText(data.getStringExtra("adress"));
               }
               break;
          }
     }

     private Dialog createTimeDialog() {
          final Dialog timeDialog = new Dialog(this);
          View inflate = LayoutInflater.from(this).inflate(R.layout.act_submit_restudy_info_nexttime, null);
          Window window = timeDialog.getWindow();
          // The dialog is anchored to the bottom, spans the full width at content height and has
          // no decor padding, so it appears as a bottom panel.
          window.setGravity(Gravity.BOTTOM);
          // requestWindowFeature has to run before content is set, and setContentView is only
          // called at the end of this method.
          timeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          window.getDecorView().setPadding(0, 0, 0, 0);
          LayoutParams lp = window.getAttributes();
          lp.width = LayoutParams.MATCH_PARENT;
          lp.height = LayoutParams.WRAP_CONTENT;
          window.setAttributes(lp);

          Button sureBtn = (Button) inflate.findViewById(R.id.act_submit_restudy_info_nexttime_btn);
          sureBtn.setOnClickListener(new OnClickListener() {

               @Override
               public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    if (timeDialog != null && timeDialog.isShowing()) {
                         timeDialog.dismiss();
                    }
                    NBSEventTraceEngine.onClickEventExit();
               }
          });
          
          ListView listView = (ListView) inflate.findViewById(R.id.act_submit_restudy_info_nexttime_listview);
          // With no fetched times, the method returns null instead of a dialog; the caller checks
          // for null and shows nothing.
          if (availableTimes == null || availableTimes.size() == 0) return null;
          listView.setAdapter(new RestudyTimeAdapter(this, 0, availableTimes));
          
          listView.setOnItemClickListener(new OnItemClickListener() {
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NBSEventTraceEngine.onItemClickEnter(view, position, this);
                    // The adapter's items are the raw time strings, so the tapped item goes
                    // straight into nextTimeView and is later sent as nextexamtime.
                    String time = (String) parent.getItemAtPosition(position);
                    nextTimeView.setText(time);
                    if (timeDialog != null && timeDialog.isShowing()) {
                         timeDialog.dismiss();
                    }
                    NBSEventTraceEngine.onItemClickExit();
               }
          });

          timeDialog.setContentView(inflate);

          return timeDialog;

     }

     @Override
     protected void onJsonResponse(JSONObject json, int requestType) {
          switch (requestType) {
          case 2:
               // 获取考期列表成功
               JSONArray listArray = json.optJSONArray("list");
               // A new list replaces the one from any earlier fetch, so repeated taps do not pile
               // up duplicate times.
               availableTimes = new ArrayList<String>();
               for (int i = 0; i < listArray.length(); i++) {
                    JSONObject itemObject = listArray.optJSONObject(i);
                    // optString yields an empty string for a missing "starttime", so such an entry
                    // still becomes a blank row.
                    availableTimes.add(itemObject.optString("starttime"));
               }
               // 考期列表为空时不弹出
               Dialog timeDialog = createTimeDialog();
               if (timeDialog != null) {
                    timeDialog.show();
               }
               break;
          case 3:

               // 提交完成
               showDialog(json.optString("errmsg"), new OnDialogButtonClickListener() {

                    @Override
                    public void onButtonClick(int which, View button) {
                         setResult(RESULT_OK);
                         finish();
                    }
               });
               break;
          }
     }

     /**
      * Resource 0 is passed because getView inflates its own row layout. Rows are recycled through
      * a TimeViewHolder kept as the view tag.
      */
     private class RestudyTimeAdapter extends ArrayAdapter<String> {

          public RestudyTimeAdapter(Context context, int resource, List<String> objects) {
               super(context, resource, objects);
          }

          @Override
          public View getView(int position, View convertView, ViewGroup parent) {

               TimeViewHolder viewHolder;
               if (convertView == null) {
                    viewHolder = new TimeViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(
                              R.layout.act_submit_restudy_info_nexttime_listviewitem, null);
                    viewHolder.timeView = (TextView) convertView
                              .findViewById(R.id.act_submit_restudy_info_nexttime_listviewitem_txt);

                    convertView.setTag(viewHolder);
               } else {
                    viewHolder = (TimeViewHolder) convertView.getTag();
               }

               viewHolder.timeView.setText(getItem(position));
               return convertView;
          }

          class TimeViewHolder {
               private TextView timeView;
          }
     }
}
