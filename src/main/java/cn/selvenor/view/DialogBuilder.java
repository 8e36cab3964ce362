/*
 * Builds one MessageDialog from the text-dialog layout and exposes it through a chainable builder.
 * Each setter forwards to the dialog and returns this, and show() and isShowing() pass straight
 * through. The constructor sizes the dialog window to wrap its content before any setter runs.
 */
package cn.selvenor.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.selvenor.R;

public class DialogBuilder {

    private MessageDialog dialog;
    private Context context;

    public DialogBuilder(Context context) {
        this.context = context;
        dialog = new MessageDialog(context, R.layout.com_textdialog_layout);

        // The window attributes are read, changed and written back through setAttributes so that
        // the wrap-content width and height take effect. This is done on the dialog's window
        // before it is shown.
        WindowManager.LayoutParams lp =  dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    public static DialogBuilder create(Context context){
        return new DialogBuilder(context);
    }

    public DialogBuilder setMessage(CharSequence text, int gravity) {
        dialog.setMessage(text, gravity);
        return this;
    }

    public DialogBuilder setPositiveButton(String text, BaseDialog.OnDialogButtonClickListener listener) {
        dialog.setConfirmButton(text, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(String text, BaseDialog.OnDialogButtonClickListener listener) {
        dialog.setCancelButton(text, listener);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }
}
