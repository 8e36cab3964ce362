/*
 * Hides the soft keyboard for the activity a Context leads to, unwrapping ContextWrapper layers
 * until an Activity turns up. A Context that leads to no Activity, such as the application
 * context, ends the loop with null and nothing happens.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具
 */
public class KeyboardUtil {

	/** 隐藏当前界面的软键盘 */
	public static void hideKeyboard(Context context) {
		Activity activity = findActivity(context);
		if (activity == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With no focused view the decor view still supplies this window's token, which
			// hideSoftInputFromWindow needs.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** 同 hideKeyboard */
	public static void hideSoftInput(Context context) {
		hideKeyboard(context);
	}

	private static Activity findActivity(Context context) {
		// Each step peels one wrapper via getBaseContext; a base that is not a ContextWrapper ends
		// the search.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
