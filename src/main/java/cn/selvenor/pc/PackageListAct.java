/*
 * Runs a two-tab screen: a course and package picker (PackageSelectFragment) and an order list
 * (OrderFragment, created on the first visit to that tab). On start it loads the account balance
 * under request code 4. The confirm button collects the picker's selection, builds a JSON order
 * with the summed price, and posts it. A successful reply opens BuyCourseAct for result with the
 * order data and the selection, and its return closes this screen. Opening the order tab or
 * tapping the status text posts message 5, which hands a state value to the order fragment's
 * refreshByState.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import util.StringUtils;
import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Classes;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Packages;
import cn.selvenor.domain.PublicCourse;
import cn.selvenor.main.BaseAct;
import cn.selvenor.main.TitleBackFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  套餐列表Act
 */
public class PackageListAct extends BaseAct implements OnClickListener {
    /**
     * Matched in onActivityResult so that this screen closes once the BuyCourseAct it started
     * returns.
     */
    private final int requestCode = 0x01;

    /**
     * Filled from the launching intent's "publicCourse" extra in onCreate.
     */
    public PublicCourse publicCourse;

    private TextView totalText;
    private Button sureButton;

    /**
     * Message 5 carries the order state in obj, which is converted through String.valueOf and
     * Integer.parseInt, so both Integer and numeric-string payloads work; the message is ignored
     * while the order fragment does not exist yet.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (packageFragment != null) packageFragment.refreshByState(Integer.parseInt(String.valueOf(msg.obj)));
                    break;
            }
        }
    };
    private FragmentManager fragmentManager;
    private PackageSelectFragment courseFragment;
    private OrderFragment packageFragment;

    private View buyCourseTab;
    private View buyCourseBottom;
    private View orderTab;
    private View orderBottom;
    private TextView orderStatusText;
    /**
     * Records which order list the status text last requested: it is reset to false when the order
     * tab sends state 0, and each tap on the status text flips it.
     */
    private boolean orderFinished;

    /**
     * Kept as a field because the order reply arrives later and forwards this same selection to
     * BuyCourseAct.
     */
    private ArrayList<Object> selectedItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_package_list);
        publicCourse = (PublicCourse) getIntent().getSerializableExtra("publicCourse");
        initViews();

        // 余额
        loadBalance();
    }

    /**
     * 加载用户余额
     */
    private void loadBalance() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
        params.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
        // Request code 4 selects the matching branch of onJsonResponse.
        this.requestWithParams("https://api2.courses.example/Api/mybalance.ashx", params, 4);
    }

    protected void onJsonResponse(JSONObject obj, int reqCode) {
        switch (reqCode) {
            case 4:
                App.getAccount(context).setBalance(obj.optDouble("balance"));
                String bkgold = obj.optString("bkgold", "0");
                // Only the integer part before the first dot is parsed, so "35.00" gives 35; a
                // missing field defaults to "0".
                App.getAccount(context).setBkgold(Integer.parseInt(bkgold.split("\\.")[0]));
                break;
        }
    }

    /**
     * 初始化标题、底部栏和 fragment：PackageSelectFragment(购买课程)、OrderFragment(我的订单)
     */
    private void initViews() {
        // The title fragment may be absent from the layout, so it is null-checked before its title
        // is set and its right view hidden.
        TitleBackFragment titleBackFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_act_list_fragment);
        if (titleBackFragment != null) {
            titleBackFragment.setTitle(R.string.buy_course_str);
            titleBackFragment.getRightView().setVisibility( View.GONE );
        }


        buyCourseBottom = findViewById(R.id.act_package_bottom_buy_course);
        orderBottom = findViewById(R.id.act_package_bottom_order);
        orderStatusText = (TextView) findViewById(R.id.act_package_bottom_order_text);
        orderStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Any refresh still waiting in the queue is removed first, so only the newest
                // state reaches the fragment.
                handler.removeMessages(5);
                // With orderFinished false, a tap sends 1, shows "未完成订单 >" and sets the flag to
                // true; the next tap sends 0, shows "已完成订单 >" and sets it back to false, so the
                // label names the list the next tap will request.
                handler.obtainMessage(5, orderFinished ? 0 : 1).sendToTarget();
                orderStatusText.setText((orderFinished ? "已" : "未") + "完成订单 >");
                orderFinished = !orderFinished;
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        buyCourseTab = findViewById(R.id.act_package_buy_course);
        buyCourseTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                switchTab(false);
                // Both fragments must exist; before the order tab has ever been opened, the picker
                // added in initViews is still showing and no transaction is needed.
                if (packageFragment != null && courseFragment != null) {
                    fragmentManager.beginTransaction()
                            .hide(packageFragment)
                            .show(courseFragment)
                            .commit();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        orderTab = findViewById(R.id.act_package_order);
        orderTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                switchTab(true);
                //初始化
                if (packageFragment == null){
                    packageFragment = OrderFragment.newInstance(0);
                    fragmentManager.beginTransaction()
                            .hide(courseFragment)
                            .add(R.id.layoutContent_act_list_fragment, packageFragment)
                            .commit();
                }else if (packageFragment.isAdded()){
                    fragmentManager.beginTransaction()
                            .hide(courseFragment)
                            .show(packageFragment)
                            .commit();
                }
                // Every visit to the order tab resets the list to state 0 and resets the label and
                // flag to match, whatever was chosen before leaving the tab.
                handler.removeMessages(5);
                handler.obtainMessage(5, 0).sendToTarget();
                orderFinished = false;
                orderStatusText.setText("已完成订单 >");
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        this.totalText = (TextView) findViewById(R.id.tvTotal_act_package_list);
        this.sureButton = (Button) findViewById(R.id.btnSure_act_package_list);
        this.sureButton.setOnClickListener(this);

        // Looking the picker up by tag reuses one the fragment manager already holds, for example
        // after the activity is recreated, instead of adding a second copy.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PackageSelectFragment.class.getName());
        FragmentTransaction transaction;
        // Assigned here so that the tab listeners, which run later, have a manager to use.
        fragmentManager = getSupportFragmentManager();
        if (fragment == null) {
            this.courseFragment = new PackageSelectFragment();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.layoutContent_act_list_fragment, courseFragment, PackageSelectFragment.class.getName());
            transaction.commit();
        }else{
            courseFragment = (PackageSelectFragment) fragment;
        }
    }

    /**
     * When currentIsOrder is true, the order tab is disabled, the buy tab enabled, the order
     * underline highlighted and the order bottom bar shown; when it is false, the reverse happens.
     * The null checks make sure both fields are set once any tab switch has happened.
     */
    private void switchTab(boolean currentIsOrder) {
        orderTab.setEnabled(!currentIsOrder);
        buyCourseTab.setEnabled(currentIsOrder);
        findViewById(R.id.act_package_buy_course_line).setBackgroundColor(currentIsOrder ? getResources().getColor(R.color.color_0) : Color.parseColor("#900081ee"));
        findViewById(R.id.act_package_order_line).setBackgroundColor(currentIsOrder ? Color.parseColor("#900081ee") : getResources().getColor(R.color.color_0));
        buyCourseBottom.setVisibility(currentIsOrder ? View.GONE : View.VISIBLE);
        orderBottom.setVisibility(currentIsOrder ? View.VISIBLE : View.GONE);
        if (courseFragment == null) {
            this.courseFragment = new PackageSelectFragment();
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
    }

    public void setTotal(int total) {
        // A total of 120, for example, is shown as "￥ 120".
        totalText.setText(String.format("￥ %s", total));
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.btnSure_act_package_list: {
                submitOrder();
                break;
            }

            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    //提交订单
    private OrderListener orderListener;

    private void submitOrder() {
        // The loading indicator is dismissed in handleOrderResponse or in the error listener.
        showLoading(false);
        // Each selected entry is either a Course or a List of Packages, and the loop below depends
        // on that split.
        selectedItems = courseFragment.getSelectedCourses();

        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("sessionid", App.getAccount(this.context).getSessionid());
            requestJson.put("uid", App.getAccount(this.context).getUid());
            // Accumulates the price of every chosen class and package and is sent as totalprice.
            double totalPrice = 0;

            JSONArray list = new JSONArray();//课程套餐
            JSONArray packages = new JSONArray();//学习包

            for (Object o : selectedItems) {
                // A course adds one "list" entry for each non-null class from
                // getSelectedPackageByType; null slots are skipped and add nothing to the total.
                if (o instanceof Course) {
                    Course course = (Course) o;
                    for (Classes c : course.getSelectedPackageByType()) {
                        if (c != null) {
                            JSONObject item = new JSONObject();
                            item.put("coursename", course.getCourseName());
                            item.put("courseid", course.getCourseId());
                            item.put("categoryid", course.getCategoryid());
                            item.put("coursetype", c.getCoursetype());
                            item.put("price", StringUtils.format2Decimals(c.getPrice()));
                            item.put("studytime", c.getXueshi());
                            totalPrice += c.getPrice();
                            list.put(item);
                        }
                    }
                } else {
                    // Anything that is not a Course is cast to List<Packages>, and each package
                    // becomes an entry in the "package" array.
                    List<Packages> packageList = (List<Packages>) o;
                    for (Packages p : packageList) {
                        JSONObject item = new JSONObject();
                        item.put("title", p.getTitle());
                        item.put("id", p.getId());
                        item.put("price", StringUtils.format2Decimals(p.getPrice()));
                        totalPrice += p.getPrice();
                        packages.put(item);
                    }
                }

            }
            // For example, a class at 99.5 plus a package at 20 gives 119.5, which is formatted by
            // StringUtils.format2Decimals before sending.
            requestJson.put("totalprice", StringUtils.format2Decimals(totalPrice));

            requestJson.put("list", list);
            requestJson.put("package", packages);
            orderListener = new OrderListener();
            HttpUtil.postJson("https://api2.courses.example/Api/buycourse_v2.ashx", requestJson, orderListener, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dismissLoading();
                    volleyError.printStackTrace();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is raw and casts the reply to JSONObject, so the order endpoint's response has
     * to be a JSON object.
     */
    private class OrderListener implements com.android.volley.Response.Listener {
        @Override
        public void onResponse(Object o) {
            handleOrderResponse((JSONObject) o);
        }

        public void handleOrderResponse(JSONObject data) {
            dismissLoading();
            int errcode = data.optInt("errcode");
            String errmsg = data.optString("errmsg");
            // optInt yields 0 when errcode is absent, and 0 counts as success: the reply's guid,
            // id and price plus the stored selection go to BuyCourseAct; any other code shows
            // errmsg as a toast.
            if (errcode == 0) {
                String orderguid = data.optString("orderguid");
                String orderid = data.optString("orderid");
                double orderprice = data.optDouble("orderprice");
                Intent i = new Intent(context, BuyCourseAct.class);
                i.putExtra("courseType", 0x01);
                i.putExtra("orderguid", orderguid);
                i.putExtra("orderid", orderid);
                i.putExtra("orderprice", orderprice);
                i.putExtra("courses", selectedItems);
                // Started for result so that onActivityResult can close this screen when
                // BuyCourseAct returns.
                startActivityForResult(i, requestCode);
            } else showToast(errmsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so any result code from BuyCourseAct, including a
        // cancel, closes this screen.
        if (requestCode == PackageListAct.this.requestCode) {
            finish();
        }

    }
}
