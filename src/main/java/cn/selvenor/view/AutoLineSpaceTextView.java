/*
 * Text view that, after every change to its text, sets 9 px of extra line spacing with multiplier
 * 1, through a watcher added in each constructor.
 */
package cn.selvenor.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 文字改变时自动设置行间距的TextView
 */
public class AutoLineSpaceTextView extends TextView {

	public AutoLineSpaceTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		addWatcher();
	}

	public AutoLineSpaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		addWatcher();
	}

	public AutoLineSpaceTextView(Context context) {
		super(context);

		addWatcher();
	}

	private void addWatcher() {
		addTextChangedListener(textWatcher);
	}

	/**
	 * Field initializers run after super() returns but before the rest of the constructor body, so
	 * the watcher exists when addWatcher runs. Text set during the super constructor comes before
	 * the watcher is attached.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			setLineSpacing(9,1);
		}
	};
}
