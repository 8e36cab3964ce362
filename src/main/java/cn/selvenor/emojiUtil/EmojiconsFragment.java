/*
 * Hosts the emoji panel and relays its events. onAttach takes the grid-tap and backspace listeners
 * from the host when it implements them. onCreateView wires the grid, the backspace key and the
 * checkbox to forward to those listeners, and onDetach drops the two host references so taps after
 * detach are ignored. The checkbox state is written to the preferences before the listener given
 * through setOnSystemDefaultChangedListener is told. input and backspace are helpers the host
 * calls with its own edit text to apply a tap.
 */
package cn.selvenor.emojiUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.selvenor.R;
import emoji.EmojiSpan;

/**
 * 表情面板: the emoji grid, a backspace key and the "use system emoji" switch. The hosting
 * activity receives taps by implementing EmojiGrid.OnEmojiconClickedListener and
 * OnEmojiconBackspaceClickedListener, and passes them back to input / backspace.
 */
public class EmojiconsFragment extends Fragment {
	private static final String PREFS_NAME = "RECENT_EMOJI";
	private static final String KEY_USE_SYSTEM_DEFAULT = "useSystemDefault";

	private EmojiGrid.OnEmojiconClickedListener onEmojiconClickedListener;
	private OnEmojiconBackspaceClickedListener onBackspaceClickedListener;
	private OnSystemDefaultChangedListener onSystemDefaultChangedListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Each interface is checked separately, so a host that implements only one of them still
		// gets that event; the other field stays null and its taps do nothing.
		if (context instanceof EmojiGrid.OnEmojiconClickedListener) {
			onEmojiconClickedListener = (EmojiGrid.OnEmojiconClickedListener) context;
		}
		if (context instanceof OnEmojiconBackspaceClickedListener) {
			onBackspaceClickedListener = (OnEmojiconBackspaceClickedListener) context;
		}
	}

	@Override
	public void onDetach() {
		onEmojiconClickedListener = null;
		onBackspaceClickedListener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emojicons, container, false);

		EmojiGrid grid = (EmojiGrid) view.findViewById(R.id.emojicons_grid);
		// Forwarding through a wrapper, rather than passing the host listener directly, moves the
		// null check to tap time, after onDetach may have cleared the field.
		grid.setOnEmojiconClickedListener(new EmojiGrid.OnEmojiconClickedListener() {
			@Override
			public void onEmojiconClicked(EmojiSpan emojicon) {
				if (onEmojiconClickedListener != null) {
					onEmojiconClickedListener.onEmojiconClicked(emojicon);
				}
			}
		});

		view.findViewById(R.id.emojicons_backspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBackspaceClickedListener != null) {
					onBackspaceClickedListener.onEmojiconBackspaceClicked(v);
				}
			}
		});

		// The choice is kept in prefs "RECENT_EMOJI", which the chat room reads when it opens.
		final SharedPreferences prefs = inflater.getContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		CheckBox systemDefault = (CheckBox) view.findViewById(R.id.emojicons_system_default);
		// The saved value is applied before the listener is attached, so restoring a stored true
		// does not fire onCheckedChanged, rewrite the preference or notify the listener.
		systemDefault.setChecked(prefs.getBoolean(KEY_USE_SYSTEM_DEFAULT, false));
		systemDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(KEY_USE_SYSTEM_DEFAULT, isChecked).apply();
				if (onSystemDefaultChangedListener != null) {
					onSystemDefaultChangedListener.onSystemDefaultChanged(buttonView, isChecked);
				}
			}
		});
		return view;
	}

	public void setOnSystemDefaultChangedListener(OnSystemDefaultChangedListener listener) {
		this.onSystemDefaultChangedListener = listener;
	}

	/**
	 * Puts the emoji into the edit text at the cursor, replacing any selected text.
	 */
	public void input(EmojiconEditText editText, EmojiSpan emojicon) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		// A negative selection start means the field has no cursor, so the emoji goes at the end
		// of the text.
		if (start < 0) {
			editText.append(emojicon.getEmoji());
		} else {
			// min and max normalise a backward selection: with start 5 and end 2, the text from 2
			// to 5 is replaced by the whole emoji string.
			editText.getText().replace(Math.min(start, end), Math.max(start, end),
					emojicon.getEmoji(), 0, emojicon.getEmoji().length());
		}
	}

	/**
	 * Deletes the character (a whole emoji) before the cursor, as the keyboard's delete key does.
	 */
	public void backspace(EmojiconEditText editText) {
		// Sending a down event and then an up event lets the edit text's own delete handling
		// decide what to remove, as a hardware delete key would.
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSystemDefaultChangedListener {
		void onSystemDefaultChanged(View view, boolean useSystemDefault);
	}
}
