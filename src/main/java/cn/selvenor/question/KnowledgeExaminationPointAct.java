/*
 * Lists the examination points of one node and lets the user toggle each point's mastered state or
 * open its detail page. The list arrives in the intent as a JSON string and is parsed with Gson;
 * the course comes from the shared App instance. Tapping a row starts KnowledgePointContentAct
 * with request code 1. Its result updates that row's sign and is then forwarded to this screen's
 * caller. Mastery toggles are posted by the adapter, and each success adjusts markCount and sets
 * RESULT_OK with the count and node id, so the caller receives the net tally.
 */
package cn.selvenor.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.ExaminationPoint;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleHomeFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/************************************
 * 考点列表
 *************************************/
public class KnowledgeExaminationPointAct extends BaseActivity {


    private Course course;

    private String nodeId;

    /**
     * Backing list for the adapter; loadExtras replaces it with the parsed list before initViews
     * builds the adapter, so that order in onCreate matters.
     */
    private List<ExaminationPoint> points = new ArrayList<ExaminationPoint>();
    private ListView listView;
    private ExaminationPointAdapter adapter;

    private  String learnType;
    private String  title;
    private String pointCode;
    private ExaminationPoint selectedPoint;
    /**
     * 考点图标控件
     */
    private View trueIcon;
    private  View falseIcon;
    /**
     * Net number of points marked mastered while this screen is open: +1 for each successful
     * change from unmastered to mastered and -1 for the reverse, so mastering one point and then
     * unmarking it returns the count to 0.
     */
    private int markCount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.addActivity(this);

        loadExtras(getIntent());
        initViews();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the code used when opening a point's detail page; any other result
        // code leaves the list untouched.
        if (resultCode == RESULT_OK && requestCode == 1) {
            //处理返回数据
            String mastervalue = data.getStringExtra("mastervalue");
            String kpid = data.getStringExtra("kpid");
            // The matching row is found by kpid rather than by position, and only its sign is
            // replaced with the returned mastervalue; the loop stops at the first match.
            int count = listView.getAdapter().getCount();

            for (int i = 0; i < count; i++) {
                //这里进行更新数据处理,回到列表时候数据处理
                ExaminationPoint point = (ExaminationPoint) listView.getAdapter().getItem(i);
                if (point.getKpid().equals(kpid)) {
                    point.setSign(mastervalue);
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    break;
                }
            }
            // The detail page's data is passed upward with this screen's count and nodeid added,
            // and a "pos" extra closes this screen as well, handing that result straight to the
            // caller.
            setResult(resultCode, data.putExtra("count", markCount).putExtra("nodeid", nodeId));
            if (data.hasExtra("pos")){
                finish();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    private void loadExtras(Intent intent) {
        if (intent != null) {
            String list1 = intent.getStringExtra("ExaminationPoinlist");
            Gson gson = new Gson();
            Type listType = new TypeToken<List<ExaminationPoint>>() {
            }.getType();
            // The TypeToken keeps the element type at run time, so each JSON entry is rebuilt as
            // an ExaminationPoint rather than a generic map.
            points = (List<ExaminationPoint>) (!(gson instanceof Gson) ? gson.fromJson(list1, listType)
                    : NBSGsonInstrumentation.fromJson(gson, list1, listType));

            title = intent.getStringExtra("title");
            pointCode = intent.getStringExtra("point");
            nodeId = intent.getStringExtra("nodeid");
            learnType = intent.getStringExtra("learnType");

            course = App.getInstance().course;

        }
    }

    private void initViews() {
        setContentView(R.layout.activity_select_knowledge_unit);

        // The title fragment shows the point code, but only when the title extra is non-empty and
        // not the literal text "null".
        if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {

            TitleHomeFragment title_fragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
            title_fragment.setTitleText(pointCode);

        }
        listView = (ListView) findViewById(R.id.list_unit);

        adapter = new ExaminationPointAdapter(context, R.layout.item_select_unit, points);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(arg1, position, this);
                // The tapped item is kept in selectedPoint, and its intro, content, description,
                // kpid, study count and sign travel as extras, so the detail page needs no lookup
                // of its own.
                selectedPoint = (ExaminationPoint)parent.getItemAtPosition(position);
                Intent intent = new Intent(context, KnowledgePointContentAct.class);
                intent.putExtra("intro", selectedPoint.getIntro());
                intent.putExtra("content", selectedPoint.getContent());
                intent.putExtra("title", selectedPoint.getDesc());
                intent.putExtra("kpid", selectedPoint.getKpid());
                intent.putExtra("learningtimes", selectedPoint.getLearningtimes());
                intent.putExtra("sign", selectedPoint.getSign());
                // ArrayAdapter ids equal positions, so id+1 is a 1-based page number: the third
                // row sends "3", and the page total is points.size().
                intent.putExtra("currentpage", "" + (id+1));
                intent.putExtra("countpage", ""+points.size());
                intent.putExtra("nodeid",nodeId);
                intent.putExtra("learnType",learnType);
                // Request code 1 routes the detail page's result to onActivityResult above.
                KnowledgeExaminationPointAct.this.startActivityForResult(intent, 1);
                NBSEventTraceEngine.onItemClickExit();
            }
        });

    }

    /**
     * 考点列表适配器
     */
    public class ExaminationPointAdapter extends ArrayAdapter<ExaminationPoint> {
        int itemLayout;

        public ExaminationPointAdapter(Context context, int resource, List<ExaminationPoint> objects) {
            super(context, resource, objects);
            this.itemLayout = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder recycling: the child views are looked up once per inflated row and
            // reused through the tag on later bindings.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_knowledgeexepoint, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.knowledgeExe_lbl_title);
                holder.learnCountView = (TextView) convertView.findViewById(R.id.lblExe_test);
                holder.signView = (TextView) convertView.findViewById(R.id.lblExe_hlod);
                holder.falseView = (ImageView) convertView.findViewById(R.id.itemExe_false);
                holder.trueView = (ImageView) convertView.findViewById(R.id.itemExe_true);
                convertView.setTag(holder);
                trueIcon = holder.trueView;
                falseIcon = holder.falseView;

            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            // Both icons are reset before the mastery branch because a recycled row may still show
            // the previous item's state.
            holder.trueView.setVisibility(View.VISIBLE);
            holder.falseView.setVisibility(View.INVISIBLE);
            final ExaminationPoint item = getItem(position);
            final  String kpid = item.getKpid();
            holder.titleView.setText(item.getDesc().trim());

            /**
             * 掌握图标逻辑控制
             * 字段master 值为0和为空的未掌握
             * 其余值为已掌握
             */
            if (item.getMaster().equals("0") || item.getMaster().equals(""))  {
                holder.trueView.setVisibility(View.INVISIBLE);
                holder.falseView.setVisibility(View.VISIBLE);
                // Only the icon that is visible gets a new listener. The listener captures this
                // row's item and kpid, so rebinding a recycled row points its taps at the new
                // item.
                holder.falseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        // 未掌握-->掌握
                        markKnowledgePoint(kpid, "1", "1",item);
                        NBSEventTraceEngine.onClickEventExit();
                    }
                });
            }else {

                holder.trueView.setVisibility(View.VISIBLE);
                holder.falseView.setVisibility(View.INVISIBLE);
                holder.trueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        // 掌握-->未掌握
                        markKnowledgePoint(kpid, "1", "0",item);
                        NBSEventTraceEngine.onClickEventExit();

                    }
                });

            }
            // Sign code 0 clears the label, and codes 1, 2 and 3 show the key, difficult and
            // not-understood labels; any other code leaves the text as it was.
            holder.learnCountView.setText("已学习" + item.getLearningtimes() + "次");
            if(item.getSign().equals("0")) {

                holder.signView.setText("");
            }
            if(item.getSign().equals("1")) {

                holder.signView.setText("标记为\"重点\"");
            }
            if(item.getSign().equals("2")) {

                holder.signView.setText("标记为\"难点\"");
            }
            if(item.getSign().equals("3")) {

                holder.signView.setText("标记为\"不懂\"");
            }

            return convertView;
        }

        /**
         * 提交考点的掌握标记
         */
        public void markKnowledgePoint(String kpid, String type, final String typevalue, final ExaminationPoint item) {
            // Both calls in getView pass type "1". A typevalue of "1" marks the point mastered and
            // "0" unmarks it, and the same value later decides how the local item changes.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("uid", App.getAccount(context).getUid());
            params.put("courseid", String.valueOf(course.getCourseId()));
            params.put("type", type);
            params.put("typevalue", typevalue);
            params.put("kpid", kpid);
            params.put("nodeid", nodeId);
            HttpUtil.postString("https://localapi.quizapp.example/App/showknowpoint/markknowpoint_v2.ashx", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject obj = NBSJSONObjectInstrumentation.init(response);
                        // optInt yields 0 when errcode is absent, so a body without it counts as
                        // success; any other code changes nothing and shows nothing.
                        int code = obj.optInt("errcode");
                        if (code == 0) {
                            // The state before the change is read first, so markCount moves only
                            // on a real transition; marking an already mastered item as mastered
                            // again leaves the count unchanged.
                            boolean wasMastered = !(item.getMaster().equals("0") || item.getMaster().equals(""));
                            if (typevalue.equals("0")){
                                if (wasMastered) markCount--;
                                item.setMaster("0");
                            }else {
                                if (!wasMastered) markCount++;
                                showToast("已掌握");
                                item.setMaster("1");
                            }
                            // The result is reset after each success so that leaving by back still
                            // reports the latest tally; for example, two points mastered and one
                            // unmarked gives count 1.
                            Intent intent= new Intent();
                            intent.putExtra("count",markCount);
                            intent.putExtra("nodeid",nodeId);
                            setResult(RESULT_OK,intent);
                            // Redraws the rows so each icon follows the item's new master value.
                            notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON lands here; request failures go to the
                        // error listener below instead.
                        showToast("标记失败");
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               error.printStackTrace();
               showToast("标记失败");
            }
        });
        }


        class ViewHolder {
            TextView titleView;
            TextView learnCountView;
            TextView signView;
            ImageView falseView;
            ImageView trueView;
        }
    }
}
