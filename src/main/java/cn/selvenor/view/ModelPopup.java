/*
 * Builds a full-width popup holding four text items and a cancel button. All four items report to
 * the single click listener the caller passes in. The cancel button only dismisses the popup. A
 * touch released above the top of the pop_layout panel also dismisses it, so the area above the
 * panel works as a close zone.
 */
package cn.selvenor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selvenor.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 模考中标志弹出view
 */
public class ModelPopup extends PopupWindow {

    private View rootView;
    private TextView importantText;
    private TextView difficultyText;
    private TextView noText;
    private TextView cancelMarkText;
    private Button cancelButton;

    /**
     * The caller's itemsOnClick is shared by all four items, so it has to tell them apart by the
     * clicked view, for example by its id.
     */
    public ModelPopup(Activity context, View.OnClickListener itemsOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.activity_model_dialog, null);

        importantText = (TextView) rootView.findViewById(R.id.title_important);
        difficultyText = (TextView) rootView
                .findViewById(R.id.title_difficulty);
        noText = (TextView) rootView.findViewById(R.id.title_no);
        cancelMarkText = (TextView) rootView.findViewById(R.id.title_cancelmark);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        // The NBSEventTraceEngine enter and exit calls bracket the handler body, and dismiss()
        // runs between them.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        importantText.setOnClickListener(itemsOnClick);
        difficultyText.setOnClickListener(itemsOnClick);
        noText.setOnClickListener(itemsOnClick);
        cancelMarkText.setOnClickListener(itemsOnClick);

        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // 0x000000 as an ARGB int has alpha 0, so the background is fully transparent. It still
        // gives the focusable popup a non-null background drawable.
        setBackgroundDrawable(new ColorDrawable(0x000000));
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getTop() is the panel's top edge in rootView coordinates, the same frame as
                // event.getY() on rootView. For example, with the panel top at 400, a release at y
                // 250 dismisses and a release at y 500 does not.
                int height = rootView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the root view, including ACTION_DOWN, so
                // the gesture reaches ACTION_UP here.
                return true;
            }

        });

    }

}
