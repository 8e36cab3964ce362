/*
 * Shows a static rules screen that only inflates its layout, with no logic of its own.
 */
package cn.selvenor.main;

import android.os.Bundle;

import cn.selvenor.R;

public class RebateRules extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rebate_rules);
    }

}
