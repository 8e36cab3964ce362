/*
 * Wraps an Android Dialog in a fixed frame: a content container and up to two bottom buttons,
 * confirm and cancel. Construction inflates the frame and hides both buttons and the divider.
 * Subclasses then add their own views through addContentView, and callers bind buttons with
 * setConfirmButton or setCancelButton, which only record that a button exists. show applies the
 * stored cancelable flag, reveals the bound buttons with day or night backgrounds, and opens the
 * dialog. A button click always dismisses the dialog before the listener learns which button was
 * pressed.
 */
package cn.selvenor.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 *
 * 封装基础的Dialog, 包括是否可以取消, 确定按钮Text和事件, 取消按钮Text和事件.
 * 
 * 子类可以通过 addContentView 添加自己定义的业务ui元素
 *
 */
public class BaseDialog {
	/**
	 * 内部封装的Dialog
	 */
	private Dialog dialog;

	/**
	 * 内容区域，子类需将自己的内容添加到该容器中
	 */
	private LinearLayout contentLayout;
	private Button confirmButton;
    private Button cancelButton;
    private View divider;

	protected Context context;
	protected LayoutInflater inflater;

	/**
	 * 是否有确定按钮
	 */
	private boolean hasConfirm = false;
	/**
	 * Set by bindCancelButton. Together with hasConfirm, it decides at show time which buttons,
	 * backgrounds and divider appear.
	 */
	private boolean hasCancel = false;

	/**
	 * 是否可以通过按返回键来取消
	 */
	private boolean cancelable = false;

	public BaseDialog(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		dialog = new Dialog(context, R.style.dialog_style);
		// The dialog starts non-cancelable, and a later setCancelable call only reaches the dialog
		// inside show.
		dialog.setCancelable(cancelable);
		initView();
	}

	/**
	 * Runs from the constructor, so an override runs before subclass field initializers. An
	 * override that skips super leaves the three controls null for show.
	 */
	protected void initView() {
		View contentView = getInflater().inflate(
				R.layout.com_basedialog_layout, null);
		dialog.setContentView(contentView);
		contentLayout = (LinearLayout) contentView
				.findViewById(R.id.content_layout);

		confirmButton = (Button) contentView
				.findViewById(R.id.dialog_button_confirm);
        divider=contentView.findViewById(R.id.helf_line);
        cancelButton = (Button) contentView
                .findViewById(R.id.dialog_button_cancel);
		// All controls begin hidden, and show reveals only those that were bound.
		confirmButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}

	protected LayoutInflater getInflater() {
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		return inflater;
	}

	protected void addContentView(View view, ViewGroup.LayoutParams params) {
		// A null params falls back to full width and content height.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		contentLayout.addView(view, params);
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setConfirmButton(CharSequence text,
			OnDialogButtonClickListener listener) {
		bindConfirmButton(text, listener);
	}

	private void bindConfirmButton(CharSequence text,
			OnDialogButtonClickListener listener) {
		this.hasConfirm = true;
		// TextUtils.isEmpty covers both null and empty text, so either gives the default label.
		if (!TextUtils.isEmpty(text)) {
			confirmButton.setText(text);
		} else {
			confirmButton.setText("确定");
		}
		confirmButton.setOnClickListener(new DialogButtonClickListener(
				confirmButton, listener));
	}

	public void setCancelButton(CharSequence text,
								OnDialogButtonClickListener listener) {
		bindCancelButton(text, listener);
	}

	private void bindCancelButton(CharSequence text,
								   OnDialogButtonClickListener listener) {
		this.hasCancel = true;
		if (!TextUtils.isEmpty(text)) {
			cancelButton.setText(text);
		} else {
            cancelButton.setText("取消");
		}
		cancelButton.setOnClickListener(new DialogButtonClickListener(
				cancelButton, listener));
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void show() {
		// Applied here because setCancelable only stores the flag.
		dialog.setCancelable(cancelable);
		// Night mode is taken to be a value of 2 in BaseActivity.inNight.
		boolean isNight = (BaseActivity.inNight == 2);
		if(hasCancel){
			cancelButton.setVisibility(View.VISIBLE);
			if(isNight){
				cancelButton.setBackgroundResource(R.drawable.com_btn_confirm_selector_night);
			}else{
				cancelButton.setBackgroundResource(R.drawable.com_btn_confirm_selector);
			}
		}
		if(hasConfirm){
			confirmButton.setVisibility(View.VISIBLE);
			if(isNight){
				confirmButton.setBackgroundResource(R.drawable.com_btn_confirm_selector_night);
			}else{
				confirmButton.setBackgroundResource(R.drawable.com_btn_confirm_selector);
			}
		}
		// With both buttons, the single-button backgrounds set above are replaced by left and
		// right halves, and the divider appears between them.
		if(hasCancel&&hasConfirm){
            divider.setVisibility(View.VISIBLE);
			if(isNight){
                cancelButton.setBackgroundResource(R.drawable.com_btn_confirm_selector_left_night);
                confirmButton.setBackgroundResource(R.drawable.com_btn_confirm_selector_right_night);
			}else{
                cancelButton.setBackgroundResource(R.drawable.com_btn_confirm_selector_left);
                confirmButton.setBackgroundResource(R.drawable.com_btn_confirm_selector_right);
			}
		}
		
		// The cast throws when context is not an Activity; the exception is printed and the dialog
		// is still shown. A finishing Activity skips showing, but the button visibility set above
		// stays.
		try{
			if(((Activity)context).isFinishing()){
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		if(!dialog.isShowing()){
			dialog.show();
		}
	}

	public Window getWindow() {
		return dialog.getWindow();
	}

	/**
	 * 确定，取消按钮的监听接口
	 *
	 */
	public interface OnDialogButtonClickListener {

		/**
		 * 按钮点击事件的回调
		 * 
		 * @param buttonId
		 *            按钮编号，从0开始算起
		 */
		public void onButtonClick(int buttonId, View v);
	};

	class DialogButtonClickListener implements View.OnClickListener {
		private OnDialogButtonClickListener listener;

		public DialogButtonClickListener(View button,
				OnDialogButtonClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			NBSEventTraceEngine.onClickEventEnter(v, this);
			// Dismisses before the callback, so a listener that reshows the dialog does so after
			// it has closed.
			dialog.dismiss();
			if (listener != null) {
				// Id 0 means the confirm button; any other view, here the cancel button, reports
				// 1.
				int id = 0;
				if (v == confirmButton) {
					id = 0;
				} else {
				    id = 1;
				}
				listener.onButtonClick(id, v);
			}
			NBSEventTraceEngine.onClickEventExit();
		}
	}
}
