/*
 * Shows every emoji from EmojiTable.EMOJIS as a text cell in a seven-column grid and passes the
 * tapped EmojiSpan to a listener. The adapter count, the cell text and the click handler all index
 * the same array by position, so position i always maps to EMOJIS[i]. Each constructor calls init,
 * so the grid works the same whether it is created in code or inflated from XML.
 */
package cn.selvenor.emojiUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import emoji.EmojiSpan;
import emoji.EmojiTable;

/**
 * Grid of the emoji in EmojiTable.EMOJIS; a tap on one reports it to the OnEmojiconClickedListener.
 */
public class EmojiGrid extends GridView {
	private static final int COLUMNS = 7;

	private OnEmojiconClickedListener onEmojiconClickedListener;

	public EmojiGrid(Context context) {
		super(context);
		init();
	}

	public EmojiGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmojiGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setNumColumns(COLUMNS);
		setAdapter(new EmojiAdapter());
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onEmojiconClickedListener != null) {
					// The listener is read at tap time, so it can be set after init; while it is
					// null, taps do nothing.
					onEmojiconClickedListener.onEmojiconClicked(EmojiTable.EMOJIS[position]);
				}
			}
		});
	}

	public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
		this.onEmojiconClickedListener = listener;
	}

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(EmojiSpan emojicon);
	}

	private class EmojiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return EmojiTable.EMOJIS.length;
		}

		@Override
		public Object getItem(int position) {
			return EmojiTable.EMOJIS[position];
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which is stable because the array order is fixed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast is safe for recycled views because this adapter only ever returns
			// TextViews.
			TextView cell = (TextView) convertView;
			if (cell == null) {
				cell = new TextView(getContext());
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				// Converts 6 dp to pixels for the current screen, for example 9 px at density 1.5.
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
						getResources().getDisplayMetrics());
				cell.setPadding(0, padding, 0, padding);
			}
			// Set on every call, because a recycled cell still shows the emoji from its previous
			// position.
			cell.setText(EmojiTable.EMOJIS[position].getEmoji());
			return cell;
		}
	}
}
