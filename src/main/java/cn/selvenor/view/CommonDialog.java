package cn.selvenor.view;

import android.content.Context;

/**
 * Dialog with the confirm / cancel buttons of BaseDialog. CommonDialog.OnDialogButtonClickListener
 * is the inherited BaseDialog.OnDialogButtonClickListener, so such listeners go straight to
 * BaseActivity.showDialog / showTwoButtonDialog.
 */
public class CommonDialog extends BaseDialog {

    public CommonDialog(Context context) {
        super(context);
    }
}
