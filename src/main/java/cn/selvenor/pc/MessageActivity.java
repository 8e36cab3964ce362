/*
 * Shows push messages stored through MessageDao, in the reverse of the order getAll returns. The
 * title's action button switches the adapter's edit mode and the bottom bar with the select-all
 * and delete buttons. Those buttons work on adapter.checkedStates, whose index i is treated as the
 * row for messages.get(i). Tapping a row marks messages read and opens MessageActivityContent.
 * needsRefresh then makes onResume reload the list.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.alipush.MessageDao;
import cn.selvenor.alipush.MessageEntity;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.Collections;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

	private ListView messageList;
	private MessageAdapter adapter;
	private MessageDao messageDao;
	private LinearLayout bottomBar;
	private Button selectAllButton;
	private Button deleteButton;
	/**
	 * Kept in the same reversed order the adapter shows, so a row index maps to the same entry
	 * here; every reload reverses again to keep that.
	 */
	private ArrayList<MessageEntity> messages;
	/**
	 * Mirrors the select-all button: false shows the select-all label, true the clear-all label,
	 * and it is reset after a delete.
	 */
	private boolean allSelected = false;
	/**
	 * Set after a row tap and never cleared here, so every later resume reloads from the DAO.
	 */
	private boolean needsRefresh = false;
	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_message);
		initViews();
	}

	private void initViews() {

		TitleBackFragment title = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		// Kept so a delete that empties the list can put the action label back.
		titleView = title.getActionTextView();

		messageList = (ListView) findViewById(R.id.act_message_listview);
		messageList.setEmptyView(findViewById(R.id.notice_none_img));

		bottomBar = (LinearLayout) findViewById(R.id.act_message_bottom);
		selectAllButton = (Button) findViewById(R.id.act_message_btn_all_select);
		deleteButton = (Button) findViewById(R.id.act_message_btn_delete);
		selectAllButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		messageDao = new MessageDao(this);

		messages = messageDao.getAll();

		Collections.reverse(messages);
		adapter = new MessageAdapter(this, 0, messages);
		title.setActionButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				// The trace exit call comes before the early return so enter and exit stay paired.
				if (messages == null) {
					NBSEventTraceEngine.onClickEventExit();
					return;
				}
				else if (messages.size() == 0) {
					showToast("数据为空，无法编辑！");
				}
				else {
					// Each press flips edit mode; the label, row rendering and bottom bar follow
					// the new value.
					adapter.editMode = !adapter.editMode;
					if (adapter.editMode) {
						((TextView) v).setText("取消");
						adapter.notifyDataSetChanged();
						bottomBar.setVisibility(View.VISIBLE);
					}
					else {
						((TextView) v).setText("编辑");
						adapter.notifyDataSetChanged();
						bottomBar.setVisibility(View.GONE);
					}
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		}, "编辑");
		messageList.setAdapter(adapter);

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				NBSEventTraceEngine.onItemClickEnter(arg1, position, this);
				try {
					// Every message in the list is marked read and written back, not only the
					// tapped row.
					for (int i = 0; i < messages.size(); i++) {
						MessageEntity entity = messages.get(i);
						entity.setRead(true);
						messageDao.update(entity);
					}
					// Reached only if every update succeeded; after an exception the content
					// screen still opens, but no reload follows.
					needsRefresh = true;

				}
				catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(new Intent(MessageActivity.this, MessageActivityContent.class));
				NBSEventTraceEngine.onItemClickExit();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		if (needsRefresh && adapter != null && messageDao != null) {

			// The adapter is cleared before messages is replaced, so the old list it holds is
			// emptied before the fresh entries are added back.
			adapter.clear();
			messages = messageDao.getAll();
			Collections.reverse(messages);
			adapter.addAll(messages);
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.act_message_btn_all_select:
			try {
				if (adapter != null && adapter.checkedStates != null) {
					for (int i = 0; i < adapter.checkedStates.length; i++) {
						// Each flag becomes the opposite of the current state, so the first press
						// checks every row and the next clears every row.
						adapter.checkedStates[i] = !allSelected;
					}
					allSelected = !allSelected ? true : false;
					((Button) v).setText(allSelected ? "全不选" : "全选");
					adapter.notifyDataSetChanged();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.act_message_btn_delete:
			try {
				if (adapter != null && adapter.checkedStates != null && messages != null) {
					// A checked index i deletes messages.get(i); the loop stops when i reaches the
					// list size, so with 5 flags and 3 messages it ends at i = 3.
					for (int i = 0; i < adapter.checkedStates.length; i++) {
						if (adapter.checkedStates[i] && messageDao != null) {
							if (i == messages.size()) {
								break;
							}
							Log.i("MessageActivity", "Delete " + i);
							messageDao.del(messages.get(i));
						}
					}
					// Flags are cleared after deleting so the rows that move into the freed
					// positions do not start out checked.
					for (int i = 0; i < adapter.checkedStates.length; i++) {
						adapter.checkedStates[i] = false;
					}
					allSelected = false;
					selectAllButton.setText("全选");
					// Reloaded and reversed again so indices match the new rows.
					messages = messageDao.getAll();
					Collections.reverse(messages);
					adapter.clear();
					adapter.addAll(messages);
					// With nothing left, edit mode is closed here, because the title button only
					// shows a toast on an empty list and cannot switch it off.
					if (messages.size() == 0) {
						adapter.editMode = false;
						if (bottomBar != null) {
							bottomBar.setVisibility(View.GONE);
						}
						titleView.setText("编辑");
					}
					adapter.notifyDataSetChanged();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

}
