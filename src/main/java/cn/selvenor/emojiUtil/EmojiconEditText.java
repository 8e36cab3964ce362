package cn.selvenor.emojiUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText for text with emoji. Emoji are plain Unicode text (see emoji.EmojiTable), so they are
 * drawn by the system font.
 */
public class EmojiconEditText extends EditText {
	/**
	 * The user's choice from the emoji panel (prefs "RECENT_EMOJI", key useSystemDefault). The app
	 * has no emoji image set of its own, so both choices draw the emoji with the system font.
	 */
	private boolean useSystemDefault;

	public EmojiconEditText(Context context) {
		super(context);
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUseSystemDefault(boolean useSystemDefault) {
		this.useSystemDefault = useSystemDefault;
	}
}
