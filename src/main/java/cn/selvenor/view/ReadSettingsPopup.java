/*
 * Pop-up panel over a reading activity that lets the user toggle night mode, pick one of three
 * text sizes and adjust screen brightness. Choices are stored in the default SharedPreferences
 * under "isnight" and "readTextSize", and the constructor reads both back to preset the switch,
 * the panel colours and the size markers. The static applyTextSize and applyNightMode change the
 * host activity's views directly, so that activity's layout must contain every id they look up.
 * applyNightMode skips restyling the panel when it is passed a null contentView.
 */
package cn.selvenor.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import util.ScreenBrightness;

import cn.selvenor.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ReadSettingsPopup extends PopupWindow {

	/**
	 * Read only in the constructor to choose the initial panel style; later toggles go straight to
	 * preferences through applyNightMode.
	 */
	private boolean nightMode = false;
	private View contentView;
	private CheckBox nightSwitch;
	/**
	 * Each of the three sizes has a white marker and a blue marker, and for the selected size only
	 * the blue one is shown.
	 */
	private ImageView smallWhitePoint;
	private ImageView inWhitePoint;
	private ImageView bigWhitePoint;
	private ImageView smallBluePoint;
	private ImageView inBluePoint;
	private ImageView bigBluePoint;
	private Activity activity;
	private SharedPreferences preferences;
	/**
	 * Looked up from the host activity here, while the static helpers look these views up again on
	 * their own.
	 */
	private TextView knowledintro;
	private TextView content;
	private SeekBar brightnessBar;

	public ReadSettingsPopup(final Activity activity,
			View.OnClickListener itemsOnClick) {
		super(activity);
		this.activity = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		LayoutInflater mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		knowledintro = (TextView) activity.findViewById(R.id.knowledintro);
		content = (TextView) activity.findViewById(R.id.content);

		// Inflated without a parent, so the root's layout parameters are ignored; the popup's
		// width and height are set explicitly further down.
		contentView = mLayoutInflater.inflate(R.layout.activity_read_dialog,
				null);
		nightSwitch = (CheckBox) contentView.findViewById(R.id.night_switch);
		smallWhitePoint = (ImageView) contentView
				.findViewById(R.id.bkw_point_simallwhite);
		inWhitePoint = (ImageView) contentView
				.findViewById(R.id.bkw_point_inwhite);
		bigWhitePoint = (ImageView) contentView
				.findViewById(R.id.bkw_point_bigwhitei);
		smallBluePoint = (ImageView) contentView
				.findViewById(R.id.bkw_point_samallbule);
		inBluePoint = (ImageView) contentView.findViewById(R.id.bkw_point_inblue);
		bigBluePoint = (ImageView) contentView.findViewById(R.id.bkw_point_bigblue);
		brightnessBar = (SeekBar) contentView.findViewById(R.id.seekBar);
		nightMode = preferences.getBoolean("isnight", false);
		// The panel is styled here like the contentView branch of applyNightMode. setChecked runs
		// before the change listener is attached below, so restoring the saved state does not call
		// applyNightMode or rewrite the activity's colours.
		if (nightMode) {
			nightSwitch.setChecked(true);
			Drawable drawable = activity.getResources().getDrawable(
					R.drawable.bkw_point_backgroundblack);
			contentView.findViewById(R.id.pop_layout).setBackgroundDrawable(
					drawable);
			contentView.findViewById(R.id.pop_layout2).setBackgroundColor(
					Color.rgb(43, 42, 42));
			contentView.findViewById(R.id.bkw_point_back_line1)
					.setBackgroundColor(Color.rgb(43, 42, 42));
			contentView.findViewById(R.id.bkw_point_back_line2)
					.setBackgroundColor(Color.rgb(43, 42, 42));
		} else {
			nightSwitch.setChecked(false);
		}
		// Returns 0 when no size has been saved. Any value other than 14, 16 or 18 leaves every
		// marker as the layout declares it.
		int savedSize = preferences.getInt("readTextSize", 0);
		if (savedSize == 14 || savedSize == 16 || savedSize == 18) {
			smallWhitePoint.setVisibility(savedSize == 14 ? View.GONE : View.VISIBLE);
			smallBluePoint.setVisibility(savedSize == 14 ? View.VISIBLE : View.GONE);
			inWhitePoint.setVisibility(savedSize == 16 ? View.GONE : View.VISIBLE);
			inBluePoint.setVisibility(savedSize == 16 ? View.VISIBLE : View.GONE);
			bigWhitePoint.setVisibility(savedSize == 18 ? View.GONE : View.VISIBLE);
			bigBluePoint.setVisibility(savedSize == 18 ? View.VISIBLE : View.GONE);
		}
		// Progress runs from 0 to 255 and is passed unchanged to ScreenBrightness.
		brightnessBar.setMax(255);
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The value is handed to saveSystemBrightness only when the drag ends; during the drag
			// only the window brightness changes.
			public void onStopTrackingTouch(SeekBar seekBar) {
				System.out.println("stop and save bright: "
						+ seekBar.getProgress());
				ScreenBrightness.saveSystemBrightness(
						activity.getContentResolver(), seekBar.getProgress());
			}

			// If automatic brightness is on, it is switched to manual mode as the drag starts,
			// before any value is applied.
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (ScreenBrightness.isAutoBrightness(activity
						.getContentResolver()))
					ScreenBrightness.setManualBrightnessMode(activity);
			}

			// Also fires for programmatic changes, such as the setProgress in showAtLocation when
			// the value differs, so opening the panel reapplies the current brightness to the
			// window.
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				ScreenBrightness.setWindowBrightness(activity, progress);
				System.out.println("current bright: " + progress);
			}
		});
		// Each size click saves the size through applyTextSize, then shows the blue marker for
		// that size and the white markers for the other two. The fields and
		// contentView.findViewById refer to the same marker views. The NBSEventTraceEngine enter
		// and exit calls bracket each handler body and stay paired.
		smallWhitePoint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				applyTextSize(activity, 14);
				contentView.findViewById(R.id.bkw_point_simallwhite)
						.setVisibility(View.GONE);
				contentView.findViewById(R.id.bkw_point_bigblue).setVisibility(
						View.GONE);

				contentView.findViewById(R.id.bkw_point_inblue).setVisibility(
						View.GONE);
				contentView.findViewById(R.id.bkw_point_bigwhitei)
						.setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.bkw_point_inwhite).setVisibility(
						View.VISIBLE);
				smallBluePoint.setVisibility(View.VISIBLE);
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		// Same pattern for 16 sp: the middle marker turns blue, and the small and big markers show
		// white.
		inWhitePoint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				applyTextSize(activity, 16);
				contentView.findViewById(R.id.bkw_point_inwhite).setVisibility(
						View.GONE);
				contentView.findViewById(R.id.bkw_point_bigblue).setVisibility(
						View.GONE);

				smallBluePoint.setVisibility(View.GONE);
				contentView.findViewById(R.id.bkw_point_inblue).setVisibility(
						View.VISIBLE);
				contentView.findViewById(R.id.bkw_point_bigwhitei)
						.setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.bkw_point_simallwhite)
						.setVisibility(View.VISIBLE);
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		// Same pattern for 18 sp: the big marker turns blue, and the small and middle markers show
		// white.
		bigWhitePoint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				applyTextSize(activity, 18);
				contentView.findViewById(R.id.bkw_point_bigwhitei)
						.setVisibility(View.GONE);
				contentView.findViewById(R.id.bkw_point_bigblue).setVisibility(
						View.VISIBLE);

				smallBluePoint.setVisibility(View.GONE);
				contentView.findViewById(R.id.bkw_point_inblue).setVisibility(
						View.GONE);
				contentView.findViewById(R.id.bkw_point_inwhite).setVisibility(
						View.VISIBLE);
				contentView.findViewById(R.id.bkw_point_simallwhite)
						.setVisibility(View.VISIBLE);
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		// Every toggle saves the state and restyles both the activity and this panel.
		nightSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						applyNightMode(isChecked, activity, contentView);

					}
				});
		// 设置弹出窗体的View
		this.setContentView(contentView);
		// 设置弹出窗体的宽
		this.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth() * 2 / 3);
		// 设置弹出窗体的高
		this.setHeight(activity.getWindowManager().getDefaultDisplay()
				.getHeight() / 5);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));

		// 触摸PopupWindow外部，关闭PopupWindow
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The top of pop_layout, in contentView coordinates, marks where the panel starts.
				// If it sits 120 px down, releasing at y = 80 dismisses the popup, while releasing
				// at y = 150 does not.
				int height = contentView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				// Only the release is checked, so a touch that starts inside the panel but ends
				// above it also dismisses it. Returning true consumes every touch on the content
				// view.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

	/**
	 * Syncs the bar to the current brightness each time the popup opens this way; showAsDropDown
	 * does not go through this override.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		brightnessBar.setProgress(ScreenBrightness.getBrightness(activity));
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * Sets both the content and knowledintro views to textSize in scaled pixels and stores the
	 * value for the constructor to select a marker. A value other than 14, 16 or 18 is still
	 * stored but selects no marker when the panel is next built.
	 */
	public static void applyTextSize(final Activity ctx, int textSize) {
		((TextView) ctx.findViewById(R.id.content)).setTextSize(
				TypedValue.COMPLEX_UNIT_SP, textSize);
		((TextView) ctx.findViewById(R.id.knowledintro)).setTextSize(
				TypedValue.COMPLEX_UNIT_SP, textSize);
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		// commit writes synchronously, and its boolean result is ignored.
		edit.putInt("readTextSize", textSize).commit();
	}

	/**
	 * Saves "isnight" first, then recolours the activity's reading views. Night mode gives white
	 * text on black and dark grey; day mode gives grey text with a blue count on near-white. ctx
	 * must contain every listed id.
	 */
	public static void applyNightMode(final boolean nightMode,
			final Activity ctx, View contentView) {
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		edit.putBoolean("isnight", nightMode).commit();
		Resources resources = ctx.getResources();
		if (nightMode == true) {

			((TextView) ctx.findViewById(R.id.content)).setTextColor(Color.WHITE);
			((TextView) ctx.findViewById(R.id.knowledstudent))
					.setTextColor(Color.WHITE);
			((TextView) ctx.findViewById(R.id.knowledhold))
					.setTextColor(Color.WHITE);
			((TextView) ctx.findViewById(R.id.knowledcount))
					.setTextColor(Color.WHITE);
			((TextView) ctx.findViewById(R.id.knowledcount1))
					.setTextColor(Color.WHITE);
			((TextView) ctx.findViewById(R.id.knowledbrief))
			.setTextColor(Color.WHITE);
			((TextView) ctx.findViewById(R.id.knowledintro))
			.setTextColor(Color.WHITE);
			
			((TextView) ctx.findViewById(R.id.knowledsolution))
			.setTextColor(Color.WHITE);
			ctx.findViewById(R.id.bkw_point_night1).setBackgroundColor(
					Color.rgb(0, 0, 0));
			ctx.findViewById(R.id.bkw_point_night2).setBackgroundColor(
					Color.rgb(45, 45, 45));
			ctx.findViewById(R.id.bkw_point_night3).setBackgroundColor(
					Color.rgb(45, 45, 45));
			ctx.findViewById(R.id.knowledge_layout)
					.setBackgroundColor(
							Color.rgb(45, 45, 45));
			// These panel colours match the ones the constructor applies when night mode was
			// saved.
			if (contentView != null) {
				Drawable drawable = resources
						.getDrawable(R.drawable.bkw_point_backgroundblack);
				contentView.findViewById(R.id.pop_layout).setBackgroundDrawable(
						drawable);
				contentView.findViewById(R.id.pop_layout2).setBackgroundColor(
						Color.rgb(43, 42, 42));
				contentView.findViewById(R.id.bkw_point_back_line1)
						.setBackgroundColor(Color.rgb(43, 42, 42));
				contentView.findViewById(R.id.bkw_point_back_line2)
						.setBackgroundColor(Color.rgb(43, 42, 42));
			}
		} else {
			// 手动点击按钮取消夜间模型
			((TextView) ctx.findViewById(R.id.content)).setTextColor(Color.rgb(115, 
					115, 115));
			((TextView) ctx.findViewById(R.id.knowledstudent))
					.setTextColor(Color.parseColor("#737373"));
			((TextView) ctx.findViewById(R.id.knowledhold))
					.setTextColor(Color.parseColor("#737373"));
			((TextView) ctx.findViewById(R.id.knowledcount))
					.setTextColor(Color.parseColor("#3399FF"));
			((TextView) ctx.findViewById(R.id.knowledcount1))
					.setTextColor(Color.parseColor("#737373"));
			
			((TextView) ctx.findViewById(R.id.knowledbrief))
			.setTextColor(Color.rgb(115, 115, 115));
			((TextView) ctx.findViewById(R.id.knowledintro))
			.setTextColor(Color.rgb(115, 115, 115));
			
			((TextView) ctx.findViewById(R.id.knowledsolution))//解析的字体
			.setTextColor(Color.rgb(115, 115, 115));
			ctx.findViewById(R.id.bkw_point_night1).setBackgroundColor(
					Color.WHITE);
			ctx.findViewById(R.id.bkw_point_night2).setBackgroundColor(
					Color.rgb(245, 245, 245));
			ctx.findViewById(R.id.bkw_point_night3).setBackgroundColor(
					Color.rgb(245, 245, 245));
			ctx.findViewById(R.id.knowledge_layout)
					.setBackgroundColor(
							Color.rgb(245, 245, 245));
			// Restores the light panel: the day background drawable, a light grey body and
			// slightly darker separator lines.
			if (contentView != null) {
				Drawable drawable = resources
						.getDrawable(R.drawable.bkw_point_modelback);
				contentView.findViewById(R.id.pop_layout).setBackgroundDrawable(
						drawable);
				contentView.findViewById(R.id.pop_layout2).setBackgroundColor(
						Color.rgb(245, 245, 245));
				contentView.findViewById(R.id.bkw_point_back_line1)
						.setBackgroundColor(Color.rgb(221, 221, 221));
				contentView.findViewById(R.id.bkw_point_back_line2)
						.setBackgroundColor(Color.rgb(221, 221, 221));

			}

		}
	}

}
