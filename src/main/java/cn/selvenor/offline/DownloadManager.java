/*
 * Keeps the app's offline video downloads. One shared instance loads saved DownloadInfo rows from
 * an xUtils database into an in-memory list, runs HTTP downloads through xUtils on one shared
 * executor, and maps each running request's DownloadCallback to its DownloadInfo. addTask checks
 * the 20-item limit, duplicate URLs and external storage, then calls startDownload, which creates
 * or reuses the row, binds a view holder to a new callback and registers it. Callers read the list
 * through the finished and unfinished getters, and stop or remove entries through cancelTask,
 * cancelAll and deleteDownload.
 */
package cn.selvenor.offline;

import android.widget.Toast;

import cn.selvenor.domain.VideoHistory;
import cn.selvenor.view.CustomToast;
import util.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.LogUtil;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Description: 下载管理器
 */
public final class DownloadManager {

    /**
     * Published through double-checked locking in getInstance; volatile lets threads that skip the
     * lock see a fully built manager.
     */
    private static volatile DownloadManager instance;

    static {
        // Registers the integer column mapping for DownloadState before any database access; as a
        // static initializer it runs before the constructor's findAll, which needs it to read the
        // state column.
        ColumnConverterFactory.registerColumnConverter(DownloadState.class, new DownloadStateConverter());
    }

    private DbManager db;

    /**
     * Passed to every request in startDownload, so all downloads share one PriorityExecutor
     * created with a pool size of 2.
     */
    private final Executor executor = new PriorityExecutor(2, true);
    /**
     * Every known download, finished or not, in load-then-add order; the limit in addTask and both
     * list getters read it.
     */
    private final List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
    /**
     * Live request callbacks keyed by DownloadInfo; an entry appears only after startDownload
     * issues the request and is removed by deleteDownload. cancelTask and cancelAll use the values
     * as Callback.Cancelable.
     */
    private final ConcurrentHashMap<DownloadInfo, DownloadCallback> tasks = new ConcurrentHashMap<DownloadInfo, DownloadCallback>(5);

    /**
     * 添加到下载器的回调
     */
    public interface AddCallback {
        void onAddResult(boolean success);
    }

    private AddCallback addCallback;

    private DownloadManager() {
        try {
            db = x.getDb(new DbManager.DaoConfig().setDbName("download").setDbVersion(1));
            List<DownloadInfo> downloadInfoList = db.selector(DownloadInfo.class).findAll();
            if (downloadInfoList != null) {
                for (DownloadInfo downloadInfo : downloadInfoList) {
                    // Codes below FINISHED (WAITING 0, STARTED 1) become STOPPED, because a new
                    // manager has no running request; a row saved as STARTED loads as STOPPED,
                    // while ERROR (4) stays ERROR. Only the in-memory object changes.
                    if (downloadInfo.getState().getCode() < DownloadState.FINISHED.getCode()) {
                        downloadInfo.setState(DownloadState.STOPPED);
                    }
                    downloads.add(downloadInfo);
                }
            }
        } catch (DbException e) {
            // A failed query is only logged, leaving downloads empty.
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * 获取单例DownloadManager
     *
     * @return the instance
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 更新下载Info的信息
     *
     * @param downloadInfo
     * @throws DbException
     */
    public void updateInfo(DownloadInfo downloadInfo) throws DbException {
        // Writes the info's fields to its existing row; in-memory changes such as the
        // constructor's state reset stay unsaved until this runs.
        db.update(downloadInfo);
    }

    /**
     * 获取下载总数
     *
     * @return
     */
    public int getDownloadCount() {
        // Counts finished and unfinished entries alike; this is the number the 20-item limit in
        // addTask checks.
        return downloads.size();
    }

    /**
     * 获取下载完成的
     *
     * @return
     */
    public List<DownloadInfo> getFinishedList() {
        // Each call builds a new list holding the same DownloadInfo objects as downloads, so edits
        // to entries are shared.
        List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
        if (downloads != null) {
            for (DownloadInfo downloadInfo : downloads) {
                if (downloadInfo.getState().getCode() == DownloadState.FINISHED.getCode()) {
                    downloadInfoList.add(downloadInfo);
                }
            }
        }
        return downloadInfoList;
    }

    /**
     * 获取未下载完成的
     *
     * @return
     */
    public List<DownloadInfo> getUnfinishedList() {
        List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
        if (downloads != null) {
            for (DownloadInfo downloadInfo : downloads) {
                // STOPPED, ERROR, WAITING and STARTED all land here, so this list and
                // getFinishedList together cover every entry.
                if (downloadInfo.getState().getCode() != DownloadState.FINISHED.getCode()) {
                    downloadInfoList.add(downloadInfo);
                }
            }
        }
        return downloadInfoList;
    }

    public boolean containsUrl(String url) {
        DownloadInfo retInfo = null;
        try {
            // Matches on the urlnodef column, which stores the URL after
            // VideoHistory.deleteDefitionFlag, so URLs that reduce to the same value count as one.
            // A DbException is printed and reported as false.
            retInfo = db.selector(DownloadInfo.class).where("urlnodef", "=", VideoHistory.deleteDefitionFlag(url)).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (retInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 添加一个下载项目
     *
     * @param url
     * @param label
     * @param categoryLabel
     * @throws DbException
     */
    public synchronized Boolean addTask(String url, String label, String categoryLabel, Boolean showSuccessToast) throws DbException {

        // Checks run in order: the 20-entry limit, a duplicate URL, then mounted storage. Each
        // rejection shows a toast and returns false, and addCallback, when set, gets the same
        // result on every path. showSuccessToast must be non-null, because it is unboxed for the
        // comparison.
        Boolean ret = false;
        if (getDownloadCount() >= 20) {
            CustomToast.makeText(x.app(), "您最多只能缓存20个视频,如果还需要下载视频，请先到离线缓存管理界面删除已经看过的视频！", Toast.LENGTH_SHORT).show();
            if (addCallback != null) {
                addCallback.onAddResult(ret);
            }
            return ret;
        }

        if (containsUrl(url)){
            CustomToast.makeText(x.app(), "该视频已经存在下载列表中，不可重复添加下载！", Toast.LENGTH_SHORT).show();
            if (addCallback != null) {
                addCallback.onAddResult(ret);
            }
            return ret;
        }
        boolean isExternalStorageMounted = MediaUtil.isExternalStorageMounted();
        if (isExternalStorageMounted) {
            // System.nanoTime gives each call its own file name; the download auto-resumes, is not
            // auto-renamed and has no view holder.
            String filename = "bkw_download" + System.nanoTime();
            startDownload(url, label, MediaUtil.getDownloadDir() + filename + ".mp4", categoryLabel, true, false, null);
            ret = true;
            if (showSuccessToast == true)
                CustomToast.makeText(x.app(), "任务已成功加入下载列表！", Toast.LENGTH_SHORT).show();
        } else {
            CustomToast.makeText(x.app(), "外部存储不可用", Toast.LENGTH_SHORT).show();
        }
        if (addCallback != null) {
            addCallback.onAddResult(ret);
        }
        return ret;
    }


    public synchronized void startDownload(String url, String label, String target,
                                           String categoryLabel,
                                           boolean autoResume, boolean autoRename,
                                           DownloadViewHolder viewHolder) throws DbException {

        File videoFile = new File(target);
        String fileSavePath = videoFile.getAbsolutePath();

        // An existing row is found only when both the label and the absolute save path match.
        DownloadInfo downloadInfo = db.selector(DownloadInfo.class).where("label", "=", label).and("fileSavePath", "=", fileSavePath).findFirst();

        if (downloadInfo != null) {
            // A live callback for that row is kept if it accepts the new view holder; otherwise
            // its request is cancelled and a new one is started below on the same row.
            DownloadCallback callback = tasks.get(downloadInfo);
            if (callback != null) {
                if (viewHolder == null) {
                    viewHolder = new EmptyDownloadViewHolder(null, downloadInfo);
                }
                if (callback.switchViewHolder(viewHolder)) {
                    return;
                } else {
                    callback.cancel();
                }
            }
        }

        if (downloadInfo == null) {
            downloadInfo = new DownloadInfo();
            downloadInfo.setUrl(url);
            downloadInfo.setUrlnodef(VideoHistory.deleteDefitionFlag(url));
            downloadInfo.setAutoRename(autoRename);
            downloadInfo.setAutoResume(autoResume);
            downloadInfo.setLabel(label);
            downloadInfo.setCategorylabel(categoryLabel);
            downloadInfo.setFileSavePath(fileSavePath);
            // saveBindingId sets the generated id on the object, so the object that is stored and
            // the one that is registered are the same.
            db.saveBindingId(downloadInfo);
        }

        if (viewHolder == null) {
            viewHolder = new EmptyDownloadViewHolder(null, downloadInfo);
        } else {
            viewHolder.setDownloadInfo(downloadInfo);
        }

        DownloadCallback callback = new DownloadCallback(viewHolder);
        callback.setDownloadManager(this);
        callback.switchViewHolder(viewHolder);

        RequestParams params = new RequestParams(url);
        params.setAutoResume(downloadInfo.isAutoResume());
        params.setAutoRename(downloadInfo.isAutoRename());
        params.setSaveFilePath(downloadInfo.getFileSavePath());
        params.setExecutor(executor);
        params.setCancelFast(true);

        // The Cancelable returned here is stored on the callback, and cancelTask reaches the
        // running request through it.
        Callback.Cancelable cancelable = x.http().get(params, callback);
        callback.setCancelable(cancelable);

        tasks.put(downloadInfo, callback);

        // A restarted download replaces its entry at the same index, so the list order stays the
        // same; a new download is appended.
        if (downloads.contains(downloadInfo)) {
            int index = downloads.indexOf(downloadInfo);
            downloads.remove(downloadInfo);
            downloads.add(index, downloadInfo);
        } else {
            downloads.add(downloadInfo);
        }
    }

    /**
     * Does nothing if the info has no live task, and leaves any tasks entry in place.
     */
    public void cancelTask(DownloadInfo downloadInfo) {
        Callback.Cancelable cancelable = tasks.get(downloadInfo);
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * Cancels each entry in downloads that has a live task; the entries stay in tasks.
     */
    public void cancelAll() {
        for (DownloadInfo downloadInfo : downloads) {
            Callback.Cancelable cancelable = tasks.get(downloadInfo);
            if (cancelable != null) {
                cancelable.cancel();
            }
        }
    }

    public void deleteDownload(DownloadInfo downloadInfo) throws DbException {
        // The row is deleted first, then the request is cancelled and the info dropped from both
        // collections.
        db.delete(downloadInfo);
        cancelTask(downloadInfo);
        tasks.remove(downloadInfo);
        downloads.remove(downloadInfo);
    }

    public void setAddCallback(AddCallback callbackIn) {
        // Holds a single listener; each call replaces the previous one, and null turns
        // notification off.
        addCallback = callbackIn;
    }
}
