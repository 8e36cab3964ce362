/*
 * Base class for periodic work on a java.util.Timer. start schedules onTick every minute, with the
 * first run after one minute. stop cancels the task and the timer, then cancels pending HTTP
 * requests tagged with the listener's hash code. Subclasses supply onTick and the listener.
 */
package util;

import com.android.volley.Response;

import java.util.Timer;
import java.util.TimerTask;

import cn.selvenor.main.BaseActivity;

public abstract class PollingTask {

    protected BaseActivity activity;

    public PollingTask(BaseActivity activity) {
        super();
        this.activity = activity;
    }

    private Timer timer;
    private TimerTask task;
    /**
     * 1 × 60 × 1000 = 60000 ms, used both as the initial delay and as the period.
     */
    private long intervalMillis = 1 * 60 * 1000;
    protected Response.Listener<String> listener;

    public void stop() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        if (this.getListener() != null) {
            // Requests are cancelled by the listener's hashCode, so subclasses must tag their
            // requests with it. getListener is called twice, so it has to return the same instance
            // each time.
            HttpUtil.cancelRequests(this.getListener().hashCode());
        }
    }

    public TimerTask getTask() {
        return task;
    }

    protected abstract Response.Listener<String> getListener();

    public void start() {
        // Calling start while a task is scheduled does nothing. After stop, a new Timer is
        // created, because a cancelled Timer cannot schedule again.
        if (this.task == null) {
            if (this.timer == null) {
                this.timer = new Timer();
            }
            this.task = new PollTask();
            this.timer.schedule(this.task, this.intervalMillis, this.intervalMillis);
        }
    }

    private class PollTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, not the UI thread, so onTick has to hand any
            // view work back to the activity.
            onTick();
        }
    }

    protected abstract void onTick();
}
