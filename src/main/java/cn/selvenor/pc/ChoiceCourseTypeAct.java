/*
 * Lists the purchasable packages of a course passed in as JSON and turns a tapped package into a
 * new order. onCreate builds the list and requests the account balance, tagged with code 4 and
 * stored into the shared Account in onJsonResponse. It then parses the course JSON, hiding some
 * packages according to the coursetype extra. A tap maps the row text back to a package of the
 * first parsed course and posts it to the buy endpoint. CourseOrderListener then opens
 * BuyCourseAct with the returned order and the selected courses.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import util.HttpUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Classes;
import cn.selvenor.domain.Course;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceCourseTypeAct extends BaseActivity {
    private ListView courseListView;
    private StringPairAdapter courseTypeAdapter;
    /**
     * Courses parsed from the exam extra; submitCourseChoice looks only at the first one, while
     * CourseOrderListener collects selections from all of them.
     */
    private ArrayList<Course> courses;
    private final int courseTypeId = 1;
    /**
     * Attribution tag given to every parsed package, and the key the chosen package is recorded
     * under.
     */
    private final String courseTypeTitle = "智能刷题";
    /**
     * Kept so onDestroy can pass its hash code to HttpUtil.cancelRequests.
     */
    private CourseOrderListener orderListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_course_type);
        // initViews must run before parseCourseList, which fills the adapter that initViews
        // creates.
        initViews();
        requestBalance();
        parseCourseList();
    }

    // 获取余额
    private void requestBalance() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
        params.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
        requestWithParams("https://api.exam-app.example/Api/mybalance.ashx", params, 4);
    }

    private void initViews() {
        TitleBackFragment tf = (TitleBackFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_title_act_course_type);

        if (tf != null) {
            tf.b(getIntent().getStringExtra("title"));
            tf.c().setVisibility(View.GONE);
        }
        courseListView = (ListView) findViewById(R.id.listView_act_course_type);
        courseListView.setEmptyView(findViewById(R.id.listView_act_course_type_empty));
        courseTypeAdapter = new StringPairAdapter(this);
        courseListView.setAdapter(courseTypeAdapter);
        courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // Rows hold the title|price strings built in parseCourseList.
                String typeTitle = courseTypeAdapter.getItem(position);
                submitCourseChoice(typeTitle);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    /**
     * Builds a one-item order from the tapped row. The row text is split on the pipe, so "A|99.0"
     * gives "A", and the first package of the first course with exactly that title is used. If no
     * title matches, no request is sent.
     */
    private void submitCourseChoice(String choice) {
        showLoading(false);
        try {
            JSONObject params = new JSONObject();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("uid", App.getAccount(context).getUid());

            double total = 0d;
            JSONArray list = new JSONArray();
            final Course course = courses.get(0);
            String[] ss = choice.split("\\|");
            Classes classes = null;
            for (int i = 0; i < course.getPackages().size(); i++) {
                if (course.getPackages().get(i).getTitle().equals(ss[0])) {
                    classes = course.getPackages().get(i);
                    break;
                }
            }
            if (classes != null) {
                // Records the chosen package on the course under courseTypeTitle before the order
                // is created.
                course.putCheckedIds(courseTypeTitle, classes);
                if (classes != null) {
                    JSONObject item = new JSONObject();
                    item.put("coursename", classes.getParent().getCourseName());
                    item.put("courseid", classes.getParent().getCourseId());
                    item.put("categoryid", classes.getParent().getCategoryid());
                    item.put("coursetype", classes.getCoursetype());
                    // Price goes out as a two-decimal string, and totalprice ends up equal to this
                    // one package's price.
                    item.put("price",
                            StringUtils.format2Decimals(Double.valueOf(classes.getPrice())));
                    item.put("studytime", classes.getXueshi());
                    total += classes.getPrice();
                    list.put(item);
                }
                params.put("totalprice", StringUtils.format2Decimals(total));
                params.put("list", list);
                // Each tap replaces orderListener, so onDestroy cancels only by the latest one.
                orderListener = new CourseOrderListener();
                HttpUtil.postJson("https://api.exam-app.example/Api/buycourse_v2.ashx", params,
                        orderListener, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissLoading();
                                error.printStackTrace();
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onJsonResponse(JSONObject json, int code) {
        switch (code) {
            case 4:
                App.getAccount(context).setBalance(json.optDouble("balance"));
                // bkgold is read as text and cut at the first dot before parsing, so "12.50"
                // becomes 12 and a missing value becomes 0. A missing balance reads as NaN through
                // optDouble.
                App.getAccount(context).setBkgold(
                        Integer.parseInt(json.optString("bkgold", "0").split("\\.")[0]));
                break;
        }
    }

    /**
     * Parses the courselist array of the exam extra into Course objects, with each package
     * parented to its course and tagged with courseTypeTitle.
     */
    private void parseCourseList() {
        String json = getIntent().getStringExtra("exam");
        String autonomyIds = getIntent().getStringExtra("coursetype");
        try {
            JSONObject jo = NBSJSONObjectInstrumentation.init(json);
            JSONArray arr = jo.optJSONArray("courselist");
            final int size = arr.length();
            courses = new ArrayList<Course>();
            for (int i = 0; i < size; i++) {
                Course c = new Course();
                JSONObject item = arr.optJSONObject(i);
                c.setCategoryid(item.optString("categoryid"));
                c.setCourseId(item.optInt("id"));
                c.setCourseName(item.optString("title"));
                JSONArray pkgs = item.optJSONArray("package");
                if (pkgs != null && pkgs.length() > 0) {
                    c.getPackages().clear();
                    for (int j = 0; j < pkgs.length(); j++) {
                        JSONObject pkg = pkgs.optJSONObject(j);
                        final Classes classes = Classes.parse(pkg);
                        classes.setAttribution(courseTypeTitle);// 设置属于哪个课程
                        classes.setParent(c);
                        // The package is added before filtering, so hidden packages stay in the
                        // course's list and reachable by title lookup; only the row is skipped.
                        c.getPackages().add(classes);
                        // 过滤包
                        if (TextUtils.isEmpty(autonomyIds)
                                && (classes.getTitle().equals("基础班")
                                || classes.getTitle().equals("标准班")
                                || classes.getTitle().equals("VIP班")
                                || classes.getTitle().equals("无忧班")
                                || classes.getTitle().equals("尊享班"))) {
                            // Fewer titles are hidden as the id list grows: empty hides five, "3"
                            // four, "6,3" three, "2,6,3" two, "1,2,6,3" one. Any other value shows
                            // every package.
                            continue;
                        } else if (TextUtils.equals("3", autonomyIds)
                                && (classes.getTitle().equals("基础班")
                                || classes.getTitle().equals("标准班")
                                || classes.getTitle().equals("VIP班") || classes.getTitle()
                                .equals("无忧班"))) {
                            continue;
                        } else if (TextUtils.equals("6,3", autonomyIds)
                                && (classes.getTitle().equals("基础班")
                                || classes.getTitle().equals("标准班") || classes.getTitle()
                                .equals("VIP班"))) {
                            continue;
                        } else if (TextUtils.equals("2,6,3", autonomyIds)
                                && (classes.getTitle().equals("基础班") || classes.getTitle()
                                .equals("标准班"))) {
                            continue;
                        } else if (TextUtils.equals("1,2,6,3", autonomyIds)
                                && classes.getTitle().equals("基础班")) {
                            continue;
                        }
                        // Row text joins title and price with a pipe, the separator
                        // submitCourseChoice splits on.
                        String price = String
                                .format("%s|%s", classes.getTitle(), classes.getPrice());
                        courseTypeAdapter.add(price);
                    }
                    c.getCoursePackages();
                }
                courses.add(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only if an order was ever requested, passing the order listener's hash code to
        // HttpUtil.cancelRequests.
        if (orderListener != null) {
            HttpUtil.cancelRequests(orderListener.hashCode());
        }
    }

    /**
     * Handles the buy reply. errcode 0 opens BuyCourseAct with the order guid, id and price plus
     * the selected courses of every parsed course, under request code 1; otherwise errmsg is
     * shown.
     */
    private class CourseOrderListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            handleOrderResponse(response);
        }

        public void handleOrderResponse(JSONObject response) {
            // Loading is dismissed before either branch runs.
            dismissLoading();
            int errcode = response.optInt("errcode");
            String errmsg = response.optString("errmsg");
            if (errcode == 0) {
                String orderGuid = response.optString("orderguid");
                String orderId = response.optString("orderid");
                double orderPrice = response.optDouble("orderprice");

                Intent i = new Intent(context, BuyCourseAct.class);
                i.putExtra("orderguid", orderGuid);
                i.putExtra("orderid", orderId);
                i.putExtra("orderprice", orderPrice);
                ArrayList<Course> courses2 = new ArrayList<Course>();
                for (Course c : courses) {
                    courses2.addAll(c.getSelectedCourse());
                }
                i.putExtra("courses", courses2);
                startActivityForResult(i, 1);
            } else {
                showToast(errmsg);
            }
        }
    }
}
