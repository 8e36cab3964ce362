/*
 * Shared base for the app's screens: onCreate picks a theme from cached text-size and night-mode
 * settings, attaches the sliding menu, tracks screen on/off and sets up the WeChat and QQ SDK
 * objects. Network calls go through requestData, which posts via HttpUtil with a ResponseListener.
 * That listener reads errcode and either hands success to handleResponse and then onJsonResponse,
 * or posts message 1000 to handler, which turns the error text into a dialog. Subclasses override
 * onJsonResponse, onRequestError, onNetworkError and onHandleMessage as hooks, and onDestroy
 * cancels pending requests and closes the loading dialog.
 */
package cn.selvenor.main;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import slidingmenu.SlidingActivity;

import util.CourseManager;
import util.HttpUtil;
import util.LogUtil2;

import cn.selvenor.App;
import cn.selvenor.AppKeys;
import cn.selvenor.R;
import cn.selvenor.account.LoginAct;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Vip;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.BaseDialog.OnDialogButtonClickListener;
import cn.selvenor.view.DialogBuilder;
import cn.selvenor.view.LoadingDialog;

import com.alibaba.sdk.android.man.MANPageHitHelper;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BaseActivity extends SlidingActivity {
    /**
     * Set to this in onCreate; dialogs, preferences and the handler all use it, so they need
     * onCreate to have run first.
     */
    protected Context context;
    /**
     * Simple name of the concrete subclass, set in onCreate; the handler compares it with
     * SplashAct and it tags log lines.
     */
    public String className;
    /**
     * Static, so one WeChat API object is shared by every screen; initSdks creates it only while
     * it is null.
     */
    public static IWXAPI wxApi;
    /**
     * Static QQ instance, created on the first initSdks and fed activity results in
     * onActivityResult.
     */
    public static Tencent tencent;
    /**
     * Cached text-size setting: per the branches in onCreate, 1 is small, 3 is big and anything
     * else is normal. It is static so it outlives one activity, and while it stays 0 the
     * preferences are reread on each onCreate.
     */
    public static int textSize;
    /**
     * Cached night-mode setting; 0 and 1 pick a day theme, any other value a night theme.
     */
    public static int inNight;

    /**
     * Every ResponseListener made by requestData; onDestroy walks this list.
     */
    private List<ResponseListener> responseCallbacks = new ArrayList<ResponseListener>();
    /**
     * Updated by screenReceiver; isAppInForeground returns it when the app's own task is on top.
     */
    protected boolean screenOn = true;
    /**
     * Created only when the confirm button of showConfirmDialog is tapped; kept so onDestroy can
     * cancel its requests.
     */
    private CourseManager mCourseManager;
    /**
     * One reused message dialog for showDialog and showToast, created lazily.
     */
    private DialogBuilder dialog;
    private LoadingDialog loadingDialog;
    /**
     * Registered once per action in onCreate; any action other than SCREEN_ON, here SCREEN_OFF,
     * sets screenOn false.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = "android.intent.action.SCREEN_ON".equals(intent.getAction());
        }
    };
    /**
     * Runs on the main thread. what 1000 carries the server's errmsg in obj and errcode in arg1
     * from ResponseListener; every other what goes to onHandleMessage for subclasses.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 接口返回的错误信息
                case 1000:
                    // True only when the stored autologin string is exactly "1"; a missing key
                    // gives "" and so false.
                    Boolean autologin = PreferenceManager.getDefaultSharedPreferences(context).getString("autologin", "").equals("1");
                    // On the splash screen during auto-login, the dialog's button clears both
                    // saved login flags, opens LoginAct and finishes all activities.
                    if (className.equals(SplashAct.class.getSimpleName()) && autologin) {
                        showDialog(String.valueOf(msg.obj), new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int type, View v) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                // Two separate edits, each committed synchronously, so both values
                                // are written before the activities are finished.
                                sp.edit().putBoolean("login_state", false).commit();
                                sp.edit().putString("autologin", "0").commit();
                                startActivity(new Intent(context, LoginAct.class));
                                App.finishAllActivities();
                            }
                        });
                    } else if ("username不存在".equals(String.valueOf(msg.obj))) {
                        showToast("该账号不存在");
                    } else if (String.valueOf(msg.obj).equals("该号码已经被注册了，请您更换其他号码！")) {
                        showTwoButtonDialog("提示", "该号码已经被注册了，点击确定进入短信登录界面", "确定", new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int type, View v) {
                                Intent intent = new Intent(context, LoginAct.class);
                                // The alreadyRegister extra is set for LoginAct; the cancel button
                                // has no listener and only closes the dialog.
                                startActivity(intent.putExtra("alreadyRegister", true));
                            }
                        }, "取消", null);
                    } else {
                        showToast(String.valueOf(msg.obj));
                    }
                    break;
                default:
                    onHandleMessage(msg);
                    break;
            }

        }
    };


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Account data goes into the bundle so it survives process death; onRestoreInstanceState
        // puts it back.
        App.saveAccountToBundle(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        App.restoreAccountFromBundle(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each visible page is reported to the MAN page helper; onPause reports it hidden, so the
        // two calls must stay paired.
        MANPageHitHelper mANPageHitHelper = MANServiceProvider.getService().getMANPageHitHelper();
        mANPageHitHelper.pageAppear(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MANPageHitHelper mANPageHitHelper = MANServiceProvider.getService().getMANPageHitHelper();
        mANPageHitHelper.pageDisAppear(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read only while one of the cached statics is still 0; defaults are
        // textSize 2 and inNight 1. Example: stored textSize 3 and inNight 2 give
        // Default_TextSize_Big_NightModel below.
        if (textSize == 0 || inNight == 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            textSize = sharedPreferences.getInt("textSize", 2);
            inNight = sharedPreferences.getInt("inNight", 1);
        }
        // setTheme has to run before any view is inflated, which is why it sits ahead of
        // setBehindContentView.
        if (textSize == 0 || textSize == 2) {
            if (inNight == 1 || inNight == 0) {
                this.setTheme(R.style.Default_TextSize_Normal_DayModel);
            } else {
                this.setTheme(R.style.Default_TextSize_Normal_NightModel);
            }
        } else if (textSize == 1) {
            if (inNight == 1 || inNight == 0) {
                this.setTheme(R.style.Default_TextSize_Small_DayModel);
            } else {
                this.setTheme(R.style.Default_TextSize_Small_NightModel);
            }
        } else if (textSize == 3) {
            if (inNight == 1 || inNight == 0) {
                this.setTheme(R.style.Default_TextSize_Big_DayModel);
            } else {
                this.setTheme(R.style.Default_TextSize_Big_NightModel);
            }
        } else {
            if (inNight == 1 || inNight == 0) {
                this.setTheme(R.style.Default_TextSize_Normal_DayModel);
            } else {
                this.setTheme(R.style.Default_TextSize_Normal_NightModel);
            }
        }
        // Every screen gets the same left menu layout behind its content.
        setBehindContentView(R.layout.main_left_layout);
        getSlidingMenu().setTouchModeAbove(2);
        className = this.getClass().getSimpleName();
        context = this;
        // Both registrations share one receiver object, so the single unregisterReceiver in
        // onDestroy removes both.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);

        initSdks();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Overridden so the status bar colour is set after every layout is attached; subclasses
        // get it by calling setContentView with a layout id.
        super.setContentView(layoutResID);
        applyStatusBarStyle();
    }

    /**
     * The WeChat object is made once per process, but registerApp runs on every onCreate; the QQ
     * instance is made once.
     */
    public void initSdks() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, AppKeys.wxAppId);
        }
        wxApi.registerApp(AppKeys.wxAppId);

        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        }
    }

    /**
     * Reads the theme's title_bg attribute so the status bar matches the current theme's title
     * colour. From Lollipop on, translucency flags are cleared, content is laid out under the
     * system bars and the bar colour is set; older versions are left alone. Any failure, such as
     * an unresolved attribute, is only printed.
     */
    public void applyStatusBarStyle() {
        try {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.title_bg, typedValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(typedValue.resourceId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, closes the loading dialog, then cancels pending HTTP requests
        // and any CourseManager work.
        super.onDestroy();
        unregisterReceiver(screenReceiver);
        dismissLoading();
        for (ResponseListener callback : responseCallbacks) {
            HttpUtil.cancelRequests(callback.hashCode());
        }
        if (mCourseManager != null) {
            mCourseManager.cancelRequests();
            mCourseManager = null;
        }
    }


    /**
     * 显示升级对话框
     */
    public void showConfirmDialog(final int courseMode, String message, String confirmBtn, String cancelBtn) {
        // Confirm creates a fresh CourseManager for courseMode, replacing any earlier one in the
        // field; cancel only closes the dialog.
        showTwoButtonDialog(getString(R.string.app_alert), message, confirmBtn, new BaseDialog.OnDialogButtonClickListener() {

            @Override
            public void onButtonClick(int type, View v) {
                mCourseManager = new CourseManager(BaseActivity.this);
                mCourseManager.setCourseMode(courseMode);
            }
        }, cancelBtn, null);
    }

    /**
     * 显示升级对话框
     */
    public void showUpgradeDialog(final int courseMode) {
        // Default wording offers to buy the course; when HomeFragment.suppressEmptyTip is false it
        // switches to an upgrade prompt. onActivityResult sets that flag false after a RESULT_OK
        // for request 32767.
        String confirmBtn = getString(R.string.app_confirm);
        String cancelBtn = getString(R.string.app_cancel);
        String message = "您尚未购买此课程，马上购买？";
        if (!HomeFragment.suppressEmptyTip) {
            confirmBtn = "立即升级";
            cancelBtn = "下次再说";
            message = "您购买的班型没有此功能，是否立即升级？";
        }
        showConfirmDialog(courseMode, message, confirmBtn, cancelBtn);
    }

    public boolean isAppInForeground() {
        // Looks only at the top running task: if its top activity is from this package the answer
        // is screenOn, so a locked screen counts as background; any other package gives false.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        ComponentName cn = list.get(0).topActivity;
        LogUtil2.logDebug("", "pkg:" + cn.getPackageName());
        if (cn.getPackageName().equals(context.getPackageName())) {
            return screenOn;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ SDK results are forwarded first, whatever the request code; after that two request
        // codes reset HomeFragment state, and only on RESULT_OK.
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 32767) {
                HomeFragment.suppressEmptyTip = false;
            } else if (requestCode == 32766) {
                HomeFragment.userInfo = null;
            }
        }
    }


    public void showLoading(boolean cancelable) {
        showLoading("", cancelable);
    }

    protected void showLoading(String msg) {
        showLoading(msg, true);
    }

    /**
     * Does nothing once the activity is finishing. The dialog is created once and reused, an empty
     * msg leaves its earlier text in place, and cancelable is applied on every call.
     */
    public void showLoading(String msg, boolean cancelable) {
        if (!isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.createDialog(context);
            }
            if (!TextUtils.isEmpty(msg)) {
                loadingDialog.setMessage(msg);
            }
            if (loadingDialog != null) {
                loadingDialog.show();
                loadingDialog.setCancelable(cancelable);
            }
        }
    }

    public void dismissLoading() {
        // No-op when the dialog was never created or is already hidden; onDestroy and the error
        // paths rely on that.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(int strId) {
        showToast(getString(strId));
    }

    /**
     * Not a system Toast: it shows the shared one-button dialog with no button listener.
     */
    public void showToast(String message) {
        showDialog(message, null);
    }

    /**
     * Empty or null messages are dropped. Because the dialog is shared, a second call while it is
     * visible replaces its message and listener rather than opening another one.
     */
    public void showDialog(String message, OnDialogButtonClickListener listener) {
        if (!TextUtils.isEmpty(message)) {
            if (dialog == null) {
                dialog = DialogBuilder.create(context);
            }

            dialog.setMessage(message, Gravity.CENTER).setPositiveButton("确定", listener);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    public void showDialog(String title, String message, String positiveButton, OnDialogButtonClickListener mClickListener) {
        // Unlike the two-argument form, this builds a new dialog on each call, so several can
        // stack.
        DialogBuilder.create(context).setMessage(message, Gravity.CENTER).setPositiveButton(positiveButton, mClickListener).show();
    }

    public void showTwoButtonDialog(String title, String message, String positiveButton, OnDialogButtonClickListener mClickListener, String negativeButton, OnDialogButtonClickListener mClickListener2) {
        // A new two-button dialog on each call; a null listener is passed to DialogBuilder as is.
        DialogBuilder.create(context).setMessage(message, Gravity.CENTER).setPositiveButton(positiveButton, mClickListener).setNegativeButton(negativeButton, mClickListener2).show();
    }

    public void showTwoButtonDialog(String title, String message, String positiveButton, OnDialogButtonClickListener mClickListener,
                                    String negativeButton, OnDialogButtonClickListener mClickListener2, boolean cancelable) {
        DialogBuilder.create(context).setMessage(message, Gravity.CENTER).setPositiveButton(positiveButton, mClickListener)
                .setNegativeButton(negativeButton, mClickListener2).setCancelable(cancelable).show();
    }

    public void requestWithParams(String url, List<NameValuePair> params, int requestCode) {
        // Shows a non-cancelable loading dialog and forwards with showLoading true.
        showLoading(false);
        this.requestWithParams(url, params, requestCode, true);
    }

    public void requestWithParams(String url, List<NameValuePair> params, int requestCode, boolean showLoading) {
        if (showLoading) {
            showLoading(false);
        }
        // Duplicate parameter names keep the last value; a null list posts only the market field
        // that requestData adds.
        HashMap<String, String> postParams = new HashMap<String, String>();
        if (params != null) {
            for (NameValuePair param : params) {
                postParams.put(param.getName(), param.getValue());
            }
        }
        this.requestData(url, postParams, requestCode, showLoading, true);
    }

    public void requestData(String url, HashMap<String, String> postParams) {
        requestData(url, postParams, 0);
    }

    public void requestData(String url, Map<String, String> postParams, final int requestCode) {
        requestData(url, postParams, requestCode, true, true);
    }

    public void requestData(String url, Map<String, String> postParams, final int requestCode, boolean showLoading, boolean withmarket) {
        if (showLoading) {
            showLoading(false);
        }
        // Writes into the caller's map, overwriting any market value already there.
        postParams.put("market", App.channel);
        // Each listener is kept in responseCallbacks, so onDestroy cancels by the hashCode of
        // every listener.
        ResponseListener responseCallback = new ResponseListener(requestCode, withmarket);
        responseCallbacks.add(responseCallback);
        // On transport failure the error listener shows network_error, always closes loading and
        // calls onNetworkError with the same requestCode.
        HttpUtil.postString(url, postParams, responseCallback, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil2.logWarn(className, error.getMessage());
                showToast(R.string.network_error);
                dismissLoading();
                onNetworkError(requestCode);
            }
        });
    }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void onNetworkError(int requestCode) {

    }

    /**
     * Carries the requestCode back to the subclass hooks. The second constructor argument is
     * stored as showLoading and only controls the final dismissLoading.
     */
    class ResponseListener implements Response.Listener<String> {

        private int requestCode;
        private boolean showLoading;

        public ResponseListener(int requestCode, boolean showLoading) {
            this.requestCode = requestCode;
            this.showLoading = showLoading;
        }

        @Override
        public void onResponse(String response) {
            parseResponse(response);
        }

        public void parseResponse(String response) {
            try {
                JSONObject json = NBSJSONObjectInstrumentation.init(response);
                // optInt returns 0 for a missing or non-numeric errcode, so such replies take the
                // success path. Example: {"errcode":5,"errmsg":"x"} sends message 1000 with obj
                // "x" and arg1 5, then calls onRequestError.
                int errCode = json.optInt("errcode");
                String errMsg = json.optString("errmsg");
                if (errCode == 0) {
                    handleResponse(response, requestCode);
                } else if (40051 == errCode) {
                    String logId = App.getAccount(context).getSessionid();
                    isFeatureEnabled(logId);
                } else {
                    Message m = handler.obtainMessage(1000, errMsg);
                    m.arg1 = errCode;
                    m.sendToTarget();
                    dismissLoading();
                    onRequestError(requestCode);
                }
            } catch (JSONException e) {
                LogUtil2.logWarn(className, e.getMessage());
                showToast(R.string.unknown_json);
            } catch (Exception e) {
                LogUtil2.logWarn(className, e.getMessage());
                showToast(R.string.network_error);
            }
            if (showLoading) {
                dismissLoading();
            }
        }
    }

    protected void onRequestError(int requestCode) {
    }

    protected void handleResponse(String response, int requestCode) throws Exception {
        // Passes null so the two-argument onJsonResponse is used.
        handleResponse(response, requestCode, null);
    }

    public boolean isFeatureEnabled(String logId) {
        // The base answer is false.
        return false;
    }

    /**
     * 判断当前课程是否在已购买的VIP课程中
     */
    public boolean isCourseOwned(Course course) {

        // A null or empty VIP list means not owned. Each stored courseid string is parsed with
        // Integer.parseInt and compared as an int, so a non-numeric one throws.
        ArrayList<Vip> vipCourses = (ArrayList<Vip>) App.getAccount(context).getVipCourse();
        if (vipCourses == null || vipCourses.size() == 0) {
            return false;
        }
        for (int i = 0; i < vipCourses.size(); i++) {
            int courseId = Integer.parseInt(vipCourses.get(i).getCourseid());
            if (course.getCourseId() == courseId) {
                return true;
            }
        }
        return false;
    }

    protected void handleResponse(String response, int requestCode, Object o) throws Exception {
        try {
            // URL-decoding comes first, and a failure keeps the raw text; decoding also turns +
            // into a space, e.g. a%20b+c becomes a b c.
            response = URLDecoder.decode(response, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil2.logInfo(className, "response URLDecoder.decode:" + response);
        // With o null a bad JSON body is only printed; with o set the JSONException escapes to the
        // caller.
        if (o == null) {
            try {
                onJsonResponse(NBSJSONObjectInstrumentation.init(response), requestCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            onJsonResponse(NBSJSONObjectInstrumentation.init(response), requestCode, o);
        }
    }

    protected void onJsonResponse(JSONObject response, int actionCode) {
        // Forwards to the three-argument form with a null extra, so subclasses can override
        // either.
        onJsonResponse(response, actionCode, null);
    }

    /**
     * Hook; empty by default.
     */
    protected void onJsonResponse(JSONObject response, int actionCode, Object o) {
    }

    public void setFullScreen(boolean at) {
        // true adds FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, false removes both; the fullscreen
        // bit goes through the window attributes, the other through addFlags and clearFlags.
        if (at) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Receives every handler message except what 1000.
     */
    protected void onHandleMessage(Message msg) {
    }
}
