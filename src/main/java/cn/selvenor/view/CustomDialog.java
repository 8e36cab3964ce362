package cn.selvenor.view;

import android.content.Context;

/**
 * Dialog with the confirm / cancel buttons of BaseDialog.
 */
public class CustomDialog extends BaseDialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Same callback as BaseDialog's; declared here so that it can be imported by this class's
     * name. Instances go wherever a BaseDialog.OnDialogButtonClickListener is taken
     * (BaseActivity.showTwoButtonDialog and the like).
     */
    public interface OnDialogButtonClickListener extends BaseDialog.OnDialogButtonClickListener {
    }
}
