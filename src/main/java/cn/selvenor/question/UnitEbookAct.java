/*
 * Shows a page titled from the Intent's "title" extra, with its "content" extra rendered into a
 * TextView through HtmlTextRenderer.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.pic.HtmlTextRenderer;

public class UnitEbookAct extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	protected void initViews() {
		setContentView(R.layout.unit_ebook);
		TitleBackFragment titleBackFragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleBackFragment.setTitleText(getIntent().getStringExtra("title"));
		TextView lbl_ebook = (TextView) findViewById(R.id.lbl_ebook);
		String content = getIntent().getStringExtra("content");
		// Empty content leaves the view blank; a rendering exception is only logged.
		if (!TextUtils.isEmpty(content)) {
			try {
				// The renderer gets the TextView at construction; nothing else is called on it
				// here.
				HtmlTextRenderer render = new HtmlTextRenderer(this, lbl_ebook, content, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
