package cn.selvenor.emojiUtil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Switches the chat input between the soft keyboard and the emoji panel (the view holding
 * EmojiconsFragment). The emoji panel takes the soft keyboard's height, so the content above does
 * not jump; while switching, the content view's height is held fixed.
 */
public class EmojiPanel {
	private static final String PREFS_NAME = "EmojiPanel";
	private static final String KEY_SOFT_INPUT_HEIGHT = "softInputHeight";
	/** Panel height in dp until the soft keyboard has been seen once. */
	private static final int DEFAULT_HEIGHT_DP = 260;
	private static final long UNLOCK_DELAY = 200L;

	private Activity activity;
	private InputMethodManager inputManager;
	private SharedPreferences prefs;
	private View emojiView;
	private View contentView;
	private EmojiconEditText editText;
	private ImageView emojiButton;
	private OnToggleListener onToggleListener;

	private boolean contentLocked;
	private int lockedHeight;
	private float lockedWeight;

	private EmojiPanel() {
	}

	public static EmojiPanel with(Activity activity) {
		EmojiPanel panel = new EmojiPanel();
		panel.activity = activity;
		panel.inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		panel.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return panel;
	}

	/**
	 * The panel starts closed.
	 */
	public EmojiPanel bindEmojiView(View emojiView) {
		this.emojiView = emojiView;
		emojiView.setVisibility(View.GONE);
		return this;
	}

	public EmojiPanel bindContentView(View contentView) {
		this.contentView = contentView;
		return this;
	}

	/**
	 * A touch on the edit text while the emoji panel is open brings the soft keyboard back.
	 */
	public EmojiPanel bindEditText(EmojiconEditText editText) {
		this.editText = editText;
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && isEmojiPanelShown()) {
					lockContentHeight();
					hidePanel(true);
					unlockContentHeightDelayed();
				}
				return false;
			}
		});
		return this;
	}

	/**
	 * A tap on the button opens the emoji panel (closing the soft keyboard) or, when the panel is
	 * open, closes it and opens the soft keyboard.
	 */
	public EmojiPanel bindEmojiButton(ImageView emojiButton) {
		this.emojiButton = emojiButton;
		emojiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEmojiPanelShown()) {
					lockContentHeight();
					hidePanel(true);
					unlockContentHeightDelayed();
				} else if (getSoftInputHeight() > 0) {
					lockContentHeight();
					showPanel();
					unlockContentHeightDelayed();
				} else {
					showPanel();
				}
			}
		});
		return this;
	}

	public void setOnToggleListener(OnToggleListener onToggleListener) {
		this.onToggleListener = onToggleListener;
	}

	/**
	 * Closes the emoji panel without opening the soft keyboard.
	 */
	public void hideEmojiPanel() {
		hidePanel(false);
	}

	/**
	 * For the activity's onBackPressed: closes the emoji panel if it is open.
	 *
	 * @return true if the back press closed the panel and must go no further
	 */
	public boolean interceptBackPress() {
		if (isEmojiPanelShown()) {
			hidePanel(false);
			return true;
		}
		return false;
	}

	private boolean isEmojiPanelShown() {
		return emojiView != null && emojiView.getVisibility() == View.VISIBLE;
	}

	private void showPanel() {
		int height = getSoftInputHeight();
		if (height > 0) {
			prefs.edit().putInt(KEY_SOFT_INPUT_HEIGHT, height).apply();
		} else {
			height = prefs.getInt(KEY_SOFT_INPUT_HEIGHT, 0);
			if (height <= 0) {
				height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						DEFAULT_HEIGHT_DP, activity.getResources().getDisplayMetrics());
			}
		}
		hideSoftInput();
		ViewGroup.LayoutParams lp = emojiView.getLayoutParams();
		if (lp != null) {
			lp.height = height;
			emojiView.setLayoutParams(lp);
		}
		emojiView.setVisibility(View.VISIBLE);
		notifyToggle(true);
	}

	private void hidePanel(boolean showSoftInput) {
		if (isEmojiPanelShown()) {
			emojiView.setVisibility(View.GONE);
			if (showSoftInput) {
				showSoftInput();
			}
			notifyToggle(false);
		}
	}

	/**
	 * @param panelShown true when the emoji panel is open, so the next tap on the button brings
	 *                   the soft keyboard up
	 */
	private void notifyToggle(boolean panelShown) {
		if (onToggleListener != null) {
			onToggleListener.onClick(emojiButton, panelShown);
		}
	}

	private void showSoftInput() {
		if (editText != null) {
			editText.requestFocus();
			editText.post(new Runnable() {
				@Override
				public void run() {
					inputManager.showSoftInput(editText, 0);
				}
			});
		}
	}

	private void hideSoftInput() {
		View focus = editText != null ? editText : activity.getCurrentFocus();
		if (focus != null) {
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Height of the soft keyboard now on screen, 0 when it is closed.
	 */
	private int getSoftInputHeight() {
		Rect rect = new Rect();
		View decorView = activity.getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(rect);
		int height = decorView.getRootView().getHeight() - rect.bottom;
		// The navigation bar also lies below the visible frame; it is not part of the keyboard.
		DisplayMetrics usable = new DisplayMetrics();
		DisplayMetrics real = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(usable);
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
		if (real.heightPixels > usable.heightPixels) {
			height -= real.heightPixels - usable.heightPixels;
		}
		return height > 0 ? height : 0;
	}

	private void lockContentHeight() {
		if (contentView == null) {
			return;
		}
		ViewGroup.LayoutParams lp = contentView.getLayoutParams();
		if (lp == null || contentLocked) {
			return;
		}
		contentLocked = true;
		lockedHeight = lp.height;
		lp.height = contentView.getHeight();
		if (lp instanceof LinearLayout.LayoutParams) {
			lockedWeight = ((LinearLayout.LayoutParams) lp).weight;
			((LinearLayout.LayoutParams) lp).weight = 0f;
		}
		contentView.setLayoutParams(lp);
	}

	private void unlockContentHeightDelayed() {
		if (contentView == null || contentView.getLayoutParams() == null) {
			return;
		}
		contentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!contentLocked) {
					return;
				}
				contentLocked = false;
				ViewGroup.LayoutParams lp = contentView.getLayoutParams();
				lp.height = lockedHeight;
				if (lp instanceof LinearLayout.LayoutParams) {
					((LinearLayout.LayoutParams) lp).weight = lockedWeight;
				}
				contentView.setLayoutParams(lp);
			}
		}, UNLOCK_DELAY);
	}

	public interface OnToggleListener {
		/**
		 * Called after the panel opened or closed.
		 *
		 * @param view                the emoji button
		 * @param isSoftKeyboardPopup true when the emoji panel is open (the next tap on the
		 *                            button pops the soft keyboard up), false when it closed
		 */
		void onClick(View view, boolean isSoftKeyboardPopup);
	}
}
