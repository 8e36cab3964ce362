/*
 * Shows one comment followed by its replies, and lets the user answer any entry. initData reads
 * the App-wide comment, wraps it as a Reply at index 0 and appends its replies, and ReplyAdapter
 * renders this combined list. Each row's reply label opens CommentReplyAct for result with request
 * code 0. onActivityResult inserts the returned text at index 1, right under the original comment,
 * with the current account's icon and nickname.
 */
package cn.selvenor.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Comment;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.Reply;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.WebImageView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.LinkedList;
import java.util.List;

public class AskAnswerDetailAct extends BaseActivity implements View.OnClickListener {

	private ListView listView;
	private ReplyAdapter adapter;
	/**
	 * Index 0 always holds the root comment; new replies go in at index 1, so the newest appears
	 * just below it.
	 */
	private LinkedList<Reply> replies = new LinkedList<Reply>();
	private Course course;
	private Comment comment;
	private Question question;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// Must run before initViews so the list is filled when the adapter is attached.
		initData(getIntent());
		initViews();
	}

	private void initData(Intent intent) {
		question = App.getInstance().question;
		comment = App.getInstance().comment;
		course = App.getInstance().course;
		// The comment's four display fields are copied into a Reply so one adapter and row layout
		// can render it like its replies.
		Reply re = new Reply(comment.userphoto, comment.petname,
				comment.content, comment.addtime);
		replies.add(re);
		for (Reply reInformation : comment.reply) {
			replies.add(reInformation);
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_ask_answer_detail);
		listView = (ListView) findViewById(R.id.aad_listView);
		adapter = new ReplyAdapter(context, R.layout.item_ask_answer_detail_list, replies);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row taps only produce the trace calls; replying goes through each row's reply
				// label instead.
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, missing data and blank content are all ignored.
		if (Activity.RESULT_OK == resultCode && data != null) {
			String content = data.getStringExtra("content");
			if (!TextUtils.isEmpty(content)) {
				switch (requestCode) {
				case 0:
					Reply re = new Reply(App.getAccount(context).getIcon(), App.getAccount(context)
							.getNickname(), content, "刚刚发布");
					// Inserted locally with a fixed "just posted" label in place of a server
					// timestamp; index 1 is valid because initData always adds the root comment at
					// 0.
					replies.add(1, re);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public class ReplyAdapter extends ArrayAdapter<Reply> {

		int layoutId;

		public ReplyAdapter(Context context, int resource, List<Reply> list) {
			super(context, resource, list);
			// Stored so getView inflates the same layout that was passed to super.
			layoutId = resource;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 通过convertView来判断是否能被重用
			ReplyViewHolder holder;
			if (convertView == null) {
				holder = new ReplyViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(layoutId,null);
				holder.avatar = (WebImageView) convertView.findViewById(R.id.userphoto);
				holder.nickname = (TextView) convertView.findViewById(R.id.petname);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.time = (TextView) convertView.findViewById(R.id.addtime);
				convertView.setTag(holder);
			} else {
				holder = (ReplyViewHolder) convertView.getTag();
			}
			final Reply reply = getItem(position);
			holder.avatar.setUrl(reply.reply_userphoto);
			// A null or blank nickname is shown as a fixed fallback name.
			if (reply.reply_petname == null
					|| reply.reply_petname.trim().equals("")) {
				holder.nickname.setText("示例网友");
			} else {
				holder.nickname.setText(reply.reply_petname);
			}
			// The content is decoded twice: the first pass unescapes entities into markup, and the
			// second renders it.
			holder.content.setText(Html.fromHtml(Html.fromHtml(reply.reply_content).toString()));
			holder.time.setText(reply.reply_addtime);
			// This is looked up on every bind instead of through the holder, and its listener is
			// replaced each time, so it always uses the reply of the current position.
			TextView replyText = (TextView) convertView.findViewById(R.id.aadl_reply);
			replyText.setText("回复");
			replyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTraceEngine.onClickEventEnter(v, this);
					Intent i = new Intent(AskAnswerDetailAct.this, CommentReplyAct.class);
					// Sends the nickname of the entry being answered; the text typed there comes
					// back to onActivityResult under request code 0.
					i.putExtra("nickname", reply.reply_petname);
					startActivityForResult(i, 0);
					NBSEventTraceEngine.onClickEventExit();
				}
			});
			return convertView;
		}

		class ReplyViewHolder {
			WebImageView avatar;
			TextView nickname;
			TextView content;
			TextView time;
		}
	}
}
