/*
 * Lets the user write a reply to a comment on a question and post it. The question id, comment id
 * and course come from the shared App instance. The nickname being answered comes from the
 * launching intent and becomes the "@nickname" hint. A text watcher caps the reply at 1000
 * characters and keeps a counter in step, and the confirm button posts the trimmed text with the
 * account's session, uid and nickname under request tag 0. The response for that tag goes to the
 * handler, which shows a success dialog whose button returns the reply as the "content" extra with
 * RESULT_OK and closes the screen.
 */
package cn.selvenor.question;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 评论的回复
 * 
 */
public class CommentReplyAct extends BaseActivity implements View.OnClickListener {

	private Course course;// 课程数据
	private String questionId;// 题目id
	private String commentId;// 评论id

	private String nickname;// 回复对方的昵称

	private EditText replyEdit;// 回复的内容
	private TextView countView;// 字数统计
	/**
	 * Guards the watcher against itself: setText inside onTextChanged fires onTextChanged again,
	 * and this flag makes that nested call do nothing.
	 */
	private boolean textChanging = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);

		loadArguments(getIntent());
		initViews();
	}

	private void loadArguments(Intent intent) {
		questionId = App.getInstance().question.getqId();
		commentId = App.getInstance().comment.commentid;
		course = App.getInstance().course;

		// Only the nickname travels in the intent; a null or empty value leaves the edit box
		// without a hint.
		nickname = intent.getStringExtra("nickname");
	}

	private void initViews() {
		setContentView(R.layout.activity_comment_reply);

		replyEdit = (EditText) findViewById(R.id.reply_edit_text);
		if (!TextUtils.isEmpty(nickname)) {
			replyEdit.setHint("@" + nickname);
		}

		countView = (TextView) findViewById(R.id.reply_text_count);
		// The counter starts at 0 and is rewritten on every edit with the same format string.
		countView.setText(String.format(getString(R.string.comment_reply_length),
			0));

		replyEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
				int count) {
				if (!textChanging) {
					textChanging = true;
					int maxLen = 1000;
					// Text past the limit, e.g. a 1003-character paste, is cut to its first 1000
					// characters. The caret is then moved to the end because setText resets it,
					// and the counter shows 1000.
					if (s.length() > maxLen) {
						replyEdit.setText(s.toString().substring(0, maxLen));
						replyEdit.setSelection(replyEdit.getText().length());
						countView
								.setText(String.format(
										getString(R.string.comment_reply_length),
										maxLen));
					} else {
						countView
								.setText(String.format(
										getString(R.string.comment_reply_length),
										s.length()));
					}
					textChanging = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		findViewById(R.id.title_bar_ok_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		case R.id.title_bar_ok_btn:
			// The text is trimmed before the check, so a reply of only spaces is refused with a
			// toast instead of being sent.
			String reply = replyEdit.getText().toString().trim();
			if (TextUtils.isEmpty(reply)) {
				showToast("内容不能为空");
			} else {
				submitReply(reply);
			}
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * 提交评论的回复
	 * 
	 * @param content 回复的内容
	 */
	private void submitReply(String content) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionid", App.getAccount(context)
				.getSessionid()));
		params.add(new BasicNameValuePair("courseid", String.valueOf(course
				.getCourseId())));
		params.add(new BasicNameValuePair("qid", questionId));
		params.add(new BasicNameValuePair("uid", App.getAccount(context)
				.getUid()));
		params.add(new BasicNameValuePair("commentid", commentId));
		params.add(new BasicNameValuePair("nickname", App.getAccount(context)
				.getNickname()));
		params.add(new BasicNameValuePair("content", content));

		// Tag 0 ties this request to the tag-0 branch of onJsonResponse; the screen stays open
		// until that reply arrives.
		requestWithParams("https://api.quizapp.example/App/pushcommentreply.ashx", params, 0);
	}

	@Override
	protected void onJsonResponse(JSONObject jsonObject, int tag) {
		super.onJsonResponse(jsonObject, tag);
		switch (tag) {
		// The JSON body is not inspected here; any response that reaches this override with tag 0
		// posts message 0 to the handler.
		case 0:
			// 回复提交成功
			handler.obtainMessage(0).sendToTarget();
			break;
		}
	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		switch (msg.what) {
		case 0:
			// Only the dialog's button sets the result, and it reads the edit box again, so the
			// returned content is the trimmed text as it stands when the button is pressed.
			showDialog("回复成功",
				new BaseDialog.OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int whichButton, View v) {
					Intent data = new Intent();
					data.putExtra("content", replyEdit.getText().toString().trim());
					setResult(RESULT_OK, data);
					finish();
				}
			});
			break;
		}
	}
}
