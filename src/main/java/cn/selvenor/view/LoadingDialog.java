/*
 * Provides a centered, lightly dimmed loading dialog with a spinner and an optional message.
 * createDialog builds the dialog and stores it in a static field that setMessage and
 * onWindowFocusChanged both check. The spinner is made on the first focus change and runs only
 * while the window has focus.
 */
package cn.selvenor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import util.MaterialProgressDrawable;

import cn.selvenor.R;

public class LoadingDialog extends Dialog {
	/**
	 * Replaced by each createDialog call; null until the first one.
	 */
	private static LoadingDialog instance = null;
	private Context context = null;
	private MaterialProgressDrawable spinner = null;
	private ImageView imageView = null;
	private int[] colors = {Color.parseColor("#66ccff")};

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public LoadingDialog setMessage(CharSequence message) {
		// Returns null until createDialog has run; otherwise it returns the stored instance, which
		// is the dialog most recently created.
		if(instance == null) return null;
		
		// A null or empty message leaves the text view as the layout set it.
		if (message != null && message.length() > 0) {
			TextView txt = (TextView) findViewById(R.id.base_progress_dialog_message);
			txt.setVisibility(View.VISIBLE);
			txt.setText(message);
			txt.invalidate();
		}

		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static LoadingDialog createDialog(Context context) {
		try {
			instance = new LoadingDialog(context, R.style.progress_style);
			instance.setCanceledOnTouchOutside(false);
			instance.setContentView(R.layout.base_progress_dailog);

			WindowManager.LayoutParams params = instance.getWindow()
					.getAttributes();
			params.gravity = Gravity.CENTER;

			// 0.1 dims what is behind the dialog only slightly.
			params.dimAmount = 0.1f;

			instance.getWindow().setAttributes(params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return instance;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (instance == null) return;
		
		// The image view and spinner are built once, on the first focus change after the content
		// view exists.
		if(imageView == null) {
			imageView = (ImageView) findViewById(R.id.base_progress_dialog_image);
		}
		
		if(spinner == null) {
			spinner = new MaterialProgressDrawable(getContext(), imageView);
			spinner.setColorSchemeColors(colors);
			spinner.setAlpha(255);
			spinner.setStartEndTrim(0f, 0.6f);
			spinner.setRotation(1f);
			imageView.setImageDrawable(spinner);
		}
		
		// Spins only while the dialog window has focus and stops when focus leaves.
		if(hasFocus) {
			spinner.start();
		} else {
			spinner.stop();
		}
	}
    
}
