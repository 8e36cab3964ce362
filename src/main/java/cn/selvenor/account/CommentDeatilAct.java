/*
 * Shows a single comment, its question's title and the comment's replies. Both the Comment and the
 * Question arrive as serialized intent extras. loadArguments must run before bindViews, because
 * bindViews reads both objects. Tapping a reply opens CommentReplyAct for a result, passing the
 * reply's nickname in the intent and the comment (and in one case the question) through fields on
 * the App instance. When text comes back, it is appended as a local Reply and the list adapter is
 * rebuilt.
 */
package cn.selvenor.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Comment;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.Reply;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.question.AskAnswerAct;
import cn.selvenor.question.CommentReplyAct;
import cn.selvenor.view.CircularImage;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.List;

public class CommentDeatilAct extends BaseActivity {

	private Comment comment;
	private ListView replyList;
	private View replyLayout;
    private String replyPetname;
	private Question question;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		loadArguments(getIntent());
		bindViews();
	}

	private void loadArguments(Intent intent)
	{
		comment = (Comment) intent.getSerializableExtra("comment");
		question = (Question) intent.getSerializableExtra("question");
	}

	private void bindViews()
	{
		setContentView(R.layout.activity_comment_detail);
		final CircularImage userphoto = (CircularImage) findViewById(R.id.userphoto);
		TextView petname = (TextView) findViewById(R.id.petname);
		TextView title = (TextView) findViewById(R.id.title);
		TextView content = (TextView) findViewById(R.id.content);
		TextView addtime = (TextView) findViewById(R.id.addtime);
		ImageView imageView = (ImageView) findViewById(R.id.question_reply);
		replyLayout = findViewById(R.id.lyt_reply);
		//回复列表
		replyList = (ListView) findViewById(R.id.reply);
		replyList.setFocusable(false);

		userphoto.setUrl(comment.userphoto);
		petname.setText(comment.petname);
		title.setText(question.getTitle());
		// Content is decoded twice. The first pass turns escaped entities into markup text and the
		// second renders it, so "&lt;b&gt;hi&lt;/b&gt;" ends up as bold "hi".
		content.setText(Html.fromHtml(Html.fromHtml(comment.content).toString()));
		addtime.setText(comment.addtime);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		// The whole reply section is hidden unless there is at least one reply, so an empty list
		// never shows an empty header.
		if (comment.reply != null && comment.reply.size() > 0) {
			ReplyAdapter replyAdapter = new ReplyAdapter(context, R.layout.item_ask_answer_reply, comment.reply);
			replyList.setAdapter(replyAdapter);
			replyLayout.setVisibility(View.VISIBLE);
		} else {
			replyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// A null result, such as a cancelled reply screen, skips all handling, including the super
		// call.
		if(data!=null)
		{
			super.onActivityResult(requestCode, resultCode, data);
			//获取回复内容
			String content = data.getExtras().getString("content");
			Reply reply = new Reply();
			// The appended reply takes the signed-in user's name and photo, plus a fixed "just
			// posted" time.
			reply.reply_petname = App.getAccount(context).getNickname();
			reply.reply_addtime = "刚刚发布";
			reply.reply_content = content;
			reply.reply_userphoto = App.getAccount(context).getIcon();
			// The new reply is appended to the comment's own list, so any later read of this
			// Comment object sees it too.
			comment.reply.add(reply);

			//重新构建适配器
			if (comment.reply != null && comment.reply.size() > 0) {
				// A fresh adapter is set instead of notifying the old one, which rebinds every
				// row.
				ReplyAdapter replyAdapter = new ReplyAdapter(context, R.layout.item_ask_answer_reply, comment.reply);
				replyList.setAdapter(replyAdapter);
				replyLayout.setVisibility(View.VISIBLE);
			} else {
				replyLayout.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Binds each Reply to a recycled row. Each row's looked-up child views are cached in a
	 * ReplyHolder stored as the row's tag, so findViewById runs only when a new row is inflated.
	 */
	public class ReplyAdapter extends ArrayAdapter<Reply>
	{
		int layoutRes;

		public ReplyAdapter(Context context, int resource, List<Reply> objects)
		{
			super(context, resource, objects);
			layoutRes = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			ReplyHolder holder;
			if (convertView == null) {
				holder = new ReplyHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						layoutRes, null);
				holder.userPhoto = (CircularImage) convertView.findViewById(R.id.reply_userphoto);
				holder.petName = (TextView) convertView.findViewById(R.id.reply_petname);
				holder.content = (TextView) convertView.findViewById(R.id.reply_content);
				holder.addTime = (TextView) convertView.findViewById(R.id.reply_addtime);
				holder.position = (TextView) convertView.findViewById(R.id.reply_postion);
				holder.replyText = (TextView) convertView.findViewById(R.id.reply_replyText);
				holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_reply);
				holder.replyLayout = (LinearLayout) convertView.findViewById(R.id.reply_replyLL);
				convertView.setTag(holder);
			} else {
				holder = (ReplyHolder) convertView.getTag();
			}
			final Reply reply = getItem(position);
            // Overwritten on every row bind, so it holds the name from whichever row was bound
            // last.
            replyPetname = reply.reply_petname;
			holder.userPhoto.setUrl(reply.reply_userphoto);
			holder.petName.setText(reply.reply_petname);
			// The click handler below reads this text back and sends it as the "nickname" extra.
			holder.replyText.setText(reply.reply_petname);
			holder.content.setText(Html.fromHtml(Html.fromHtml(reply.reply_content).toString()));
			holder.addTime.setText(reply.reply_addtime);
			// Floor numbers start at 2 for the first reply, so position 0 shows "2楼" and position
			// 3 shows "5楼".
			holder.position.setText(position+2+"楼");

			// v is the reply layout itself, so the reply_replyText lookup only succeeds if that
			// view sits inside this layout.
			holder.replyLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTraceEngine.onClickEventEnter(v, this);
					// The two branches differ only in whether App.getInstance().question is also
					// set before CommentReplyAct opens.
					if(AskAnswerAct.commentDetailOpened)
					{
						TextView replyNickName = (TextView)v.findViewById(R.id.reply_replyText);
						//-------传递单个评论到回复评论页
						App.getInstance().comment = comment;
						Intent intent = new Intent(CommentDeatilAct.this, CommentReplyAct.class);
						intent.putExtra("nickname", replyNickName.getText());
						// Request code 1 is not checked in onActivityResult; any returned data is
						// treated as new reply content.
						startActivityForResult(intent, 1);
					}
					else
					{
						TextView rppp = (TextView)v.findViewById(R.id.reply_replyText);
						//-------传递问题到回复评论页
						App.getInstance().question = question;
						//-------传递单个评论到回复评论页
						App.getInstance().comment = comment;
						Intent intent = new Intent(CommentDeatilAct.this, CommentReplyAct.class);
						intent.putExtra("nickname", rppp.getText());
						startActivityForResult(intent,1);
					}
					NBSEventTraceEngine.onClickEventExit();
				}
			});

			return convertView;
		}

		class ReplyHolder
		{
			CircularImage userPhoto;
			TextView petName;
			TextView content;
			TextView addTime;
			TextView position;
			TextView replyText;
			ImageView replyIcon;
			LinearLayout replyLayout;
		}
	}
}
