/*
 * Shows finished downloads grouped by category label, one list row per category with its video
 * count. loadGroups rebuilds the shared groups list from DownloadManager's finished list.
 * GroupAdapter, the item click handler and deleteSelected all index into that same list by row
 * position. Selection state lives in the hosting OffLineManageActivity: its editMode flag switches
 * rows between showing checkboxes and opening a detail screen, and its selectedPositions are read
 * as indices into groups. onResume calls reloadData, so groups are re-read each time the fragment
 * comes back to the foreground.
 */
package cn.selvenor.offline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.question.BaseQuestionFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.ex.DbException;

import util.MediaUtil;

public class OfflineDownloadedFragment extends BaseQuestionFragment {
    public GroupAdapter adapter;
    private ListView listView;
    private DownloadManager downloadManager;
    private OffLineManageActivity manageActivity;
    private LinearLayout emptyView;
    /**
     * Each element is a non-empty List<DownloadInfo> sharing one category label, because
     * loadGroups creates a group only when adding its first entry; getView relies on this when it
     * reads element 0.
     */
    public ArrayList groups = new ArrayList();
    private List<DownloadInfo> downloads;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offline_downloaded, container, false);
        listView = (ListView) v.findViewById(R.id.lv_offline_downloaded);
        emptyView = (LinearLayout) v.findViewById(R.id.download_none_img);
        downloadManager = DownloadManager.getInstance();
        manageActivity = (OffLineManageActivity) getActivity();
        loadGroups();
        adapter = new GroupAdapter();   //Finished下载页面适配器
        listView.setAdapter(adapter);   //添加适配器，显示数据
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //监听每个item
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // In edit mode a tap toggles the row's position in the activity's selection and
                // sets the checkbox directly, so no adapter refresh is needed; otherwise the
                // tapped group list is sent to OffLineDownloadedActivity under the extra key
                // "listobj".
                if (manageActivity.editMode) {
                    //编辑模式下的样子
                    if (manageActivity.isSelected(position)) {
                        // Boxing the position makes a list's remove work by value rather than by
                        // index, e.g. removing 3 from [1, 3] leaves [1] instead of failing on
                        // index 3.
                        manageActivity.selectedPositions.remove(new Integer(position));
                        ((GroupHolder) view.getTag()).checkBox.setSelected(false);
                    } else {
                        manageActivity.selectedPositions.add(new Integer(position));
                        ((GroupHolder) view.getTag()).checkBox.setSelected(true);
                    }
                    manageActivity.refreshButtons();
                } else {
                    Intent intent = new Intent(getContext(), OffLineDownloadedActivity.class);
                    intent.putParcelableArrayListExtra("listobj", (ArrayList<? extends Parcelable>) adapterView.getItemAtPosition(position));
                    startActivity(intent);
                }
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-querying here lets downloads that finished while another screen was showing appear as
        // new groups or higher counts.
        reloadData();
    }

    /**
     * Only redraws the current groups; reloadData is the path that re-reads the finished list.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    public void reloadData() {
        loadGroups();
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * 注释：当一个页面里删除视频导致了没有下载视频
     * 就显示”没有下载文件“
     */
    public void updateEmptyView() {
        // With no groups left there is nothing to select, so edit mode is closed as well.
        if (groups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (manageActivity.editMode)
                manageActivity.exitEditMode();
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 删除选中的分组及其文件
     */
    public void deleteSelected() {
        // Groups are collected before any removal because removing by position would shift later
        // indices: with positions [0, 2] over three groups, deleting group 0 first would leave
        // index 2 out of range.
        ArrayList<ArrayList<DownloadInfo>> selectedGroups = new ArrayList<>();
        for (Integer i : manageActivity.selectedPositions) {
            selectedGroups.add((ArrayList<DownloadInfo>) groups.get(i));
        }
        for (ArrayList<DownloadInfo> g : selectedGroups) {
            for (DownloadInfo info : g) {
                // A database failure for one entry is only printed; the loop goes on, and the
                // group is still dropped from the list below.
                try {
                    downloadManager.deleteDownload(info);
                    MediaUtil.deleteFile(info.getFileSavePath());   //删除已下载的文件
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            groups.remove(g);
        }
        updateEmptyView();
    }

    /**
     * Buckets finished downloads by category label in a HashMap, so group order follows the map's
     * key iteration rather than download order, and entries with a null label share one group
     * because HashMap accepts a null key. groups is cleared only after the buckets are built and
     * then refilled in place, so the adapter keeps reading the same list object.
     */
    private void loadGroups() {
        downloads = downloadManager.getFinishedList();
        Map<String, List<DownloadInfo>> temp = new HashMap<>();
        for (DownloadInfo info : downloads) {
            List<DownloadInfo> g = temp.get(info.getCategorylabel());
            if (g == null) {
                g = new ArrayList<>();
                g.add(info);
                temp.put(info.getCategorylabel(), g);
            } else {
                g.add(info);
            }
        }
        groups.clear();
        for (String key : temp.keySet()) {
            groups.add(temp.get(key));
        }
    }

    class GroupHolder {
        TextView titleView, countView;
        CheckBox checkBox;
    }

    //全部下载完成页面listview的列表
    private class GroupAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private Context context;

        public GroupAdapter() {
            context = getActivity();
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupHolder holder;
            // Rows are recycled through convertView with the holder stored as the view tag;
            // onItemClick reads that same tag to reach the checkbox.
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_downloaded_item, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_downloaded_update);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_downloaded_categorylabel);
                holder.countView = (TextView) convertView.findViewById(R.id.tv_downloaded_category_itemsize);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            ArrayList<DownloadInfo> d = (ArrayList<DownloadInfo>) getItem(position);
            holder.titleView.setText(d.get(0).getCategorylabel());
            holder.countView.setText(d.size() + "个视频");
            // The checkbox state is reapplied on every bind because a recycled row may still carry
            // the state of another position.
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
            return convertView;
        }
    }
}
