/*
 * Base for the question page fragments; its toggleAnalysis does nothing, and the shown question
 * fragments override it.
 */
package cn.selvenor.questionnew;

import android.support.v4.app.Fragment;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class BaseQuestionFragment extends Fragment {

    public void toggleAnalysis() {
        // 切换答案解析
    }
}
