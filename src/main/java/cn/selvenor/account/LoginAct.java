/*
 * Shows the password login screen, prefills it from saved preferences or from the launching
 * intent, and runs a chain of three requests once both fields are non-empty. The login response
 * (request code 0) saves the account and the remember-password choice, then posts message 1.
 * Message 1 requests the purchased course list, whose response posts message 2. Message 2 requests
 * the expired course list, whose response opens MainAct and closes the registered activities. An
 * SMS login screen that returns with isLogin joins the chain at message 1. Static flags on
 * LogInActivity and LeftMenuFragment mark a first launch and redirect back navigation.
 */
package cn.selvenor.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import util.CipherUtil;
import util.CourseListParser;
import util.RequestParams2;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Account;
import cn.selvenor.main.LogInActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.SmsLoginAct;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LeftMenuFragment;

import com.alibaba.sdk.android.man.MANServiceProvider;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginAct extends BaseActivity implements View.OnClickListener {
    private EditText accountInput;
    private EditText passwordInput;
    private final int loginMode = 1;
    private SharedPreferences prefs;
    /**
     * Public and static so other classes can read it; set true only during the launch that finds
     * first_run unset, and never reset here.
     */
    public static boolean firstRun = false;
    private CheckBox rememberPwdCheck;
    private TextView smsLoginView;
    /**
     * Read from the launching intent in initViews; when true, the SMS login screen opens
     * immediately.
     */
    private boolean alreadyRegister = false; //是否通过手机注册过

    private FragmentManager fragmentManager;

    private View loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        fragmentManager = getSupportFragmentManager();
        // Default preferences hold first_run, account_user, account_pwd (stored encrypted),
        // is_checked and login_state.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // 判断第一次启动
        if (prefs.getBoolean("first_run", true)) {
            LogInActivity.registerFlag = true;
            firstRun = true;
            prefs.edit().putBoolean("first_run", false).apply();
        }

        // initViews must run first, so the fields exist and loginButton is set before intent
        // extras override the preference prefill.
        initViews();
        fillFromIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only non-empty extras overwrite the fields. With registerSuccess true the login button is
     * clicked in code, so the filled user and pwd go through attemptLogin exactly as a tap would.
     */
    private void fillFromIntent(Intent data) {
        if (data == null) {
            return;
        }
        String user = data.getStringExtra("user");
        if (!TextUtils.isEmpty(user)) {
            accountInput.setText(user);
        }
        String pwd = data.getStringExtra("pwd");
        if (!TextUtils.isEmpty(pwd)) {
            passwordInput.setText(pwd);
        }
        if (data.getBooleanExtra("registerSuccess", false) && loginButton != null) {
            loginButton.performClick();
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_login);

        accountInput = (EditText) findViewById(R.id.txt_account);
        passwordInput = (EditText) findViewById(R.id.txt_password);
        rememberPwdCheck = (CheckBox) findViewById(R.id.remember_pwd);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        findViewById(R.id.tvSmsLogin_activity_login).setOnClickListener(this);
        findViewById(R.id.lbl_find_password).setOnClickListener(this);
        findViewById(R.id.tittle_bar).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.tvTitle_layout_login_title).setVisibility(View.GONE);
        //返回按钮
        findViewById(R.id.bkw_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loginRequested redirects back to LogInActivity and is cleared, so the redirect
                // happens only once; otherwise the screen just closes.
                if (LeftMenuFragment.loginRequested) {
                    startActivity(new Intent(LoginAct.this, LogInActivity.class));
                    LeftMenuFragment.loginRequested = false;
                    finish();
                } else
                    finish();
            }
        });
        //短信登录
        smsLoginView = (TextView) findViewById(R.id.tvSmsLogin_activity_login);
        smsLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SmsLoginAct.class);
                // Request code 1 is the one onActivityResult checks for the SMS login result.
                startActivityForResult(intent, 1);
            }
        });
        alreadyRegister = this.getIntent().getBooleanExtra("alreadyRegister", false);
        if (alreadyRegister) {
            smsLoginView.performClick();
        }

        // The password is kept encrypted with CipherUtil. If decryption throws, the stack trace is
        // printed and the field stays empty.
        String user = prefs.getString("account_user", "");
        accountInput.setText(user);
        String pwd = prefs.getString("account_pwd", "");
        if (!TextUtils.isEmpty(pwd)) {
            try {
                pwd = CipherUtil.decrypt(pwd, "YOUR_CIPHER_KEY");
                passwordInput.setText(pwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Defaults to true, so remember-password starts checked when nothing has been saved.
        boolean isChecked = prefs.getBoolean("is_checked", true);
        rememberPwdCheck.setChecked(isChecked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first passed on to the fragment in layoutThird_login_activity, if there
        // is one, before the SMS login result is handled here.
        Fragment frag = fragmentManager.findFragmentById(R.id.layoutThird_login_activity);
        if (frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
        // An OK result with isLogin skips password login and starts the course requests with
        // loading shown; an OK result without it just closes this screen.
        if (resultCode == RESULT_OK && requestCode == 1) {
            if (data != null && data.getBooleanExtra("isLogin", false)) {
                showLoading(false);
                handler.sendEmptyMessage(1);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // A username that differs from the saved one sets registerFlag, e.g. saved "a" and
                // typed "b"; a matching name leaves the flag as it is.
                if (!accountInput.getText().toString().equals(prefs.getString("account_user", ""))) {
                    LogInActivity.registerFlag = true;
                }
                attemptLogin();
                break;

            case R.id.tvSmsLogin_activity_login:
                startActivity(new Intent(context, RegisterEmailAct.class));
                break;
            case R.id.lbl_find_password:
                startActivity(new Intent(context, RetrievePasswordAct.class));
                break;
        }
    }

    //登录逻辑验证
    private void attemptLogin() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        // 验证登录输入框内容
        if (validateInput(account, password)) {
            requestLogin(account, password);
        }
    }

    /**
     * 判断账号、密码是否符合条件
     */
    private boolean validateInput(String account, String password) {
        // Only emptiness is checked, so whitespace-only input passes; on failure a toast is shown
        // and no request is sent.
        boolean validate = true;
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            validate = false;
            showToast("账号和密码不能为空");
        }
        return validate;
    }

    /**
     * 请求服务器，提交登录账号和密码
     */
    private void requestLogin(String account, String password) {
        // The password is encrypted before sending. Device parameters are added last, so a key
        // from buildDeviceParams with the same name would replace user or pwd.
        Map<String, String> params = new HashMap<>();
        params.put("user", account);
        params.put("pwd", CipherUtil.encrypt(password, "YOUR_CIPHER_KEY"));
        params.putAll(RequestParams2.buildDeviceParams(this));
        // Request code 0 sends the response to the login branch of onJsonResponse.
        requestData("https://api.example/Api/applogin.ashx", params, 0, true, false);
    }

    /**
     * These codes, together with 0 for login, pick the branch in onJsonResponse.
     */
    private static final int COURSE_REQUEST_CODE = 1;
    private static final int EXPIRED_COURSE_REQUEST_CODE = 2;

    /**
     * 请求服务器，获取已购课程
     */
    private void requestCourses() {
        Map<String, String> params = new HashMap<>();
        // Session id and uid come from the account saved by App.saveAccount, so this must run
        // after a login has stored one. Only the first page of up to 100 courses is requested.
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("pagesize", "100");
        params.put("pagecurrent", "1");

        requestData("https://api.example/Api/mycourse.ashx", params, COURSE_REQUEST_CODE, false, false);
    }

    /***
     * 请求服务器，获取已过期课程
     */
    private void requestExpiredCourses() {
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("pagesize", "100");
        params.put("pagecurrent", "1");

        requestData("https://api.example/Api/mycourse_expired.ashx", params, EXPIRED_COURSE_REQUEST_CODE);
    }

    @Override
    protected void onJsonResponse(JSONObject response, int requestCode) {
        super.onJsonResponse(response, requestCode);
        Gson gson;
        switch (requestCode) {

            case 0:
                gson = new Gson();
                // Gson maps the whole response object onto Account.
                Account account = gson.fromJson(response.toString(), Account.class);

                MANServiceProvider.getService().getMANAnalytics().updateUserAccount(account.getUsername(), account.getUid());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("login_state", true);
                // Must come before message 1, because requestCourses reads the account back
                // through App.getAccount.
                App.saveAccount(context, account);//记录当前登录用
                //将帐号保存在本地
                editor.putString("account_user", account.getUsername());
                // The saved copy is trimmed, unlike the password that was sent in requestLogin.
                String pwd = passwordInput.getText().toString().trim();

                if (rememberPwdCheck.isChecked()) {
                    pwd = CipherUtil.encrypt(pwd, "YOUR_CIPHER_KEY");
                    editor.putString("account_pwd", pwd);
                } else {// 如果没有勾选记住密码，则置空
                    // An empty string counts as no saved password, so initViews leaves the field
                    // blank next time.
                    editor.putString("account_pwd", "");
                }
                editor.putBoolean("is_checked", rememberPwdCheck.isChecked());
                editor.apply();
                // Message 1 leads to requestCourses through onHandleMessage.
                handler.sendEmptyMessage(1);
                break;

            case COURSE_REQUEST_CODE:
                CourseListParser.parseAvailableCourses(context, response);
                dismissLoading();
                // Message 2 leads to requestExpiredCourses, the last step of the chain.
                handler.sendEmptyMessage(2);
                break;

            case EXPIRED_COURSE_REQUEST_CODE:
                CourseListParser.parseUnAvailableCourses(context, response);
                dismissLoading();
                startActivity(new Intent(context, MainAct.class));
                // Closes the activities registered through App.addActivity, this one included,
                // after MainAct has been started.
                App.finishAllActivities();
                break;
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 1:
                requestCourses();
                break;
            case 2:
                requestExpiredCourses();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Does the same as the title-bar back button: redirect once when loginRequested is set,
        // otherwise default back handling followed by finish.
        if (LeftMenuFragment.loginRequested) {
            startActivity(new Intent(this, LogInActivity.class));
            LeftMenuFragment.loginRequested = false;
            finish();
        } else {
            super.onBackPressed();
            finish();
        }
    }
}
