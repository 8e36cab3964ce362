/*
 * Shows agreement text passed in the "agreement" intent extra, rendered by HtmlTextRenderer into a
 * TextView, with a progress dialog shown while it renders. When the extra is missing or empty, the
 * screen shows a toast instead of content. The title-bar back button goes through onBackPressed,
 * which also frees the bitmap of any drawable the screen holds.
 */
package cn.selvenor.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.pic.HtmlTextRenderer;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 查看保过协议界面
 * */
@SuppressLint("SetJavaScriptEnabled")
public class ViewAgreementAct extends BaseActivity implements View.OnClickListener{
	private String agreement;
	private ProgressDialog progressDialog;
	private Drawable drawable = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initView();
	}

	private void initView() {
		setContentView(R.layout.activity_view_agreement);
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_name)).setText("查看保过协议");

		// Both a null and an empty extra take the else branch.
		agreement = getIntent().getStringExtra("agreement");
		if(!TextUtils.isEmpty(agreement)){
			// The dialog is dismissed as soon as the renderer's constructor returns or throws, so
			// it never stays open after initView finishes.
			progressDialog = ProgressDialog.show(context, null, "加载中......");
			try {
				new HtmlTextRenderer(this,
						((TextView) findViewById(R.id.agreement)), agreement,
						false);
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				progressDialog.dismiss();
			}
		}else{
			// This method never creates the dialog on this path, so the null check is needed
			// before dismissing it.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			showToast("保过协议内容为空");
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			// Routing the back button through onBackPressed lets both ways of leaving the screen
			// run the bitmap cleanup.
			onBackPressed();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The cast assumes the drawable is a BitmapDrawable; the isRecycled check stops the bitmap
		// from being recycled twice.
		if (drawable != null) {
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			if (bm.isRecycled() == false) {
				bm.recycle();
				System.gc();
			}
		}
	}
}
