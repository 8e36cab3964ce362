/*
 * Lists the user's study history for one course page by page and, on a tap, loads the chosen paper
 * and opens either a question screen or a report screen. The "state" argument set by newInstance
 * drives both halves: it is sent with each history request, and when it equals 1 a tap opens the
 * report screen instead of the question screen. Loading starts the first time the fragment becomes
 * visible; onRefresh then restarts at page 1 and onLoadMore asks for the next page, both adding to
 * the histories list the adapter wraps. A tap stores the chosen unit and the parsed paper on the
 * App instance before starting the activity.
 */
package cn.selvenor.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import util.HttpUtil;
import util.LogUtil2;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.StudyHistory;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.domain.Unit;
import cn.selvenor.question.BaseQuestionFragment;
import cn.selvenor.question.QuestionAct;
import cn.selvenor.question.ReportAct;
import cn.selvenor.questionnew.QuestionActNew;
import cn.selvenor.questionnew.ReportActNew;
import cn.selvenor.view.xlist.XListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyHistoryFragment extends BaseQuestionFragment implements XListView.XListViewListener {
    private XListView listView;
    private List<StudyHistory> histories = new ArrayList<>();
    private HistoryAdapter adapter;
    /**
     * 1-based page index sent as pageindex; reset to 1 by onRefresh and raised by one in
     * onLoadMore.
     */
    private int page;
    private Unit unit;
    private TestPaper paper;
    /**
     * Defaults to "2" and is overwritten with the tapped item's type before the paper request,
     * which sends it as type and passes it on to the opened activity.
     */
    private String learnType = "2";
    /**
     * Set once the first visible call has started a load, so later visibility changes do not
     * reload.
     */
    private boolean loaded;


    /**
     * Each instance gets its own state in the arguments, which the framework keeps when it
     * recreates the fragment.
     */
    public static StudyHistoryFragment newInstance(int state) {
        StudyHistoryFragment fragment = new StudyHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("state", state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only the first time the fragment is shown to the user; onRefresh also clears any
        // old rows before the request.
        if (!loaded && isVisibleToUser) {
            loaded = true;
            onRefresh();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil2.logInfo("StudyHistoryFragment", "onCreate " + getArguments().getInt("state", -1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_study_history, null);
        listView = (XListView) root.findViewById(R.id.list);
        adapter = new HistoryAdapter(getActivity(), histories);
        listView.setAdapter(adapter);
        listView.setEmptyView(root.findViewById(R.id.history_none_img));
        // Load-more stays off until a reply shows that the server holds more rows than are listed.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final StudyHistory selected = (StudyHistory) parent.getItemAtPosition(position);
                // The item's type replaces learnType so the request and the opened screen use the
                // same learning type.
                learnType = selected.getType();
                unit = new Unit();
                unit.setUnitid(selected.getUnitid());
                unit.setTitle(selected.getTitle());
                // The unit built from the tapped row is stored on the App instance before the
                // request is sent.
                App.getInstance().unit = unit;
                final HashMap<String, String> params = new HashMap<>();
                params.put("sessionid", App.getAccount(context).getSessionid());
                params.put("uid", App.getAccount(context).getUid());
                params.put("paperid", selected.getPaperid());
                params.put("courseid", String.valueOf(App.getInstance().course.getCourseId()));
                params.put("type", learnType);
                params.put("unitid", String.valueOf(unit.getUnitid()));
                params.put("videosource", "aly");
                // MainAct.initialized picks the endpoint, the paper parser and the pair of
                // screens: the TestPaperNew path with QuestionActNew or ReportActNew, or the
                // TestPaper path with QuestionAct or ReportAct.
                if (MainAct.initialized) {
                    HttpUtil.postString("https://api.courses.example/App/loadpaper/loadrecordpaper.ashx", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jobj = new JSONObject(response);
                                // A 40051 errcode triggers the session-expired handling, but
                                // parsing still goes on below.
                                if (40051 == jobj.optInt("errcode"))
                                    handleSessionExpired(App.getAccount(context).getSessionid());
                                // The parsed paper is stored on App.getInstance().testPaperNew
                                // even when it then proves to hold no questions.
                                final TestPaperNew paperNew = App.getInstance().testPaperNew = TestPaperNew.parse(jobj);
                                if (paperNew != null && paperNew.getQuestionList().size() > 0) {
                                    // State 1, also the default when absent, opens the report with
                                    // the paper id; any other state opens the question screen with
                                    // isAnalysisMode false.
                                    boolean q = StudyHistoryFragment.this.getArguments().getInt("state", 1) != 1;
                                    final Intent intent = new Intent();
                                    if (q) {
                                        intent.setClass(context, QuestionActNew.class);
                                        intent.putExtra("isAnalysisMode", false);
                                    } else {
                                        intent.setClass(context, ReportActNew.class);
                                        intent.putExtra("reportPaperId", paperNew.getPaperid());
                                    }
                                    intent.putExtra("learnType", learnType);
                                    startActivity(intent);
                                } else {
                                    showAlert("当前章节暂无试题");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // JSON parse failures are posted to the fragment's handler as
                                // message 1000 carrying the unknown_json text.
                                handler.obtainMessage(1000, getString(R.string.unknown_json)).sendToTarget();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network errors on the paper request only print a stack trace;
                            // nothing is shown to the user.
                            error.printStackTrace();
                        }
                    });
                } else {
                    HttpUtil.postString("https://api.courses.example/App/loadinitbylid_v2.ashx", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jobj = new JSONObject(response);
                                if (40051 == jobj.optInt("errcode"))
                                    handleSessionExpired(App.getAccount(context).getSessionid());

                                // The parsed paper is stored on App.getInstance().testPaper before
                                // its question count is checked.
                                paper = App.getInstance().testPaper = TestPaper.parse(jobj);
                                if (paper.getQuestionList().size() > 0) {
                                    boolean q = StudyHistoryFragment.this.getArguments().getInt("state", 1) != 1;
                                    final Intent intent = new Intent();
                                    if (q) {
                                        intent.setClass(context, QuestionAct.class);
                                    } else {
                                        intent.setClass(context, ReportAct.class);
                                    }
                                    intent.putExtra("learnType", learnType);
                                    // App.getInstance().enabled is true only when the question
                                    // screen is opened, that is, when state is not 1; the screen
                                    // is started with request code 0.
                                    App.getInstance().enabled = q;
                                    startActivityForResult(intent, 0);
                                } else {
                                    showAlert("当前章节暂无试题");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.obtainMessage(1000, getString(R.string.unknown_json)).sendToTarget();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    });
                }
            }
        });
        LogUtil2.logInfo("StudyHistoryFragment", "onCreateView " + getArguments().getInt("state", -1));
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // Page 1 is the first page; clearing and notifying here empties the view at once, before
        // the reply arrives.
        page = 1;
        histories.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadHistory();
    }

    @Override
    public void onLoadMore() {
        // Raised before the request, so the next page is asked for; a failed request still leaves
        // page raised.
        page++;
        loadHistory();
    }

    private void loadHistory() {
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(getActivity()).getSessionid());
        params.put("uid", App.getAccount(getActivity()).getUid());
        params.put("courseid", "" + App.getInstance().course.getCourseId());
        // Falls back to 2 here while the tap path falls back to 1; newInstance always sets the
        // value.
        params.put("state", "" + getArguments().getInt("state", 2));
        params.put("pageindex", "" + page);
        params.put("pagesize", "10");
        HttpUtil.postString("https://api.courses.example/App/studyhistory.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both spinners are stopped before parsing, so they end even when the reply fails
                // to parse.
                listView.stopRefresh();
                listView.stopLoadMore();
                try {
                    JSONObject jobj = new JSONObject(response);
                    int errcode = jobj.optInt("errcode");
                    String errmsg = jobj.optString("errmsg");

                    if (errcode == 0) {
                        int count = jobj.optInt("count");
                        JSONArray array = jobj.optJSONArray("val");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                // Gson maps each element onto the StudyHistory fields whose names
                                // match its JSON keys.
                                StudyHistory history = new Gson().fromJson(array.optJSONObject(i).toString(), StudyHistory.class);
                                histories.add(history);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // With count 25 and 10 rows per page, 10 then 20 rows are listed, so
                        // load-more stays on; after the third page 25 is not above 25, so it turns
                        // off.
                        listView.setPullLoadEnable(count > histories.size());
                    } else if (40051 == errcode) {
                        handleSessionExpired(App.getAccount(context).getSessionid());
                    } else {
                        ((BaseActivity) getActivity()).showToast(errmsg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ((BaseActivity) getActivity()).showToast(R.string.unknown_json);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((BaseActivity) getActivity()).showToast(TextUtils.isEmpty(e.getMessage()) ? getString(R.string.unknown_error) : e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops both spinners on a network error too, so a failed pull does not leave them
                // running.
                listView.stopRefresh();
                listView.stopLoadMore();
                error.printStackTrace();
                ((BaseActivity) getActivity()).showToast(TextUtils.isEmpty(error.getMessage()) ? getString(R.string.unknown_error) : error.getMessage());
            }
        });
    }

    public class HistoryAdapter extends ArrayAdapter<StudyHistory> {

        public HistoryAdapter(FragmentActivity context, List<StudyHistory> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryHolder holder;
            // A recycled row already carries its HistoryHolder as its tag, so the views are looked
            // up only when a row is first inflated.
            if (convertView == null) {
                holder = new HistoryHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_study_history, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.lbl_title);
                holder.createTimeView = (TextView) convertView.findViewById(R.id.lbl_createtime);
                convertView.setTag(holder);
            } else {
                holder = (HistoryHolder) convertView.getTag();
            }
            StudyHistory history = getItem(position);
            holder.titleView.setText(history.getTitle());
            // Prefixed with a creation-time label; the value is shown exactly as the server sent
            // it.
            holder.createTimeView.setText("创建时间：" + history.getCreatetime());
            return convertView;
        }

        /**
         * Holds one row's title and creation-time views so getView can rebind them without
         * searching the layout.
         */
        class HistoryHolder {
            public TextView titleView;
            public TextView createTimeView;
        }


    }
}
