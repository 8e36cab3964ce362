/*
 * Reads a parcelable list of DownloadInfo from the launching intent and titles the screen with the
 * first item's category label. It lists each item's label and formatted file length. Tapping a row
 * starts QuestionVideoAct with that item's saved file path and label.
 */
package cn.selvenor.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.question.QuestionVideoAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

import util.MediaUtil;

/**
 * The cached videos of one category: its finished downloads (extra "listobj"); tapping a video
 * plays the local file.
 */
public class OffLineDownloadedActivity extends BaseActivity {

    /**
     * Videos of the one category shown here, in the order they arrived in the intent.
     */
    private ArrayList<DownloadInfo> videos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_offline_downloaded);
        App.addActivity(this);
        // A missing extra becomes an empty list, so the title and adapter code never see null.
        videos = getIntent().getParcelableArrayListExtra("listobj");
        if (videos == null) {
            videos = new ArrayList<DownloadInfo>();
        }
        initViews();
    }

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.offline_downloaded_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click handler wraps its real action in NBSEventTraceEngine enter and exit
                // calls.
                NBSEventTraceEngine.onClickEventEnter(v, this);
                onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.offline_downloaded_title);
        // Every item of the group has the same category label.
        titleView.setText(videos.size() > 0 ? videos.get(0).getCategorylabel() : "");

        ListView listView = (ListView) findViewById(R.id.offline_downloaded_list);
        listView.setAdapter(new VideoAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // The position maps directly to a videos index, since the adapter shows the list
                // in order and no header views are added here.
                DownloadInfo info = videos.get(position);
                Intent intent = new Intent(OffLineDownloadedActivity.this, QuestionVideoAct.class);
                // The vid extra carries the local saved file path, with isLocal set to true.
                intent.putExtra("vid", info.getFileSavePath());
                intent.putExtra("title", info.getLabel());
                intent.putExtra("isLocal", true);
                startActivity(intent);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    private class VideoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions; DownloadInfo ids are not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is supplied; recycled rows get both
            // texts overwritten, so no stale values remain.
            if (convertView == null) {
                convertView = LayoutInflater.from(OffLineDownloadedActivity.this).inflate(R.layout.list_offline_downloaded_video, parent, false);
            }
            DownloadInfo info = videos.get(position);
            ((TextView) convertView.findViewById(R.id.offline_downloaded_video_title)).setText(info.getLabel());
            ((TextView) convertView.findViewById(R.id.offline_downloaded_video_size)).setText(MediaUtil.formatFileSize(info.getFileLength()));
            return convertView;
        }
    }
}
