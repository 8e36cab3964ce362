/*
 * Shows every message stored through MessageDao in the reverse of the order getAll returns, with
 * each row's time, title and content. The list is read once when the screen is created and is not
 * changed here.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.alipush.MessageDao;
import cn.selvenor.alipush.MessageEntity;
import cn.selvenor.main.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageActivityContent extends BaseActivity {

	private ListView contentList;
	private MessageContentAdapter adapter;
	private MessageDao messageDao;
	private ArrayList<MessageEntity> messages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_message_content);
		initViews();
	}

	private void initViews() {

		contentList = (ListView) findViewById(R.id.act_message_content_listview);

		messageDao = new MessageDao(this);

		messages = messageDao.getAll();

		// Reversed the same way as in MessageActivity, so both screens show messages in the same
		// order.
		Collections.reverse(messages);
		adapter = new MessageContentAdapter(this, 0, messages);

		contentList.setAdapter(adapter);

	}

	private class MessageContentAdapter extends ArrayAdapter<MessageEntity> {

		/**
		 * Holds the same list that is passed to the constructor; the cast requires an ArrayList,
		 * which initViews supplies from getAll.
		 */
		private ArrayList<MessageEntity> messages;

		public MessageContentAdapter(Context context, int textViewResourceId, List<MessageEntity> objects) {
			super(context, textViewResourceId, objects);
			messages = (ArrayList<MessageEntity>) objects;
		}

		class ViewHolder {

			private TextView timeView;
			private TextView contentView;
			private TextView titleView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// The row layout is inflated once per new view and its three text views are cached in
			// the tag; recycled views reuse them.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.act_message_content_listview_item, null);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.act_message_content_listview_time);
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.act_message_content_listview_title);
				viewHolder.contentView = (TextView) convertView
						.findViewById(R.id.act_message_content_listview_content);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Any failure while binding is printed, and the row is still returned with whatever
			// text it already held.
			try {
				MessageEntity entity = getItem(position);
				// Every slash in the time becomes a hyphen; "/" has no special meaning in the
				// pattern, so "x/y/z" becomes "x-y-z".
				viewHolder.timeView.setText(entity.getCreateTime().replaceAll("/", "-"));
				viewHolder.titleView.setText(entity.getMessageTitle());
				viewHolder.contentView.setText(entity.getMessageContent());
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
}
