/*
 * Clickable layout that inflates its content and, when tapped, tries to call a fixed number
 * directly. Without call permission, the SecurityException falls back to opening the dialer with
 * the same number. Only the constructor that takes attributes inflates the layout and sets the
 * click listener.
 */
package cn.selvenor.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.selvenor.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class CustomerServicePhone extends LinearLayout {

	public CustomerServicePhone(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.lyt_customer_service_phone, this);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
				try {
					context.startActivity(intent);
				} catch (SecurityException e) {
					context.startActivity(new Intent(Intent.ACTION_DIAL, intent.getData()));
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});
	}

	public CustomerServicePhone(Context context) {
		super(context);
	}

}
