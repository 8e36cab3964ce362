/*
 * Shows a drop-down menu for a question screen. buildMenu picks the items from flags and
 * HomeFragment.moduleConfig, and a ListView shows them. A tap is routed purely by the item's text,
 * either to a method on the host activity or to a new screen, so the strings added in buildMenu
 * must match those compared in the click handler. The caller-set mode decides whether the host is
 * cast to QuestionAct or SolutionAct. The enabled flags set in buildMenu let the ask and key-point
 * items skip the course-purchase prompt.
 */
package cn.selvenor.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Question;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.HomeFragment;
import cn.selvenor.pc.EightExamVip;
import cn.selvenor.question.AskAnswerAct;
import cn.selvenor.question.KnowledgePointAct;
import cn.selvenor.question.QuestionAct;
import cn.selvenor.question.SolutionAct;
import cn.selvenor.question.UnitKnowledgePointAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 答题区浮窗菜单
 */
public class QuestionMenuPopup extends PopupWindow {
    private List<String> menuItems; // 菜单item
    private BaseActivity activity;
    /**
     * The default value is 0, which equals modeSolution, until a caller sets it. The value must
     * match the host's real class, or the cast in the click handler throws ClassCastException.
     */
    public int mode; // 当前模式，0-解析页(SolutionAct)，1-答题页(QuestionAct)
    public final int modeSolution = 0;
    public final int modeQuestion = 1;

    // 为true时无需购买课程即可使用对应功能
    public boolean askAnswerEnabled = false;
    public boolean keyPointEnabled = false;

    public boolean unlocked = false;

    /**
     * questionIndex must be a valid index into the current test paper's question list. It is read
     * once, further down, and an out-of-range value throws during construction.
     */
    public QuestionMenuPopup(final BaseActivity activity, boolean canRemoveWrong, final int questionIndex, final String courseTag) {
        super(activity);
        this.activity = activity;

        // 根据开关设置 菜单item
        buildMenu(canRemoveWrong, courseTag);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_home, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView listView = (ListView) contentView.findViewById(R.id.home_list_view);
        // The adapter receives a copied array, so buildMenu must run first, and later changes to
        // menuItems do not reach the list.
        String[] array = menuItems.toArray(new String[menuItems.size()]);
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.pop_home_item, R.id.home_item_text, array));
        // 点击外部隐藏
        setBackgroundDrawable(activity.getResources().getDrawable(R.color.transparent));
        setFocusable(true);
        setOutsideTouchable(true);

        // The question is captured once here, so every tap in this popup acts on the question at
        // questionIndex at construction time.
        final Question currentQuestion = App.getInstance().testPaper.getQuestionList().get(questionIndex);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // intent stays null for items handled in place, such as the explanation toggle and
                // wrong-book removal. For those items only dismiss() follows.
                Intent intent = null;
                NBSEventTraceEngine.onItemClickEnter(view, position, this);

                // 点击item
                String content = parent.getItemAtPosition(position).toString();
                // For the explanation item, modeQuestion calls QuestionAct.toggleExplain and
                // modeSolution calls SolutionAct.showExplanation. Any other mode value does
                // nothing and only dismisses.
                if ("答案解析".equals(content)) {
                    // 答案解析
                    if (mode == modeQuestion) {
                        ((QuestionAct) activity).toggleExplain();
                    } else if(mode == modeSolution){
                        ((SolutionAct) activity).showExplanation();
                    }
                } else if ("有问必答".equals(content)) {
                    // 有问必答
                    if(!askAnswerEnabled && !activity.isCourseOwned(App.getInstance().course)){
                        // This is the purchase gate, reached when the item's enabled flag is false
                        // and the course is not owned. It shows a prompt and returns early without
                        // dismissing the menu. onItemClickExit is called before the return so the
                        // trace bracket is still closed.
                        activity.showTwoButtonDialog(
                                "提示",
                                "您尚未购买课程，无法使用此功能",
                                "购买课程",
                                new BaseDialog.OnDialogButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int which, View v) {
                                        activity.startActivity(new Intent(activity, EightExamVip.class).putExtra("isBuy", true));
                                    }
                                },
                                "取消", null);
                        NBSEventTraceEngine.onItemClickExit();
                        return;
                    }
                    intent = new Intent(activity, AskAnswerAct.class);
                    // The question is handed to the next screen through the App singleton rather
                    // than as an intent extra.
                    App.getInstance().question = currentQuestion;
                } else if ("考点精解".equals(content)) {
                    // 考点精解
                    if(!keyPointEnabled && !activity.isCourseOwned(App.getInstance().course)){
                        activity.showTwoButtonDialog(
                                "提示",
                                "您尚未购买课程，无法使用此功能",
                                "购买课程",
                                new BaseDialog.OnDialogButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int which, View v) {
                                        activity.startActivity(new Intent(activity, EightExamVip.class).putExtra("isBuy", true));
                                    }
                                },
                                "取消", null);
                        NBSEventTraceEngine.onItemClickExit();
                        return;
                    }
                    // When the knowledge point is null or empty, the unit screen opens with the
                    // test paper's unit id. Otherwise the knowledge-point screen opens and
                    // receives getKnowcontent(), not the field that was checked.
                    if (currentQuestion.getZhishidian() == null || "".equals(currentQuestion.getZhishidian())) {
                        //考点为空：进入单元考点
                        intent = new Intent(activity, UnitKnowledgePointAct.class);
                        intent.putExtra("ebookunitid", App.getInstance().testPaper.getEbookunitid());
                    } else {
                        //考点不为空：进入考点
                        intent = new Intent(activity, KnowledgePointAct.class);
                        System.out.println(currentQuestion.getKnowcontent());
                        intent.putExtra("zhishidian", currentQuestion.getKnowcontent());
                    }

                } else if ("移除错题".equals(content)) {
                    // 移除错题
                    ((QuestionAct) activity).removeFromWrongBook();
                }

                // The removal item casts the host to QuestionAct whatever the mode is. buildMenu
                // only adds that item when canRemoveWrong is true.
                if (intent != null) {
                    activity.startActivity(intent);
                }
                // dismiss() closes the menu after every tap that did not return early at a
                // purchase gate.
                dismiss();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    /**
     * Acts as a tap on the item with this text (e.g. 考点精解), purchase check included; nothing
     * when the menu has no such item.
     */
    public void performItemClick(String item) {
        ListView listView = (ListView) getContentView().findViewById(R.id.home_list_view);
        for (int i = 0; i < listView.getCount(); i++) {
            if (item.equals(listView.getItemAtPosition(i))) {
                // A null view is passed, but the handler reads the item text through
                // parent.getItemAtPosition, so routing still works. Matching stops at the first
                // item with that text.
                listView.performItemClick(null, i, i);
                return;
            }
        }
    }

    /**
     * When suppressEmptyTip is set, both optional items are added but the enabled flags stay
     * false, so the purchase check still applies. Otherwise a key's value controls its item: 1
     * means shown and free, any other nonzero value means shown but gated, and 0, a missing key or
     * a null config means hidden. For example, m22=2, m24=0 and canRemoveWrong true give 答案解析,
     * 有问必答, 移除错题.
     */
    private void buildMenu(boolean canRemoveWrong, String courseTag) {
        JSONObject config = HomeFragment.moduleConfig;
        menuItems = new ArrayList<>();

        menuItems.add("答案解析");
        // 开关打开时全部展开，否则按模块配置 m22/m24 决定
        if(HomeFragment.suppressEmptyTip){
            menuItems.add("有问必答");
            menuItems.add("考点精解");
        }else{
            if(config != null && config.has("m22")) {
                // optInt yields 0 for a value that is not a number, which hides the item just as 0
                // does.
                int n22=config.optInt("m22");
                askAnswerEnabled = n22 == 1;
                if(n22 != 0){
                    menuItems.add("有问必答");
                }
            }
            if(config != null && config.has("m24")) {
                int n24=config.optInt("m24");
                keyPointEnabled = n24 == 1;
                if(n24 != 0){
                    menuItems.add("考点精解");
                }
            }
        }
        // The removal item is always added last, after the config-driven items.
        if (canRemoveWrong) menuItems.add("移除错题");// 设置移除错题
    }
}
