package cn.selvenor.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.main.MainAct;

/** Practice with the classic engine (QuestionAct), which runs while MainAct.initialized is false. */
public class ClassicPracticeTest extends BackendTestCase {

	/** Signs in, then stands for a start without MainAct (classic engine) and opens the home module. */
	private SelectUnitAct openModule(String title) throws Exception {
		final MainAct main = signIn();
		MainAct.initialized = false;
		waitForText(main, title);
		final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.homegGridView);
		for (int i = 0; i < grid.getCount(); i++) {
			if (title.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("itemText"))) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		return follow(main, SelectUnitAct.class);
	}

	/** Waits until the activity shows the text, letting the app's clock run (layout passes, delayed loads). */
	private void see(final Activity activity, final String text) throws Exception {
		waitUntil(() -> {
			advance(20);
			return texts(activity.getWindow().getDecorView()).contains(text);
		});
	}

	private QuestionAct startUnit(SelectUnitAct select, int pos) throws Exception {
		final ListView list = (ListView) select.findViewById(R.id.list_unit);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() > 0;
			}
		});
		list.performItemClick(list.getChildAt(pos), pos, pos);
		return follow(select, QuestionAct.class);
	}

	@Test
	public void practiseAUnit() throws Exception {
		ShadowLog.stream = System.out;
		SelectUnitAct select = openModule("智能刷题");
		try {
		see(select, "第一章 资金时间价值");
		} finally { for (Map<String,String> r : backend.requests) System.out.println("REQ " + r); System.out.println(texts(select.getWindow().getDecorView())); ListView l=(ListView) select.findViewById(R.id.list_unit); System.out.println("DECOR "+select.getWindow().getDecorView().getHeight()+" req "+l.isLayoutRequested()+" parent h "+((View)l.getParent()).getHeight()+" title h "+select.findViewById(R.id.fragment_title).getHeight()); System.out.println("LIST " + l.getCount()+" vis "+l.getVisibility()+" h "+l.getHeight()+" children "+l.getChildCount()+" units "+SelectUnitAct.getUnits().size()); System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
		QuestionAct q = startUnit(select, 0);
		try { see(q, "资金时间价值的实质是什么？"); } finally { for (Map<String,String> r : backend.requests) System.out.println("REQ " + r); System.out.println(texts(q.getWindow().getDecorView())); }
		System.out.println(texts(q.getWindow().getDecorView()));
	}
}
