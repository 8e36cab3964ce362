/*
 * Shows the dialog_guide layout as a centered, full-screen dialog in dialog_style that cannot be
 * cancelled by the back key or by outside touches. The only dismissal wired here is a tap anywhere
 * on the inflated root view.
 */
package cn.selvenor.question;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.selvenor.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * GuideDialog
 */
public class GuideDialog extends Dialog {
    private WindowManager.LayoutParams layoutParams;

    public GuideDialog(Context context) {
        super(context, R.style.dialog_style);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_guide, null);
        setContentView(view);
        // The window attributes are read after setContentView, changed to MATCH_PARENT in both
        // directions, and written back with setAttributes so the dialog fills the screen.
        layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(false);
        // With both cancel flags off, the root-view click listener below is the dismissal path.
        setCancelable(false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                GuideDialog.this.dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }
}
