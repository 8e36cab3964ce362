/*
 * Builds a Toast whose view is inflated from R.layout.my_toast, with the given text put into its
 * my_toast_text TextView and the given duration applied.
 */
package cn.selvenor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.selvenor.R;

public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}

	public static CustomToast makeText(Context context, CharSequence text,
			int duration) {

		CustomToast res = new CustomToast(context);

		// If inflation or the view lookup throws, the error is only printed, and the toast is
		// returned without the custom view or duration.
		try {
			LayoutInflater inflate = (LayoutInflater) context
					.getSystemService("layout_inflater");
			View v = inflate.inflate(R.layout.my_toast, null);
			TextView tv = (TextView) v.findViewById(R.id.my_toast_text);
			tv.setText(text);
			res.setView(v);
			res.setDuration(duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

}
