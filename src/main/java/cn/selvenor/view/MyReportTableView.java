/*
 * Draws a learning-data line chart on a plain View. It shows a grid scaled by screen density, a y
 * axis with four score labels, seven dates 5 days apart on the x axis, a note line, and a smoothed
 * curve through the points given by setPointY. setTotalScore sets the scale: one fifth of it is
 * one grid row, and a null or empty score means 100. Row height, column width and the
 * pixel-per-unit scale are all recomputed in each onDraw, so the setters take effect on the next
 * redraw.
 */
package cn.selvenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.selvenor.R;
import cn.selvenor.main.MainAct;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 类描述：学习数据折线图
 * 
 */
public class MyReportTableView extends View {
	/**
	 * Base unit for horizontal positions; the y axis stands 5 columns from the left.
	 */
	private float columnWidth;
	private float rowHeight;
	private Paint paint;
	/**
	 * Values in score units; index i is drawn at pointSpacing * i to the right of the y axis.
	 */
	private float[] pointY;

	private String totalScore;

	public MyReportTableView(Context context) {
		super(context);
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
	}

	public MyReportTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
	}

	/**
	 * 画图
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// These defaults of 50 and 10 apply when density is below 1.
		rowHeight = 50;
		columnWidth = 10;

		// Example: density 3 falls in the last bucket, so rows are 100 px and columns 20 px, and
		// the x axis lies at 6 * 100 - 5 = 595.
		if (MainAct.density >= 1 && MainAct.density <= 2) {
			rowHeight = 55;
			columnWidth = 10;
		} else if (MainAct.density > 2 && MainAct.density <= 2.25) {
			rowHeight = 70;
			columnWidth = 12.5f;
		} else if (MainAct.density > 2.25 && MainAct.density <= 2.5) {
			rowHeight = 85;
			columnWidth = 15;
		} else if (MainAct.density > 2.5) {
			columnWidth = 20;
			rowHeight = 100;
		}

		// 设置背景颜色
		TypedValue value = null;
		try {
			if (value == null) {
				value = new TypedValue();
				getContext().getTheme().resolveAttribute(R.attr.act_bg, value, true);
			}
			canvas.drawColor(getContext().getResources().getColor(value.resourceId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		paint.setColor(Color.parseColor("#808080"));
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_13_sp));

		// Labels sit on rows 2 to 5 from the top: 80, 60, 40 and 20 by default.
		if ("".equals(totalScore) || totalScore == null) {
			// 纵轴绘制刻度
			canvas.drawText("80", labelX("80"), rowHeight * 2, paint);
			canvas.drawText("60", labelX("60"), rowHeight * 3, paint);
			canvas.drawText("40", labelX("40"), rowHeight * 4, paint);
			canvas.drawText("20", labelX("20"), rowHeight * 5, paint);
		} else {
			// Example: totalScore "150" gives fifthly 30 and labels 120, 90, 60, 30. Integer
			// division drops remainders, so "99" gives 19 and labels from 76 down. A non-numeric
			// score throws NumberFormatException.
			int fifthly = Integer.parseInt(totalScore) / 5;
			canvas.drawText(String.valueOf((fifthly * 4)), labelX(String.valueOf((fifthly * 4))), rowHeight * 2, paint);
			canvas.drawText(String.valueOf((fifthly * 3)), labelX(String.valueOf((fifthly * 3))), rowHeight * 3, paint);
			canvas.drawText(String.valueOf((fifthly * 2)), labelX(String.valueOf((fifthly * 2))), rowHeight * 4, paint);
			canvas.drawText(String.valueOf((fifthly * 1)), labelX(String.valueOf((fifthly * 1))), rowHeight * 5, paint);
		}

		// The chart's right edge is at 11/12 of the view width, in integer pixels.
		int width = getWidth() * 11 / 12;

		// 坐标轴颜色
		paint.setColor(Color.parseColor("#80696969"));

		// 绘制Y轴
		canvas.drawLine(columnWidth * 5, rowHeight * 2 / 5, columnWidth * 5, rowHeight * 6 - 5, paint);

		// 绘制X轴
		canvas.drawLine(columnWidth * 5, rowHeight * 6 - 5, width, rowHeight * 6 - 5, paint);

		Paint p1 = new Paint();
		p1.setColor(Color.parseColor("#CCCCCC"));
		p1.setStrokeWidth(1);
		p1.setStyle(Paint.Style.STROKE);
		p1.setAntiAlias(true);

		DashPathEffect effects = new DashPathEffect(new float[] { 4, 4, 4, 4 }, 1);
		p1.setPathEffect(effects);
		Path p = new Path();
		// Dashed lines at rows 1 to 5, each 5 px above the row line, so the top one sits at the
		// height of a full score.
		for (int i = 1; i <= 5; i++) {
			p.moveTo(columnWidth * 5, i * rowHeight - 5);
			p.lineTo(width, i * rowHeight - 5);
			canvas.drawPath(p, p1);
		}

		// 横轴上绘制日期
		paint.setColor(Color.parseColor("#808080"));
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_13_sp));
		// Index 6 holds today and index 0 the date 30 days back. Each step right moves width / 7 +
		// 3 px, using integer division.
		for (int i = getFormatDay().length - 1; i >= 0; i--) {
			canvas.drawText(getFormatDay()[i],
					columnWidth * 5 + ((width / 7 + 3) * i - 10),
					rowHeight * 6 + rowHeight * 2 / 7, paint);
		}

		// 提示语
		TypedValue value1 = null;
		try {
			if (value1 == null) {
				value1 = new TypedValue();
				getContext().getTheme().resolveAttribute(R.attr.text_color_99000000, value1, true);
			}
			paint.setColor(getContext().getResources().getColor(
					value1.resourceId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_15_sp));
		// Centered by subtracting half the measured text width from the view's center, 110 px
		// below the x axis row.
		canvas.drawText("本数据来源于您最近30天的学习数据",getWidth()/2-paint.measureText("本数据来源于您最近30天的学习数据")/2,rowHeight*6+110,paint);
		
		// 画数据点并连线
		if (pointY != null) {
			Paint paintLine = new Paint();
			paintLine.setAntiAlias(true);

			paintLine.setStrokeWidth(3);
			paintLine.setColor(getResources().getColor(R.color.lbl_blue));

			paintLine.setStyle(Paint.Style.STROKE);
			// Spacing spreads the points from the y axis to the right edge; a single point divides
			// by 1 instead of 0.
			float pointSpacing = (width - (columnWidth * 5)) / (pointY.length==1?1:(pointY.length - 1));
			// Pixels per score unit, where one row covers one fifth of the total. Example: 55 px
			// rows and a total of 100 give 55 / 20 = 2.75, so a value of 100 lands 275 px above
			// the x axis at y = 50, on the top dashed line.
			pixelPerUnit = rowHeight / (Integer.parseInt(("".equals(totalScore) || totalScore == null) ? "100" : totalScore) / 5);

			// 线型的画笔
			paintLine.setTextSize(15);
			
			// A single point is drawn as a dot of radius 3 on the y axis.
			if(pointY.length==1){
				canvas.drawCircle((columnWidth * 5), rowHeight * 6 - 5
						- pixelPerUnit * pointY[0], 3.0f, paintLine);
			} else {
				for (int i = 1; i < pointY.length; i++) {
					Path path = new Path();
					path.moveTo((columnWidth * 5) + pointSpacing
							* (i - 1), rowHeight * 6 - 5 - pixelPerUnit
							* pointY[i - 1]);
					// Both control points sit at the horizontal midpoint, the first at the start
					// height and the second at the end height, so each segment leaves and enters
					// its points level.
					path.cubicTo(((columnWidth * 5)
							+ pointSpacing * (i - 1) + (columnWidth * 5)
							+ pointSpacing * i)
							/ 2, rowHeight * 6 - 5 - pixelPerUnit
							* pointY[i - 1], ((columnWidth * 5)
							+ pointSpacing * (i - 1) + (columnWidth * 5)
							+ pointSpacing * i)
							/ 2, rowHeight * 6 - 5 - pixelPerUnit
							* pointY[i], (columnWidth * 5) + pointSpacing
							* i, rowHeight * 6 - 5 - pixelPerUnit * pointY[i]);
					canvas.drawPath(path, paintLine);
				}
			}
		}
	}

	private float pixelPerUnit;

	/**
	 * Right-aligns by text length in columns; "80" with 10 px columns gives 40 - 20 = 20.
	 */
	private float labelX(String text) {
		return columnWidth * 4 - text.length() * columnWidth;
	}

	public float[] getPointY() {
		return pointY;
	}

	public void setPointY(float[] pointY) {
		this.pointY = pointY;
	}

	public String getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(String totalScore) {
		this.totalScore = totalScore;
	}

	// 计算五天以前的日期
	private Date minusFiveDays(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, -5);
		return calendar.getTime();
	}

	// 获取时间 格式00/00
	private String[] getFormatDay() {
		// Builds seven MM/dd labels from today backwards in 5-day steps, covering 30 days,
		// matching the note under the chart.
		SimpleDateFormat formatSide = new SimpleDateFormat("MM/dd");
		String[] dates = new String[7];
		Date date = new Date();
		for (int i = dates.length - 1; i >= 0; i--) {
			if (i == dates.length - 1) {
				dates[i] = formatSide.format(date);
			} else {
				date = minusFiveDays(date);
				dates[i] = formatSide.format(date);
			}
		}
		return dates;
	}

}
