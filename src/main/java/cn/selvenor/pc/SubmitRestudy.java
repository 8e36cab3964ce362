/*
 * Shows one course's study record and the state of its restudy application. From here the user can
 * sign or view the training agreement, open an existing application, or start a new one. initViews
 * reads the course and the list of applications from the intent, fills the labels, and sets
 * approved or inReview from the matching application; onClick reads those flags to block a repeat
 * submission. Agreement actions post to the server through HttpUtil with Volley listeners. A new
 * application opens SubmitRestudyInfo for a result, and an OK result closes this screen too.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.account.ViewAgreementAct;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.RestudyCourse;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.CustomToast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SubmitRestudy extends BaseActivity implements View.OnClickListener{

    private TextView courseNameView;
    private TextView courseStateView;
    private TextView endTimeView;
    private TextView productNameView;
    private TextView studyTimeView;
    private TextView remainderTimeView;
    private TextView agreementView;
    private TextView contentView;
    private TextView submitStateView;
    private TextView submitStateContentView;
    private Button submitButton;

    private Course course;
    private ArrayList<RestudyCourse> restudyCourses;
    /**
     * Becomes true once an application with this course's id is found and has a non-empty state.
     */
    private boolean hasRestudyApplication = false;
    private RestudyCourse restudyCourse;
    /**
     * inReview and approved never both hold. approved is set for the state 已通过, and inReview for
     * any other non-empty state except 拒绝. A refused application sets neither flag, so a new
     * application may be submitted.
     */
    private boolean inReview = false;
    private boolean approved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_submit_restudy);

        initViews();
    }

    private void initViews() {

        // course is used below without a null check, so that extra is required; a null or empty
        // application list simply means there is no application.
        course = (Course) getIntent().getSerializableExtra("course");
        restudyCourses = (ArrayList<RestudyCourse>)
                getIntent().getSerializableExtra("restudycourse");

        courseNameView = (TextView) findViewById(R.id.act_submit_restudy_coursename);
        courseStateView = (TextView) findViewById(R.id.act_submit_restudy_coursestate);
        endTimeView = (TextView) findViewById(R.id.act_submit_restudy_endtime);
        productNameView = (TextView) findViewById(R.id.act_submit_restudy_productname);
        studyTimeView = (TextView) findViewById(R.id.act_submit_restudy_studytime);
        remainderTimeView = (TextView) findViewById(R.id.act_submit_restudy_remaindertime);
        agreementView = (TextView) findViewById(R.id.act_submit_restudy_agreement);
        contentView = (TextView) findViewById(R.id.act_submit_restudy_content);
        contentView.setOnClickListener(this);
        submitStateView = (TextView) findViewById(R.id.act_submit_restudy_submitstate);
        submitStateContentView = (TextView) findViewById(R.id.act_submit_restudy_submitstate_content);
        submitStateContentView.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.act_submit_restudy_btn);
        submitButton.setOnClickListener(this);

        courseNameView.setText(course.getCourseName());
        courseStateView.setText(course.getCurState());
        endTimeView.setText(course.getEndTime());
        productNameView.setText(course.getCourseType());
        studyTimeView.setText(formatStudyTime(course.getStudyTime()));
        remainderTimeView.setText(formatStudyTime(course.getRemainderTime()));
        // A null or empty agreement id means the agreement is unsigned. The same test picks the
        // link text here, and onClick repeats it to choose between signing and viewing.
        agreementView.setText("培训协议：" +
                (TextUtils.isEmpty(course.getAgreementId())?"未签署":"已签署"));
        contentView.setText(TextUtils.isEmpty(course.getAgreementId())?"签署协议":"查看详情");

        // 获取重学状态
        if(restudyCourses != null && restudyCourses.size() != 0) {

            // Stops at the first application whose course id, parsed as an int, equals this
            // course's id. A non-numeric id makes parseInt throw NumberFormatException.
            for(int i = 0; i < restudyCourses.size(); i ++) {

                if(course.getCourseId() == Integer.parseInt(restudyCourses.get(i).getCourseid())) {

                    restudyCourse = restudyCourses.get(i);
                    hasRestudyApplication = true;
                    break;
                }
            }
        }

        if(hasRestudyApplication) {

            // An application with no state counts as no application: the flag is reset and the
            // link to its details is hidden.
            if(!TextUtils.isEmpty(restudyCourse.getCurstate())) {

                submitStateView.setText("申请状态：" + restudyCourse.getCurstate());
                if(TextUtils.equals("已通过", restudyCourse.getCurstate())) {

                    approved = true;
                } else if(!TextUtils.equals("拒绝", restudyCourse.getCurstate())) {

                    inReview = true;
                }
            } else {

                hasRestudyApplication = false;
                submitStateView.setText("申请状态：未申请重学");
                submitStateContentView.setVisibility(View.GONE);
            }
        } else {

            submitStateView.setText("申请状态：未申请重学");
            submitStateContentView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a count of seconds, given as text, into Chinese hour, minute and second text, leaving
     * out zero parts. 3725 gives 1小时2分5秒, 3600 gives 1小时, 3605 gives 1小时5秒, 120 gives 2分 and 45
     * gives 45秒. Null, empty, zero or negative input gives 0秒, and non-numeric text throws
     * NumberFormatException.
     */
    private String formatStudyTime(String studyTime) {

        String studyTimeStr = "0秒";
        if (studyTime == null || "".equals(studyTime)) {
            studyTimeStr = "0秒";
        } else {

            int sec = Integer.parseInt(studyTime);
            if (sec > 0 && sec < 60) {

                // Formats the raw string rather than sec, so leading zeros stay: "05" gives 05秒.
                studyTimeStr = String.format("%s秒", studyTime);
            } else if (sec >= 60 && sec < 60 * 60) {

                int min = Integer.parseInt(studyTime) / 60;
                sec = Integer.parseInt(studyTime) % 60;
                if (sec == 0) {

                    studyTimeStr = String.format("%s分", min);
                } else {

                    studyTimeStr = String.format("%s分%s秒", min, sec);
                }
            } else if (sec >= 60 * 60) {

                int hour = Integer.parseInt(studyTime) / (60 * 60);
                int min = Integer.parseInt(studyTime) % (60 * 60) / 60;
                // The total modulo 60 equals the seconds left after whole hours and minutes, so
                // 3725 gives 5.
                sec = Integer.parseInt(studyTime) % 60;
                if ((!(min == 0)) && sec == 0) {
                    studyTimeStr = String.format("%s小时%s分", hour, min);
                } else if ((!(min == 0)) && (!(sec == 0))) {
                    studyTimeStr = String.format("%s小时%s分%s秒", hour, min, sec);
                } else if (min == 0 && (!(sec == 0))) {
                    studyTimeStr = String.format("%s小时%s秒", hour, sec);
                } else if (min == 0 && sec == 0) {
                    studyTimeStr = String.format("%s小时", hour);
                }
            }
        }

        return studyTimeStr;
    }

    @Override
    public void onClick(View view) {
        NBSEventTraceEngine.onClickEventEnter(view, this);
        switch (view.getId()) {

            // Unsigned courses go through the supplement check before signing, while signed ones
            // fetch the agreement for viewing; the toast shows in both cases before any request is
            // sent.
            case R.id.act_submit_restudy_content:
                CustomToast.makeText(this, "正在获取，请稍侯", Toast.LENGTH_SHORT).show();
                if(TextUtils.isEmpty(course.getAgreementId())) { // 签署重学协议
                    checkSupplementAndSign();
                    break;
                }

                viewAgreement(String.valueOf(course.getCourseId()));
                break;

            case R.id.act_submit_restudy_submitstate_content:

                // Reachable only when an application exists, because initViews hides this link
                // otherwise.
                Intent contentIntent = new Intent(SubmitRestudy.this, SubmitRestudyContent.class);
                contentIntent.putExtra("course", course);
                contentIntent.putExtra("restudycourse", restudyCourse);
                startActivity(contentIntent);
                break;

            case R.id.act_submit_restudy_btn:

                // Each early return calls onClickEventExit itself, because returning skips the
                // call at the end of the method.
                if(approved) {

                    showDialog("温馨提示", "您的申请已通过，请勿重复提交", "确定", null);
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }

                if(inReview) {

                    showDialog("温馨提示", "您的申请正在审核，请耐心等待！", "确定", null);
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }

                // Reached when there is no application or the last one was refused, so
                // restudyCourse may be null here. onActivityResult does not check request code 0.
                Intent infoIntent = new Intent(SubmitRestudy.this, SubmitRestudyInfo.class);
                infoIntent.putExtra("course", course);
                infoIntent.putExtra("restudycourse", restudyCourse);
                startActivityForResult(infoIntent, 0);

                break;

            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private void checkSupplementAndSign() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(this).getSessionid());
        params.put("uid", App.getAccount(this).getUid());
        params.put("courseid", String.valueOf(course.getCourseId()));
        params.put("coursetype", course.getCourseType());

        HttpUtil.postString("https://api2.service.example/Api/checksupplement_v2.ashx", params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            // The body is URL-decoded as UTF-8 before JSON parsing. optInt gives 0
                            // when errcode is absent, so a reply without it counts as success.
                            // Success opens SignAgreementAct with the whole reply as text and
                            // isSingleBuy set.
                            JSONObject responseData = NBSJSONObjectInstrumentation.init(
                                    URLDecoder.decode(response, "utf-8"));
                            int errcode = responseData.optInt("errcode");
                            if (errcode == 0) {
                                Intent signIntent = new Intent(SubmitRestudy.this,
                                        SignAgreementAct.class);
                                signIntent.putExtra("jsonObject", NBSJSONObjectInstrumentation.toString(responseData));
                                signIntent.putExtra("isSingleBuy", true);
                                startActivity(signIntent);
                            } else {
                                showToast(responseData.optString("errmsg"));
                            }
                        } catch (Exception e) {
                            // Errors while decoding or parsing end here, with a generic message
                            // asking the user to retry.
                            e.printStackTrace();
                            showToast("获取失败，请稍后重试");
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                        showToast("获取失败，请稍后重试");
                    }
                });
    }

    private void viewAgreement(String courseId) {

        HashMap<String, String> params = new HashMap<String, String>();
        // Looks the agreement up by the course's agreement id, not by the courseId argument.
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("agreementid", course.getAgreementId());

        HttpUtil.postString("https://localapi2.service.example/Api/myagreement.ashx", params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject json = NBSJSONObjectInstrumentation.init(response);
                            int errcode = json.optInt("errcode");
                            String errmsg = json.optString("errmsg");
                            if (errcode == 0) {
                                // The content field is URL-encoded and is decoded before use; if
                                // it is empty, nothing is opened.
                                String href = json.optString("content");
                                href = URLDecoder.decode(href, "utf-8");
                                if (!TextUtils.isEmpty(href)) {
                                    Intent intent = new Intent(
                                            context,
                                            ViewAgreementAct.class);
                                    intent.putExtra("agreement", href);
                                    startActivity(intent);
                                }
                            } else {
                                showToast(errmsg);
                            }
                            // Closes the loading indicator on both the success path and the errmsg
                            // path.
                            dismissLoading();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        dismissLoading();
                        error.printStackTrace();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result closes this screen as well, whatever the request code, so returning OK
        // from the opened screen takes the user back past this one.
        if (resultCode == RESULT_OK) {

            finish();
        }
    }
}
