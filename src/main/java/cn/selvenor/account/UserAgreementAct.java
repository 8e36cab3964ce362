package cn.selvenor.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class UserAgreementAct extends BaseActivity {

	WebView webView = null;
	ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useragreement);

		ImageView back = (ImageView) findViewById(R.id.bkw_agreement_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v,this);
				finish();
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		// implement the webview
		webView = (WebView) findViewById(R.id.webView);

		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {

				// dismiss the progresdialog when page loaded
				@Override
				public void onPageFinished(WebView view, String url) {
					progressDialog.dismiss();
				}
			});

			// load the user agreement page
			loadAgreementUrl("http://api.examprep.example/api/statement/agreement.htm");
		}
	}

	// loaded the user agreement via this url
	private void loadAgreementUrl(String url) {

		// loaded the user agreement 
		if (webView != null) {
			webView.loadUrl(url);

			// when get data from url,show the loading appearance with a default
			// dialog of progressdialog
			progressDialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
			
			// finally,to reload the url
			webView.reload();
		}
	}
}
