/*
 * Shows the comment thread for one question and lets the user post a new comment to it. The
 * question comes from a serialized extra if present, otherwise from the App-wide question.
 * loadComments and submitComment send form pairs through requestWithParams with request codes 1
 * and 2, and onJsonResponse handles the reply by that code. Code 1 refills the shared comments
 * list and sends message 0 to handler21 to redraw; code 2 sends message 1, which reloads the list.
 * The editing flag links the ask button, the title-bar ok button and back presses, so back leaves
 * edit mode instead of closing while comments exist.
 */
package cn.selvenor.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.account.CommentDeatilAct;
import cn.selvenor.domain.Comment;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.domain.Reply;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.CircularImage;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问答
 */
public class AskAnswerAct extends BaseActivity implements View.OnClickListener {

	private ListView commentList;// 评论答疑列表
	/**
	 * Static flag, so other classes can read it; it is set to true just before the detail screen
	 * opens and is not reset anywhere in this class.
	 */
	public static boolean commentDetailOpened = false;
	private CommentAdapter adapter;
	/**
	 * This is the same list instance the adapter holds; onJsonResponse clears and refills it in
	 * place, so notifyDataSetChanged shows the new rows. Assigning a new list here would leave the
	 * adapter showing the old one.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	private LinearLayout editLayout;
	private EditText contentEdit;
	private TextView askQuestionBtn;
	private TextView replyCountText;
	private Question myQuestion;
	/**
	 * When set, this takes precedence over myQuestion in every request and parsed comment;
	 * myQuestion is read only when this is null.
	 */
	private QuestionNew newQuestion;
	private Comment selectedComment;
	private Course course;

	/**
	 * Sent as pageindex together with a fixed page size of 10, so each load fetches one page of at
	 * most 10 comments.
	 */
	private int pageIndex = 1;
	/**
	 * Re-entrancy guard: calling setText inside onTextChanged fires the watcher again, and this
	 * flag makes that nested call do nothing.
	 */
	private boolean textChanging = false;// 文本是否正在自动变化
	/**
	 * Set by the ask button and read by onBackPressed to decide whether back closes the edit panel
	 * or the screen.
	 */
	private boolean editing = false;// 如果在编辑输入状态

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// The views and the adapter must exist before initData starts the first load, because the
		// response writes into comments and redraws through the adapter.
		initViews();
		initData(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, for example on returning from the comment detail screen; on
		// first launch this follows the load already started in initData.
		loadComments();
	}

	private void initData(Intent intent) {
		myQuestion = App.getInstance().question;
		// A missing extra leaves this null, so requests fall back to the App-wide question.
		newQuestion = (QuestionNew) getIntent().getSerializableExtra(
				"curquestionnew");
		course = App.getInstance().course;
		loadComments();
	}

	private void initViews() {
		setContentView(R.layout.activity_ask_answer);
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		replyCountText = (TextView) findViewById(R.id.reply_text_count);
		editLayout = (LinearLayout) findViewById(R.id.question_edit_textLayout);
		((TextView) findViewById(R.id.title_bar_name)).setText(getTitle());
		findViewById(R.id.title_bar_ok_btn).setOnClickListener(this);
		askQuestionBtn = (TextView) findViewById(R.id.ask_question_btn);
		askQuestionBtn.setOnClickListener(this);

		contentEdit = (EditText) findViewById(R.id.question_edit_text);
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!textChanging) {
					textChanging = true;
					// Example: pasting text that makes 1005 characters keeps the first 1000, moves
					// the cursor to the end and shows 1000 in the counter; the setText call
					// re-enters the watcher but the guard makes it skip.
					if (s.length() > 1000) {
						contentEdit.setText(s.toString().substring(0, 1000));
						contentEdit.setSelection(contentEdit.getText().length());
						replyCountText.setText(String.format(
								getString(R.string.comment_reply_length),
								1000));
					} else {
						replyCountText.setText(String.format(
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

		commentList = (ListView) findViewById(R.id.listView);
		if (comments.size() > 0) {
			commentList.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
		}
		adapter = new CommentAdapter(context, comments);
		commentList.setAdapter(adapter);
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// The clicked row's Comment goes to the detail screen, along with a Question that
				// carries only its title and id.
				selectedComment = (Comment) parent.getAdapter().getItem(
						position);
				Intent i = new Intent(context, CommentDeatilAct.class);
				Question question = new Question();
				question.setTitle(selectedComment.title);
				question.setqId(selectedComment.qustionid);
				i.putExtra("question", question);
				i.putExtra("comment", selectedComment);
				// Set right before startActivity so the flag is already true when the detail
				// screen starts.
				commentDetailOpened = true;
				startActivity(i);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		case R.id.title_bar_ok_btn: {
			// The text is trimmed, so input of only whitespace is rejected with a toast and
			// nothing is sent.
			String comment = contentEdit.getText().toString().trim();
			if (TextUtils.isEmpty(comment)) {
				showToast("内容不能为空");
			} else {
				submitComment(comment);
			}
		}
			break;
		case R.id.ask_question_btn:
			// Switches to edit mode: the list and ask button are hidden, and the edit panel and
			// the ok button that submits are shown.
			commentList.setVisibility(View.GONE);
			askQuestionBtn.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.title_bar_ok_btn).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.title_bar_name)).setText(getTitle());
			editing = true;
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler21 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:// 显示提示
				showToast(String.valueOf(msg.obj));
				break;
			case 0:// 加载评论
				// The input is cleared after every load, including the reload that follows a
				// successful post.
				contentEdit.setText("");
				commentList.setVisibility(View.GONE);
				// If there are comments, the screen goes to list mode with the title reset. If
				// there are none, the edit layout stays as it was, so the user can write the first
				// question.
				if (comments.size() > 0) {
					commentList.setVisibility(View.VISIBLE);
					askQuestionBtn.setVisibility(View.VISIBLE);
					editLayout.setVisibility(View.GONE);
					findViewById(R.id.title_bar_ok_btn).setVisibility(View.GONE);
					((TextView) findViewById(R.id.title_bar_name))
							.setText("我的提问");
				}
				adapter.notifyDataSetChanged();
				// The list is made visible again whether or not there were comments.
				commentList.setVisibility(View.VISIBLE);
				break;
			case 1:// 评论成功
				// A successful post starts a new fetch, whose response comes back through message
				// 0.
				loadComments();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void loadComments() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("sessionid", App.getAccount(context)
				.getSessionid()));
		pairs.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
		pairs.add(new BasicNameValuePair("courseid", String.valueOf(course
				.getCourseId())));
		// Same precedence as elsewhere: the extra's question wins over the App-wide one for unitid
		// and qid.
		if (newQuestion != null) {
			pairs.add(new BasicNameValuePair("unitid", newQuestion.getUnitId()));
			pairs.add(new BasicNameValuePair("qid", newQuestion.getQid()));
		} else {
			pairs.add(new BasicNameValuePair("unitid", myQuestion.getUnitId()));
			pairs.add(new BasicNameValuePair("qid", myQuestion.getqId()));
		}
		pairs.add(new BasicNameValuePair("pageindex", pageIndex + ""));
		pairs.add(new BasicNameValuePair("pagesize", "10"));
		// Request code 1 sends this response to the first case of onJsonResponse.
		requestWithParams("https://api.exam-bank.example/App/getcomment.ashx", pairs, 1);
	}

	@Override
	protected void onJsonResponse(JSONObject json, int paramInt) {
		super.onJsonResponse(json, paramInt);
		switch (paramInt) {
		case 1:// 请求我的提问列表
			JSONArray jsonArray = json.optJSONArray("list");
			// The list is cleared before it is filled, so it holds only the latest page and never
			// old rows.
			comments.clear();
			for (int index = 0; index < jsonArray.length(); index++) {
				JSONObject jsonObject = jsonArray.optJSONObject(index);
				Comment comment = new Comment();
				comment.commentid = jsonObject.optString("commentid");// 评论ID
				comment.userphoto = jsonObject.optString("userphoto");// 用户头像
				comment.petname = jsonObject.optString("petname");// 昵称
				comment.content = jsonObject.optString("content");// 评论内容
				comment.addtime = jsonObject.optString("addtime");// 添加时间
				// Title and id are not read from the JSON but copied from the current question, so
				// each comment can open the detail screen.
				comment.title = newQuestion != null ? newQuestion.getTitle()
						: myQuestion.getTitle();// 提问
				comment.qustionid = newQuestion != null ? newQuestion.getQid()
						: myQuestion.getqId();// 问题ID

				JSONArray reply = jsonObject.optJSONArray("reply");
				// The null check lets comments with no reply array get no replies instead of
				// failing.
				for (int replyIndex = 0; reply != null && replyIndex < reply.length(); replyIndex++) {
					JSONObject replyJson = reply.optJSONObject(replyIndex);
					Reply replyItem = new Reply();
					replyItem.reply_userphoto = replyJson
							.optString("reply_userphoto");
					replyItem.reply_petname = replyJson
							.optString("reply_petname");
					replyItem.reply_content = replyJson
							.optString("reply_content");
					replyItem.reply_addtime = replyJson
							.optString("reply_addtime");
					comment.reply.add(replyItem);
				}
				comments.add(comment);
			}
			// The redraw is done by handler21 message 0 rather than here.
			handler21.sendEmptyMessage(0);
			break;
		case 2:// 提交评论成功
			// A successful submit only sends message 1 to handler21, which reloads the comments.
			handler21.sendEmptyMessage(1);
			break;
		}
	}

	/**
	 * 提交评论
	 * 
	 * @param content 评论内容
	 */
	private void submitComment(String content) {
		// Unlike loadComments, this also sends the question title and the account nickname, and it
		// uses request code 2.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("sessionid", App.getAccount(context)
				.getSessionid()));
		pairs.add(new BasicNameValuePair("courseid", String.valueOf(course
				.getCourseId())));
		if (newQuestion != null) {
			pairs.add(new BasicNameValuePair("unitid", newQuestion.getUnitId()));
			pairs.add(new BasicNameValuePair("qid", newQuestion.getQid()));
			pairs.add(new BasicNameValuePair("questiontitle", newQuestion
					.getTitle()));
		} else {
			pairs.add(new BasicNameValuePair("unitid", myQuestion.getUnitId()));
			pairs.add(new BasicNameValuePair("qid", myQuestion.getqId()));
			pairs.add(new BasicNameValuePair("questiontitle", myQuestion
					.getTitle()));
		}
		pairs.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
		pairs.add(new BasicNameValuePair("nickname", App.getAccount(context)
				.getNickname()));
		pairs.add(new BasicNameValuePair("content", content));
		requestWithParams("https://api.exam-bank.example/App/pushcomment.ashx", pairs, 2);
	}

	/**
	 * 添加一条回复
	 * 
	 * @param layout
	 *            回复的容器
	 * @param url
	 *            头像地址
	 * @param content
	 *            内容
	 */
	private void addReplyItem(LinearLayout layout, String url, String content) {
		// Builds one reply row and appends it to layout: a 35dp avatar inside a RelativeLayout,
		// then single-line grey text 10dp to its right.
		LinearLayout lineLayout = new LinearLayout(context);
		lineLayout
				.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The params are set, read back, changed and set again to add a 10dp top margin between
		// rows.
		LayoutParams linetParams = (LayoutParams) lineLayout
				.getLayoutParams();
		linetParams.topMargin = dp2px(this, 10);
		lineLayout.setLayoutParams(linetParams);
		lineLayout.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout layoutPhoto = new RelativeLayout(context);
		layoutPhoto
				.setLayoutParams(new LinearLayout.LayoutParams(
						dp2px(this, 35), dp2px(this, 35)));
		CircularImage imageView = new CircularImage(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(dp2px(this, 35),
				dp2px(this, 35)));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
				.getLayoutParams();
		imageView.setLayoutParams(params);
		if (imageView.getDrawable() == null) {
			// A null url falls back to the bundled placeholder avatar.
			if (url != null) {
				imageView.setUrl(url);
			} else {
				imageView.setImageResource(R.drawable.ask_answer_noavatar_middle);
			}
		}

		// 回复内容
		TextView textView = new TextView(context);
		textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		LayoutParams txtParams = (LayoutParams) textView.getLayoutParams();
		txtParams.gravity = Gravity.CENTER;
		txtParams.leftMargin = dp2px(this, 10);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setSingleLine(true);
		// Placeholder text, replaced whenever content is not null.
		textView.setText("那么问题就来了");
		textView.setTextColor(Color.parseColor("#9d9d9d"));
		textView.setLayoutParams(txtParams);
		if (content != null) {
			textView.setText(content);
		}

		layoutPhoto.addView(imageView);
		lineLayout.addView(layoutPhoto);
		lineLayout.addView(textView);
		layout.addView(lineLayout);
	}

	/**
	 * Resource id 0 is passed to super because getView inflates item_my_comment itself.
	 */
	public class CommentAdapter extends ArrayAdapter<Comment> {

		public CommentAdapter(Context context, List<Comment> list) {
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 通过convertView来判断是否能被重用
			CommentViewHolder holder;
			// ViewHolder pattern: a new row looks up its child views once and stores them in its
			// tag, and a recycled row reads them back from the tag.
			if (convertView == null) {
				holder = new CommentViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_my_comment, null);
				holder.avatar = (CircularImage) convertView
						.findViewById(R.id.userphoto);
				holder.addReplyLayout = (LinearLayout) convertView
						.findViewById(R.id.add_reply);
				holder.addReplyLine = convertView.findViewById(R.id.add_reply_line);
				holder.petname = (TextView) convertView.findViewById(R.id.petname);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.addtime = (TextView) convertView
						.findViewById(R.id.addtime);
				holder.replyCountText = (TextView) convertView
						.findViewById(R.id.reply_replyCount);
				holder.replyAllLayout = (LinearLayout) convertView
						.findViewById(R.id.reply_replyAll_layout);
				holder.bottomLine = convertView.findViewById(R.id.bottom_line);
				convertView.setTag(holder);
			} else {
				holder = (CommentViewHolder) convertView.getTag();
			}
			Comment comment = getItem(position);

			holder.replyAllLayout.setVisibility(View.GONE);// 查看全部回复按钮
			holder.bottomLine.setVisibility(View.GONE);
			holder.avatar.setUrl(comment.userphoto);
			holder.addReplyLayout.setVisibility(View.VISIBLE);
			// A recycled row still holds the reply views of the comment it showed before; without
			// removeAllViews, those rows would pile up.
			holder.addReplyLayout.removeAllViews();
			if (comment.reply != null && comment.reply.size() > 0) {
				// 有回复
				holder.replyCountText.setText(comment.reply.size() + "");
				holder.addReplyLine.setVisibility(View.VISIBLE);
				// 回复内容最多展示3条
				int replyindex = 0;
				for (Reply reply : comment.reply) {
					addReplyItem(
							holder.addReplyLayout,
							reply.reply_userphoto,
							reply.reply_petname
									+ ":"
									+ Html.fromHtml(Html
											.fromHtml(reply.reply_content)
											.toString()));
					replyindex++;
					if (replyindex > 2 || replyindex == comment.reply.size()) {
						break;
					}
				}
				// Counts each time a row with replies is bound, so rebinding a recycled row counts
				// again.
				replyCounter++;
			} else {
				holder.replyCountText.setText("0");
				holder.addReplyLine.setVisibility(View.GONE);
			}
			holder.petname.setText(comment.petname);// 昵称
			holder.title.setText(comment.title);// 提问
			// Two full-width spaces at the start indent the first line, and the content is decoded
			// twice as the replies are.
			holder.content.setText("　　"
					+ Html.fromHtml(Html.fromHtml(comment.content).toString()));// 回答内容
			holder.addtime.setText(comment.addtime);
			return convertView;
		}

		class CommentViewHolder {
			CircularImage avatar;
			LinearLayout addReplyLayout;
			View addReplyLine;
			TextView petname;
			TextView title;
			TextView content;
			TextView addtime;
			TextView replyCountText;
			LinearLayout replyAllLayout;
			View bottomLine;
		}
	}

	/**
	 * dp转px
	 */
	private int dp2px(Context context, float value) {
		float valueDensity = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 35dp at density 2.0 gives
		// 70.5, which becomes 70, and 10dp at 1.5 gives 15.5, which becomes 15.
		return (int) (value * valueDensity + 0.5f);
	}

	private int replyCounter = 0;// 展示过回复的条目次数

	@Override
	public void onBackPressed() {
		// Back returns to list mode only while editing with comments present. With no comments,
		// back always closes the screen, even from the edit panel.
		if (comments.size() > 0 && editing) {
			commentList.setVisibility(View.VISIBLE);
			askQuestionBtn.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
			findViewById(R.id.title_bar_ok_btn).setVisibility(View.GONE);
			((TextView) findViewById(R.id.title_bar_name)).setText("我的提问");
			editing = false;
		} else {
			super.onBackPressed();
		}
	}
}
