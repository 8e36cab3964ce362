/*
 * Wraps an expandable chapter list from the list_expandable_tag layout in a FrameLayout. Each
 * constructor inflates the layout and attaches a ChapterExpandableAdapter, so setChapters can be
 * called right after creation. The listener setters forward to the inner ExpandableListView, and
 * collapseAll and expandAt change which groups are open.
 */
package cn.selvenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import adapter.ChapterExpandableAdapter;

import cn.selvenor.R;
import cn.selvenor.domain.Chapter;

import java.util.List;

public class TagListView extends FrameLayout {
	private ChapterExpandableAdapter adapter;
	private FrameLayout container;
	private ExpandableListView expandableList;
	private TextView tagText;

	public TagListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TagListView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		// Inflated without a parent and then added, so the root becomes the single child of this
		// frame.
		View root = LayoutInflater.from(getContext()).inflate(
				R.layout.list_expandable_tag, null);
		container = (FrameLayout) root
				.findViewById(R.id.layout_list_expandable_tag);
		// The adapter starts without chapters; setChapters fills or replaces them later.
		adapter = new ChapterExpandableAdapter(getContext());
		expandableList = (ExpandableListView) root
				.findViewById(R.id.expandList_list_expandable_tag);
		expandableList.setAdapter(adapter);
		tagText = (TextView) root.findViewById(R.id.tvTag_list_expandable_tag);
		addView(root);
	}

	public void setChapters(List<Chapter> chapters) {
		adapter.replaceChapters(chapters);
	}

	public void collapseAll() {
		// 收缩列表
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (expandableList.isGroupExpanded(i)) {
				expandableList.collapseGroup(i);
			}
		}
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		expandableList.setOnItemClickListener(onItemClickListener);
	}

	public void setOnChildClickListener(
			ExpandableListView.OnChildClickListener c) {
		expandableList.setOnChildClickListener(c);
	}

	public void setOnGroupExpandListener(
			ExpandableListView.OnGroupExpandListener onGroupExpandListener) {
		expandableList.setOnGroupExpandListener(onGroupExpandListener);
	}

	public void expandAt(int groupPosition) {
		// Expands only a closed group; an open one is left as it is.
		if (!expandableList.isGroupExpanded(groupPosition)) {
			expandableList.expandGroup(groupPosition);
		}
	}
}
