/*
 * Draws the loaded network image clipped to the largest circle centered in the view; for example a
 * 100 × 60 view clips to radius 30 around (50, 30).
 */
package cn.selvenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 圆形的网络图片(头像): a Volley NetworkImageView (setImageUrl(url, imageLoader),
 * setDefaultImageResId, setErrorImageResId) drawn inside the largest circle that fits the view.
 */
public class CircleNetworkImage extends NetworkImageView {
	private final Path clipPath = new Path();

	public CircleNetworkImage(Context context) {
		super(context);
	}

	public CircleNetworkImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleNetworkImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// A zero-size view would give a zero-radius clip that hides everything, so it draws
		// unclipped.
		if (width == 0 || height == 0) {
			super.onDraw(canvas);
			return;
		}
		clipPath.reset();
		clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		// Saving first and restoring after keeps the clip from reaching whatever the canvas draws
		// next.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
