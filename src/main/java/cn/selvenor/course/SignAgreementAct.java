/*
 * Shows the guarantee agreement for each course passed in the intent, collects the buyer's contact
 * details and sends the signing to the server. parseIntent must run first, because it fills
 * courseData and courseList and sizes the checkbox and label arrays. buildCourseList then fills
 * those arrays while adding one row per course, a select-all row and the submit button. The course
 * checkboxes and the select-all box keep each other in step, and submit runs only while the
 * select-all box is checked. Tapping a course label fetches that course's agreement HTML, fills
 * its placeholders from the form and the course, and opens it in ViewAgreementAct.
 */
package cn.selvenor.course;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.HttpUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.account.ViewAgreementAct;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TextEditAct;
import cn.selvenor.view.BaseDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签订协议
 */
public class SignAgreementAct extends BaseActivity implements View.OnClickListener {
    /**
     * From the "isSingleBuy" extra. After a successful signing, true only closes this screen;
     * false returns to MainAct and clears the other activities.
     */
    private boolean singleBuy;
    private EditText nameInput, mobileInput, zipInput, emailInput, idCardInput;
    private View addressLayout;
    private TextView addressLabel;
    private Button button_tijiao;
    // 录入的信息
    private String linkman = "", idCard = "", mobile = "", address = "", zip = "", email = "";
    // 课程信息
    private String courseType = "", courseName = "", price = "", studyTime = "", project = "";

    /**
     * Written on each pass of the buildCourseList loop, so after that loop it holds the last
     * course parsed. The row labels fall back to it when their own course is null.
     */
    private JSONObject currentCourse;
    private JSONObject courseData;
    private JSONArray courseList;

    private CheckBox selectCheckBox;
    /**
     * checkBoxs and lableS are sized to the course count in parseIntent and filled by index in
     * buildCourseList. allAgreementsChecked and the select-all box read checkBoxs.
     */
    private CheckBox[] checkBoxs;
    private TextView[] lableS;
    private ViewGroup list_Lin;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        parseIntent(getIntent());
        initViews();
    }

    /**
     * Expects the "jsonObject" extra to hold a JSON object whose "courselist" value is a JSON
     * array string. Any parse failure is only printed, which leaves courseData, courseList and the
     * arrays null.
     */
    private void parseIntent(Intent data) {
        singleBuy = data.getBooleanExtra("isSingleBuy", false);
        try {
            courseData = NBSJSONObjectInstrumentation.init(data.getStringExtra("jsonObject"));
            courseList = NBSJSONArrayInstrumentation.init(courseData.optString("courselist"));
            checkBoxs = new CheckBox[courseList.length()];
            lableS = new TextView[courseList.length()];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads courseData, so parseIntent has to run before this.
     */
    private void initViews() {
        setContentView(R.layout.activity_sign_agreement);
        nameInput = (EditText) findViewById(R.id.txt_name);
        mobileInput = (EditText) findViewById(R.id.txt_mobile);
        // The mobile field can take focus only when courseData has no mobile value.
        mobileInput.setFocusable(TextUtils.isEmpty(courseData.optString("mobile")));
        mobileInput.setFocusableInTouchMode(TextUtils.isEmpty(courseData.optString("mobile")));
        emailInput = (EditText) findViewById(R.id.txt_emails);
        zipInput = (EditText) findViewById(R.id.txt_zip);
        addressLabel = (TextView) findViewById(R.id.lbl_address);
        addressLabel.setText(courseData.optString("address"));
        addressLayout = findViewById(R.id.lyt_address);
        idCardInput = (EditText) findViewById(R.id.txt_idcard);

        // Must come before the submit listener is attached below, because buildCourseList creates
        // button_tijiao and selectCheckBox.
        buildCourseList(courseList);
        // A prefilled name, mobile or ID card locks that field, so the user can only type values
        // the course data lacks.
        String linkman = courseData.optString("linkman");
        if (!TextUtils.isEmpty(linkman))
            nameInput.setEnabled(false);
        nameInput.setText(linkman);
        String mobile = courseData.optString("mobile");
        if (!TextUtils.isEmpty(mobile))
            mobileInput.setEnabled(false);
        mobileInput.setText(mobile);
        zipInput.setText(courseData.optString("zip"));
        String email = courseData.optString("email");
        emailInput.setText(email);
        addressLayout.setOnClickListener(this);

        String idcard = courseData.optString("idcard");
        if (!TextUtils.isEmpty(idcard))
            idCardInput.setEnabled(false);
        idCardInput.setText(idcard);
        button_tijiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // selectCheckBox is checked only when every course checkbox is checked, so this
                // lets submit run only after all agreements are ticked.
                if (selectCheckBox.isChecked()) {
                    //判断是否是全部勾选
                    submit();
                } else {
                    showToast("为了保障您的权益，请完成协议签署");
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.lyt_address:
                // Request code 0 is the one onActivityResult checks to take back the edited
                // address.
                Intent intent = new Intent(context, TextEditAct.class);
                intent.putExtra("title", "编辑地址");
                intent.putExtra("content", addressLabel.getText().toString());
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Checks the fields in this order: name present, mobile present, mobile format, then ID card.
     * The first failure shows its message and stops. For example, an empty name reports only the
     * name, even if the mobile is also empty.
     */
    private void submit() {

        linkman = nameInput.getText().toString();
        idCard = idCardInput.getText().toString();
        mobile = mobileInput.getText().toString();
        address = addressLabel.getText().toString();
        zip = zipInput.getText().toString();
        email = emailInput.getText().toString();
        if (TextUtils.isEmpty(linkman)) {
            showToast("请输入姓名");
        } else if (TextUtils.isEmpty(mobile)) {
            showToast("请输入手机号");
        } else if (!StringUtils.isPhoneNumber(mobile)) {
            showToast("手机号不符合规则");
        } else if (idCardInput.isEnabled() && (TextUtils.isEmpty(idCard)
                || idCard.length() != 18)) {
            showToast("请输入正确的身份证号");
        } else {

            HashMap<String, String> params = new HashMap<>();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("uid", App.getAccount(context).getUid());
            params.put("linkman", linkman);
            params.put("idcard", idCard);
            params.put("mobile", mobile);
            params.put("address", address);
            params.put("email", email);
            params.put("zip", zip);
            String url = "https://api2.studyapp.example/Api/signxieyi.ashx";
            // orderguid takes precedence over supplementid. Only supplementid switches to the
            // supplement endpoint. With neither key, the default endpoint gets no order
            // identifier.
            if (courseData.has("orderguid")) {
                params.put("orderguid", courseData.optString("orderguid"));
            } else if (courseData.has("supplementid")) {
                params.put("supplementid", courseData.optString("supplementid"));
                url = "https://localapi2.studyapp.example/Api/supplement_v2.ashx";
            }
            requestData(url, params);
        }
    }

    @Override
    protected void onJsonResponse(JSONObject response, int 	i) {
        super.onJsonResponse(response, i);
        setResult(RESULT_OK);
        showDialog("协议签署成功", new BaseDialog.OnDialogButtonClickListener() {
            @Override
            public void onButtonClick(int which, View view) {
                if (singleBuy) {
                    finish();
                } else {
                    Intent intent = new Intent(context, MainAct.class);
                    startActivity(intent);
                    finish();
                    // This activity registered itself with App.addActivity in onCreate.
                    App.finishAllActivities();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null or empty "content" keeps the previous address text.
        if (requestCode == 0 && resultCode == RESULT_OK && data !=null) {
            String address = data.getStringExtra("content");
            if (!TextUtils.isEmpty(address))
                addressLabel.setText(address);
        }
    }


    /**
     * Adds the course rows, then the select-all row, then the submit button to list_Lin, in that
     * order. The checkBoxs and lableS arrays must already have at least data.length() slots.
     */
    private void buildCourseList(JSONArray data) {

        list_Lin = (ViewGroup) findViewById(R.id.list_Lin);
        //循环课程录入协议签署列表
        View childs;
        LinearLayout.LayoutParams childsParams;
        CheckBox ch;
        TextView agreement;
        Context context = SignAgreementAct.this;
        for (int i = 0; i < data.length(); i++) {
            String courseName ="";
            String id = "";
            // If a course's JSON is malformed, the exception is only printed. The id and name stay
            // empty, and currentCourse keeps the previous row's object, or null on the first row.
            try {
                currentCourse = data.getJSONObject(i);
                id = currentCourse.getString("courseid");
                courseName = currentCourse.getString("coursename");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 当前行对应的课程
            final JSONObject course = currentCourse;
            //列表
            childs = new LinearLayout(context);
            childsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout) childs).setOrientation(LinearLayout.HORIZONTAL);
            childsParams.gravity = Gravity.CENTER_HORIZONTAL;

            // Only the first row gets a top margin, 10 pixels, so the later rows sit flush under
            // it. All rows get left 13 and right 10.
            if (i == 0) {
                childsParams.setMargins(13, 10, 10, 0);
            } else {
                childsParams.setMargins(13, 0, 10, 0);
            }
            View.inflate(context, R.layout.activity_sign_agreement_child, ((LinearLayout) childs));
            //checkBox
            ch = (CheckBox) ((LinearLayout) childs).findViewById(R.id.checkBox_agreement);
            // Checked before the listener is attached, so no change callback fires here. That
            // matters because selectCheckBox does not exist until after this loop.
            ch.setChecked(true);
            checkBoxs[i] = ch;
            //选择事件
            checkBoxs[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking any course clears the select-all box. Checking one sets the
                    // select-all box only if every box is now checked. With three courses and one
                    // unchecked, re-checking it makes allAgreementsChecked true and ticks
                    // select-all.
                    if (isChecked) {
                        if (allAgreementsChecked()) {
                            selectCheckBox.setChecked(true);
                        }
                    } else {
                        selectCheckBox.setChecked(false);
                    }
                }
            });

            agreement = (TextView) ((LinearLayout) childs).findViewById(R.id.lbl_agreement);
            // The course id travels in the tag and is read back as the courseid for loadAgreement.
            agreement.setTag(id);
            agreement.setText(courseName + "保过协议");
            agreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    // Copies the course details into fields before the request, because
                    // loadAgreement's response reads them to fill the placeholders.
                    JSONObject selected = course != null ? course : currentCourse;
                    courseType = selected.optString("banxing");
                    SignAgreementAct.this.courseName = selected.optString("coursename");
                    price = selected.optString("price");
                    studyTime = selected.optString("studytime");
                    project = selected.optString("project");
                    loadAgreement(v.getTag().toString());
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
            lableS[i] = agreement;
            list_Lin.addView(childs, childsParams);
        }
        // 全选子试图部分
        childs = new LinearLayout(context);
        childsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ((LinearLayout) childs).setOrientation(LinearLayout.HORIZONTAL);
        childsParams.gravity = Gravity.CENTER_HORIZONTAL;
        childsParams.setMargins(13, 0, 10, 5);
        // Reuses the course row layout. The checkbox text is cleared, and the label is made
        // INVISIBLE, so it keeps its space without showing.
        View.inflate(context, R.layout.activity_sign_agreement_child, ((LinearLayout) childs));
        //checkBox
        selectCheckBox = (CheckBox) ((LinearLayout) childs).findViewById(R.id.checkBox_agreement);

        selectCheckBox.setText("");
        selectCheckBox.setChecked(true);
        // Uses a click listener, so isChecked already holds the toggled state when the loop runs.
        // Each setChecked below also fires that row's change listener. On check-all, the last box
        // to turn checked makes allAgreementsChecked true.
        selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                for (int i = 0; i < checkBoxs.length; i++) {
                    if (selectCheckBox.isChecked()) {
                        checkBoxs[i].setChecked(true);
                    } else {
                        checkBoxs[i].setChecked(false);
                    }
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        agreement = (TextView) ((LinearLayout) childs).findViewById(R.id.lbl_agreement);
        agreement.setVisibility(View.INVISIBLE);
        agreement.setText("   全选");
        list_Lin.addView(childs, childsParams);
        // 提交按钮
        button_tijiao = new Button(context);

        childsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        childsParams.gravity = Gravity.CENTER;
        childsParams.setMargins(20, 30, 20, 50);
        button_tijiao.setLayoutParams(childsParams);
        button_tijiao.setText("提交");
        button_tijiao.setBackgroundColor(Color.parseColor("#0081ee"));
        button_tijiao.setTextColor(Color.WHITE);
        button_tijiao.setTextSize(16);

        list_Lin.addView(button_tijiao);
    }

    // 判断是否全部被选中
    private boolean allAgreementsChecked() {
        boolean temp = false;
        for (CheckBox ch : checkBoxs) {
            if (!ch.isChecked()) {
                return temp;
            }
        }
        temp = true;
        return temp;
    }

    /**
     * Requests the agreement as HTML for courseId, with courseType taken from the last tapped
     * label.
     */
    private void loadAgreement(String courseId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("courseid", courseId);
        map.put("coursetype", courseType);
        map.put("datatype", "html");

        HttpUtil.postString("https://api2.studyapp.example/Api/getagreement.ashx", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = NBSJSONObjectInstrumentation.init(response);
                    int code = obj.optInt("errcode");
                    String msg = obj.optString("errmsg");
                    if (code == 0) {
                        String agreement = obj.optString("agreement");
                        if (!TextUtils.isEmpty(agreement)) {
                            // Re-reads the form here, so the agreement shows what is typed now,
                            // including edits not yet submitted.
                            linkman = nameInput.getText().toString();
                            idCard = idCardInput.getText().toString();
                            mobile = mobileInput.getText().toString();
                            address = addressLabel.getText().toString();
                            zip = zipInput.getText().toString();
                            email = emailInput.getText().toString();
                            agreement = StringUtils.replaceAllWith(agreement, "{IDCard}", idCard);
                            agreement = StringUtils.replaceAllWith(agreement, "{Tel}", mobile);
                            agreement = StringUtils.replaceAllWith(agreement, "{Address}", address);
                            agreement = StringUtils.replaceAllWith(agreement, "{Zip}", zip);
                            agreement = StringUtils.replaceAllWith(agreement, "{Email}", email);
                            agreement = StringUtils.replaceAllWith(agreement, "{CourseTime}", studyTime);
                            agreement = StringUtils.replaceAllWith(agreement, "{Organizers}", project);
                            agreement = StringUtils.replaceAllWith(agreement, "{CourseTitle}", courseName);
                            agreement = StringUtils.replaceAllWith(agreement, "{Model}", courseType);
                            // The sign time is the moment the response arrives, in the
                            // yyyy-MM-dd:HH:mm:ss pattern.
                            agreement = StringUtils.replaceAllWith(agreement, "{AddTime}", StringUtils.formatCurrentDate("yyyy-MM-dd:HH:mm:ss"));
                            agreement = StringUtils.replaceAllWith(agreement, "{Price}", price);
                            agreement = StringUtils.replaceAllWith(agreement, "{LinkMan}", linkman);
                            // If errcode is 0 but the agreement text is empty, nothing opens and
                            // no message is shown.
                            Intent intent = new Intent(context, ViewAgreementAct.class);
                            intent.putExtra("agreement", agreement);
                            startActivity(intent);
                        }
                    } else
                        showToast(msg);
                    dismissLoading();
                } catch (JSONException e) {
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
}
