/*
 * Full-screen viewer for the image whose path ImageTagHandler left in its static imagePath. The
 * bitmap is decoded whenever window focus changes, sized to the display minus the status bar, and
 * handed to the ImageControl. Every touch on the activity reaches that control through
 * onTouchEvent. The bitmap is recycled when the activity pauses or the close button is pressed.
 */
package cn.selvenor.pic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.selvenor.R;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ImageViewActivity extends Activity {
	ImageControl imageControl;
	private Bitmap bitmap;
	private RelativeLayout closeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		
		setContentView(R.layout.activity_test);
		
		initViews();
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs both when focus is gained and when it is lost. Decoding here means the window's
		// visible frame is available for the status bar height. It also decodes a fresh bitmap
		// after onPause has recycled the old one.
		loadImage();
	}

	private void initViews(){
		imageControl = (ImageControl)findViewById(R.id.common_imageview_imageControl1);
		
		closeButton = (RelativeLayout)findViewById(R.id.btn_img_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				ImageViewActivity.this.finish();
				
				if (null != bitmap && !bitmap.isRecycled()) {  
					bitmap.recycle();  
					System.gc(); 
					
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});
	}
	
	private void loadImage(){
		bitmap = NBSBitmapFactoryInstrumentation.decodeFile(ImageTagHandler.imagePath);
		
		// 获取状态栏高度
		Rect rect = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// rect.top is taken as the status bar height. It is subtracted from the display height and
		// passed as the offset ImageControl uses to correct raw touch y values.
		int top = rect.top;
		// 获取屏幕宽度和去掉状态栏后的高度
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight() - top;
		if(bitmap != null){
			if(bitmap.isRecycled()){
				CustomToast.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
			}else{
				imageControl.setImage(bitmap, width, height, top, null);
			}
		}else{
			CustomToast.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Masking the action strips the pointer index, so a second finger's down reaches
		// handlePointerDown. ACTION_POINTER_UP is ignored, so the current mode stays until a later
		// event resets it.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			imageControl.handleDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			imageControl.handlePointerDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			imageControl.handleMove(event);
			break;
		case MotionEvent.ACTION_UP:
			imageControl.handleUp();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			
			break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (null != bitmap && !bitmap.isRecycled()) {  
			bitmap.recycle();  
			System.gc(); 
		}
			
	}
}
