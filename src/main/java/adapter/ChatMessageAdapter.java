/*
 * Holds chat messages sorted by timestamp and renders each one through a ChatItemRenderer bound to
 * a shared view holder. Incoming messages go through addMessage, which places them by timestamp,
 * while sent messages are appended directly. The first row offers a load-more link when the
 * message count is a multiple of 20; tapping it asks the chat room activity for history before the
 * first message held.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.emojiUtil.EmojiconTextView;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.question.ChatRoomAct;
import cn.selvenor.view.CircleNetworkImage;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.tencent.TIMMessage;

import util.ChatItemRenderer;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private BaseActivity activity;
	private boolean useSystemDefault;
	private List<TIMMessage> messages = new ArrayList<>();
	
	public ChatMessageAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// The context is cast to BaseActivity, so it must be one; the renderer and the load-more
		// handler both use it.
		activity = (BaseActivity) context;
	}
	
	public void addMessage(TIMMessage message, boolean scroll2Bottom) {
		// Messages with a zero timestamp are dropped. Others are placed by timestamp: with stamps
		// 10, 20, 30, a 5 goes first, a 40 last and a 25 just before 30, while a second 20 is
		// skipped as a duplicate.
		if (message.timestamp() != 0) {
			if (messages.size() == 0) {
				messages.add(message);
			} else if (message.timestamp() < messages.get(0).timestamp()) {
				messages.add(0, message);
			} else if (message.timestamp() > messages.get(messages.size() - 1).timestamp()) {
				messages.add(message);
			} else {
				for (int i = 0; i < messages.size(); i++) {
					TIMMessage mess = messages.get(i);
					if (mess.timestamp() == message.timestamp()) {
						break;
					}
					if (mess.timestamp() > message.timestamp()) {
						messages.add(i, message);
						break;
					}
				}
			}
			// Without scroll2Bottom the list changes without a notify, so the new row appears only
			// at the next notifyDataSetChanged.
			if (scroll2Bottom) {
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Appended at the end with no timestamp ordering or duplicate check.
	 */
	public void addSentMessage(TIMMessage message) {
		messages.add(message);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}
	
	public TIMMessage getMessage(int position) {
		return messages.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setUseSystemDefault(boolean useSystemDefault) {
		this.useSystemDefault = useSystemDefault;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatViewHolder holder = null;
		View result = convertView;
		if (result == null) {
			result = inflater.inflate(R.layout.list_chat_item, null);
			holder = new ChatViewHolder();
			holder.leftLayout = result.findViewById(R.id.leftLayout_list_chat_item);
			holder.leftIcon = (CircleNetworkImage) result.findViewById(R.id.icon_left_list_chat_item);
			holder.leftDate = (TextView) result.findViewById(R.id.tvDate_left_list_chat_item);
			holder.leftName = (TextView) result.findViewById(R.id.tvName_left_list_chat_item);
			holder.leftContent = (EmojiconTextView) result.findViewById(R.id.tvContent_left_list_chat_item);
			holder.rightLayout = result.findViewById(R.id.rightLayout_list_chat_item);
			holder.rightIcon = (CircleNetworkImage) result.findViewById(R.id.icon_right_list_chat_item);
			holder.rightDate = (TextView) result.findViewById(R.id.tvDate_right_list_chat_item);
			holder.rightName = (TextView) result.findViewById(R.id.tvName_right_list_chat_item);
			holder.rightContent = (EmojiconTextView) result.findViewById(R.id.tvContent_right_list_chat_item);
			holder.progressBar = (ProgressBar) result.findViewById(R.id.progress_list_chat_item);
			holder.systemText = (TextView) result.findViewById(R.id.tvSystem_list_chat_item);
			holder.loadMore = (TextView) result.findViewById(R.id.chatlist_loadmore);
			holder.loadMore.setOnClickListener(loadMoreListener);
			result.setTag(holder);
		} else {
			holder = (ChatViewHolder) result.getTag();
		}

		// The emoji setting is applied on every bind because setUseSystemDefault only notifies,
		// and recycled rows would otherwise keep the old value.
		holder.leftContent.setUseSystemDefault(useSystemDefault);
		holder.rightContent.setUseSystemDefault(useSystemDefault);
		TIMMessage message = getMessage(position);
		Boolean loadRecord = false;	//是否需要loadmore
		// A count that is a multiple of 20 is taken as a sign that more history may exist: with 40
		// messages row 0 shows load more, with 41 it does not.
		if( (messages.size() % 20 == 0) && (position == 0) ){
			loadRecord = true;
		}
		ChatItemRenderer renderer = new ChatItemRenderer(activity, message, loadRecord);
		renderer.bindView(holder);
		return result;
	}
	
	/**
	 * Loads history older than the message at position 0; the trace engine enter and exit calls
	 * bracket the handler.
	 */
	View.OnClickListener loadMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NBSEventTraceEngine.onClickEventEnter(v, this);
			if(activity instanceof ChatRoomAct){
				((ChatRoomAct)activity).loadHistory(getMessage(0));
			}
			NBSEventTraceEngine.onClickEventExit();
		}
	};
	
	public class ChatViewHolder {
		public View leftLayout;
		public EmojiconTextView leftContent;
		public TextView leftDate;
		public TextView leftName;
		public CircleNetworkImage leftIcon;
		
		public View rightLayout;
		public EmojiconTextView rightContent;
		public TextView rightDate;
		public TextView rightName;
		public CircleNetworkImage rightIcon;
		
		public TextView loadMore;
		
		public ProgressBar progressBar;
		public TextView systemText;
	}

}
