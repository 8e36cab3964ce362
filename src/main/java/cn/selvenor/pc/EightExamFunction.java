/*
 * Shows the act_eight_exam_function layout only, with no state, requests or listeners of its own.
 */
package cn.selvenor.pc;

import android.os.Bundle;

import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;

public class EightExamFunction extends BaseActivity{
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_eight_exam_function);
    }

}
