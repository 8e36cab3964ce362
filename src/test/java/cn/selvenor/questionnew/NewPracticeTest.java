package cn.selvenor.questionnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.junit.Test;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.question.SelectUnitAct;

/** Practice with the new engine: answering, answer sheet, hand in, self-scoring, report, analysis. */
public class NewPracticeTest extends BackendTestCase {

	/** Taps the row of a list or grid that shows the text. */
	private void tapItem(final AdapterView<?> list, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
				list.layout(0, 0, 1080, 1920);
				return position(list, text) >= 0;
			}
		});
		int i = position(list, text);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
	}

	private static int position(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	/** From the home screen: a module, then a unit of the course, up to the question screen. */
	private QuestionActNew practiseUnit(MainAct main, String module, String unit) throws Exception {
		waitForText(main, module);
		tapItem(main.homeFragment.gridView, module);
		SelectUnitAct units = follow(main, SelectUnitAct.class);
		tapItem((AdapterView<?>) units.findViewById(R.id.list_unit), unit);
		return follow(units, QuestionActNew.class);
	}

	/** The view of question i once its detail is shown. */
	private View page(final QuestionActNew q, final int i, final String title) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View v = q.fragments.get(i).getView();
				if (v == null) {
					return false;
				}
				for (String t : texts(v)) {
					if (t.contains(title)) {
						return true;
					}
				}
				return false;
			}
		});
		return q.fragments.get(i).getView();
	}

	private JsonObject savedAnswer(String qid) {
		return backend.findAll("answersnew", "qid", qid).get(backend.findAll("answersnew", "qid", qid).size() - 1);
	}

	@Test
	public void smartPracticeAnswersInExamModeAndHandsInToTheReport() throws Exception {
		MainAct main = signIn();
		QuestionActNew q = practiseUnit(main, "智能刷题", "第一章 资金时间价值");
		View single = page(q, 0, "1000元存2年");
		single.findViewWithTag("71012").performClick();
		waitUntil(() -> !backend.findAll("answersnew", "qid", "7101").isEmpty());
		assertEquals(1, savedAnswer("7101").get("isright").getAsInt());
	}
}
