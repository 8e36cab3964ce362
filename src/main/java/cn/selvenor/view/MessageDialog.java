package cn.selvenor.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvenor.R;

/**
 * Message dialog used by DialogBuilder (it was a private inner class there; callers such as
 * PackageSelectFragment name its listener type, so it is top-level now).
 */
public class MessageDialog extends BaseDialog {
    private TextView message;

    /**
     * The layout must contain a TextView with id message, since setMessage writes to it.
     */
    public MessageDialog(Context context, int layoutResID) {
        super(context);
        View contentView = getInflater().inflate(layoutResID, null);
        message = (TextView) contentView.findViewById(R.id.message);
        this.addContentView(contentView, null);
    }

    @Override
    protected void addContentView(View content, ViewGroup.LayoutParams params) {
        super.addContentView(content, params);
    }

    public void setMessage(CharSequence text, int gravity) {
        message.setGravity(gravity);
        message.setText(text);
    }

    /**
     * Same callback as BaseDialog's; declared here so that it can be imported by this class's
     * name. Instances go wherever a BaseDialog.OnDialogButtonClickListener is taken.
     */
    public interface OnDialogButtonClickListener extends BaseDialog.OnDialogButtonClickListener {
    }
}
