/*
 * Draws an ImageView's drawable through a mask bitmap that each subclass supplies from createMask.
 * onDraw stretches the drawable to the view's size inside an offscreen layer, then draws the mask
 * over it with DST_IN, so the drawable survives only where the mask is opaque. The mask is built
 * once and rebuilt only after it has been recycled.
 */
package cn.selvenor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class MaskImageView extends ImageView {
	private Paint paint;
	private Bitmap maskBitmap;
	/**
	 * DST_IN keeps the already drawn drawable, scaled by the mask's alpha, so fully transparent
	 * mask pixels erase it.
	 */
	private static final Xfermode maskXfermode = new PorterDuffXfermode(
			PorterDuff.Mode.DST_IN);

	public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaskImageView(Context context) {
		super(context);

	}

	protected void onDraw(Canvas canvas) {
		// 继承自ImageView后，直接重写onDraw方法；

		Drawable drawable = getDrawable();
		if (drawable != null) {
			try {
				if (paint == null) {
					paint = new Paint();
					paint.setFilterBitmap(false);
					paint.setXfermode(maskXfermode);
				}

				// The separate layer limits DST_IN to what this view draws, so the mask cannot
				// erase content already on the canvas beneath the view.
				int saveCount = canvas.saveLayer(0, 0, this.getWidth(),
						this.getHeight(), null, Canvas.MATRIX_SAVE_FLAG
								| Canvas.CLIP_SAVE_FLAG
								| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
								| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

				drawable.setBounds(0, 0, getWidth(), getHeight());
				drawable.draw(canvas);

				if (maskBitmap == null || maskBitmap.isRecycled()) {

					maskBitmap = createMask();
				}

				// The mask is drawn unscaled at the origin, so only the part of it inside the
				// view's width and height has any effect.
				canvas.drawBitmap(maskBitmap, 0, 0, paint);
				canvas.restoreToCount(saveCount);
			} catch (Exception localRuntimeException) {
				// Any exception during drawing is caught and only printed to standard output.
				StringBuilder localStringBuilder = new StringBuilder()
						.append("Attempting to draw with recycled bitmap. View ID = ");
				System.out.println("localStringBuilder=="
						+ localStringBuilder);
			}
		}

	}

	// 用的时候，extends reset mask 就可以了。
	public abstract Bitmap createMask();

}
