/*
 * Runs the title bar of a question screen: an elapsed-time counter, a favourite toggle that is
 * posted to the server, and buttons for back, the question menu and the question picker. A
 * Runnable on the fragment's Handler adds one to seconds every 980 ms and posts message 0 so the
 * label is redrawn. toggleTimer, the time label, a screen on/off receiver and a pause broadcast
 * receiver start and stop that Runnable, and countable records whether it should run. A favourite
 * change goes out through uploadCollect, and its reply returns through onJsonResponse as handler
 * message 1, which writes the new state into the question and into the shared test paper list.
 * onCreate seeds the count and starts ticking; onDestroy stops it and unregisters both receivers.
 */
package cn.selvenor.question;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.QuestionMenuPopup;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TitleFragment extends BaseQuestionFragment implements View.OnClickListener {

    /**
     * True while the timer should tick; the time label, the pause receiver and the pause dialog's
     * dismissal all flip it.
     */
    public boolean countable = true;

    private Question question;
    /**
     * Raised around programmatic setChecked calls so the checkbox listener does not treat them as
     * user taps and upload them.
     */
    private boolean updatingCheck = false;
    private QuestionAct activity;
    private ImageView menuButton;
    private LinearLayout timeLayout;
    private TextView timeText;
    private CheckBox collectBox;
    /**
     * Elapsed seconds shown in the label; onCreate seeds it from the test paper's waste time, and
     * each timer tick adds one.
     */
    private long seconds = 0;
    /**
     * Static copy of the displayed time, written when the question picker opens, so it outlives
     * this instance.
     */
    public static String savedTime = "";// 用来保存做题计时的时间
    /**
     * State last sent by uploadCollect; onJsonResponse reads it because the reply itself is not
     * checked for the state.
     */
    private boolean collectChecked;

    /**
     * Packs the question, unit, course and both learn-type strings into the argument Bundle;
     * initViews reads the question back, and the whole Bundle is later handed to
     * SelectQuestionFragment2.
     */
    public static Fragment newInstance(Unit unit, Course course, Question question,
                                       String learnType, String fromLearnType) {
        TitleFragment fragment = new TitleFragment();
        Bundle b = new Bundle();
        b.putSerializable("question", question);
        b.putSerializable("unit", unit);
        b.putSerializable("course", course);
        b.putString("learnType", learnType);
        b.putString("fromLearnType", fromLearnType);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_title, null);

        // Listens for the pause action; onDestroy unregisters this receiver.
        getActivity().registerReceiver(resumeReceiver, new IntentFilter("cn.bkw.question.COUNT_PASUE"));
        initViews(rootView);
        return rootView;
    }

    /**
     * Replaces the shown question and syncs the favourite box to its collect state ("1" means
     * collected), with updatingCheck raised so the listener does not upload the change.
     */
    public void setQuestion(Question question) {
        if (question != null)
            System.out.println("==============setQuestion " + question.getTitle() + " state:" + question.getCollectState());
        this.question = question;
        updatingCheck = true;
        collectBox.setChecked("1".equals(this.question.getCollectState()));
        updatingCheck = false;
    }

    private void initViews(View rootView) {
        question = (Question) getArguments().getSerializable("question");
        View closeView = rootView.findViewById(R.id.title_bar_back);
        closeView.setOnClickListener(this);
        collectBox = (CheckBox) rootView.findViewById(R.id.title_collect_btn);
        // The initial box state comes from the argument question: "1" checks it, and any other
        // value leaves it unchecked.
        collectBox.setChecked("1".equals(question.getCollectState()));
        collectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Programmatic changes, including the revert below, re-enter this listener; the
                // flag turns them into no-ops.
                if (!updatingCheck) {
                    updatingCheck = true;
                    // While the activity's count is paused, a tap is undone by setting the box
                    // back, so no request goes out.
                    if (activity.countPaused) {
                        buttonView.setChecked(!isChecked);
                    } else
                        uploadCollect(collectBox.isChecked());
                    updatingCheck = false;
                }
            }
        });
        View selectQuestionView = rootView.findViewById(R.id.title_select_question_btn);
        selectQuestionView.setOnClickListener(this);
        menuButton = (ImageView) rootView.findViewById(R.id.btn_question_menu);
        menuButton.setOnClickListener(this);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.lyt_time);
        timeText = (TextView) rootView.findViewById(R.id.lbl_time);
        // The menu button is made visible only for timed learn types; otherwise it keeps the
        // visibility set by the layout.
        if (((QuestionAct) getActivity()).isTimedLearnType())
            menuButton.setVisibility(View.VISIBLE);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Tapping the time label flips between counting and paused, and toggleTimer then
                // acts on the new value.
                countable = !countable;
                toggleTimer();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    /**
     * Acts on the current countable value. True schedules the next tick. False stops ticking and
     * shows a PauseDialog whose dismissal sets countable back to true and calls this method again,
     * so closing the dialog resumes the count and broadcasts a resume. Each call ends by
     * broadcasting the new countable value with the change action.
     */
    public void toggleTimer() {

        if (countable) {
            timerHandler.postDelayed(timerTask, 980);
        } else {
            timerHandler.removeCallbacks(timerTask);
            final PauseDialog pauseDialog = new PauseDialog(getActivity());
            pauseDialog.show();
            pauseDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            countable = true;
                            toggleTimer();
                            getActivity().sendBroadcast(new Intent("cn.bkw.question.COUNT_RESUME"));
                        }
                    });
        }

        getActivity().sendBroadcast(new Intent("cn.bkw.question.COUNT_CHANGED").putExtra("countable", countable));

    }

    /**
     * Runs on the thread that created it. What 0 redraws the time label from seconds; what 1
     * applies a confirmed favourite state, carried as a Boolean in obj.
     */
    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    timeText.setText(formatTime(seconds));
                    break;
                case 1:
                    boolean collected = (Boolean) msg.obj;
                    question.setCollectState(collected ? "1" : "0");
                    // The shared test paper's list is updated at the activity's current index, so
                    // the collect state is kept when the user moves between questions.
                    List<Question> list = App.getInstance().testPaper.getQuestionList();
                    int index = ((QuestionAct) getActivity()).getCurrentIndex();
                    list.set(index, question);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Formats seconds as minutes:seconds, padding each part to two digits; minutes are not wrapped
     * into hours. Example: 125 gives "02:05", and 3725 gives "62:05".
     */
    private String formatTime(long seconds) {
        String mMinute = (seconds / 60) + "";
        if (mMinute.length() < 2)
            mMinute = "0" + mMinute;
        String mSecond = (seconds % 60) + "";
        if (mSecond.length() < 2)
            mSecond = "0" + mSecond;
        return mMinute + ":" + mSecond;
    }

    /**
     * Each run counts one second, asks the handler to redraw and reschedules itself, so it keeps
     * going until removeCallbacks is called.
     */
    private Runnable timerTask = new Runnable() {
        public void run() {
            seconds++;
            timerHandler.sendEmptyMessage(0);

            timerHandler.postDelayed(this, 980);
        }

    };

    /**
     * Stops ticking when the screen goes off and, if counting is enabled, restarts it when the
     * screen comes on; the removal before the post keeps a second pending tick from being added.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (countable) {
                    timerHandler.removeCallbacks(timerTask);
                    timerHandler.postDelayed(timerTask, 980);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                timerHandler.removeCallbacks(timerTask);
            }
        }
    };

    private BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while counting: it sets countable to false and calls toggleTimer, which
            // stops the ticks and opens the pause dialog.
            if (countable) {
                countable = false;
                toggleTimer();
            }
        }
    };

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_question_menu:
                // Opening the menu clears the activity's timing flag; the popup then shows below
                // the menu button in mode 1.
                activity.timing = false;
                boolean needRemove = ((QuestionAct) getActivity()).needsWrongBookRemoval();
                QuestionMenuPopup popup = new QuestionMenuPopup(activity, needRemove, activity.getCurrentIndex()
                        , question.getVideocode());
                popup.mode = 1;
                popup.showAsDropDown(menuButton);
                break;
            case R.id.title_select_question_btn:
                ((QuestionAct) getActivity()).timing = false;
                // The picker opens only when the activity's count is not paused. The current label
                // text is stored in the arguments under "time" and in savedTime, and then the
                // fragment is added over the content view and pushed onto the back stack.
                if (!((QuestionAct) getActivity()).countPaused) {
                    getArguments().putSerializable("time", timeText.getText().toString());
                    savedTime = timeText.getText().toString();//计时的时间
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .add(android.R.id.content,
                                    SelectQuestionFragment2
                                            .newInstance(getArguments()))
                            .addToBackStack(null).commit();
                }
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Builds the collect request from the account session and uid, the current unit and course,
     * the question id and the new state ("1" collected, "0" not), and sends it with tag 0.
     */
    private void uploadCollect(boolean isChecked) {
        collectChecked = isChecked;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("sessionid", App.getAccount(getActivity()).getSessionid()));
        data.add(new BasicNameValuePair("uid", App.getAccount(getActivity()).getUid()));
        // With no current unit set, the literal "-3" is sent as the unit id.
        if (App.getInstance().unit == null) {// 有可能unit没有赋值
            data.add(new BasicNameValuePair("unitid", "-3"));
        } else
            data.add(new BasicNameValuePair("unitid", App.getInstance().unit.getUnitid() + ""));

        data.add(new BasicNameValuePair("courseid", App.getInstance().course.getCourseId() + ""));
        data.add(new BasicNameValuePair("qid", question.getqId()));
        data.add(new BasicNameValuePair("state", isChecked ? "1" : "0"));

        requestWithPairs("https://api.quizapp.example/App/collect.ashx", data, 0);
    }

    @Override
    protected void onJsonResponse(JSONObject obj, int tag) throws Exception {
        super.onJsonResponse(obj, tag);

        // The state change is routed through the handler as message 1 rather than applied here.
        timerHandler.obtainMessage(1, collectChecked).sendToTarget();

        // Only a collect, not an uncollect, passes the success text to the activity's handler as
        // what 1000.
        if (collectChecked)
            ((BaseActivity) getActivity()).handler.obtainMessage(1000, "收藏试题成功").sendToTarget();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counting resumes from the paper's stored waste time, and the first tick is scheduled 980
        // ms ahead.
        seconds = App.getInstance().testPaper.getWastetime();
        timerHandler.postDelayed(timerTask, 980);
        activity = (QuestionAct) getActivity();
        // 屏幕亮灭的广播过滤器
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        getActivity().registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timerHandler.removeCallbacks(timerTask);
        // Releases both receivers registered in onCreateView and onCreate, after the pending tick
        // has been removed so no later redraw runs.
        getActivity().unregisterReceiver(resumeReceiver);
        getActivity().unregisterReceiver(screenReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
