/*
 * Reuses ExamTypeListAct's exam list on its own layout, so picking an exam type opens
 * SwitchExamAct to choose the exam to switch to. The list view, adapter and exams come from the
 * parent, and this class only replaces initViews.
 */
package cn.selvenor.course;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selvenor.R;
import cn.selvenor.domain.Exam;
import cn.selvenor.pc.ExamTypeListAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 切换班型
 * */
public class SwitchClassAct extends ExamTypeListAct {

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_switch_class);
        // The parent activity itself handles the title-bar menu click.
        findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);

        examList = (ListView) findViewById(R.id.list_exam);
        examAdapter = new ExamAdapter(context, R.layout.item_select_unit, exams);
        examList.setAdapter(examAdapter);
        examList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                Exam examType = (Exam) parent.getItemAtPosition(position);
                Intent intent = new Intent(context, SwitchExamAct.class);
                // putExtra with an object compiles only if Exam is Serializable or Parcelable.
                // Request code 0 lets the parent match the result.
                intent.putExtra("exam", examType);
                startActivityForResult(intent, 0);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }
}
