/*
 * Opens a fixed web page in a WebView with JavaScript enabled as soon as the activity is created.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.webkit.WebView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;

public class VideoTutorialAct extends BaseActivity {

    private String url = "http://www.exam.example/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_video_tutorial);
        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is enabled before loadUrl so that scripts on the first page load can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
