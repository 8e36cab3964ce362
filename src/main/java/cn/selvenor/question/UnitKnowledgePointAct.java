/*
 * Browses e-book knowledge nodes: loadNodes posts the "ebookunitid" of an Intent, and the reply
 * either refills the node list shown by NodeAdapter or, when the unit has no nodes but has
 * content, opens UnitEbookAct with that text formatted. Clicking a node writes its id and title
 * into this activity's own Intent and calls loadNodes again, so one screen drills down level by
 * level. List and title updates go through handler25 message 0.
 */
package cn.selvenor.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Node;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitKnowledgePointAct extends BaseActivity implements View.OnClickListener {

    /**
     * Backing list of NodeAdapter; it is cleared and refilled in place so the adapter sees new
     * nodes after notifyDataSetChanged.
     */
    protected List<Node> nodes = new ArrayList<Node>();
    private NodeAdapter nodeAdapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        initViews();
        loadNodes(getIntent());
    }

    protected void initViews() {
        setContentView(R.layout.activity_unit_knowledge);
        listView = (ListView) findViewById(R.id.list_exam);
        nodeAdapter = new NodeAdapter(context, R.layout.item_select_unit, nodes);
        listView.setAdapter(nodeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                Node node = (Node) parent.getItemAtPosition(position);
                // This is the activity's own Intent, so its extras are overwritten and later reads
                // of "title" see the clicked node's title.
                Intent intent = getIntent();
                intent.putExtra("ebookunitid", node.getEbookid());
                intent.putExtra("title", node.getEbooktitle());
                loadNodes(intent);
                NBSEventTraceEngine.onItemClickExit();
            }
        });

    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Only the title bar menu button is handled, and it acts as back.
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                onBackPressed();
                break;

            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private void loadNodes(final Intent intent) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("ebookunitid", intent.getStringExtra("ebookunitid"));
        HttpUtil.postString("https://api.exam.example/app/getebooknode.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                try {
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);

                    int errCode = json.optInt("errcode");
                    if (errCode == 0) {
                        // With havenode "yes" the list is replaced only when nodelist is
                        // non-empty, but the refresh message is sent either way.
                        if (json.has("havenode") && "yes".equals(json.optString("havenode"))) {
                            JSONArray array = json.optJSONArray("nodelist");
                            if (array != null && array.length() > 0) {
                                nodes.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    // Entries whose ebooktitle is the literal "【NULL】" are left
                                    // out.
                                    if (!"【NULL】".equals(array.optJSONObject(i).optString("ebooktitle"))) {
                                        nodes.add(Node.parse(array.optJSONObject(i)));
                                    }

                                }
                            }
                            handler25.sendEmptyMessage(0);
                        } else if (json.has("content") && "no".equals(json.optString("havenode"))) {
                            Context context = UnitKnowledgePointAct.this.context;
                            Intent intent = new Intent(context, UnitEbookAct.class);
                            // Title comes from this activity's Intent, which holds the clicked
                            // node's title after a click.
                            intent.putExtra("title", UnitKnowledgePointAct.this.getIntent().getStringExtra("title"));
                            intent.putExtra("content", formatContent(json.optString("content")));
                            startActivity(intent);

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed shows a short load-failure toast.
                    Toast.makeText(UnitKnowledgePointAct.this, "数据加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errer) {
                errer.printStackTrace();
                // Network failures show a short toast asking the user to try again.
                Toast.makeText(UnitKnowledgePointAct.this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Shows each node's ebooktitle in a row inflated from the given layout.
     */
    public class NodeAdapter extends ArrayAdapter<Node> {

        int layoutRes;

        public NodeAdapter(Context context, int resource, List<Node> values) {
            super(context, resource, values);
            this.layoutRes = resource;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NodeViewHolder holder;
            // New rows get a holder saved as the tag; recycled rows reuse it, avoiding repeated
            // findViewById.
            if (convertView == null) {
                holder = new NodeViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.itemTitle);
                convertView.setTag(holder);
            } else {
                holder = (NodeViewHolder) convertView.getTag();
            }

            Node item = getItem(position);
            holder.titleView.setText(item.getEbooktitle());

            return convertView;
        }

        class NodeViewHolder {
            TextView titleView;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler25 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    nodeAdapter.notifyDataSetChanged();
                    if (getIntent().getStringExtra("title") != null) {
                        TitleBackFragment titleBackFragment = (TitleBackFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.fragment_title);
                        if (titleBackFragment != null) {
                            titleBackFragment.setTitleText(getIntent().getStringExtra("title"));
                        }
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Null or empty content is returned as is; "[br]" becomes a newline and <p> tags are dropped,
     * so "<p>a[br]b</p>" becomes "a\nb".
     */
    private String formatContent(String content) {
        if (content == null || "".equals(content))
            return content;
        String result = content
                .replace("[br]", "\n")
                .replace("</p>", "")
                .replace("<p>", "");
        return result;
    }
}
