/*
 * Lets the user edit the note on one question, capped at 1000 characters, and posts it to the
 * server. onCreate reads the question and learnType before building views, so the editor can be
 * prefilled from whichever question type arrived. The save button trims the text and uploads it;
 * onJsonResponse then passes the trimmed text to a handler, which shows a success dialog and
 * returns it to the caller as "content" with RESULT_OK.
 */
package cn.selvenor.question;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import util.KeyboardUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.domain.Unit;
import cn.selvenor.ExamTypeHelper;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.CommonDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 编辑笔记的界面
 *
 */
public class NoteEditAct extends BaseActivity implements TextWatcher, View.OnClickListener {

	private EditText contentEdit;
	private TextView countView;

	private Question question;// 试题
	/**
	 * Only one of question and newQuestion is set, depending on the serialized type in the intent.
	 */
	private QuestionNew newQuestion;// 新试题
	private Bundle extras;
	private Unit unit;// 章节
	private Course course;// 课程
	private String learnType;// 学习类型
	/**
	 * Guards against re-entry: truncating in onTextChanged calls setText, which fires the listener
	 * again.
	 */
	private boolean textChanging = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// 读取参数
		readArguments(getIntent());

		// 初始化控件
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {

		setContentView(R.layout.activity_note_edit);

		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		findViewById(R.id.title_bar_ok_btn).setOnClickListener(this);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_select_photo).setOnClickListener(this);

		countView = (TextView) findViewById(R.id.text_text_count);
		// The counter starts at 0/1000; prefilling below happens after the listener is added, so
		// it updates the counter.
		countView.setText(String.format(getString(R.string.limit_input), 0, 1000));

		contentEdit = (EditText) findViewById(R.id.edit_text);
		contentEdit.addTextChangedListener(this);

		if (newQuestion != null) {
			// Prefill is skipped when the note is null or equals the no-data placeholder text.
			if ((newQuestion.getNotecontent() != null && !getString(R.string.no_data).equals(newQuestion.getNotecontent()))) {
				contentEdit.setText(newQuestion.getNotecontent());
			}
		} else if (question != null) {
			if ((question.getNoteContent() != null && !getString(R.string.no_data).equals(question.getNoteContent()))) {
				contentEdit.setText(question.getNoteContent());
			}
		}
	}

	/**
	 * 读取传递过来的参数
	 *
	 * @param intent
	 */
	private void readArguments(Intent intent) {
		extras = getIntent().getExtras();
		// A missing question shows a dialog that closes the screen; the rest of this method still
		// runs.
		if (extras.getSerializable("question") == null) {
			showDialog("获取不到问题信息!", new CommonDialog.OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int which, View view) {
					finish();
				}
			});
		} else {
			if (extras.getSerializable("question") instanceof Question) {
				question = (Question) extras.getSerializable("question");
			} else {
				newQuestion = (QuestionNew) extras.getSerializable("question");
			}
		}

		unit = App.getInstance().unit;
		course = App.getInstance().course;
		learnType = extras.getString("learnType");
		// An empty learnType likewise shows a dialog that closes the screen.
		if (TextUtils.isEmpty(learnType)) {
			showDialog("学习类型有误!", new CommonDialog.OnDialogButtonClickListener() {

				@Override
				public void onButtonClick(int which, View view) {
					finish();
				}
			});
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler22 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj holds the trimmed note; the dialog button returns it and finishes.
			case 0:// 提交笔记
				final String content = msg.obj.toString();
				showDialog("保存成功", new CommonDialog.OnDialogButtonClickListener() {
					@Override
					public void onButtonClick(int which, View view) {
						setResult(RESULT_OK, new Intent().putExtra("content", content));
						finish();
					}
				});
				break;
			// Shows msg.obj as toast text.
			case 1000:
				showToast(String.valueOf(msg.obj));
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:// 后退
			onBackPressed();
			break;

		case R.id.title_bar_ok_btn:// 提交笔记
			saveNote();
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!textChanging) {
			textChanging = true;
			// Example: pasting text that makes 1005 characters sets the counter to 1000/1000, cuts
			// the text to its first 1000 characters and moves the caret to the end.
			if (s.length() <= 1000) {
				countView.setText(String.format(getString(R.string.limit_input), s.length(), 1000));
			} else {
				countView.setText(String.format(getString(R.string.limit_input), 1000, 1000));
				contentEdit.setText(s.toString().substring(0, 1000));
				contentEdit.setSelection(contentEdit.getText().length());
			}
			textChanging = false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * 保存笔记
	 */
	private void saveNote() {
		KeyboardUtil.hideKeyboard(context);
		String note = contentEdit.getText().toString().trim();
		// An empty or blank note is sent as a single space, so the content parameter is never
		// empty.
		if (TextUtils.isEmpty(note)) {
			uploadNote(" ");
		} else {
			uploadNote(note);
		}
	}

	/**
	 * 向服务器提交笔记
	 *
	 * @param note
	 */
	private void uploadNote(String note) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
		list.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
		// ExamTypeHelper picks the unit id from the learn type and the shared unit.
		list.add(new BasicNameValuePair("unitid", ExamTypeHelper.getUnitIdFor(learnType, unit)));
		list.add(new BasicNameValuePair("courseid", "" + course.getCourseId()));
		// The question id comes from newQuestion when present, otherwise from question.
		if (newQuestion != null) {
			list.add(new BasicNameValuePair("qid", newQuestion.getQid()));
		} else {
			list.add(new BasicNameValuePair("qid", question.getqId()));
		}
		list.add(new BasicNameValuePair("content", note));
		requestWithParams("https://api.example/App/savenotes.ashx", list, 0);
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestId) {
		super.onJsonResponse(response, requestId);
		// Runs after the base handling; the handler, created on the activity's thread, shows the
		// success dialog with the current trimmed text.
		handler22.obtainMessage(0, contentEdit.getText().toString().trim()).sendToTarget();
	}
}
