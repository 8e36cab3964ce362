/*
 * Shows a small drop-down menu of actions for the answering screen, as a PopupWindow wrapping a
 * ListView. The constructor inflates the layout, fills items through buildItems, and binds only
 * the display names to an ArrayAdapter, so a list position maps directly onto the same entry of
 * items. A tap looks the entry up by position and may stop with a purchase prompt for the
 * course-gated keys. Otherwise it forwards position, key and name to the registered listener and
 * closes the popup.
 */
package cn.selvenor.questionnew;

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
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.HomeFragment;
import cn.selvenor.pc.EightExamVip;
import cn.selvenor.view.BaseDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 答题菜单 弹出框
 */

public class HomeMenuPopup extends PopupWindow {
    private BaseActivity activity;
    private boolean showRemoveItem;
    /**
     * Each entry holds two strings: itemkey, which the tap handler branches on and passes to the
     * listener, and itemname, which is the text shown. List order is display order.
     */
    private ArrayList<HashMap<String, String>> items;

    /**
     * May stay null; a tap that passes the gates then only dismisses the popup.
     */
    private OnMenuItemClickListener itemClickListener;

    /**
     * The tap handler reads this field at tap time, so it may be set after construction.
     */
    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        itemClickListener = l;
    }

    public HomeMenuPopup(BaseActivity act, boolean showRemoveItem) {
        super(act);
        activity = act;
        this.showRemoveItem = showRemoveItem;
        View v = LayoutInflater.from(activity).inflate(R.layout.pop_home, null);
        setContentView(v);

        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable plus focusable and outside-touchable lets a touch outside the
        // popup, or the back key, dismiss it.
        this.setBackgroundDrawable(activity.getResources().getDrawable(R.color.transparent));
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // Must run before the names array is built, because items is null until buildItems assigns
        // it.
        buildItems();

        String[] itemNames = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemNames[i] = items.get(i).get("itemname");
        }

        ListView listView = (ListView) v.findViewById(R.id.home_list_view);
        // Names are bound in the same order as items, which is what lets the click handler index
        // items by position.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.pop_home_item, R.id.home_item_text, itemNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View currentView, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(currentView, position, this);
                Map<String, String> item = items.get(position);
                //涉及到购课状态检测的操作
                if (item.get("itemkey").equals("m-1")) {
                    //答案解析无需检测购课状态
                } else if (item.get("itemkey").equals("m22")) {
                    // Passes when boughtCourse is set or the activity reports the app's current
                    // course as owned. Otherwise it shows the dialog and returns early, so the
                    // listener is not called and the popup stays open.
                    if (boughtCourse || activity.isCourseOwned(App.getInstance().course)) {
                        //已购课继续
                    } else {
                        // The positive button opens EightExamVip with isBuy set to true; the
                        // cancel button has no handler.
                        activity.showTwoButtonDialog("提示", "您尚未购买课程，无法使用此功能", "购买课程", new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, View content) {
                                Intent i = new Intent(activity, EightExamVip.class);
                                i.putExtra("isBuy", true);
                                activity.startActivity(i);
                            }
                        }, "取消", null);
                        NBSEventTraceEngine.onItemClickExit();
                        return;
                    }
                } else if (item.get("itemkey").equals("m24")) {
                    // Same gate as m22, but it checks its own flag boughtCourseM24.
                    if (boughtCourseM24 || activity.isCourseOwned(App.getInstance().course)) {
                        //如果已购课，则继续操作
                    } else {
                        activity.showTwoButtonDialog("提示", "您尚未购买课程，无法使用此功能", "购买课程", new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, View content) {
                                Intent i = new Intent(activity, EightExamVip.class);
                                i.putExtra("isBuy", true);
                                activity.startActivity(i);
                            }
                        }, "取消", null);
                        NBSEventTraceEngine.onItemClickExit();
                        return;
                    }
                } else if (item.get("itemkey").equals("m-2")) {
                    //移除错题
                }
                if (itemClickListener != null) {
                    itemClickListener.onMenuItemClick(position, item.get("itemkey"), item.get("itemname"));
                }
                // Reached by every tap that passes the gates, including keys with no branch above
                // such as m-1 and m-2.
                dismiss();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    private boolean boughtCourse;
    private boolean boughtCourseM24;

    /**
     * Adds m-1 only when the host is a QuestionActNew in practice mode, then m-2 only when
     * showRemoveItem is set. The list can therefore be empty, hold one item, or hold both in that
     * order.
     */
    private void buildItems() {
        items = new ArrayList<HashMap<String, String>>();

        JSONObject moduleConfig = HomeFragment.moduleConfig;
        HashMap<String, String> item24 = new HashMap<String, String>();
        item24.put("itemkey", "m-1");
        item24.put("itemname", "答案解析");

        HashMap<String, String> itemClear = new HashMap<String, String>();
        itemClear.put("itemkey", "m-2");
        itemClear.put("itemname", "移除错题");

        if (activity instanceof QuestionActNew && ((QuestionActNew) activity).studyMode == QuestionActNew.StudyMode.EnumStudyMode_Practice) {
            items.add(item24);
        }
        if (showRemoveItem) {
            items.add(itemClear);
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, String itemKey, String itemName);
    }
}
