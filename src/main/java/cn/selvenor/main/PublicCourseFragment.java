/*
 * Shows a pull-to-refresh list of public live courses and opens the live screen for a tapped
 * course. A swipe calls onRefresh, which runs loadCourses; that sends a request tagged with id 0,
 * and the reply comes back through onJsonResponse under the same id. onJsonResponse refills the
 * courses list in place and tells the adapter, which wraps that same list object. Each tap passes
 * the tapped PublicCourse object to PublicCourseLive as an intent extra.
 */
package cn.selvenor.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import util.DensityUtil;
import util.NetworkUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.PublicCourse;
import cn.selvenor.question.BaseQuestionFragment;
import cn.selvenor.question.PublicCourseLive;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播
 */
public class PublicCourseFragment extends BaseQuestionFragment implements SwipeRefreshLayout.OnRefreshListener{
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private CourseAdapter adapter;
    /**
     * Shared with the adapter built in onCreateView; onJsonResponse clears and refills this same
     * instance, so assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<PublicCourse> courses = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("dev","onCreateView");
        rootView = inflater.inflate(R.layout.fragment_live, null);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.main_act_live_fragment_root);
        refreshLayout.setOnRefreshListener(this);
        // Sets where the refresh spinner stops as it is pulled down: 100 dp converted to pixels
        // for the screen density, with the spinner scaled as it appears.
        refreshLayout.setProgressViewEndTarget(true, DensityUtil.dip2px(context, 100.0F));
        listView = (ListView)rootView.findViewById(R.id.lv_fragment_live);
        adapter = new CourseAdapter(getContext(),courses);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds only PublicCourse objects, so the cast holds; the object
                // itself goes into the intent, so PublicCourse must be storable as an extra
                // (Serializable or Parcelable).
                PublicCourse publicCourse = (PublicCourse)parent.getItemAtPosition(position);
                Intent intent = new Intent(context, PublicCourseLive.class);
                intent.putExtra("publicCourse", publicCourse);
                intent.putExtra("fromHomeLive", true);
                startActivity(intent);
            }
        });
        return rootView;
    }

    /**
     * Request id 0 ties this call to the case 0 branch of onJsonResponse; the params name the
     * client as the Android app and add the device's local IP address.
     */
    public void loadCourses() {
        HashMap<String,String> params = new HashMap<>();
        params.put("from", "androidapp");
        params.put("ip", NetworkUtils.getLocalIpAddress());
        sendRequest("https://api.courses.example/App/liveclass/getpubliccourselist.ashx",params,0,true,false);
    }
    @Override
    protected void onJsonResponse(JSONObject jObj, int reqId) throws Exception {
        super.onJsonResponse(jObj, reqId);
        switch (reqId){
            case 0:
                // A missing errcode reads as 0 through optInt, so it is treated as success too.
                if(jObj.optInt("errcode")==0){
                    // Clearing first makes each refresh replace the list rather than append to it.
                    courses.clear();
                    JSONArray array = jObj.optJSONArray("list");
                    if (array != null && array.length() > 0 ) {
                        int n = array.length();
                        for (int i = 0; i < n; i++) {
                            JSONObject info = array.getJSONObject(i);
                            PublicCourse course = PublicCourse.loadJson(info.toString());
                            // courses of the selected exam go to the top
                            if (null!=LeftMenuFragment.exam&&course.getCategoryid().equals(LeftMenuFragment.exam.getId())){
                                // Each match is inserted at index 0, so matches end above the rest
                                // but in reverse of their response order: matching items A then B
                                // come out as B, A.
                                courses.add(0,course);
                            }else
                            courses.add(course);
                        }
                    } else {
                        // An absent or empty list still leaves courses cleared, so the view
                        // empties and this notice is shown.
                        showAlert("暂无直播公告");
                    }
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }else{
                    showAlert(jObj.optString("errmsg"));
                }
                // Stops the spinner after both the success reply and the error-code reply.
                refreshLayout.setRefreshing(false);
                break;
        }
    }
    class CourseAdapter extends ArrayAdapter<PublicCourse>{
        public CourseAdapter(Context context, List<PublicCourse> objects) {
            super(context, 0, objects);
        }
        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CourseHolder holder;
            // A recycled row already carries its CourseHolder as its tag, so findViewById runs
            // only when a row is first inflated.
            if(convertView==null){
                holder = new CourseHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_public_course,null);
                holder.titleView = (TextView)convertView.findViewById(R.id.tv_publiccourse_title);
                holder.stateView = (TextView)convertView.findViewById(R.id.tv_publiccourse_state);
                holder.coverView = (NetworkImageView)convertView.findViewById(R.id.iv_publiccourse_cover);
                convertView.setTag(holder);
            }
            else{
                holder = (CourseHolder)convertView.getTag();
            }
            holder.titleView.setText(getItem(position).getPrompt());
            // Only states "1", "2" and "3" set the label. Any other value clears the label and
            // background.
            if (getItem(position).getState().equals("1")){
                holder.stateView.setBackgroundResource(R.drawable.chat_tvname_textview_border);
                holder.stateView.setText("直播中");
            }else if (getItem(position).getState().equals("2")){
                holder.stateView.setBackgroundResource(R.drawable.live_textview_lightgrey_border);
                holder.stateView.setText("未开始");
            }else if (getItem(position).getState().equals("3")){
                holder.stateView.setBackgroundResource(R.drawable.live_textview_grey_border);
                holder.stateView.setText("回放中");
            }else{
                holder.stateView.setBackgroundResource(0);
                holder.stateView.setText("");
            }
            // Set on every bind, recycled or not, so a reused row switches to this item's cover
            // URL through the app-wide image loader.
            holder.coverView.setImageUrl(getItem(position).getCover(), App.imageLoader);
            return convertView;
        }
    }
    /**
     * Holds the three child views of one row so getView can rebind without searching the layout
     * again.
     */
    class CourseHolder{
        TextView titleView;
        TextView stateView;
        NetworkImageView coverView;
    }


    /**
     * Called by the SwipeRefreshLayout on a pull-down; the spinner is stopped later in
     * onJsonResponse.
     */
    @Override
    public void onRefresh() {
        loadCourses();
    }
}
