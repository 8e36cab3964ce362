/*
 * Lists the chapters of the current course for learn-and-practise mode and opens a chosen
 * chapter's section screen. onCreate loads the chapters through a PaperLoader when a course is
 * set, and the callback refills a static list that the adapter shows and other classes read
 * through static getters. Choosing a row, or receiving a position in a new Intent or a
 * section-screen result, stores that chapter as the static current unit and opens it. onDestroy
 * cancels loading and clears both pieces of static state.
 */
package cn.selvenor.question;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import adapter.KnowledgeAdapter;
import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Knowledge;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TitleHomeFragment;
import cn.selvenor.questionnew.ReportActNew;
import util.PaperLoader;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * 现学现练页面
 */
public class KnowledgePointUnitAct extends BaseActivity {
    private Course course;  // 科目对象
    private String title;
    private TextView emptyView;//空列表数据占位控件
    private KnowledgeAdapter unitAdapter;
    private String learnType;

    /**
     * 章节列表
     */
    private static List<Knowledge> unitList = new ArrayList<Knowledge>();

    private final int requestCode = 1;

    /**
     * 章节列表View
     */
    private ListView unitListView;

    /**
     * 当前章节
     */
    private static Knowledge currentUnit;

    /**
     * 获取章节列表
     */
    public static List<Knowledge> getUnitList() {
        // Returns the live static list, not a copy. It is empty after onDestroy or before the
        // first load completes.
        return unitList;
    }

    /**
     * 获取当前章节
     */
    public static Knowledge getCurrentUnit() {
        return currentUnit;
    }

    private PaperLoader requester;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        // Switches the report screen into learn-and-practise mode before any chapter opens.
        ReportActNew.isKnowledgeMode = true;//是否现学现练模式
        Intent mIntent = getIntent();
        loadIntentExtras(mIntent);
        // Without a course, no loader is created and the list stays as it was, empty after any
        // earlier onDestroy.
        if (this.course != null) {
            requester = new PaperLoader(this, learnType);
            requester.loadKnowledgePoints(loadListener);
        }
        initViews();
    }

    @Override
    protected void onNewIntent(Intent mIntent) {
        super.onNewIntent(mIntent);
        // 按传入的位置直接打开对应章节
        if (MainAct.initialized && mIntent.hasExtra("pos")) {
            int i = mIntent.getIntExtra("pos", 0);
            // The position indexes the adapter, so it must be within the loaded list.
            openUnitSection(unitAdapter.getItem(i));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requester != null) {
            requester.cancelRequests();
        }
        if (unitList != null) {
            unitList.clear();
        }
        // Clearing the static list and the current unit keeps other screens from reading chapters
        // of a closed screen.
        currentUnit = null;
    }

    /**
     * 从{@link Intent}读取参数
     */
    private void loadIntentExtras(Intent intent) {
        if (intent != null) {
            title = intent.getStringExtra("title");
            // The incoming key is "LearnType" with a capital L, while openUnitSection passes it on
            // as "learnType".
            learnType = intent.getStringExtra("LearnType");
            course = App.getInstance().course;
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_select_unit);
        // A title that is empty or the literal text "null" leaves the title fragment's own text in
        // place.
        if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
            ((TitleHomeFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_title)).setTitleText(title);
        }
        unitListView = (ListView) findViewById(R.id.list_unit);
        // The adapter shares the static list, so refilling that list and notifying the adapter
        // updates the rows.
        unitAdapter = new KnowledgeAdapter(
                context, R.layout.item_select_unit, unitList);
        unitListView.setAdapter(unitAdapter);
        unitListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                Knowledge unit = unitAdapter.getItem(position);
                openUnitSection(unit);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        emptyView = (TextView) findViewById(R.id.select_unit_no_data);
    }
    private void openUnitSection(Knowledge unit) {
        currentUnit = unit;
        Intent intent = new Intent(context,
                KnowledgePointUnitSectionAct.class);
        Gson gson = new Gson();
        // The whole chapter is sent as a JSON string, while its id, counts and unit id also go as
        // separate extras.
        String json = NBSGsonInstrumentation.toJson(gson, currentUnit);
        String sname = currentUnit.getNodeName();
        intent.putExtra("Knowledgelist", json);
        intent.putExtra("nodeid", currentUnit.getNodeId());
        intent.putExtra("kpcount", currentUnit.getKpcount());
        intent.putExtra("chlidcount", currentUnit.getChlidcount());
        intent.putExtra("unitid", currentUnit.getUnitid());
        intent.putExtra("learnType", learnType);
        intent.putExtra("title", sname);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 接收 {@link  KnowledgePointUnitSectionAct} 返回参数
     */
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent data) {
        super.onActivityResult(arg0, arg1, data);
        if (arg1 == RESULT_OK && arg0 == requestCode) {
            // A section screen can return a chapter position, and the chapter at that position
            // then opens right away.
            if (data.hasExtra("pos")) {
                int i = data.getIntExtra("pos", 0);
                openUnitSection(unitAdapter.getItem(i));
            }
        }
    }

    private PaperLoader.PaperLoadCallback loadListener = new PaperLoader.PaperLoadCallback() {
        @Override
        public void onDataLoaded(List<Object> data) {
            // The list is cleared before refilling, so reloading never duplicates chapters.
            unitList.clear();
            for (Object k : data) {
                unitList.add((Knowledge) k);
            }
            // An empty result only leaves the list cleared and does not notify the adapter.
            if (unitList.size() > 0) {
                unitListView.setVisibility(View.GONE);
                unitAdapter.notifyDataSetChanged();
                unitListView.setVisibility(View.VISIBLE);
            }
        }
    };
}
