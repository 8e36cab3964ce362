/*
 * Shows a sign-in summary for the current course and lets the user save or share a picture of it.
 * onCreate binds the views, then requestSignInfo asks the server for the stats. onJsonResponse
 * stores the answer in fields and posts message 1 to handler19, which writes those fields into the
 * views. The share icon and the save-to-album dialog both take their picture through captureView,
 * which crops the window's drawing cache to baseView. The course shown is App's shared course,
 * read once in initViews.
 */
package cn.selvenor.pc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import util.ImageSaver;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.view.xlist.SharePopup;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

import org.json.JSONObject;

public class SignAct extends BaseActivity implements
		View.OnClickListener {
	private SharePopup shareHelper;
	private Course course;
	private TextView signMessage;
	private String signDays;
	private String percentage;
	private String exerciseCount;
	private TextView exerciseCountView;
	private int videoTime;
	private TextView videoTimeView;
	private String author;
	private TextView authorView;
	private String wisdom;
	private TextView wisdomView;
	/**
	 * Request code passed to requestData; onJsonResponse acts only on a response carrying this
	 * code. Because it is a final int set from a constant, it can serve as a case label there.
	 */
	private final int requestType = 1;
	/**
	 * Holds the last picture taken by captureView until the next capture replaces it.
	 */
	private Bitmap screenshot;
	private View baseView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(SignAct.this);
		setContentView(R.layout.act_sign);
		// initViews must run first, because it sets course, which requestSignInfo reads for the
		// course id.
		initViews();
		requestSignInfo();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		shareHelper = new SharePopup(this);
		signMessage = (TextView) findViewById(R.id.sign_text_errmsg);
		exerciseCountView = (TextView) findViewById(R.id.today_do_exercise_number);
		videoTimeView = (TextView) findViewById(R.id.today_do_video_time);
		authorView = (TextView) findViewById(R.id.author);
		wisdomView = (TextView) findViewById(R.id.author_text);

		findViewById(R.id.bkw_login_back).setOnClickListener(this);
		findViewById(R.id.share_img).setOnClickListener(this);
		course = App.getInstance().course;
		baseView = findViewById(R.id.base_view);
		// A long press anywhere on the summary opens the save dialog; returning true consumes the
		// press so no click follows it.
		baseView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showShareDialog();
				return true;
			}
		});
	}

	/**
	 * 格式化时间
	 * 
	 * @param time
	 *            总秒数
	 */
	private String formatDuration(int time) {
		// Builds hh:mm:ss with each part padded to two digits. For 3725, the hour is 3725/3600 =
		// 1, which leaves 125 seconds: 02 minutes and 05 seconds, so "01:02:05". 7200 gives
		// "02:00:00", 90 gives "00:01:30" and 45 gives "00:00:45". Hours of 100 or more keep every
		// digit, so 360000 gives "100:00:00". A negative count lands in the last branch unpadded,
		// so -5 gives "00:00:-5".
		String duration = "";
		if (time >= 3600) {
			duration += padTwoDigits(time / 3600) + ":";
			if (time % 3600 != 0) {
				duration += padTwoDigits(((time % 3600) / 60)) + ":";
				if (((time % 3600) % 60) != 0) {
					duration += padTwoDigits(((time % 3600) % 60));
				} else {
					duration += "00";
				}
			} else {
				duration += "00:00";
			}
		} else if (3600 > time && time >= 60) {
			duration += "00:" + padTwoDigits(time / 60) + ":";
			if (time % 60 != 0) {
				duration += padTwoDigits(time % 60);
			} else {
				duration += "00";
			}
		} else if (time < 60) {
			duration += "00:00:" + padTwoDigits(time);
		}
		return duration;
	}

	/**
	 * Pads only 0 to 9 with a leading zero; negative numbers and numbers of two or more digits
	 * come back as plain text.
	 */
	private String padTwoDigits(int num) {
		return "" + ((num >= 0 && num < 10) ? "0" + Integer.toString(num) : num);
	}

	private void showShareDialog() {
		final Dialog dialog = new Dialog(this);
		View customView = LayoutInflater.from(this).inflate(
				R.layout.act_sign_dialog, null);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// Must come before setContentView at the end of this method, because Android rejects
		// feature requests once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Clearing the decor background and padding, together with the full-width size set below,
		// lets the bottom-aligned layout span the screen edge to edge.
		window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
		window.getDecorView().setPadding(0, 0, 0, 0);

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		customView.findViewById(R.id.save_to_album).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTraceEngine.onClickEventEnter(v, this);
						screenshot = captureView(SignAct.this);
						// A millisecond timestamp gives each save its own file name, unlike the
						// fixed name used when sharing.
						String photoName = String.valueOf(System
								.currentTimeMillis());
						String saveFilePath = ImageSaver.saveBitmapToShareDir(
								screenshot, "/" + photoName + ".png");
						// Asks the media scanner to index the new file so the gallery can list it.
						scanSavedFile(context, saveFilePath,
								photoName + ".png");
						Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT)
								.show();
						dialog.dismiss();
						NBSEventTraceEngine.onClickEventExit();
					}
				});
		customView.findViewById(R.id.lbl_dialog_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTraceEngine.onClickEventEnter(v, this);
						dialog.dismiss();
						NBSEventTraceEngine.onClickEventExit();
					}
				});
		dialog.setContentView(customView);
		dialog.show();
	}

	private void scanSavedFile(Context context, String saveFilePath,
			String photoName) {
		// Only the path is handed to the scanner; the MIME type and the completion callback are
		// left null.
		MediaScannerConnection.scanFile(this, new String[] { saveFilePath },
				null, null);
	}

	/**
	 * 主界面截图
	 */
	public Bitmap captureView(Activity activity) {
		// Copies the part of the window that baseView covers. The decor view's drawing cache holds
		// the whole window. The crop starts at baseView's position from getLocationOnScreen and
		// uses baseView's width and height, so it lines up when the window starts at the screen's
		// top-left. Bitmap.createBitmap throws IllegalArgumentException if that rectangle reaches
		// outside the cache.
		View screenView = activity.getWindow().getDecorView();
		screenView.buildDrawingCache();

		Rect frame = new Rect();
		screenView.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		int width = outSize.x;
		int height = outSize.y;

		screenView.setDrawingCacheEnabled(true);

		int[] location = new int[2];
		baseView.getLocationOnScreen(location);
		Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache(),
				location[0], location[1], baseView.getWidth(),
				baseView.getHeight());
		// Frees the cache built above, so each call rebuilds it.
		screenView.destroyDrawingCache();
		return bitmap;
	}

	/**
	 * Sends the session, user and course id, with requestType so the answer can be matched in
	 * onJsonResponse.
	 */
	private void requestSignInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("courseid", String.valueOf(course.getCourseId()));
		requestData("http://api3.portal.example:8080/signin/usersignininfo", params, requestType);
	}

	/**
	 * Created while the activity is being constructed, so it uses that thread's looper and
	 * handleMessage runs where views may be touched.
	 */
	Handler handler19 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Every value used here was stored by onJsonResponse just before it sent message
				// 1.
				signMessage.setText("我在" + LeftMenuFragment.exam.getTitle() + "《"
						+ App.getInstance().course.getCourseName()
						+ "》备考路上已经坚持了" + signDays + "天，超越" + percentage
						+ "%的同学");
				exerciseCountView.setText(exerciseCount);
				// videoTime is a number of seconds, shown as hh:mm:ss.
				videoTimeView.setText(formatDuration(videoTime));
				authorView.setText(author);
				wisdomView.setText(wisdom);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		switch (requestCode) {
		case requestType:
			if (response.optString("issignin").equals("1")) {
				// 已签到
			}

			// optString gives an empty string and optInt gives 0 for a missing key, so a partial
			// answer still fills the views, with blanks or 00:00:00.
			signDays = response.optString("signindays");
			percentage = response.optString("percentage");
			exerciseCount = response.optString("shuatinum");
			videoTime = response.optInt("watchvideotime");
			author = response.optString("author");
			wisdom = response.optString("wisdom");
			// Leaves the view updates to handler19 instead of setting the views here.
			handler19.sendEmptyMessage(1);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.bkw_login_back:
			finish();
			break;

		case R.id.share_img:
			// The capture comes first so the saved picture matches what is on screen when the icon
			// is tapped. This path always uses the same file name, and the saved path goes to the
			// share buttons along with two empty strings.
			screenshot = captureView(this);
			shareHelper.showAtAnchor(R.id.signact_act);
			shareHelper.bindShareButtons(
					ImageSaver.saveBitmapToShareDir(screenshot,
							"/SignShare" + ".png"), "", "");
			break;

		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

}
