/*
 * Draws a vertical column of index strings and turns a finger's vertical position into one of
 * them. Touch events map y to a row, report each new row to the listener and show its string in
 * the optional TextView, while onDraw highlights the chosen row. Drawing and hit-testing both
 * divide the height inside the padding by the string count, so they stay in step whatever height
 * the layout grants.
 */
package cn.selvenor.util.SizeBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 右侧字母索引栏：竖排显示索引字母，手指按住/滑动时回调当前字母，并在 TextView 中放大显示。
 */
public class SideBar extends View {

	/** 触摸字母改变的监听 */
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	// 默认A-Z，通常由 setIndexText 设置实际出现的字母
	private ArrayList<String> indexText = new ArrayList<String>();
	/**
	 * Index of the highlighted row, -1 for none; it also keeps the listener from firing again
	 * while the finger stays in one row.
	 */
	private int choose = -1;// 当前选中的字母
	private Paint paint = new Paint();
	private TextView textDialog;
	private float textSize;
	/**
	 * Wanted height per row, 20dp; onMeasure asks for this much per string and also adds it to the
	 * width as side space.
	 */
	private float letterHeight;

	public SideBar(Context context) {
		this(context, null);
	}

	public SideBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		for (char c = 'A'; c <= 'Z'; c++) {
			indexText.add(String.valueOf(c));
		}
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());
		letterHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
	}

	/** 显示当前触摸字母的 TextView */
	public void setTextView(TextView textDialog) {
		this.textDialog = textDialog;
	}

	/** 设置索引字母 */
	public void setIndexText(ArrayList<String> indexText) {
		// A null list becomes empty, which makes drawing and touch handling return early; the old
		// choice is dropped because its index may not exist in the new list.
		this.indexText = indexText == null ? new ArrayList<String>() : indexText;
		choose = -1;
		requestLayout();
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (paint.measureText("W") + letterHeight) + getPaddingLeft() + getPaddingRight();
		// For example 26 strings at 20dp on a density of 2 ask for 26 × 40 = 1040 px plus padding,
		// which resolveSize then fits to the parent's limits.
		int height = (int) (letterHeight * indexText.size()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = indexText.size();
		if (size == 0) {
			return;
		}
		int width = getWidth();
		float singleHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / size;
		for (int i = 0; i < size; i++) {
			paint.setColor(i == choose ? Color.parseColor("#0090FD") : Color.parseColor("#666666"));
			paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			String letter = indexText.get(i);
			float x = width / 2f - paint.measureText(letter) / 2f;
			// Vertical middle of row i, shifted by half of (ascent + descent) so the glyphs, not
			// the baseline, sit in the middle.
			float y = getPaddingTop() + singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(letter, x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int size = indexText.size();
		if (size == 0) {
			return true;
		}
		final int action = event.getAction();
		final float y = event.getY() - getPaddingTop();
		final int oldChoose = choose;
		// With 520 px inside the padding and 26 strings, y = 105 gives 105 / 520 × 26 = 5.25, cast
		// to 5, the sixth string; the cast truncates toward zero, so y between -20 and 0 also
		// gives 0.
		final int index = (int) (y / (getHeight() - getPaddingTop() - getPaddingBottom()) * size);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			if (textDialog != null) {
				textDialog.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			setBackgroundColor(Color.parseColor("#22000000"));
			// Down and move events land here; rows outside the list are ignored, and the row
			// already chosen is not reported again.
			if (oldChoose != index && index >= 0 && index < size) {
				String letter = indexText.get(index);
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letter);
				}
				if (textDialog != null) {
					textDialog.setText(letter);
					textDialog.setVisibility(View.VISIBLE);
				}
				choose = index;
				invalidate();
			}
			break;
		}
		// Every event is consumed, even with no strings, so touches never reach views below.
		return true;
	}
}
