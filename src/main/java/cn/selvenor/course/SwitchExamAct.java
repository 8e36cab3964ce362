/*
 * Reuses SelectExamAct, but every setContentView call loads the switch-exam layout.
 */
package cn.selvenor.course;

import cn.selvenor.R;

/**
 * 切换考试
 * */
public class SwitchExamAct extends SelectExamAct {

    @Override
    public void setContentView(int i) {
        super.setContentView(R.layout.activity_switch_exam);
    }
}
