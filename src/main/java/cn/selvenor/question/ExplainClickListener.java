/*
 * Handles a click in one of two ways chosen by type: type 1 opens QuestionVideoAct for the
 * fragment's current question, and any other value asks the host activity to show page 3. The
 * trace engine's enter and exit calls bracket either branch.
 */
package cn.selvenor.question;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

class ExplainClickListener implements View.OnClickListener {
    final ExplainFragment fragment;
    final int type;

    ExplainClickListener(ExplainFragment fragment, int type) {
        this.fragment = fragment;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (type == 1) {
            Intent intent = new Intent(fragment.activity, QuestionVideoAct.class).putExtra("vid", fragment.question.getVideocode());
            String title = fragment.question.getZhishidian();
            // A null or empty getZhishidian value is replaced by a fixed placeholder title, so the
            // video screen always receives a non-empty "title" extra.
            intent.putExtra("title", (TextUtils.isEmpty(title) ? "暂无标题" : title));
            fragment.startActivity(intent);
        } else {
            fragment.activity.showPage(3);
        }
        NBSEventTraceEngine.onClickEventExit();
    }
}
