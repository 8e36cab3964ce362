/*
 * A DownloadViewHolder whose stage hooks all do nothing; startDownload uses it when no holder is
 * given, so a download can run with no screen attached.
 */
package cn.selvenor.offline;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;

/**
 * 空的ViewHolder
 */
public class EmptyDownloadViewHolder extends DownloadViewHolder {

    public EmptyDownloadViewHolder(View itemView, DownloadInfo downloadInfo) {
        super(itemView, downloadInfo);
    }

    @Override
    public void onWaiting() {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onLoading(long total, long current) {
    }

    @Override
    public void onSuccess(File result) {
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
    }
}
