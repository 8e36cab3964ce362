/*
 * Lists the units of the current course for one learn type and starts practice on the unit the
 * user picks. A PaperLoader created in onCreate reloads the static units list on every onResume
 * through loaderCallback, which then shows the list, an empty-state image or a dialog. Item
 * clicks, onNewIntent with a unit id and onActivityResult with a position each cancel any running
 * item loader and start practice through a new one. When opened with fromPage "PersonCenter", a
 * dropdown switches the learn type among three values and reloads the units through
 * refreshHandler.
 */
package cn.selvenor.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import adapter.UnitSpinnerAdapter;
import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TitleHomeFragment;
import cn.selvenor.questionnew.ReportActNew;
import cn.selvenor.view.BaseDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import util.PaperLoader;

public class SelectUnitAct extends BaseActivity {

    /**
     * Static list shared by getUnits callers and the adapter; loaderCallback refills it in place
     * and onDestroy empties it.
     */
    private static List<Unit> units = new ArrayList<Unit>();

    private TitleHomeFragment titleFragment;

    /**
     * loader fetches the unit list and itemLoader starts practice; both are kept so their requests
     * can be cancelled.
     */
    private PaperLoader loader, itemLoader;

    private ListView unitListView;

    private Course course;

    private ImageView noDataImage;
    private LinearLayout noDataLayout;
    private TextView noDataView;

    private UnitSpinnerAdapter adapter;

    private String learnType;

    private String title;

    private TextView filterView;

    public static List<Unit> getUnits() {

        return units;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        App.addActivity(this);

        ReportActNew.isKnowledgeMode = false;

        readIntent(getIntent());

        initViews();

        // Without a course no loader exists, so onResume loads nothing and the list stays empty.
        if (course != null) {

            loader = new PaperLoader(this, learnType);

        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloads on every resume, so returning from practice shows fresh unit data.
        if(loader != null){

            loader.loadUnits(loaderCallback);

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Intents are ignored until MainAct reports it is initialized.
        if (!MainAct.initialized || intent == null) return;

        // A missing extra gives 0, which then has to match a unit id for anything to start.
        Integer unitid = intent.getIntExtra("unitid", 0);

        int pos = -1;

        for (int i = 0; i < units.size(); i++) {

            // Both sides are compared as int values, not as Integer references.
            if (units.get(i).getUnitid().intValue() == unitid.intValue()) {
                pos = i;
                break;
            }

        }

        // An id not in the current list is ignored.
        if (pos < 0) return;

        if (itemLoader != null) {
            itemLoader.cancelRequests();
        }

        itemLoader = new PaperLoader(this, learnType);
        // Practice gets the chosen position and unit plus the first unit of the list.
        itemLoader.startUnitPractice(pos, adapter.getItem(pos), (adapter.getItem(0)));

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Emptying the static list here means getUnits returns nothing once this screen is gone.
        if(units != null){
            units.clear();
        }

        if(loader != null){
            loader.cancelRequests();
        }

        if (itemLoader != null) {
            itemLoader.cancelRequests();
        }

    }

    private void readIntent(Intent intent) {

        if (intent != null) {

            learnType = intent.getStringExtra("LearnType");
            // The course comes from the App singleton, not from the intent.
            course = App.getInstance().course;
            title = intent.getStringExtra("title");

        }

    }

    private void initViews() {

        setContentView(R.layout.activity_select_unit);

        // A literal "null" title counts as no title; the title bar and filter are only set up when
        // a real title exists.
        if(!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)){

            titleFragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
            titleFragment.setTitleText(title);
            titleFragment.getTitleActionView().setVisibility(View.GONE);

            String actionId = getIntent().getStringExtra("fromPage");
            if (!TextUtils.isEmpty(actionId) && actionId.equals("PersonCenter")) {

                // One popup per activity; clicking the label toggles it open or shut.
                final FilterPopup filterPopup = new FilterPopup(this);
                titleFragment.setActionVisibility(View.GONE);

                filterView = titleFragment.getRightTextView();
                filterView.setVisibility(View.VISIBLE);
                filterView.setText("错题");
                filterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventEnter(v, this);                        if (filterPopup.isShowing()) {
                            filterPopup.dismiss();
                            /**
                             * 插桩代码
                             */
                            NBSEventTraceEngine.onClickEventExit();                            return;
                        }

                        filterPopup.showAsDropDown(titleFragment.getView());

                        /**
                         * 插桩代码
                         */
                        NBSEventTraceEngine.onClickEventExit();                    }
                });

            }

        }

        unitListView = (ListView) findViewById(R.id.list_unit);

        // The adapter reads the same static list, so loaderCallback only has to refill it and
        // notify.
        adapter = new UnitSpinnerAdapter(context,
                R.layout.item_select_unit, units);
        unitListView.setAdapter(adapter);
        unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public synchronized void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {

        /**
         * 插桩代码
         */
        NBSEventTraceEngine.onItemClickEnter(view, position, this);                if (itemLoader != null) {
                    itemLoader.cancelRequests();
                }

                itemLoader = new PaperLoader(SelectUnitAct.this, learnType);
                // Same start sequence as onNewIntent: cancel the old item loader, then begin with
                // the tapped unit and the first unit.
                itemLoader.startUnitPractice(position, adapter.getItem(position), adapter.getItem(0));

        /**
         * 插桩代码
         */
        NBSEventTraceEngine.onItemClickExit();            }
        });

        noDataView = (TextView) findViewById(R.id.select_unit_no_data);
        noDataImage = (ImageView) findViewById(R.id.select_unit_no_data_img);
        noDataLayout = (LinearLayout) findViewById(R.id.select_unit_no_data_img_layout);

    }

    /**
     * Receives loaded data and rebuilds the list in place; each element is cast to Unit.
     */
    private PaperLoader.PaperLoadCallback loaderCallback = new PaperLoader.PaperLoadCallback() {

        @Override
        public void onDataLoaded(List<Object> datas) {
            units.clear();

            for (Object obj : datas) {

                Unit unit = (Unit) obj;
                units.add(unit);

            }

            if (units.size() > 0) {

                // The list is hidden and shown again around the refresh.
                unitListView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                unitListView.setVisibility(View.VISIBLE);

            } else {

                adapter.notifyDataSetChanged();

                // Learn types "18", "11" and "6" show a dialog that closes the screen when its
                // button is pressed.
                if (TextUtils.equals(learnType, "18")) {
                    showDialog("本科目暂无考前串讲，详情请咨询您的私人学习顾问", new BaseDialog.OnDialogButtonClickListener() {

                        @Override
                        public void onButtonClick(int buttonIndex, View view) {
                            finish();
                        }
                    });

                } else if (TextUtils.equals(learnType, "11")) {

                    showDialog("本科目暂不提供历年真题", new BaseDialog.OnDialogButtonClickListener() {

                        @Override
                        public void onButtonClick(int buttonIndex, View view) {
                            finish();
                        }
                    });

                } else if (TextUtils.equals(learnType, "6")) {
                    showDialog("本科目暂无押题开放，详情请咨询您的私人学习顾问", new BaseDialog.OnDialogButtonClickListener() {

                        @Override
                        public void onButtonClick(int buttonIndex, View view) {
                            finish();
                        }
                    });

                } else if (TextUtils.equals(learnType, "12")) {
                    // Learn types "12" and "13" stay open and show an empty-state image instead of
                    // a dialog.
                    adapter.notifyDataSetChanged();
                    noDataLayout.setVisibility(View.VISIBLE);
                    noDataImage.setImageResource(R.drawable.collection_none);

                } else if (TextUtils.equals(learnType, "13")) {
                    adapter.notifyDataSetChanged();
                    noDataLayout.setVisibility(View.VISIBLE);
                    noDataImage.setImageResource(R.drawable.note_none);

                } else {
                    // For any other type the dialog closes the screen unless it was opened from
                    // "PersonCenter", where the filter must stay reachable.
                    noDataLayout.setVisibility(View.GONE);
                    showDialog("暂无试题", new BaseDialog.OnDialogButtonClickListener() {

                        @Override
                        public void onButtonClick(int buttonIndex, View view) {

                            String actionId = getIntent().getStringExtra("fromPage");
                            if (TextUtils.isEmpty(actionId) || !actionId.equals("PersonCenter")) {
                                finish();
                            }

                        }
                    });
                }

            }

        }
    };




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with a result is handled; a missing "pos" restarts at position 0.
        if (RESULT_OK == resultCode && requestCode == 1 && data != null) {

            int position = data.getIntExtra("pos", 0);

            if (itemLoader != null) {
                itemLoader.cancelRequests();
            }

            itemLoader = new PaperLoader(this, learnType);
            itemLoader.startUnitPractice(position, adapter.getItem(position), (adapter.getItem(0)));

        }


    }

    /**
     * Message 99 comes from the filter popup after learnType and title have changed.
     */
    private Handler refreshHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 99:
                    // If the label update throws, the error is only logged and the reload still
                    // runs.
                    try {
                        filterView.setText(title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (course != null) {

                        if (loader != null) {
                            loader.cancelRequests();
                        }

                        // A new loader is built because each one is created with a fixed
                        // learnType.
                        loader = new PaperLoader(SelectUnitAct.this, learnType);
                        loader.loadUnits(loaderCallback);

                    }

                    break;

            }

        }

    };

    /**
     * Filter dropdown whose three entries set learnType to "7", "12" or "13" with a matching
     * title, then trigger a reload.
     */
    private class FilterPopup extends  PopupWindow {

        public FilterPopup(Context context) {

            super(context);

            View rootView = LayoutInflater.from(context).inflate(R.layout.act_error_collect_note_popwindow, null);
            TextView error_tv = (TextView) rootView.findViewById(R.id.act_error_collect_note_error_popwindow);
            TextView collect_tv = (TextView) rootView.findViewById(R.id.act_error_collect_note_collect_popwindow);
            TextView note_tv = (TextView) rootView.findViewById(R.id.act_error_collect_note_note_popwindow);

            error_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventEnter(v, this);                    learnType = "7";
                    title = "错题";
                    refreshHandler.sendEmptyMessage(99);
                    dismiss();
                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventExit();                }
            });
            collect_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventEnter(v, this);                    learnType = "12";
                    title = "收藏";
                    refreshHandler.sendEmptyMessage(99);
                    dismiss();

                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventExit();                }
            });
            note_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventEnter(v, this);                    learnType = "13";
                    title = "笔记";
                    refreshHandler.sendEmptyMessage(99);
                    dismiss();

                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventExit();                }
            });

            // Full width, dismissed by touches outside, with a transparent background so the
            // layout's own drawing shows.
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setOutsideTouchable(true);
            this.setFocusable(true);
            this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.setContentView(rootView);
        }

        @Override
        public void showAsDropDown(View anchor) {
            // On API 24 and above the height is set to the space below the anchor; with a
            // 1920-pixel screen and the anchor bottom at 200, the popup is 1720 pixels high.
            if (Build.VERSION.SDK_INT >= 24) {
                Rect rect = new Rect();
                anchor.getGlobalVisibleRect(rect);
                int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
                setHeight(h);
            }
            super.showAsDropDown(anchor);
        }
    }

}
