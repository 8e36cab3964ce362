package cn.selvenor.question;

import android.view.View;
import android.widget.AdapterView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

class QuestionSelectFragment$1
  implements AdapterView.OnItemClickListener
{
  final QuestionSelectFragment this$0;

  QuestionSelectFragment$1(QuestionSelectFragment fragment)
  {
    this$0 = fragment;
  }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSEventTraceEngine.onItemClickEnter(view, position, this);
        this$0.questionPanel.goToIndex((int)parent.getAdapter().getItemId(position));
        this$0.backButton.performClick();
        NBSEventTraceEngine.onItemClickExit();
    }
}
