/*
 * Shows one owned course's name and end time from the Vip passed as "vip". btnClickToBuy opens
 * EightExamBuyVip with that same Vip. If the Vip is missing, an error dialog finishes the activity
 * and the views stay unfilled.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Vip;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;

public class EightExamVipContent extends BaseActivity{
	private Vip vip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_eight_exam_vip_content);
        
        vip = (Vip) getIntent().getSerializableExtra("vip");
        if(vip==null){
        	showDialog("发生错误", new BaseDialog.OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int buttonId, View dialogView) {
					finish();
				}
			});
        	return;
        }
        
        showCourseInfo();
    }
    
    /**
     * Needs a non-null vip, which onCreate's early return guarantees; the end time is formatted
     * with StringUtils.formatChineseDate.
     */
    private void showCourseInfo(){
    	((TextView) findViewById(R.id.act_eight_exam_vip_content_title)).setText(vip.getCoursename());
		((TextView) findViewById(R.id.act_eight_exam_vip_content_time)).setText(StringUtils.formatChineseDate(vip.getEndtime()));
    }
    
    /**
     * The public method taking a View matches the signature of an XML onClick handler.
     */
    public void btnClickToBuy(View view){
    	startActivity(new Intent(context, EightExamBuyVip.class).putExtra("vip", vip));
    }
    
}
