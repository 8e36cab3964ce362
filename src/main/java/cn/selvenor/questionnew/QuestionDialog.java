/*
 * Shows a dialog with a grid of numbered cells, one per sub-question of a question, and reports
 * which cell the user taps. Both constructors store the question and the flags, then call
 * initViews, which inflates the layout, attaches a SubQuestionAdapter and wires the grid and close
 * handlers. The adapter reads the outer dialog's question, showResult and readOnly fields to style
 * each cell. In result mode it uses the numeric getIsright() codes; otherwise it uses the engine
 * mode and the isRight() string. A tap reaches the caller only through a listener registered with
 * setOnSelectListener.
 */
package cn.selvenor.questionnew;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import util.StringUtils;

import cn.selvenor.R;
import cn.selvenor.domain.QuestionNew;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class QuestionDialog extends Dialog {
    private QuestionNew question;
    protected LayoutInflater inflater;
    private Context context;

    /**
     * When true, getView styles cells from getIsright() and may show a score label; when false, it
     * styles them from getEnginemode() and isRight().
     */
    private boolean showResult;
    /**
     * Used only outside result mode: an answered sub-question of engine mode 1 to 4 gets the
     * neutral circle_subject_question background instead of an answer-state background.
     */
    private boolean readOnly;
    /**
     * Never assigned in this class; it is passed unchanged as the first argument of
     * onSubQuestionSelect, so the caller sets it before the user taps.
     */
    public int selectedIndex;
    private OnSubQuestionSelectListener listener;

    /**
     * Same as the four-argument constructor with isResult false.
     */
    public QuestionDialog(@NonNull Context context, QuestionNew question, boolean readOnly) {
        super(context, R.style.AlertDialog);
        this.context=context;
        this.question=question;
        this.readOnly = readOnly;
        showResult = false;
        // Called from the constructor, so every field it or the adapter reads must be assigned
        // above this line.
        initViews();
    }

    public QuestionDialog(@NonNull Context context, QuestionNew question, boolean readOnly,
                          boolean isResult) {
        super(context, R.style.AlertDialog);
        this.context=context;
        this.question=question;
        this.readOnly = readOnly;
        showResult = isResult;
        initViews();
    }

    protected void initViews() {
        inflater=LayoutInflater.from(context);
        View layout=inflater.inflate(R.layout.dialog_subquestioin_select, null);
        setContentView(layout);

        GridView gridView=(GridView)layout.findViewById(R.id.select_grid_view);
        gridView.setAdapter(new SubQuestionAdapter(context));
        // Only reports and closes when a listener is set; with no listener a tap does nothing and
        // the dialog stays open.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                if (listener != null) {
                    // Position is zero-based, while the cell shows position + 1.
                    listener.onSubQuestionSelect(selectedIndex,position);
                    dismiss();
                }
                NBSEventTraceEngine.onItemClickExit();
			}
        });
        // The close button only dismisses; the listener is not told.
        layout.findViewById(R.id.select_grid_colse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

    }
    /**
     * The tap handler reads this field at tap time, so the listener may be set or replaced after
     * construction.
     */
    public void setOnSelectListener(OnSubQuestionSelectListener listener) {
        this.listener = listener;

    }
    public interface OnSubQuestionSelectListener{
        public void onSubQuestionSelect(int index,int position);

    }
    /**
     * One cell per element of the question's sub-question list; each element is cast to
     * QuestionNew.
     */
    public class SubQuestionAdapter extends BaseAdapter {
        private Context context;
        public SubQuestionAdapter(Context context) {
            this.context=context;
        }
        @Override
        public int getCount() {
            // The count is read from the list on each call, so it follows any change to the list.
            return question.getSubquestionList().size();
        }
        

        @Override
        public Object getItem(int position) {
            // The item is the sub-question's qid string, not the QuestionNew object.
            return getQidAt(position);
        }
        public String getQidAt(int position){
            return ((QuestionNew) question.getSubquestionList().get(position)).getQid();
        }
        @Override
        public long getItemId(int position) {
            // Ids are one-based; getView uses this value as the cell label, so position 0 shows
            // "1".
            return position+1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views carry their holder in the tag, so findViewById runs only once per
            // newly inflated cell.
            GridItemHolder holder = null;
            if (convertView == null) {
                holder = new GridItemHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_select_question_gridnew, null);
                holder.text = (TextView)convertView.findViewById(R.id.ItemText);

                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder)convertView.getTag();
            }
            holder.text.setText(getItemId(position)+"");
            // Both theme colours are resolved on each call; resolveRefs true makes resourceId
            // usable by the getColor calls below.
            TypedValue text_color_lbl_blue = null;
            TypedValue text_color_white = null;
            try {
                text_color_lbl_blue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.text_color_lbl_blue,text_color_lbl_blue, true);

                text_color_white = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.text_color_white, text_color_white, true);
            }catch (Exception e){
                e.printStackTrace();
            }

            QuestionNew subQuestion=(QuestionNew) question.getSubquestionList().get(position);
            // Result codes: 0 gets blue text on the no-answer circle, 1 the right circle, 2 the
            // wrong circle, and 3 the subject-answer circle plus a score label; other codes leave
            // a recycled cell's earlier styling.
            if(showResult){
                View record = convertView.findViewById(R.id.report_item_record);
                // Hidden first so a recycled cell does not keep another cell's score; only code 3
                // shows it again.
                record.setVisibility(View.GONE);
                if(subQuestion.getIsright() == 0){
                    holder.text.setTextColor(context.getResources().getColor(text_color_lbl_blue.resourceId));
                    holder.text.setBackgroundResource(R.drawable.circle_question_noanswer);
                }else if(subQuestion.getIsright() == 1){
                    holder.text.setTextColor(context.getResources().getColor(text_color_white.resourceId));
                    holder.text.setBackgroundResource(R.drawable.circle_question_right);
                }else if(subQuestion.getIsright() == 2){
                    holder.text.setTextColor(context.getResources().getColor(text_color_white.resourceId));
                    holder.text.setBackgroundResource(R.drawable.circle_question_wrong);
                }else if(subQuestion.getIsright() == 3){
                    // The score text is StringUtils.formatInteger(score) followed by "分", e.g. a
                    // score of 5 would read "5分" if formatInteger yields "5".
                    holder.text.setTextColor(context.getResources().getColor(text_color_white.resourceId));
                    holder.text.setBackgroundResource(R.drawable.circle_subject_question_answer);
                    ((TextView) record).setText(StringUtils.formatInteger(subQuestion.getScore()) + "分");
                    ((TextView)record).setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Engine modes 1 to 3 share one rule set, mode 4 has its own, and any other mode
                // always gets the no-answer style.
                switch (subQuestion.getEnginemode()) {
                    case 1:
                    case 2:
                    case 3:
                        // The checks run in order: "0" (unanswered) comes before readOnly, so an
                        // unanswered cell stays blue even when read-only. Then readOnly hides
                        // right and wrong, "1" gives the right circle, and any other string gives
                        // the wrong circle.
                        String ii = subQuestion.isRight();
                        if(ii.equals("0")){
                            holder.text.setTextColor(context.getResources().getColor(text_color_lbl_blue.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_question_noanswer);
                        }
                        else if (readOnly) {
                            holder.text.setTextColor(context.getResources().getColor(text_color_white.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_subject_question);
                        }
                        else if (ii.equals("1")){
                            holder.text.setTextColor(context.getResources().getColor(text_color_white.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_question_right);
                        }
                        else {
                            holder.text.setTextColor(context.getResources().getColor(text_color_white.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_question_wrong);
                        }
                        break;
                    case 4:
                        // Mode 4 never shows right or wrong: an answered cell gets the
                        // subject-answer circle, or the neutral circle when read-only.
                        if(subQuestion.isRight().equals("0")) {
                            //未答题
                            holder.text.setTextColor(context.getResources().getColor(text_color_lbl_blue.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_question_noanswer);
                        }
                        else if (readOnly) {
                            holder.text.setTextColor(context.getResources().getColor(text_color_white.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_subject_question);
                        }
                        else {
                            holder.text.setTextColor(context.getResources().getColor(text_color_white.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_subject_question_answer);

                        }break;
                    default:
                        holder.text.setTextColor(context.getResources().getColor(text_color_lbl_blue.resourceId));
                        holder.text.setBackgroundResource(R.drawable.circle_question_noanswer);
                        break;
                }
            }
            return convertView;
        }
        /**
         * Holds the cell's label view so recycled cells skip the lookup.
         */
        class  GridItemHolder{
            TextView text;
        }
    }
}
