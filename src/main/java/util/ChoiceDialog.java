/*
 * Shows a single-choice list in a dialog whose panel is half the screen tall. showChoices inflates
 * the layout, fills the title and list, preselects an entry and wires the caller's listeners, then
 * showDialog sizes the panel and opens a full-window AlertDialog. The dialog field keeps the last
 * dialog shown so that dismiss can close it, and the caller's listeners decide when that happens.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.R;

public class ChoiceDialog {
	private Context context;
	private LayoutInflater inflater;

	private int screenHeight;

	private AlertDialog dialog;

	private AdapterView.OnItemClickListener itemClickListener;
	private View.OnClickListener closeListener;
	private int selectedIndex;

	public ChoiceDialog(Activity act) {
		this.context = act;
		// The screen height is read once at construction, and every later dialog from this
		// instance uses half of it.
		screenHeight = act.getWindowManager().getDefaultDisplay().getHeight();
		inflater = LayoutInflater.from(context);
	}

	public void showChoices(String title, String[] items, AdapterView.OnItemClickListener itemClickListener, View.OnClickListener closeListener, int selectedIndex) {
		this.itemClickListener = itemClickListener;
		this.closeListener = closeListener;
		this.selectedIndex = selectedIndex;

		View layout = inflater.inflate(R.layout.layout_dialog_choice, null);
		TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle_layout_dialog_choice);
		tvTitle.setText(title);

		ListView listView = (ListView) layout.findViewById(R.id.listView_layout_dialog_choice);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.list_single_choice, R.id.tvCheck_list_single_choice, items));
		// -1 means no preselection; any other value must be a valid index into items.
		if (this.selectedIndex != -1) {
			listView.setItemChecked(this.selectedIndex, true);
		}
		// Item clicks and the close button go straight to the caller's listeners; nothing here
		// closes the dialog, so those listeners must call dismiss.
		listView.setOnItemClickListener(itemClickListener);
		Button btnClose = (Button) layout.findViewById(R.id.btnClose_layout_dialog_choice);
		btnClose.setOnClickListener(closeListener);

		showDialog(layout);
	}

	/**
	 * The window is stretched to fill the screen, so the visible size comes from
	 * layout_dialog_window, fixed at half the screen height. Attributes and content are applied to
	 * the window after show().
	 */
	public Window showDialog(View layout) {
		View mWindow = layout.findViewById(R.id.layout_dialog_window);
		ViewGroup.LayoutParams lp = mWindow.getLayoutParams();
		lp.height = this.screenHeight / 2;
		mWindow.setLayoutParams(lp);

		dialog = new AlertDialog.Builder(context, R.style.dialog_style).setTitle(null).create();

		if (!dialog.isShowing()) {
			dialog.show();
		}
		Window mW = dialog.getWindow();
		WindowManager.LayoutParams params = mW.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.windowAnimations = R.anim.push_bottom_in;// 动画
		mW.setAttributes(params);

		// 设置界面
		mW.setContentView(layout);
		return mW;
	}

	/**
	 * Does nothing when no dialog has been created yet or the last one is already closed.
	 */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
