/*
 * Shows MessageEntity rows with title, content, time, an unread marker and a selection checkbox.
 * The public editMode flag switches rows between reading mode, where the marker shows for unread
 * messages, and edit mode, where the marker is hidden and checkboxes appear. Checkbox states live
 * in the public checkedStates array, indexed by position, which getView grows when the list has
 * gained items.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.alipush.MessageEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<MessageEntity> {
	private ArrayList<MessageEntity> messages = null;
	public boolean editMode = false;
	public boolean[] checkedStates = null;

	public MessageAdapter(Context context, int resource,
			List<MessageEntity> objects) {
		super(context, resource, objects);
		// The list passed in must be an ArrayList, since it is cast here. The same list backs the
		// adapter, so later additions show up in messages.size().
		messages = (ArrayList<MessageEntity>) objects;
		// Starts all false, with one slot per message present at construction.
		checkedStates = new boolean[messages.size()];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.act_message_listview_item, null);
			holder = new MessageViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.act_message_listview_title);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.act_message_listview_content);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.act_message_listview_time);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.act_message_listview_checkbox);
			holder.readIcon = (ImageView) convertView
					.findViewById(R.id.act_message_listview_isread);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		MessageEntity message = getItem(position);
		if (!editMode) {
			// INVISIBLE keeps the marker's space for read messages so rows stay aligned; unread
			// messages show it.
			holder.readIcon.setVisibility(message.isRead() ? View.INVISIBLE
					: View.VISIBLE);
		} else {
			holder.readIcon.setVisibility(View.GONE);
		}
		holder.titleView.setText(message.getMessageTitle());
		holder.contentView.setText(message.getMessageContent());
		holder.timeView.setText(message.getCreateTime());

		holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
		// detach the recycled row's listener so it does not write into the old position
		holder.checkBox.setOnCheckedChangeListener(null);
		// Arrays.copyOf pads the new slots with false, so messages added after construction start
		// unchecked; e.g. 3 states and 5 messages give a 5-slot array whose last two slots are
		// false.
		if (checkedStates.length < messages.size()) {
			checkedStates = Arrays.copyOf(checkedStates, messages.size());
		}
		holder.checkBox.setChecked(checkedStates[position]);
		// The new listener captures this call's position and writes through the current
		// checkedStates field, so a grown array is the one updated.
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checkedStates[position] = isChecked;
					}
				});

		return convertView;
	}

	class MessageViewHolder {
		private TextView titleView;
		private TextView contentView;
		private TextView timeView;
		private CheckBox checkBox;
		private ImageView readIcon;
	}

}
