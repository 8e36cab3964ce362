/*
 * Shows one purchased course, read from the "course" and "isFreeze" intent extras, and turns each
 * tap into a server request or a move to another screen. onCreate builds the views and at once
 * requests the renewal list, so that onJsonResponse can copy the matching course's token into
 * course; the add-time action refuses while that token is empty. Requests sent through requestData
 * come back in onJsonResponse under a request type: 0 for the list, 1 for the course catalogue, 2
 * for prices. The freeze, agreement and supplement calls handle their replies inline. Several
 * paths end by finishing the activity, handing results back through setResult and static fields.
 */
package cn.selvenor.pc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import util.CourseManager;
import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.account.ViewAgreementAct;
import cn.selvenor.course.SelectExamAct;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Exam;
import cn.selvenor.domain.UpdateCourse;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CustomToast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：可用课程
 */
public class MyCourseAvailable extends BaseActivity implements View.OnClickListener {

    private TextView courseNameView;
    private TextView courseStateView;
    private TextView endTimeView;
    private TextView courseTypeView;
    private TextView updateView;
    private TextView studyTimeView;
    private TextView freezeView;
    private TextView remainderTimeView;
    private TextView addTimeView;
    private TextView agreementView;
    private TextView contentView;
    private Button startButton;

    /**
     * Read from the intent in initViews and used by every handler. The list reply in
     * onJsonResponse may overwrite its token.
     */
    private Course course;

    /**
     * Created only when the renewal row is tapped, and kept so that onDestroy can cancel its
     * requests. Each tap replaces it, so only the latest loader is cancelled.
     */
    private CourseManager loader;

    /**
     * Request type codes given to requestData and matched in the onJsonResponse switch. They work
     * as case labels because they are final ints with constant initialisers. Code 1 is written as
     * a literal in loadCourseList and in the case label.
     */
    private final int priceRequestType = 2;
    private final int listRequestType = 0;
    /**
     * Indexed by the int argument of loadUpdateCourses and loadUpdatePrice. Both calls in this
     * class pass 1, so "buytime" is the type sent.
     */
    final String[] updateTypes = {"update", "buytime"};

    /**
     * Kept in a field so the freeze success response can dismiss the bottom dialog after the
     * server accepts.
     */
    private Dialog freezeDialog;

    /**
     * True when the caller opened a frozen course. It blocks renewal, freezing and add-time, and
     * turns the start button into an unfreeze action.
     */
    private boolean isFreeze;

    /**
     * Rebuilt on each price response and passed whole to ChooseCourseTypeAct.
     */
    private ArrayList<UpdateCourse> updateCourses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_course_available);
        initViews();
        // Starts the token lookup as soon as the screen opens. Until the reply arrives, course
        // keeps whatever token the intent carried, so an early add-time tap may still be refused.
        loadUpdateCourses(1);
    }

    private void initViews() {
        TitleBackFragment fragment = (TitleBackFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        fragment.setBackVisible(false);
        courseNameView = (TextView)findViewById(R.id.act_course_available_coursename);
        courseStateView = (TextView)findViewById(R.id.act_course_available_coursestate);
        endTimeView = (TextView)findViewById(R.id.act_course_available_endtime);
        courseTypeView = (TextView)findViewById(R.id.act_course_available_coursetype);
        updateView = (TextView)findViewById(R.id.act_course_available_update);
        updateView.setOnClickListener(this);
        studyTimeView = (TextView)findViewById(R.id.act_course_available_studytime);
        freezeView = (TextView)findViewById(R.id.act_course_available_freeze);
        freezeView.setOnClickListener(this);
        remainderTimeView = (TextView)findViewById(R.id.act_course_available_remaindertime);
        addTimeView = (TextView)findViewById(R.id.act_course_available_addtime);
        addTimeView.setOnClickListener(this);
        agreementView = (TextView)findViewById(R.id.act_course_available_agreement);
        contentView = (TextView)findViewById(R.id.act_course_available_content);
        contentView.setOnClickListener(this);
        startButton = (Button)findViewById(R.id.act_course_available_start);
        startButton.setOnClickListener(this);

        // The caller must supply a Course under "course": the setText calls at the end of this
        // method read it without a null check.
        course = (Course)getIntent().getSerializableExtra("course");
        isFreeze = getIntent().getBooleanExtra("isFreeze", false);

        // In frozen mode the title and start button change, and the three action rows are greyed
        // with an arrow icon. Their listeners stay attached, and onClick then shows a toast
        // instead of acting.
        if (isFreeze){//冻结课程
            TitleBackFragment titleBackFragment = (TitleBackFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_title);
            titleBackFragment.setTitle("冻结课程");
            startButton.setText("解冻课程");
            updateView.setTextColor(getResources().getColor(R.color.line_gray));
            Drawable drawable = getResources().getDrawable(R.drawable.select_unit_item_arrow);
            // setCompoundDrawables uses the drawable's bounds as given, so without setBounds the
            // arrow would have zero size. One drawable instance is shared by all three rows.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            updateView.setCompoundDrawables(null, null, drawable, null);
            freezeView.setTextColor(getResources().getColor(R.color.line_gray));
            freezeView.setCompoundDrawables(null, null, drawable, null);
            addTimeView.setTextColor(getResources().getColor(R.color.line_gray));
            addTimeView.setCompoundDrawables(null, null, drawable, null);
        }

        courseNameView.setText(course.getCourseName());
        courseStateView.setText(course.getCurState());
        endTimeView.setText(course.getEndTime());
        courseTypeView.setText("商品名称："+course.getCourseType());
        studyTimeView.setText("学习时间："+formatDuration(course.getStudyTime()));
        remainderTimeView.setText("剩余时间："+formatDuration(course.getRemainderTime()));
        // Whether an agreement is signed depends only on an empty or non-empty agreementId.
        // onClick uses the same test to choose between signing and viewing.
        agreementView.setText("培训协议："+(TextUtils.isEmpty(course.getAgreementId())?"未签署":"已签署"));
        contentView.setText(TextUtils.isEmpty(course.getAgreementId())?"签署协议":"查看详情");
    }

    /**
     * 时间格式化
     * @param options 秒数
     */
    private String formatDuration(String options){
        // Turns a seconds string into hours, minutes and seconds and leaves out zero parts. For
        // example "90" gives 1分30秒, "3600" gives 1小时 and "3725" gives 1小时2分5秒. Null, empty, zero
        // and negative input all keep the "0秒" default.
        String duration = "0秒";
        if (options == null || "".equals(options)){
            duration = "0秒";
        } else {
            // A string that is not a whole number makes parseInt throw NumberFormatException,
            // which this method does not catch.
            int time = Integer.parseInt(options);
            if (time > 0 && time < 60) {
                duration = String.format("%s秒", options);
            } else if (time >= 60 && time < 60*60) {
                int minute = Integer.parseInt(options)/60;
                int second = Integer.parseInt(options)%60;
                if (second == 0){
                    duration = String.format("%s分", minute);
                }else {
                    duration = String.format("%s分%s秒", minute,second);
                }
            } else if (time >= 60*60) {
                int hour = Integer.parseInt(options)/3600;
                // The remainder after whole hours is divided into minutes. For 3725: 3725 % 3600 =
                // 125, and 125 / 60 = 2.
                int minute = Integer.parseInt(options)%3600/60;
                int second = Integer.parseInt(options)%60;
                // The four branches cover every zero/non-zero mix of minutes and seconds. When
                // both are non-zero, the final else prints all three parts.
                if (minute!=0 && second==0){
                    duration = String.format("%s小时%s分", hour,minute);
                } else if(minute==0 && second!=0){
                    duration = String.format("%s小时%s秒", hour,second);
                } else if(minute==0 && second==0){
                    duration = String.format("%s小时", hour);
                } else {
                    duration = String.format("%s小时%s分%s秒", hour,minute,second);
                }
            }
        }
        return duration;
    }

    @Override
    public void onClick(View v) {
        // Enter and exit trace calls are paired, so each early return below calls onClickEventExit
        // before returning.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()){
            case R.id.act_course_available_update://续报
                if (isFreeze){//已冻结，不能续报
                    showToast("请先解冻课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                loader= new CourseManager(MyCourseAvailable.this);
                // The course's type name is turned into a comma-separated id list by
                // getCourseTypeIds. An unknown name sends an empty string.
                loader.loadCourseByCourseId(String.valueOf(course.getCourseId()),getCourseTypeIds(course.getCourseType()));
                break;
            case R.id.act_course_available_freeze://冻结课程
                if (isFreeze){//已冻结，不能冻结
                    showToast("请先解冻课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                freezeDialog = createFreezeDialog();
                freezeDialog.show();
                break;
            case R.id.act_course_available_addtime://增加学时
                if (isFreeze){//已冻结，不能增加学时
                    showToast("请先解冻课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                // An empty token means the renewal-list reply had no entry for this course id, or
                // has not arrived yet.
                if(TextUtils.isEmpty(course.getToken())){
                    showToast("该课程目前无法增加学时");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                loadUpdatePrice(1,String.valueOf(course.getCourseId()),course.getToken());
                break;
            case R.id.act_course_available_content://查看详情
                // The toast appears before either request starts, so it shows even if the request
                // later fails.
                CustomToast.makeText(MyCourseAvailable.this,"正在获取，请稍侯",0).show();;
                if (TextUtils.isEmpty(course.getAgreementId())){//未签署，签订协议
                    checkSupplement();
                }else {
                    showAgreement(String.valueOf(course.getCourseId()));
                }
                break;
            case R.id.act_course_available_start://开始学习
                if (isFreeze){//解冻课程
                    // Confirming calls the same submitFreeze used by the freeze dialog, with the
                    // same parameters. Cancelling does nothing.
                    showTwoButtonDialog("提示", "确认解冻课程么？", "确认", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int buttonId, View view) {
                            submitFreeze();
                        }
                    }, "取消", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int buttonId, View view) {
                            // 空实现
                        }
                    });
                }else {
                    // The course is stored in a static field of MyCourseFragment before the
                    // catalogue request. The reply is handled by the case 1 branch of
                    // onJsonResponse, which finishes this screen.
                    MyCourseFragment.selectedCourse = course;
                    loadCourseList(String.valueOf(course.getCourseId()));
                }
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * 冻结课程弹框
     * @return
     */
    private Dialog createFreezeDialog() {
        // Builds a dialog anchored to the bottom at full screen width, listing the remaining time.
        // The caller shows it.
        final Dialog dialog = new Dialog(this, R.style.dialog_style);

        // 布局
        View layout = LayoutInflater.from(this).inflate(R.layout.freeze_course_dialog, null);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // requestWindowFeature has to be called before content is added, which is why
        // setContentView comes last in this method.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏title栏
        // Zero decor padding stops the MATCH_PARENT width below from being inset at the screen
        // edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        TextView tv_courseTime = (TextView) layout.findViewById(R.id.freeze_course_dialog_remaindertime);
        // Html.fromHtml renders the remaining study time inside a coloured font span within the
        // sentence.
        tv_courseTime.setText(Html.fromHtml("1.剩余学习时间：<font color='#0081ee'>" + formatDuration(course.getRemainderTime()) + "</font>，可以申请课程冻结。"));
        Button btn_cancel = (Button) layout.findViewById(R.id.freeze_btn_cancel_course);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        Button btn_submitFreeze = (Button) layout.findViewById(R.id.freeze_btn_course);
        btn_submitFreeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Submitting does not close the dialog itself. handleFreezeResponse dismisses it
                // only when errcode is 0, so on failure the dialog stays open beside the error
                // toast.
                submitFreeze();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        dialog.setContentView(layout);

        return dialog;
    }

    private void submitFreeze(){
        HashMap<String , String> map = new HashMap();
        map.put("sessionid", App.getAccount(context).getSessionid());
        map.put("uid", App.getAccount(context).getUid());
        map.put("id", course.getId());
        map.put("courseid", course.getCourseId()+"");
        // The loading indicator is cleared in both the success and the error listener. In the
        // success path it is cleared before parsing, so a JSON exception cannot leave it showing.
        showLoading(false);
        HttpUtil.postString("https://localapi2.service.example/api/submitfreeze.ashx", map,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleFreezeResponse((String)response);
                    }

                    public void handleFreezeResponse(String response) {
                        try {
                            dismissLoading();
                            final JSONObject json = NBSJSONObjectInstrumentation.init(response);
                            // optInt returns 0 when errcode is missing, so a reply without that
                            // key counts as success.
                            if(0 == json.optInt("errcode")){
                                showDialog(json.optString("errmsg"), new BaseDialog.OnDialogButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int buttonId, View view) {
                                        // The activity finishes only after the user taps the
                                        // message dialog's button, not when the reply arrives.
                                        finish();
                                    }
                                });
                                // freezeDialog is null when the unfreeze came from the start
                                // button, hence the null check.
                                if (freezeDialog != null && freezeDialog.isShowing()) {
                                    freezeDialog.dismiss();
                                }
                            }else {
                                showToast(json.optString("errmsg"));
                            }
                        }catch (JSONException j){
                            j.printStackTrace();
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

    /**
     * 查看培训协议内容
     * @param courseid 商品id
     */
    private void showAgreement(String courseid) {
        // The request identifies the agreement by the course's agreementId, not by the courseid
        // parameter.
        HashMap<String , String> map = new HashMap();
        map.put("sessionid", App.getAccount(context).getSessionid());
        map.put("uid", App.getAccount(context).getUid());
        map.put("agreementid", course.getAgreementId());
        HttpUtil.postString("https://localapi2.service.example/Api/myagreement.ashx", map,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String)response);
                    }

                    public void handleResponse(String response) {
                        try {
                            final JSONObject json = NBSJSONObjectInstrumentation.init(response);
                            int errcode = json.optInt("errcode");
                            String errmsg = json.optString("errmsg");
                            if(0 == errcode){
                                // 请求数据成功，跳转页面
                                String agreement = URLDecoder.decode(json.optString("content"), "utf-8");
                                if(!TextUtils.isEmpty(agreement)){
                                    Intent intent = new Intent(context, ViewAgreementAct.class);
                                    intent.putExtra("agreement",agreement);
                                    startActivity(intent);
                                }
                            } else {
                                showToast(errmsg);
                            }
                            // Reached after either branch. If decoding or parsing throws, the
                            // catch only prints the stack trace and this call is skipped.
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

    /**
     * Asks the server whether an agreement can be signed for this course and type. On success it
     * opens SignAgreementAct with the whole reply as a JSON string plus isSingleBuy set to true.
     */
    private void checkSupplement(){
        HashMap<String , String> map = new HashMap();
        map.put("sessionid", App.getAccount(this).getSessionid());
        map.put("uid", App.getAccount(this).getUid());
        map.put("courseid", String.valueOf(course.getCourseId()));
        map.put("coursetype", course.getCourseType());
        HttpUtil.postString("https://api2.service.example/Api/checksupplement_v2.ashx", map,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String)response);
                    }

                    public void handleResponse(String response) {
                        try {
                            // Unlike showAgreement, the entire response body is URL-decoded before
                            // it is parsed as JSON.
                            final JSONObject json = NBSJSONObjectInstrumentation.init(URLDecoder.decode(response, "utf-8"));

                            if(0 == json.optInt("errcode")){
                                // 请求数据成功，跳转签署页面
                                Intent intent = new Intent(MyCourseAvailable.this,SignAgreementAct.class);
                                intent.putExtra("jsonObject",NBSJSONObjectInstrumentation.toString(json));
                                intent.putExtra("isSingleBuy",true);
                                MyCourseAvailable.this.startActivity(intent);
                            } else {
                                showToast(json.optString("errmsg"));
                            }

                        }catch (Exception e){
                            // A decoding or parsing failure and a network error both end in the
                            // same generic retry toast.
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

    /**
     * Maps one of four type names to a comma-separated id list. The first name gives "1,2,6,3" and
     * each later name drops the leading id, so the third gives "6,3". Any other value, including
     * null, returns "" because equals on a literal is false for null.
     */
    private String getCourseTypeIds(String courseType){
        String[] c = new String[] {"基础班","标准班","VIP班","无忧班"};
        String courseTypes = "";
        if(c[0].equals(courseType)){
            courseTypes = "1,2,6,3";
        }else{
            if(c[1].equals(courseType)){
                courseTypes = "2,6,3";
            }else{
                if(c[2].equals(courseType)){
                    courseTypes = "6,3";
                }else{
                    if(c[3].equals(courseType)){
                        courseTypes = "3";
                    }
                }
            }
        }

        return courseTypes;
    }

    /**
     * Sends the type chosen by index i from updateTypes. The reply returns through onJsonResponse
     * as listRequestType.
     */
    private void loadUpdateCourses(int i) {
        showLoading(false);
        HashMap<String, String> map = new HashMap();
        map.put("sessionid", App.getAccount(context).getSessionid());
        map.put("uid", App.getAccount(context).getUid());
        map.put("type", updateTypes[i]);
        requestData("https://api2.service.example/Api/getupdatecourse.ashx", map, listRequestType);
    }

    /**
     * Asks for add-time prices for one course. The token from the renewal list must be sent with
     * it, which is why onClick checks it first.
     */
    private void loadUpdatePrice(int i, String courseId, String token) {
        showLoading(false);
        HashMap<String, String> map = new HashMap();
        map.put("sessionid", App.getAccount(context).getSessionid());
        map.put("uid", App.getAccount(context).getUid());
        map.put("type", updateTypes[i]);
        map.put("courseid", courseId);
        map.put("token", token);
        requestData("https://api2.service.example/Api/getupdateprice.ashx", map, priceRequestType);
    }

    @Override
    protected void onJsonResponse(JSONObject json, int requestType) {
        // The base class handles the reply first, then the request type decides how this screen
        // uses it.
        super.onJsonResponse(json, requestType);
        switch (requestType) {
            case listRequestType:
                // Finds the entry whose courseid string equals this course's id and takes its
                // token, stopping at the first match. With no match the token stays unchanged.
                JSONArray array = json.optJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jobj = array.optJSONObject(i);
                    if (jobj.optString("courseid").equals(course.getCourseId()+"")) {
                        course.setToken(jobj.optString("token"));
                        break;
                    }
                }
                break;
            case 1:
                // Builds an Exam from the catalogue reply. Each field and each sub-entry in
                // courselist is set only when its key is present.
                Exam exame = new Exam();
                if (json.has("categoryid"))
                    exame.setId(json.optString("categoryid"));
                if (json.has("categorytitle"))
                    exame.setTitle(json.optString("categorytitle"));
                if (json.has("courselist")) {
                    JSONArray ja = json.optJSONArray("courselist");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.optJSONObject(i);
                        Exam sm = new Exam();
                        if (jo.has("id"))
                            sm.setId(jo.optString("id"));
                        if (jo.has("title")) {
                            sm.setTitle(jo.optString("title"));
                        }
                        exame.getSmallclass().add(sm);
                    }
                }
                // Saves the catalogue title in the "exameTitle" preferences file. commit writes it
                // synchronously before the activity finishes.
                SharedPreferences sp = context.getSharedPreferences("exameTitle", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("exameTitle", exame.getTitle());
                editor.commit();
                Intent intent = new Intent();
                intent.putExtra("exam", exame);
                // The result intent also goes into SelectExamAct's static resultIntent, and
                // MainAct's refresh flag is raised, before RESULT_OK is returned.
                SelectExamAct.resultIntent = intent;
                MainAct.menuRefreshPending = true;
                this.setResult(RESULT_OK, intent);
                finish();
                break;
            case priceRequestType:
                // Each price entry adds its typeid, price and updatetitle to the current course's
                // id, name and type, giving one UpdateCourse per option.
                JSONArray reList = json.optJSONArray("list");
                updateCourses = new ArrayList<>();
                for (int i = 0; i < reList.length(); i++) {
                    UpdateCourse item = new UpdateCourse();
                    JSONObject object = reList.optJSONObject(i);
                    item.setCourseid(String.valueOf(course.getCourseId()));
                    item.setCoursename(course.getCourseName());
                    item.setCoursetype(course.getCourseType());
                    item.setTypeid(object.optString("typeid"));
                    item.setPrice(object.optString("price"));
                    item.setUpdatetitle(object.optString("updatetitle"));
                    updateCourses.add(item);
                }
                Intent itx = new Intent(MyCourseAvailable.this, ChooseCourseTypeAct.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("list",updateCourses);
                itx.putExtras(bundle);
                itx.putExtra("type", 1);
                // Request code 1 makes onActivityResult finish this screen whenever
                // ChooseCourseTypeAct returns.
                startActivityForResult(itx, 1);
                break;
            default:
                break;
        }
    }

    private void loadCourseList(String courseid) {
        HashMap<String , String> map = new HashMap();
        map.put("sessionid", App.getAccount(context).getSessionid());
        map.put("uid", App.getAccount(context).getUid());
        map.put("courseid", courseid);
        requestData("https://api.service.example/App/getcourselistbycourseid.ashx", map, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1, from the price chooser, finishes whatever the result. Any other code passes the
        // data up and finishes only on RESULT_OK.
        if(requestCode == 1){
            finish();
        } else {
            if(resultCode == Activity.RESULT_OK){
                this.setResult(RESULT_OK,data);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loader is non-null only after a renewal tap. Cancelling stops its pending replies from
        // reaching this destroyed activity.
        if (loader != null) {
            loader.cancelRequests();
        }
    }
}
