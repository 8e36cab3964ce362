/*
 * Image view that loads a picture from a URL on a background thread and gives its MaskImageView
 * superclass an oval mask. setUrl numbers each request, and the handler shows a downloaded bitmap
 * only if it belongs to the newest request.
 */
package cn.selvenor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 圆形ImageView
 */
public class CircularImage extends MaskImageView {

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Bitmap createMask() {
		// Needs non-zero width and height, since createBitmap rejects a size of zero. The result
		// is transparent except for an opaque black oval filling the view.
		Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);

		float width = getWidth();
		float height = getHeight();

		RectF rect = new RectF(0, 0, width, height);
		canvas.drawOval(rect, paint);

		return mask;
	}

	/**
	 * 设置url地址，显示圆形图片
	 */
	private int mGeneration;

	public void setUrl(final String url) {
		if (TextUtils.isEmpty(url))
			return;
		// Each call takes a new generation. For example, setUrl(A) gets 1 and setUrl(B) gets 2; if
		// A finishes later, its 1 no longer matches and it is dropped. An empty URL returns
		// without bumping the generation, so a pending download still applies.
		final int generation = ++mGeneration;
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					URL newurl = new URL(url);
					conn = (HttpURLConnection)NBSInstrumentation.openConnection( newurl.openConnection());
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					Message message = new Message();
					message.what = 0;
					message.arg1 = generation;
					// A stream that cannot be decoded gives null, which the handler ignores.
					message.obj = NBSBitmapFactoryInstrumentation.decodeStream(is);
					handler.sendMessage(message);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * The no-argument Handler posts to the thread that builds the view, which is also where setUrl
	 * bumps mGeneration.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (msg.arg1 == mGeneration && msg.obj != null && msg.obj instanceof Bitmap) {
					CircularImage.this.setImageBitmap((Bitmap) msg.obj);
				}
				break;

			default:
				break;
			}
		};
	};
}
