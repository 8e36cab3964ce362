/*
 * Records xUtils download events into a DownloadInfo, persists each change through
 * DownloadManager, then forwards the event to the current view holder, which may be null. The
 * state moves through WAITING and STARTED to one of FINISHED, ERROR or STOPPED, and isStopped
 * reads that state together with the cancelled flag. switchViewHolder and the three end-of-task
 * callbacks lock the same class-wide monitor. A holder switch therefore cannot interleave with a
 * task entering its final state.
 */
package cn.selvenor.offline;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

/**
 * 下载回调：把xUtils的下载事件记入DownloadInfo（状态、进度、长度）并存库，再转给当前的ViewHolder。
 * The holder can be switched while the task runs; once the task has stopped (cancelled, finished,
 * failed) switchViewHolder returns false and the caller starts a new task.
 */
public class DownloadCallback implements Callback.CommonCallback<File>,
        Callback.ProgressCallback<File>,
        Callback.Cancelable {

    private DownloadInfo downloadInfo;
    private DownloadViewHolder viewHolder;
    private DownloadManager downloadManager;
    private boolean cancelled = false;
    private Callback.Cancelable cancelable;

    public DownloadCallback(DownloadViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        this.downloadInfo = viewHolder.getDownloadInfo();
    }

    /**
     * Returns false for a null holder or a stopped task; otherwise both the holder and the
     * DownloadInfo are taken from the new holder.
     */
    public boolean switchViewHolder(DownloadViewHolder viewHolder) {
        if (viewHolder == null) {
            return false;
        }
        synchronized (DownloadCallback.class) {
            if (downloadInfo != null) {
                if (isStopped()) {
                    return false;
                }
            }
            this.downloadInfo = viewHolder.getDownloadInfo();
            this.viewHolder = viewHolder;
        }
        return true;
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * onWaiting and onStarted save the new state before the holder is told.
     */
    @Override
    public void onWaiting() {
        downloadInfo.setState(DownloadState.WAITING);
        saveInfo();
        if (viewHolder != null) {
            viewHolder.onWaiting();
        }
    }

    @Override
    public void onStarted() {
        downloadInfo.setState(DownloadState.STARTED);
        saveInfo();
        if (viewHolder != null) {
            viewHolder.onStarted();
        }
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        if (isDownloading) {
            downloadInfo.setState(DownloadState.STARTED);
            downloadInfo.setFileLength(total);
            // Whole percent computed in long, e.g. total 2000 and current 500 give 25; a total of
            // zero or less gives 0. Events with isDownloading false are ignored entirely.
            downloadInfo.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
            // The holder computes the speed from the previous sample, so the new sample is stored
            // only after it has run.
            if (viewHolder != null) {
                viewHolder.onLoading(total, current);
            }
            downloadInfo.setLoadingdata(System.currentTimeMillis());
            downloadInfo.setCurrentold(current);
            saveInfo();
        }
    }

    @Override
    public void onSuccess(File result) {
        synchronized (DownloadCallback.class) {
            downloadInfo.setState(DownloadState.FINISHED);
            saveInfo();
        }
        if (viewHolder != null) {
            viewHolder.onSuccess(result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        synchronized (DownloadCallback.class) {
            downloadInfo.setState(DownloadState.ERROR);
            saveInfo();
        }
        if (viewHolder != null) {
            viewHolder.onError(ex, isOnCallback);
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        synchronized (DownloadCallback.class) {
            downloadInfo.setState(DownloadState.STOPPED);
            saveInfo();
        }
        if (viewHolder != null) {
            viewHolder.onCancelled(cex);
        }
    }

    @Override
    public void onFinished() {
        // Clears the flag when the task ends, so afterwards isStopped depends only on the saved
        // state.
        cancelled = false;
    }

    private void saveInfo() {
        // Without a manager, changes stay in memory only; a database failure is logged and not
        // rethrown, so the callback chain continues.
        if (downloadManager != null) {
            try {
                downloadManager.updateInfo(downloadInfo);
            } catch (DbException e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
    }

    /**
     * Stopped once cancelled, or in a state past STARTED (FINISHED, STOPPED, ERROR).
     */
    private boolean isStopped() {
        DownloadState state = downloadInfo.getState();
        return isCancelled() || state.getCode() > DownloadState.STARTED.getCode();
    }

    @Override
    public void cancel() {
        // The flag is set before forwarding, so switchViewHolder already sees the task as stopped;
        // with no cancelable set, only the flag changes.
        cancelled = true;
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
