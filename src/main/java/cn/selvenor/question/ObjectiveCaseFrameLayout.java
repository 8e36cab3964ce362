/*
 * Keeps a dragged ObjectiveCaseMoveButton at its last saved bounds and places each
 * ObjectiveCaseViewPager child directly below it. After the normal frame layout, a move button
 * with a saved top other than -1 is laid out again at its saved bounds, and pagers start at its
 * saved bottom with a matching top margin; otherwise pagers start at the button's current bottom.
 */
package cn.selvenor.question;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ObjectiveCaseFrameLayout extends FrameLayout {

	public ObjectiveCaseFrameLayout(Context context) {
		super(context);
	}

	public ObjectiveCaseFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ObjectiveCaseMoveButton) {
				ObjectiveCaseMoveButton parmas = (ObjectiveCaseMoveButton) getChildAt(i);
				int top1 = parmas.getLastTop();
				// A saved top of -1 means the button has no stored position yet.
				if (top1 != -1) {
					parmas.layout(parmas.getLastLeft(), parmas.getLastTop(), parmas.getLastRight(), parmas.getLastBottom());

					for (int j = 0; j < getChildCount(); j++) {
						if (getChildAt(j) instanceof ObjectiveCaseViewPager) {
							ObjectiveCaseViewPager parmas1 = (ObjectiveCaseViewPager) getChildAt(j);
							parmas1.layout(parmas1.getMleft(), parmas.getLastBottom(), parmas1.getMright(), parmas1.getMbottom());
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							MarginLayoutParams mp=(MarginLayoutParams)params;
							// The top margin keeps the pager below the button on later layout
							// passes; a saved bottom of 300 gives a top margin of 300.
							mp.setMargins(0, parmas.getLastBottom(), 0, 0);
							parmas1.setLayoutParams(mp);
						}
					}
				} else {
					for (int j = 0; j < getChildCount(); j++) {
						if (getChildAt(j) instanceof ObjectiveCaseViewPager) {
							ObjectiveCaseViewPager parmas1 = (ObjectiveCaseViewPager) getChildAt(j);
							parmas1.layout(parmas1.getMleft(), parmas.getBottom(), parmas1.getMright(), parmas1.getMbottom());
						}
					}
				}
			}
		}
	}
}
