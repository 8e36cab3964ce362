package cn.selvenor.questionnew;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.selvenor.question.QuestionVideoAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * Click handler from AnalysisFragment. Type 1 plays the video for the question. Any other type
 * switches the host activity to page 3.
 */
class AnalysisFragment$1 implements View.OnClickListener {

    final AnalysisFragment fragment;
    final int type;

    AnalysisFragment$1(AnalysisFragment analysisfragment, int i) {
        fragment = analysisfragment;
        type = i;
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (type != 1) {
            fragment.activity.showPage(3);
            // Exit is recorded on each branch before returning, so it pairs with the enter call
            // above.
            NBSEventTraceEngine.onClickEventExit();
            return;
        } else {
            // The title falls back to "暂无标题" when the question has no zhishidian.
            fragment.startActivity((new Intent(fragment.activity, QuestionVideoAct.class)).putExtra("vid", fragment.question.getVideocode())
                    .putExtra("title", TextUtils.isEmpty(fragment.question.getZhishidian()) ? "暂无标题" : fragment.question.getZhishidian()));
            NBSEventTraceEngine.onClickEventExit();
            return;
        }
    }
}
