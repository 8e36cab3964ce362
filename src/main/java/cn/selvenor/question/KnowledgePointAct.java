/*
 * Shows the explanation of one knowledge point, fetched by the code passed as the "zhishidian"
 * extra. When that code is non-empty, a progress dialog is shown and loadContent posts the
 * session, uid, code and doubled screen size. If the reply has an errcode of 0 and non-empty
 * content, HtmlTextRenderer draws the HTML into the content view. Each response and error path
 * dismisses the progress dialog, and every failure except a non-zero errcode also shows a toast.
 */
package cn.selvenor.question;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.pic.HtmlTextRenderer;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 考点详情
 *
 */
public class KnowledgePointAct extends BaseActivity implements View.OnClickListener {

    private String pointCode;

    private Drawable background = null;
    private TextView contentView;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_knowledge_point);

        findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);

        TextView barName = (TextView) findViewById(R.id.title_bar_name);
        barName.setText("考点精解");

        contentView = (TextView) findViewById(R.id.content);
        pointCode = getIntent().getStringExtra("zhishidian");

        // With no code there is no request and no progress dialog, which is why loadContent only
        // runs after progressDialog has been created.
        if (!TextUtils.isEmpty(pointCode)) {
            progressDialog = ProgressDialog.show(context, null, "加载中......");
            loadContent();
        }
    }


    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                // 返回
                onBackPressed();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }


    private void loadContent() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("knowpointcode", pointCode);
        // Width and height are MainAct's dp values times two; for example, a 360 by 640 dp screen
        // is sent as 720 and 1280.
        params.put("screenwidth", String.valueOf(MainAct.screenWidthDp * 2));
        params.put("screenheight", String.valueOf(MainAct.screenHeightDp * 2));
        HttpUtil.postString("https://api.quizapp.example/App/getknowpointbycode_v2.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                    int errcode = json.optInt("errcode");
                    json.optString("errmsg");

                    if (errcode == 0) {
                        // getString throws when content is missing, and the outer catch turns that
                        // into the no-data toast; an empty string takes the branch below instead.
                        String content = json.getString("content");
                        if (!TextUtils.isEmpty(content)) {
                            try {
                                // The renderer is built for its effect on contentView; an
                                // exception while rendering still dismisses the dialog and shows
                                // the no-data toast.
                                new HtmlTextRenderer(KnowledgePointAct.this, contentView, content, false);
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                showToast(R.string.no_data);
                            }

                        } else {
                            progressDialog.dismiss();
                            showToast("知识点内容为空");
                        }
                    } else {
                        // A non-zero errcode only closes the dialog and leaves the content view
                        // empty, with no message.
                        progressDialog.dismiss();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    progressDialog.dismiss();
                    showToast(R.string.no_data);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Request failures close the dialog and show the network error toast rather than
                // the no-data one.
                progressDialog.dismiss();
                showToast(R.string.network_error);
                dismissLoading();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (background != null) {
            Bitmap bt = ((BitmapDrawable) background).getBitmap();
            if (!bt.isRecycled())// 如果没有回收
            {
                bt.recycle();// 回收图片所占的内存
                System.gc();// 提醒系统及时回收
            }
        }
    }

}
