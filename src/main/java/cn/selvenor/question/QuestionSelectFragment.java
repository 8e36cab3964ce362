/*
 * Shows SolutionAct's answer sheet as a grid of question numbers, each circle coloured by stateOf,
 * and pops itself off the back stack when closed. SheetAdapter maps grid positions to indexes in
 * the paper's question list. It uses them directly, or goes through the activity's wrongIndexes
 * when only wrong questions are listed. Tapping a number asks the activity to go to that index,
 * then closes the sheet by clicking the back button in code.
 */
package cn.selvenor.question;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Question;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 解析页的答题卡（SolutionAct 选题按钮）：题号按对错着色，只看错题时只列错题。
 * 点题号由 QuestionNumberClickListener 跳到该题并关闭答题卡。
 */
public class QuestionSelectFragment extends BaseQuestionFragment implements View.OnClickListener {

    /**
     * Cast in onAttach, so this fragment must be attached to a SolutionAct; its testPaper,
     * isWrongMode and wrongIndexes drive the grid.
     */
    SolutionAct questionPanel;
    View backButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        questionPanel = (SolutionAct) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_solution_select, null);
        backButton = v.findViewById(R.id.solution_select_back);
        backButton.setOnClickListener(this);
        ((TextView) v.findViewById(R.id.solution_select_title)).setText(questionPanel.testPaper.getUnitname());
        GridView gridView = (GridView) v.findViewById(R.id.solution_select_grid);
        // A transparent selector removes the default tap highlight so each cell's own circle
        // background shows.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setAdapter(new SheetAdapter());
        gridView.setOnItemClickListener(new QuestionNumberClickListener(this));
        return v;
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (v == backButton) {
            // Closing depends on the sheet sitting on the back stack; a number tap reaches this
            // pop too.
            getFragmentManager().popBackStack();
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * 题号格子：getItemId 为试题在试卷中的序号
     */
    class SheetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // In wrong-only mode there is one cell per wrong index; otherwise there is one cell
            // per question.
            if (questionPanel.isWrongMode) {
                return questionPanel.wrongIndexes.size();
            }
            return questionPanel.testPaper.getQuestionList().size();
        }

        @Override
        public Object getItem(int position) {
            return questionPanel.testPaper.getQuestionList().get((int) getItemId(position));
        }

        @Override
        public long getItemId(int position) {
            if (questionPanel.isWrongMode) {
                // Maps a grid position to a paper index: with wrongIndexes [2, 5], position 1
                // gives 5.
                return questionPanel.wrongIndexes.get(position);
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_select_question_grid, null);
            }
            TextView itemText = (TextView) convertView.findViewById(R.id.ItemText);
            // The label is the grid position plus one, not the paper index, so in wrong-only mode
            // the cells read 1, 2, and so on wherever the questions sit in the paper.
            itemText.setText(String.valueOf(position + 1));
            itemText.setGravity(android.view.Gravity.CENTER);
            Question question = (Question) getItem(position);
            int state = stateOf(question);
            // State 0 uses blue text on the unanswered circle; states 1, 2 and 3 use white text on
            // the right, wrong or subjective-answered circle.
            if (state == 0) {
                itemText.setTextColor(getResources().getColor(R.color.lbl_blue));
                itemText.setBackgroundResource(R.drawable.circle_question_noanswer);
            } else {
                itemText.setTextColor(Color.WHITE);
                if (state == 1) {
                    itemText.setBackgroundResource(R.drawable.circle_question_right);
                } else if (state == 2) {
                    itemText.setBackgroundResource(R.drawable.circle_question_wrong);
                } else {
                    itemText.setBackgroundResource(R.drawable.circle_subject_question_answer);
                }
            }
            return convertView;
        }
    }

    /**
     * 0 未答，1 答对，2 答错，3 主观题已答（案例题与成绩页相同：有答错即答错，否则有未答即未答）
     */
    static int stateOf(Question question) {
        // For type 10 with a branch list, the question's own flag and every branch flag are
        // combined. Any "2" makes it wrong; otherwise any "0" makes it unanswered; otherwise it is
        // right. For example, flags "1", "1", "0" give 0.
        if (question.getType() == 10 && question.getBranchque() != null) {
            boolean wrong = "2".equals(question.isRight());
            boolean unanswered = "0".equals(question.isRight());
            for (Question branch : question.getBranchque()) {
                if ("2".equals(branch.isRight())) {
                    wrong = true;
                } else if ("0".equals(branch.isRight())) {
                    unanswered = true;
                }
            }
            return wrong ? 2 : (unanswered ? 0 : 1);
        }
        // Other questions: no answer gives 0, enginemode 4 with an answer gives 3, and otherwise
        // only an isRight of "1" counts as right.
        if (TextUtils.isEmpty(question.getUseranswer())) {
            return 0;
        }
        if (question.getEnginemode() == 4) {
            return 3;
        }
        return "1".equals(question.isRight()) ? 1 : 2;
    }

    static class QuestionNumberClickListener
      implements AdapterView.OnItemClickListener
    {
      final QuestionSelectFragment fragment;

      QuestionNumberClickListener(QuestionSelectFragment fragment)
      {
        this.fragment = fragment;
      }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            NBSEventTraceEngine.onItemClickEnter(view, position, this);
            // Uses the adapter's id, so in wrong-only mode the activity receives the paper index,
            // not the grid position.
            fragment.questionPanel.goToIndex((int)parent.getAdapter().getItemId(position));
            // performClick runs the fragment's onClick, which pops the sheet after the jump.
            fragment.backButton.performClick();
            NBSEventTraceEngine.onItemClickExit();
        }
    }
}
