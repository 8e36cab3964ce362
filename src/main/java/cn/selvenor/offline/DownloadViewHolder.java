/*
 * Base for the view objects that startDownload hands to a DownloadCallback. It holds the
 * DownloadInfo being shown and declares one hook per download stage, from waiting through progress
 * to success, error or cancellation. setDownloadInfo lets a reused holder be rebound to another
 * row.
 */
package cn.selvenor.offline;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.x;

public abstract class DownloadViewHolder {

    protected DownloadInfo downloadInfo;

    public DownloadViewHolder(View convertView, DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        // Runs xUtils view injection on this holder against the given view;
        // EmptyDownloadViewHolder passes null here.
        x.view().inject(this, convertView);
    }

    public final DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public abstract void onWaiting();

    public abstract void onStarted();

    public abstract void onLoading(long total, long current);

    public abstract void onSuccess(File result);

    public abstract void onError(Throwable ex, boolean isOnCallback);

    public abstract void onCancelled(Callback.CancelledException cex);
}
