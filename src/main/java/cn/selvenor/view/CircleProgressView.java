/*
 * Draws an animated circular score. It has a thin grey ring growing as two half-circles, an inset
 * gradient arc sized by progress, the number or a custom text in the centre with a small unit
 * beside it, and an optional label above. A background thread from either start method steps the
 * shared progress fields every 25 ms and requests redraws. onDraw reads those fields, and
 * detaching the view stops the thread.
 */
package cn.selvenor.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.selvenor.R;

public class CircleProgressView extends View {
	private final Context context;
	// 画笔对象;
	private final Paint paint;

	// 用于定义的圆弧的形状和大小界限
	private final RectF arcBounds;

	//最大进度
	private int maxProgress = 100;
	//当前进度
	private int progress = 0, arcProgress = 0;
	
	//渐变颜色及渐变分布
	private final int segments = 2;
	/**
	 * Holds the gradient stops, filled by computeGradient when an animation starts. It is null
	 * before that, and SweepGradient then spreads the colors evenly.
	 */
	private float[] gradientPositions;
	
	
	private String centerText = "";
	private Thread animThread;
	private String unit = "      分";
	private String textType = null;

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		arcBounds = new RectF();
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();

		int realWid;
		int realHeight;

		// Drawing uses a square of side min(width, height) anchored at the top-left, e.g. a
		// 400x300 view draws in 300x300.
		if (width != height) {
			int min = Math.min(width, height);
			realWid = min;
			realHeight = min;
		} else {
			realWid = width;
			realHeight = height;
		}

		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#f0f0f0"));
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);

		arcBounds.left = 1;
		arcBounds.top = 1;
		arcBounds.right = realWid - 1;
		arcBounds.bottom = realHeight - 1;
		// arcProgress is capped at maxProgress/2, so each arc, one from the top and one from the
		// bottom, sweeps at most 180 degrees, and together they close the ring.
		canvas.drawArc(arcBounds, -90, 360 * ((float) arcProgress / maxProgress), false, paint);
		canvas.drawArc(arcBounds, 90, 360 * ((float) arcProgress / maxProgress), false, paint);
		
		Paint paint1 = new Paint();
		paint1.setStrokeWidth(8); 
		paint1.setStyle(Paint.Style.STROKE);
		paint1.setAntiAlias(true);
		arcBounds.left = 30;
		arcBounds.top = 30;
		arcBounds.right = realWid - 30;
		arcBounds.bottom = realHeight - 30;
		
		Shader mShader = new SweepGradient(realWid/2 , realHeight/2, new int[] { Color.parseColor("#34e5bd"), Color.parseColor("#65cfff") }, gradientPositions);
		paint1.setShader(mShader); 
		
		// The 90-degree rotation moves both the arc's start and the gradient's origin to the
		// bottom, so the first color starts where the arc starts. The rotation is undone before
		// any text is drawn.
		canvas.rotate(90, realWid/2 , realHeight/2 ); 
		canvas.drawArc(arcBounds, 0, 360f * ((float) progress / maxProgress), false, paint1);
		canvas.rotate(-90, realWid/2 , realHeight/2 ); 
		

		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);

		// 绘制text
		String arcProgressStr = progress + "";
		// The text size follows the view height, e.g. 300 px high gives 100, 75 once the number
		// has more than three digits, or 60 once it has more than five.
		int textHeight = realHeight / 3;
		if (arcProgressStr.length() > 5) {
			textHeight = realHeight / 5;
		} else if (arcProgressStr.length() > 3) {
			textHeight = realHeight / 4;
		}

		paint.setTextSize(textHeight);
		// Measures whatever goes in the centre, with custom text taking priority over the digits.
		// Number and unit are centred as one block.
		int align_Center = (int) paint.measureText(TextUtils.isEmpty(centerText) ? arcProgressStr : centerText, 0,
				TextUtils.isEmpty(centerText) ? arcProgressStr.length() : centerText.length());
		paint.setTypeface(Typeface.DEFAULT);

		int align_UnitCenter = 0;
		{
			TypedValue typedValue = null;
			try {
				if (null == typedValue) {
					typedValue = new TypedValue();
					getContext().getTheme().resolveAttribute(R.attr.text_color_99000000, typedValue, true);
				}

				Resources resource = getContext().getResources();
				// If the theme lookup or the color load throws, the exception is only logged and
				// the unit keeps the ring's grey.
				paint.setColor(resource.getColor(typedValue.resourceId));
			} catch (Exception e) {
				e.printStackTrace();
			}

			paint.setTextSize(textHeight / 4);
			align_UnitCenter = (int) paint.measureText(unit, 0, unit.length());
			// Number, a 4 px gap and unit are centred together. For example, width 300, number 120
			// wide and unit 60 wide make a block 184 wide, so the number starts at 58 and the unit
			// at 182.
			canvas.drawText(
					unit,
					realWid / 2 - (align_UnitCenter + align_Center + 4)/ 2 + align_Center + 4,
					realHeight / 2 + textHeight / 3 + 5, paint);

		}
		if ( !TextUtils.isEmpty(textType)) {
			paint.setColor(Color.parseColor("#AAAAAA"));
			paint.setTextSize(textHeight / 3);
			int align_TypeCenter = (int) paint.measureText(textType, 0, textType.length());
			canvas.drawText(textType, realWid / 2 - align_TypeCenter/ 2, textHeight / 2+30+5, paint);

		}
		paint.setColor(Color.parseColor("#009AFC"));
		paint.setTextSize(textHeight);
		String text = !TextUtils.isEmpty(centerText) ? centerText : arcProgressStr;
		canvas.drawText(text, realWid / 2 - (align_UnitCenter + align_Center + 4)/ 2, realHeight / 2 + textHeight / 3,
				paint);
	}

	private float[] computeGradient(int progress){
		float[] computePositions = new float[segments];
		
		for(int i=0;i<computePositions.length;i++){
			// Stop i is (value/max)*(i/2). For example, 80 of 100 gives [0, 0.4], so the second
			// color is reached halfway along the drawn arc.
			float temp = ((float)progress/maxProgress) * ((float)i/computePositions.length);
			computePositions[i] = temp;
		}
		return computePositions;
	}
	
	public void setmTextType(String type){
		this.textType = type;
	}
	public int getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	/**
	 * Interrupts any running animation and animates toward value, showing the digits. The gradient
	 * stops use the current maxProgress.
	 */
	public void startAnimation(final int value,final String unit){
		gradientPositions = computeGradient(value);
		this.unit = unit;
		this.centerText = "";
		if(animThread != null)
			animThread.interrupt();
		animThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs maxProgress+1 steps, about 2.5 s for 100. progress stops at value, or at
				// maxProgress if value is larger.
				for(int i=0; i<=maxProgress; i++){
					int temp = 0;
					if(i > maxProgress/2)
						temp = maxProgress/2;
					else 
						temp = i;
					arcProgress = temp;
					
					if(i <= value)
						progress = i;
					
					postInvalidate();
					
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt during sleep ends the loop. An interrupt between sleeps
						// makes the next sleep throw at once.
						break;
					}
				}
			}
		});
		animThread.start();
	}
	/**
	 * Same as startAnimation, but the centre shows text while the arcs still animate.
	 */
	public void startAnimationWithText(final int value, final String unit, final String text) {
		gradientPositions = computeGradient(value);
		this.unit = unit;
		this.centerText = text;
		if(animThread != null)
			animThread.interrupt();
		animThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i=0; i<=maxProgress; i++){
					int temp = 0;
					if(i > maxProgress/2)
						temp = maxProgress/2;
					else 
						temp = i;
					arcProgress = temp;
					
					if(i <= value)
						progress = i;
					
					postInvalidate();
					
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		animThread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the thread so it no longer posts redraws for a detached view.
		if(animThread != null)
			animThread.interrupt();
	}
}
