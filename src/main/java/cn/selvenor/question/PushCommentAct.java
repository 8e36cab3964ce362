/*
 * Provides a question-entry screen whose text box is capped at 500 characters, with a live counter
 * of the form "n/500" built from the limit_input string. The title-bar OK button hides the
 * keyboard and, if the trimmed text is non-empty, returns it to the caller as the "content" extra
 * with RESULT_OK. The menu button acts as back.
 */
package cn.selvenor.question;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;

import util.KeyboardUtil;

public class PushCommentAct extends BaseActivity implements TextWatcher, View.OnClickListener {

    private EditText contentEdit;
    private TextView wordCountView;
    /**
     * Re-entrancy guard: truncating the text with setText fires onTextChanged again, and this flag
     * makes that nested call do nothing.
     */
    private boolean isTextLimiting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.initPush(this);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_note_edit);
        findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
        findViewById(R.id.title_bar_ok_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_bar_name)).setText("我要提问");

        wordCountView = (TextView) findViewById(R.id.text_text_count);
        wordCountView.setText(String.format(getString(R.string.limit_input), 0, 500));
        contentEdit = (EditText) findViewById(R.id.edit_text);
        contentEdit.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                onBackPressed();
                break;

            case R.id.title_bar_ok_btn:
                submitComment();
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!isTextLimiting) {
            isTextLimiting = true;
            if (s.length() <= 500) {
                wordCountView.setText(String.format(getString(R.string.limit_input), s.length(), 500));
            } else {
                // Pasting text that pushes the length past 500, say to 520, keeps the first 500
                // characters and moves the cursor to the end.
                wordCountView.setText(String.format(getString(R.string.limit_input), 500, 500));
                contentEdit.setText(s.toString().substring(0, 500));
                contentEdit.setSelection(contentEdit.getText().length());
            }
            isTextLimiting = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void submitComment() {
        KeyboardUtil.hideSoftInput(context);
        // Leading and trailing whitespace are trimmed, so input made only of spaces counts as
        // empty and shows the toast instead of returning a result.
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("内容不能为空");
        } else {
            setResult(RESULT_OK, new Intent().putExtra("content", content));
            finish();
        }
    }

}
