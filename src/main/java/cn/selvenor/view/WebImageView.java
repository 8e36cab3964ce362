/*
 * An ImageView that loads its picture from a URL. setUrl starts a new thread that downloads and
 * decodes the image, then passes the bitmap to a Handler, which sets it on the thread that created
 * the view.
 */
package cn.selvenor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 类描述：支持网络图片的控件
 * 
 */
public class WebImageView extends ImageView {
	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebImageView(Context context) {
		super(context);
	}
	
	/**
	 * Bound to the Looper of the thread that creates the view, so setImageBitmap runs there and
	 * not on the download thread. Only message 0 with a Bitmap payload is used, so a failed decode
	 * that yields null leaves the current image.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if(msg.obj!=null&&msg.obj instanceof Bitmap){
					setImageBitmap((Bitmap) msg.obj);
				}
			}
		}
		
	};
	
	public void setUrl(final String url){
		// A null or empty URL does nothing. Each call starts its own thread, so after several
		// calls the image from the download that finishes last stays.
		if(!TextUtils.isEmpty(url)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection conn = null;
					InputStream is = null;
					try {
						URL imageUrl = new URL(url);
						conn = (HttpURLConnection) NBSInstrumentation
								.openConnection(imageUrl.openConnection());
						conn.setDoInput(true);
						conn.connect();
						is = conn.getInputStream();
						Message msg=new Message();
						msg.what=0;
						msg.obj=NBSBitmapFactoryInstrumentation.decodeStream(is);
						handler.sendMessage(msg);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The stream and connection are closed whether decoding succeeded or
						// threw.
						if(is!=null){
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(conn!=null){
							conn.disconnect();
						}
					}
				}
			}).start();
		}
	}
	
}
