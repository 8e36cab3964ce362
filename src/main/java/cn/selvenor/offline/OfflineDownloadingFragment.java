/*
 * Lists unfinished downloads from DownloadManager, lets the user pause, resume, start all, stop
 * all or delete them, and shows a thumbnail grabbed from each partial file. Each row view is built
 * once per save path and cached in views, and its DownloadingHolder is handed to DownloadManager
 * as the callback that updates the row and the matching entry in downloads. A background thread
 * fills the bitmaps cache and posts message 1 to handler13 to redraw. A single row's start request
 * runs message 2 (network and mobile-data checks) and then message 3 (the start itself). downloads
 * and bitmaps are shared with that thread and guarded by synchronized blocks, while editMode and
 * selectedPositions come from the hosting OffLineManageActivity.
 */
package cn.selvenor.offline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.NetworkUtils;
import util.MediaUtil;

import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.pc.ModifyVideoSettingAct;
import cn.selvenor.question.BaseQuestionFragment;
import cn.selvenor.view.BaseDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 正在缓存的fragment
 */
public class OfflineDownloadingFragment extends BaseQuestionFragment {
    public DownloadingAdapter adapter;
    public List<DownloadInfo> downloads;
    public LinearLayout controlBar;
    private ListView listView;
    private DownloadManager downloadManager;
    private Drawable downIcon, pauseIcon;   //向下的箭头，暂停的img
    private TextView startAllButton, stopAllButton;     //全部开始和全部暂停的按钮
    private OffLineManageActivity manageActivity;
    private LinearLayout emptyView;
    /**
     * Set by a row's toggle just before message 2 is sent and read later by startPendingDownload,
     * so only the most recent request is kept.
     */
    private DownloadInfo pendingInfo;
    /**
     * While true, getView stops restarting unfinished downloads; pauseAll and the stop-all button
     * set it, and refreshList clears it.
     */
    private Boolean paused = false;
    /**
     * Thumbnails keyed by final save path; the loader thread writes them and getView reads them,
     * so every access is synchronized on the map.
     */
    private HashMap<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * One row view per save path, reused by getView instead of convertView so each download keeps
     * a single holder bound to its DownloadManager callbacks; startPendingDownload and
     * startAllTasks look holders up here.
     */
    private HashMap<String, View> views = new HashMap<>();

    /**
     * Created on the fragment's thread, so messages sent from the loader thread run their adapter
     * update on that thread, where views may be touched. Message 1 redraws the list, 2 runs the
     * network checks for pendingInfo, and 3 starts pendingInfo.
     */
    private Handler handler13 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    checkWifiThenStart();
                    break;
                case 3:
                    startPendingDownload();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Every 10 seconds, tries to grab a frame for each download without a thumbnail and stops once
     * every download has one or the thread is interrupted. Failed grabs are ignored and retried on
     * the next pass.
     */
    private Runnable bitmapLoader = new Runnable() {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                List<DownloadInfo> snapshot;
                synchronized (downloads) {
                    // Copying under the lock lets the slow frame grabs run without holding it, so
                    // removals on the UI thread cannot disturb this loop.
                    snapshot = new ArrayList<>(downloads); //下载的视频个数
                }
                boolean missing = false;
                for (DownloadInfo info : snapshot) {   //下载的临时文件所在的地址
                    Bitmap cached;
                    synchronized (bitmaps) {
                        cached = bitmaps.get(info.getFileSavePath());
                    }
                    if (cached == null) {
                        missing = true;
                        try {
                            // Frames are read from the partial file at save path plus ".tmp" but
                            // stored under the bare save path, which is the key getView looks up.
                            Bitmap bitmap = MediaUtil.getVideoFrame(info.getFileSavePath() + ".tmp");   //从临时文件取视频截图
                            if (bitmap != null) {
                                synchronized (bitmaps) {
                                    bitmaps.put(info.getFileSavePath(), bitmap);
                                }
                                //通知更改。
                                handler13.obtainMessage(1).sendToTarget();
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                if (!missing) {
                    break;
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };
    /**
     * A Thread can be started only once, so onCreateView creates a new one each time the view is
     * built and onDestroyView interrupts it.
     */
    private Thread loaderThread;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offline_downloading, container, false);
        listView = (ListView) v.findViewById(R.id.lv_offline_downloading);
        emptyView = (LinearLayout) v.findViewById(R.id.download_none_img);
        downloadManager = DownloadManager.getInstance();
        // 展示出一个向下的图标
        downIcon = getResources().getDrawable(R.drawable.downloading_down);
        // setCompoundDrawables draws with the bounds already set on the drawable, so both icons
        // are fixed at 40x40 here.
        downIcon.setBounds(0, 0, 40, 40);
        // 展示出一个暂停的图标
        pauseIcon = getResources().getDrawable(R.drawable.downloading_pused);
        pauseIcon.setBounds(0, 0, 40, 40);
        // This list object is also the lock shared with the loader thread and the callbacks, and
        // this is the only place it is assigned.
        downloads = downloadManager.getUnfinishedList();
        adapter = new DownloadingAdapter();
        listView.setAdapter(adapter);   //设置适配器
        controlBar = (LinearLayout) v.findViewById(R.id.lyt_downloading_controlbar);
        manageActivity = (OffLineManageActivity) getActivity();
        startAllButton = (TextView) v.findViewById(R.id.tv_downloading_startall);
        startAllButton.setOnClickListener(new View.OnClickListener() {
            /**
             * 单击全部开始按钮
             * @param view
             */
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                startAll();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        stopAllButton = (TextView) v.findViewById(R.id.tv_downloading_stopall);
        stopAllButton.setOnClickListener(new View.OnClickListener() {
            /**
             * 单击全部暂停按钮
             * @param view
             */
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Cancels tasks and sets paused, like pauseAll, so rows built later by getView do
                // not auto-start.
                downloadManager.cancelAll();
                paused = true;
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * 单击正在缓存的某一条item
             * @param adapterView
             * @param view
             * @param position
             * @param l
             */
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                if (manageActivity.editMode) {
                    //编辑模式下的样子
                    if (manageActivity.isSelected(position)) {
                        manageActivity.selectedPositions.remove(new Integer(position));
                        ((DownloadingHolder) view.getTag()).checkBox.setSelected(false);
                    } else {
                        manageActivity.selectedPositions.add(new Integer(position));
                        ((DownloadingHolder) view.getTag()).checkBox.setSelected(true);
                    }
                    manageActivity.refreshButtons();
                }
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        // Started after downloads and the adapter are set, since the loader reads downloads right
        // away.
        loaderThread = new Thread(bitmapLoader);
        loaderThread.start();
        updateEmptyState();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Interrupting ends the loader at its next loop check or during its sleep; pending redraw
        // messages are dropped so the adapter is not notified after its list view is gone.
        loaderThread.interrupt();
        handler13.removeMessages(1);
        super.onDestroyView();
    }

    /**
     * 注释：需要用户点击“v”这个标志后，才开始下载(一次性任务)
     */
    private void startPendingDownload() {
        // The row's holder is looked up by save path so progress callbacks land on the row view
        // that getView cached; pendingInfo must already have been set by toggleEvent before
        // messages 2 and 3 ran.
        try {
            View view = views.get(pendingInfo.getFileSavePath());
            downloadManager.startDownload(
                    pendingInfo.getUrl(),
                    pendingInfo.getLabel(),
                    pendingInfo.getFileSavePath(),
                    pendingInfo.getCategorylabel(),
                    pendingInfo.isAutoResume(),
                    pendingInfo.isAutoRename(),
                    (DownloadViewHolder) view.getTag());
        } catch (DbException e) {
            Toast.makeText(x.app(), "添加下载失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 检查网络是否有连接
     *
     * @return
     */
    private boolean checkNetworkAvailable() {
        // When offline, shows a dialog whose confirm button opens the system settings screen; the
        // method returns false either way, so callers stop.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            return true;
        } else {
            //没有网络
            manageActivity.showTwoButtonDialog(getString(R.string.app_alert), getString(R.string.app_no_network), getString(R.string.app_confirm),
                    new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int position, View v) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                    }, getString(R.string.app_cancel), new BaseDialog.OnDialogButtonClickListener() {
                @Override
                public void onButtonClick(int position, View v) {
                }
            });
        }
        return false;
    }

    private void checkWifiThenStart() {
        if (checkNetworkAvailable()) {  //当网络是可连接的时候
            boolean onlyWifiDownload = MainAct.noWifiDownload;
            ConnectivityManager connectMgr = (ConnectivityManager) manageActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mHttpNetworkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo returns null when the device has no mobile network type; the start
            // then goes ahead through message 3.
            if (mHttpNetworkInfo == null) {
                //没有移动网络，直接执行
                handler13.obtainMessage(3).sendToTarget();
                return;
            }
            // The dialog appears only when a mobile network is connected and
            // MainAct.noWifiDownload is false. Its confirm button opens ModifyVideoSettingAct and
            // message 3 is not sent, so the user must tap the row again after changing the
            // setting.
            if (mHttpNetworkInfo.isConnected() && !onlyWifiDownload) {
                // 当前为移动网络且设置为仅在wifi下缓存，提示用户去设置
                manageActivity.showTwoButtonDialog(getString(R.string.app_alert), "当前设置仅在wifi下缓存，如使用流量缓存请至\"设置\"更改",
                        "确定", new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int position, View v) {
                                startActivity(new Intent(manageActivity, ModifyVideoSettingAct.class));

                            }
                        }, "取消", null);
            } else {
                //这里来直接执行
                handler13.obtainMessage(3).sendToTarget();
            }
        }
    }

    /**
     * 单击点击全部开始按钮后
     * 执行此方法
     */
    private void startAll() {
        // An empty list returns before the network check, so no dialog is shown when there is
        // nothing to start.
        if (downloads.size() == 0)
            return;
        if (!checkNetworkAvailable()) {
            return;
        }
        boolean onlyWifiDownload = MainAct.noWifiDownload;
        ConnectivityManager connectMgr = (ConnectivityManager) manageActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mHttpNetworkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mHttpNetworkInfo == null) {
            //没有移动网络，直接开始全部任务
            startAllTasks();
            return;
        }
        // Same gate as checkWifiThenStart, but every task is started directly instead of through
        // message 3.
        if (mHttpNetworkInfo.isConnected() && !onlyWifiDownload) {
            // 当前为移动网络且设置为仅在wifi下缓存，提示用户去设置
            manageActivity.showTwoButtonDialog(getString(R.string.app_alert), "当前设置仅在wifi下缓存，如使用流量缓存请至\"设置\"更改",
                    "确定", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int position, View v) {
                            startActivity(new Intent(manageActivity, ModifyVideoSettingAct.class));
                        }
                    }, "取消", null);
        } else {
            //直接开始全部任务
            startAllTasks();
        }
    }

    /**
     * 注释：启动所有的下载任务
     */
    private void startAllTasks() {
        for (int i = 0; i < downloads.size(); i++) {
            DownloadInfo info = downloads.get(i);
            View view = views.get(info.getFileSavePath());
            // A row not yet shown has no cached view, so getView builds and caches one to supply a
            // holder for the callbacks; when paused is false that getView call also starts the
            // download itself.
            if (view == null) {
                view = adapter.getView(i, null, listView);
            }
            try {
                downloadManager.startDownload(info.getUrl(), info.getLabel(), info.getFileSavePath(), info.getCategorylabel(), info.isAutoResume(),
                        info.isAutoRename(), (DownloadingHolder) view.getTag());
            } catch (DbException e) {
                Toast.makeText(x.app(), "开始下载失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 注释：暂停所有的下载
     */
    public void pauseAll() {
        // Setting paused keeps the next getView pass from starting the cancelled tasks again.
        downloadManager.cancelAll();
        paused = true;
    }

    /**
     * 注释：恢复自动下载并刷新列表
     */
    public void refreshList() {
        // Clearing paused before notifying means the redraw's getView calls start every unfinished
        // row again.
        paused = false;
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * 注释：判断是不是正在下载，更新界面
     */
    public void updateEmptyState() {
        // The control bar with start-all and stop-all is hidden when the list is empty and while
        // editing; an empty list also leaves edit mode.
        if (downloads.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            controlBar.setVisibility(View.GONE);
            if (manageActivity.editMode)
                manageActivity.exitEditMode();
        } else {
            emptyView.setVisibility(View.GONE);
            if (manageActivity.editMode)
                controlBar.setVisibility(View.GONE);
            else
                controlBar.setVisibility(View.VISIBLE);
        }
    }

    public void deleteSelected() {
        // Infos are collected first because removing by position would shift later indices:
        // positions [0, 2] over three entries would leave index 2 out of range after entry 0 is
        // removed.
        ArrayList<DownloadInfo> selectedInfos = new ArrayList<>();
        for (Integer i : manageActivity.selectedPositions) {
            selectedInfos.add(downloads.get(i));
        }
        for (DownloadInfo info : selectedInfos) {
            try {
                downloadManager.deleteDownload(info);
                // Removed under the list lock because the loader thread copies this list.
                synchronized (downloads) {
                    downloads.remove(info);
                }
                // Only the partial file at save path plus ".tmp" is deleted here.
                MediaUtil.deleteFile(info.getFileSavePath() + ".tmp");   //删除临时文件
            } catch (DbException e) {
                e.printStackTrace();
            }

        }
        updateEmptyState();
    }

    /**
     * Matches by save path rather than by object identity; returns null when the entry is no
     * longer in downloads, for example after a delete, and callers then only redraw the row.
     */
    private DownloadInfo findInfoByPath(String path) {
        for (DownloadInfo i : downloads) {
            if (i.getFileSavePath().equals(path))
                return i;
        }
        return null;
    }

    /**
     * 正在缓存页面的适配器
     */
    private class DownloadingAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private Context context;

        public DownloadingAdapter() {
            context = getActivity();
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return downloads.size();
        }

        @Override
        public Object getItem(int position) {
            return downloads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadInfo info = (DownloadInfo) getItem(position);
            // convertView is ignored: the row for this save path is taken from views, so a row
            // built by startAllTasks or by an earlier pass keeps its holder.
            View view = views.get(info.getFileSavePath());
            DownloadingHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_downloading_item, null);
                holder = new DownloadingHolder(view, info);
                view.setTag(holder);
                views.put(info.getFileSavePath(), view);
                holder.refreshView();
            } else {
                holder = (DownloadingHolder) view.getTag();
            }
            // Every bind of an unfinished row asks DownloadManager to start it unless paused is
            // set, so notifyDataSetChanged also acts as a resume for the rows it rebinds.
            if (!paused && info.getState().getCode() < DownloadState.FINISHED.getCode()) {
                try {
                    downloadManager.startDownload(info.getUrl(), info.getLabel(), info.getFileSavePath(), info.getCategorylabel(),
                            info.isAutoResume(), info.isAutoRename(), holder);
                } catch (DbException e) {
                    Toast.makeText(x.app(), "添加缓存失败", Toast.LENGTH_LONG).show();
                }
            }
            // The checkbox selection is reapplied on each bind from the activity's selection,
            // because the cached view may show an older state.
            if (manageActivity.editMode) {
                //编辑模式下的样子
                holder.checkBox.setVisibility(View.VISIBLE);
                if (manageActivity.isSelected(position))
                    holder.checkBox.setSelected(true);
                else
                    holder.checkBox.setSelected(false);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            Bitmap thumb;
            synchronized (bitmaps) {
                thumb = bitmaps.get(info.getFileSavePath());
            }
            // thumb stays null until the loader has a frame, and passing null clears the image.
            holder.thumbView.setImageBitmap(thumb);   //显示截图
            return view;
        }
    }

    /**
     * Each holder drives one row: DownloadManager calls its callbacks, which write the new state
     * into the matching downloads entry and then redraw through refreshView.
     */
    public class DownloadingHolder extends DownloadViewHolder {
        @ViewInject(R.id.tv_downloadingtitle)
        private TextView titleView;
        @ViewInject(R.id.tv_downloading_currentlength)
        private TextView lengthView;
        @ViewInject(R.id.tv_downloading_state)
        private TextView stateView;
        @ViewInject(R.id.tv_downloading_speed)
        private TextView speedView;
        @ViewInject(R.id.tv_downloading_state_error)
        private TextView errorView;
        @ViewInject(R.id.pb_downloading)
        private ProgressBar progressBar;
        @ViewInject(R.id.lyt_downloading_state)
        private RelativeLayout stateLayout;
        @ViewInject(R.id.cb_downloaded_update)
        private CheckBox checkBox;
        @ViewInject(R.id.iv_downloading_img)
        private ImageView thumbView;

        public DownloadingHolder(View view, DownloadInfo info) {
            super(view, info);
            refreshView();
        }

        /**
         * ToggleView 的点击事件
         *
         * @param view
         */
        @Event(R.id.iv_downloading_img)
        private void toggleEvent(View view) {
            // Ignored in edit mode so a thumbnail tap does not pause or start anything while
            // selecting. Waiting or running tasks are cancelled directly; stopped or failed ones
            // go through message 2 for the network checks first; FINISHED shows a toast and falls
            // into default, which only breaks.
            if (!manageActivity.editMode) {
                DownloadState state = downloadInfo.getState();
                switch (state) {
                    case WAITING:
                    case STARTED:
                        // 这种情况表示这个任务一直处于下载状态，需要被暂停掉
                        downloadManager.cancelTask(downloadInfo);
                        break;
                    case ERROR:
                    case STOPPED:
                        pendingInfo = downloadInfo;
                        handler13.obtainMessage(2).sendToTarget();
                        break;
                    case FINISHED:
                        Toast.makeText(x.app(), "已经下载完成", Toast.LENGTH_LONG).show();
                    default:
                        break;
                }
            }
        }

        @Override
        public void setDownloadInfo(DownloadInfo downloadInfo) {
            super.setDownloadInfo(downloadInfo);
            refreshView();
        }

        @Override
        public void onWaiting() {
            // The state is written to the list entry so getView's start check sees it on the next
            // bind.
            DownloadInfo info = findInfoByPath(downloadInfo.getFileSavePath());
            if (info != null)
                info.setState(DownloadState.WAITING);
            refreshView();
        }

        @Override
        public void onStarted() {
            DownloadInfo info = findInfoByPath(downloadInfo.getFileSavePath());
            if (info != null)
                info.setState(DownloadState.STARTED);
            refreshView();
        }

        /**
         * 下载进度更新
         *
         * @param total
         * @param current
         */
        @Override
        public void onLoading(long total, long current) {
            refreshView();
            lengthView.setText(MediaUtil.formatFileSize(current) + "/" + MediaUtil.formatFileSize(downloadInfo.getFileLength()));
            //计算下载速度
            long currentTime = System.currentTimeMillis();
            // The previous sample time must be positive and earlier than now, which keeps timeGap
            // above zero for the division below.
            if (downloadInfo.getLoadingdata() > 0 && downloadInfo.getLoadingdata() < currentTime) {
                long timeGap = currentTime - downloadInfo.getLoadingdata();
                long fileGap = current - downloadInfo.getCurrentold();
                // Bytes since the last sample scaled to per second: 512000 bytes over 2000 ms
                // gives 512000 * 1000 / 2000 = 256000 bytes/s.
                long speed = fileGap * 1000 / timeGap;
                speedView.setText(MediaUtil.formatFileSize(speed) + "/s");
            } else {
                speedView.setText("0kB/s");
            }
        }

        @Override
        public void onSuccess(File result) {
            refreshView();
            // Removed under the lock the loader thread uses, then the list is redrawn and the
            // empty state rechecked, so a finished download leaves this page.
            synchronized (downloads) {
                downloads.remove(downloadInfo);
            }
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            DownloadInfo info = findInfoByPath(downloadInfo.getFileSavePath());
            if (info != null)
                info.setState(DownloadState.ERROR);
            refreshView();
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            DownloadInfo info = findInfoByPath(downloadInfo.getFileSavePath());
            if (info != null)
                info.setState(DownloadState.STOPPED);
            refreshView();
        }

        /**
         * 注释：刷新视图
         */
        public void refreshView() {
            // Maps the state to label, icon and visibility: only STARTED shows the pause icon and
            // the progress layout, FINISHED shows no icon, and every other state shows the down
            // arrow.
            titleView.setText(downloadInfo.getLabel());
            progressBar.setProgress(downloadInfo.getProgress());
            DownloadState state = downloadInfo.getState();
            switch (state) {
                case WAITING:
                    stateView.setText("等待中");
                    stateView.setCompoundDrawables(null, downIcon, null, null);
                    stateLayout.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    break;
                case STARTED:
                    stateView.setText("缓存中");
                    stateView.setCompoundDrawables(null, pauseIcon, null, null);
                    stateLayout.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    break;
                case ERROR:
                    stateView.setText("已暂停");
                    stateView.setCompoundDrawables(null, downIcon, null, null);
                    stateLayout.setVisibility(View.GONE);
                    // On ERROR the error text is shown only when MainAct.noWifiDownload is false.
                    if (MainAct.noWifiDownload) {
                        errorView.setVisibility(View.GONE);
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                    }
                    break;
                case STOPPED:
                    stateView.setText("已暂停");
                    stateView.setCompoundDrawables(null, downIcon, null, null);
                    stateLayout.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    break;
                case FINISHED:
                    stateView.setText("已完成");
                    stateView.setCompoundDrawables(null, null, null, null);
                    stateLayout.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    break;
                default:
                    stateView.setText("已暂停");
                    stateView.setCompoundDrawables(null, downIcon, null, null);
                    stateLayout.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
