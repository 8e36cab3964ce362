/*
 * Edits a single text value: the title, starting text, button label and hint come from the
 * launching intent. The trimmed text goes back as the "content" extra with RESULT_OK. When no
 * button label is given, the on-screen button is hidden and the title fragment's action triggers
 * confirmation instead.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import util.KeyboardUtil;

import cn.selvenor.App;
import cn.selvenor.R;

/**
 * 
 * 输入修改信息
 * 
 */
public class TextEditAct extends BaseActivity {

	private String title, hint, buttonText;
	protected String content;

	private Button sureButton;
	private EditText editText;

	private ImageView clearIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);

		readArguments(getIntent());
		initViews();
	}

	private void readArguments(Intent data) {
		title = data.getStringExtra("title");
		content = data.getStringExtra("content");
		buttonText = data.getStringExtra("btnName");
		// An absent hint becomes an empty string.
		hint = (data.getStringExtra("hint") != null) ? data.getStringExtra("hint") : ""; 
	}

	private void initViews() {
		setContentView(R.layout.activity_txt_edit);

		TitleHomeFragment fragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		fragment.setTitleText(title);

		sureButton = (Button) findViewById(R.id.btnSure_activity_txt_edit);
		if (TextUtils.isEmpty(buttonText)) {
			sureButton.setVisibility(View.GONE);
			fragment.setActionClickListener(clickListener);
		} else {
			sureButton.setText(buttonText);
			sureButton.setVisibility(View.VISIBLE);
			sureButton.setOnClickListener(clickListener);
		}

		editText = (EditText) findViewById(R.id.txt_content);
		editText.setHint(hint);
		clearIcon = (ImageView) findViewById(R.id.image_clear);

		// Prefilled text gets the cursor at its end and shows the clear icon at once, because the
		// watcher is attached only afterwards.
		if (!TextUtils.isEmpty(content)) {
			editText.setText(content);
			editText.setSelection(content.length());
			clearIcon.setVisibility(View.VISIBLE);
		}
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing through the icon also passes through here, which hides the icon again.
				clearIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		clearIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
	}

	/**
	 * Assigned as a field initializer, so it exists before initViews attaches it. The trimmed text
	 * is stored in content before validation, so isContentValid sees exactly what would be
	 * returned. On failure the screen stays open.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			KeyboardUtil.hideKeyboard(context);
			content = editText.getText().toString().trim();
			if (!isContentValid()) {
				return;
			}
			setResult(RESULT_OK, new Intent().putExtra("content", content));
			finish();
		}
	};

	/**
	 * Rejects empty text. Because content is trimmed first, whitespace-only input is rejected too.
	 * Subclasses can override this check, since content is protected.
	 */
	protected boolean isContentValid() {
		if (TextUtils.isEmpty(content)) {
			showToast("请输入内容");
			return false;
		} else {
			return true;
		}
	}
}
