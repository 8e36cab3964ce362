/*
 * Shows the details of one submitted restudy application, unpacked from the application's remark
 * text. The remark must split on "<br>" into five fields, and the fourth of these must split on a
 * full-width comma into four more. Each field has the form "label：value", and only the value is
 * shown. A wrong field count opens a dialog that finishes the screen, and any fields already
 * filled keep their values.
 */
package cn.selvenor.pc;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.RestudyCourse;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;

public class SubmitRestudyContent extends BaseActivity {

    private TextView nameView;
    private TextView telView;
    private TextView idNumberView;
    private TextView lastTimeView;
    private TextView addressView;
    private TextView accountView;
    private TextView pwdView;
    private TextView nextTimeView;
    private TextView applyTimeView;
    private TextView auditView;
    private TextView adviseView;

    private RestudyCourse restudyCourse;
    private String remark;
    /**
     * Pieces of the remark after splitting on <br>: name, ID number, phone, the comma-joined
     * group, and next time, in that order.
     */
    private String[] remarkParts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_submit_restudy_content);

        bindViews();
    }

    private void bindViews() {

        // The restudycourse extra and its remark must both be non-null, because both are used
        // without checks.
        restudyCourse = (RestudyCourse) getIntent().getSerializableExtra("restudycourse");
        remark = restudyCourse.getRemark();

        nameView = (TextView) findViewById(R.id.act_submit_restudy_content_name);
        telView = (TextView) findViewById(R.id.act_submit_restudy_content_tel);
        idNumberView = (TextView) findViewById(R.id.act_submit_restudy_content_idnumber);
        lastTimeView = (TextView) findViewById(R.id.act_submit_restudy_content_lasttime);
        addressView = (TextView) findViewById(R.id.act_submit_restudy_content_adress);
        accountView = (TextView) findViewById(R.id.act_submit_restudy_content_account);
        pwdView = (TextView) findViewById(R.id.act_submit_restudy_content_pwd);
        nextTimeView = (TextView) findViewById(R.id.act_submit_restudy_content_nexttime);
        applyTimeView = (TextView) findViewById(R.id.act_submit_restudy_content_applytime);
        auditView = (TextView) findViewById(R.id.act_submit_restudy_content_audit);
        adviseView = (TextView) findViewById(R.id.act_submit_restudy_content_advise);

        // String.split drops trailing empty pieces, so a remark ending in <br> yields fewer than
        // five parts and fails the check below.
        remarkParts = remark.split("<br>");

        if(remarkParts.length != 5) {

            showDialog("未知的数据格式", new BaseDialog.OnDialogButtonClickListener() {
                @Override
                public void onButtonClick(int which, View v) {

                    SubmitRestudyContent.this.finish();
                }
            });
            return;
        }

        // 姓名
        String[] nameParts = remarkParts[0].split("：");
        // Exactly two pieces are required. "姓名：" splits into one piece because the empty tail is
        // dropped, and a value holding a second full-width colon splits into three; both cases
        // show 未填写. Every field below follows the same rule.
        if(nameParts.length == 2) {

            nameView.setText(remarkParts[0].split("：")[1]);
        } else {

            nameView.setText("未填写");
        }

        // 身份证
        String[] idNumberParts = remarkParts[1].split("：");
        if(idNumberParts.length == 2) {

            idNumberView.setText(remarkParts[1].split("：")[1]);
        } else {

            idNumberView.setText("未填写");
        }

        // 电话
        String[] telParts = remarkParts[2].split("：");
        if(telParts.length == 2) {

            telView.setText(remarkParts[2].split("：")[1]);
        } else {

            telView.setText("未填写");
        }

        // 下次时间
        String[] nextTimeParts = remarkParts[4].split("：");
        if(nextTimeParts.length == 2) {

            nextTimeView.setText(remarkParts[4].split("：")[1]);
        } else {

            nextTimeView.setText("未填写");
        }

        // If this check fails, the name, ID, phone and next-time views are already filled, while
        // last time, address, account and password stay empty.
        String[] contentParts = remarkParts[3].split("，");
        if(contentParts.length != 4) {

            showDialog("未知的数据格式", new BaseDialog.OnDialogButtonClickListener() {
                @Override
                public void onButtonClick(int which, View v) {

                    SubmitRestudyContent.this.finish();
                }
            });
            return;
        }

        // 上次时间
        String[] lastTimeParts = contentParts[0].split("：");
        if(lastTimeParts.length == 2) {

            lastTimeView.setText(contentParts[0].split("：")[1]);
        } else {

            lastTimeView.setText("未填写");
        }

        // 地址
        String[] addressParts = contentParts[1].split("：");
        if(addressParts.length == 2) {

            // A value of 0 is treated as no address.
            if(addressParts[1].equals("0")){
                addressView.setText("未填写");
            } else {
                addressView.setText(contentParts[1].split("：")[1]);
            }
        } else {

            addressView.setText("未填写");
        }

        // 帐号
        String[] accountParts = contentParts[2].split("：");
        if(accountParts.length == 2) {

            accountView.setText(contentParts[2].split("：")[1]);
        } else {

            accountView.setText("未填写");
        }

        // 密码
        String[] pwdParts = contentParts[3].split("：");
        if(pwdParts.length == 2) {

            pwdView.setText(contentParts[3].split("：")[1]);
        } else {

            pwdView.setText("未填写");
        }

        // Application time, state and advice come straight from the object, not from the remark,
        // and the advice row is hidden when the advice is empty.
        applyTimeView.setText(restudyCourse.getAddtime());
        auditView.setText(restudyCourse.getCurstate());
        if(TextUtils.isEmpty(restudyCourse.getAdvise())) {

            findViewById(R.id.act_submit_restudy_content_adviselayout).setVisibility(View.GONE);
        } else {

            adviseView.setText(restudyCourse.getAdvise());
        }
    }
}
