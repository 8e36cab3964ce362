/*
 * Hosts the offline-cache screen: a pager with a downloaded page at index 0 and a downloading page
 * at index 1, plus a tab bar that follows the current page. Edit mode locks paging, swaps the tab
 * bar for a toolbar with check-all and delete buttons, and collects chosen row positions in
 * selectedPositions, which isSelected exposes along with the public editMode flag. Each action
 * reads viewPager.getCurrentItem to pick the fragment it works on and refreshes. Deletion asks for
 * confirmation, lets the current fragment delete the selected items, then clears the selection.
 */
package cn.selvenor.offline;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class OffLineManageActivity extends BaseActivity {

    /**
     * 适配器
     */
    private FragmentPagerAdapter pagerAdapter;
    /**
     * 下载标签
     */
    private TextView downloadedTab, downloadingTab;
    /**
     * 下载标签下面得短线
     */
    private View downloadedLine, downloadingLine;
    /**
     * 返回按钮
     */
    private ImageView backButton;
    private TextView editButton;
    /**
     * Read from the starting intent's type extra, default 0; a value of 1 opens the downloading
     * page.
     */
    private int initialType;
    /**
     * 已下载Fragment
     */
    private Fragment downloadedFragment;
    /**
     * 正在下载Fragment
     */
    private Fragment downloadingFragment;
    /**
     * 多页面变量
     */
    private NoScrollViewPager viewPager;
    /**
     * 用来存储得fragments
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * 顶部标签栏
     */
    private LinearLayout tabBar;
    private LinearLayout updateToolbar;
    private TextView checkAllButton;
    private TextView submitButton;
    /**
     * True between enterEditMode and exitEditMode; public so other classes can read it.
     */
    public boolean editMode = false;
    /**
     * 被选项的集合
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_offlinemanage);
        App.addActivity(this);
        initViews();
    }

    private void toggleEditMode() {
        // Entering edit mode needs at least one item on the current page: downloads on page 1,
        // groups on page 0. Leaving is always allowed. For example, tapping edit on a downloaded
        // page with zero groups is ignored.
        boolean canEdit = false;
        if (editMode == false) {
            if (viewPager.getCurrentItem() == 1) {
                OfflineDownloadingFragment fragment = (OfflineDownloadingFragment) downloadingFragment;
                canEdit = fragment.downloads.size() > 0;
            } else {
                OfflineDownloadedFragment fragment = (OfflineDownloadedFragment) downloadedFragment;
                canEdit = fragment.groups.size() > 0;
            }

            if (!canEdit) return;
        }

        if (editMode == false) {
            enterEditMode();
        } else {
            exitEditMode();
        }
    }

    public void enterEditMode() {
        editMode = true;
        // Paging is locked so the selected positions stay tied to the page they were chosen on.
        viewPager.setNoScroll(true);
        editButton.setText("取消");
        tabBar.setVisibility(View.GONE);
        updateToolbar.setVisibility(View.VISIBLE);
        // On the downloading page the control bar is hidden and every download is paused before
        // rows can be selected; the downloaded page is only redrawn.
        if (viewPager.getCurrentItem() == 1) {
            OfflineDownloadingFragment fragment = (OfflineDownloadingFragment) downloadingFragment;
            fragment.controlBar.setVisibility(View.GONE);
            fragment.pauseAll();
        } else {
            OfflineDownloadedFragment fragment = (OfflineDownloadedFragment) downloadedFragment;
            fragment.refresh();
        }
        selectedPositions.clear();
    }

    public void exitEditMode() {
        // Cleared before the fragments refresh below, so anything they read reflects normal mode.
        editMode = false;
        viewPager.setNoScroll(false);
        editButton.setText("编辑");
        tabBar.setVisibility(View.VISIBLE);
        updateToolbar.setVisibility(View.GONE);
        if (viewPager.getCurrentItem() == 1) {
            OfflineDownloadingFragment fragment = (OfflineDownloadingFragment) downloadingFragment;
            fragment.refreshList();
        } else {
            OfflineDownloadedFragment fragment = (OfflineDownloadedFragment) downloadedFragment;
            fragment.refresh();
        }
        selectedPositions.clear();
    }

    /**
     * Fills selectedPositions with every index of the current page's list, then redraws that page
     * and recolors the buttons. For example, three downloads give 0, 1 and 2.
     */
    private void selectAll() {
        selectedPositions.clear();
        if (viewPager.getCurrentItem() == 1) {
            OfflineDownloadingFragment fragment = (OfflineDownloadingFragment) downloadingFragment;
            for (int i = 0; i < fragment.downloads.size(); i++) {
                selectedPositions.add(new Integer(i));
            }
            fragment.refreshList();
        } else {
            OfflineDownloadedFragment fragment = (OfflineDownloadedFragment) downloadedFragment;
            for (int i = 0; i < fragment.groups.size(); i++) {
                selectedPositions.add(new Integer(i));
            }
            fragment.refresh();
        }

        refreshButtons();
    }

    private void deselectAll() {
        selectedPositions.clear();
        if (viewPager.getCurrentItem() == 1) {
            OfflineDownloadingFragment fragment = (OfflineDownloadingFragment) downloadingFragment;
            fragment.refreshList();
        } else {
            OfflineDownloadedFragment fragment = (OfflineDownloadedFragment) downloadedFragment;
            fragment.refresh();
        }
        refreshButtons();
    }

    public boolean isSelected(int position) {
        // Integer equality compares values, so a newly boxed position matches a stored one.
        Integer obj = new Integer(position);
        return selectedPositions.contains(obj);
    }

    public void refreshButtons() {
        // With nothing selected, check-all is highlighted and delete is greyed; any selection
        // swaps the colors so that delete is highlighted.
        if (selectedPositions.size() == 0) {
            checkAllButton.setBackgroundResource(R.color.lbl_blue);
            checkAllButton.setTextColor(getResources().getColor(R.color.white));
            submitButton.setBackgroundResource(R.color.white);
            submitButton.setTextColor(getResources().getColor(R.color.TextColorGray));
        } else {
            submitButton.setBackgroundResource(R.color.lbl_blue);
            submitButton.setTextColor(getResources().getColor(R.color.white));
            checkAllButton.setBackgroundResource(R.color.white);
            checkAllButton.setTextColor(getResources().getColor(R.color.TextColorGray));
        }
    }

    private void initViews() {
        // Runs first because the adapter created below serves its pages from the fragments list.
        initFragments();
        initialType = getIntent().getIntExtra("type", 0);
        viewPager = (NoScrollViewPager) findViewById(R.id.download_viewPager);
        downloadedTab = (TextView) findViewById(R.id.lbl_downloaded);
        downloadingTab = (TextView) findViewById(R.id.lbl_downloading);
        downloadedLine = findViewById(R.id.line_lbl_downloaded);
        downloadingLine = findViewById(R.id.line_lbl_downloading);
        TabClickListener tabClickListener = new TabClickListener();
        downloadedTab.setOnClickListener(tabClickListener);
        downloadingTab.setOnClickListener(tabClickListener);

        tabBar = (LinearLayout) findViewById(R.id.lyt_download_tabbar);

        backButton = (ImageView) findViewById(R.id.bkw_login_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NBSEventTraceEngine.onClickEventEnter(arg0, this);
                onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        editButton = (TextView) findViewById(R.id.tv_update_requestbutton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NBSEventTraceEngine.onClickEventEnter(arg0, this);
                if (selectedPositions.size() == 0) {  // 如果未选中任何内容，则切换编辑模式
                    toggleEditMode();
                } else { // 如果已经选择了内容，则不切换编辑模式，而是取消选中
                    deselectAll();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        updateToolbar = (LinearLayout) findViewById(R.id.lyt_downloaded_update_toolbar);
        checkAllButton = (TextView) findViewById(R.id.tv_update_checkallbutton);
        checkAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NBSEventTraceEngine.onClickEventEnter(arg0, this);
                selectAll();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        submitButton = (TextView) findViewById(R.id.tv_update_submitbutton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NBSEventTraceEngine.onClickEventEnter(arg0, this);
                // The dialog appears only when something is selected. The listener given with the
                // delete label sends the deletion to the current page's fragment, while the cancel
                // label has no listener.
                if (selectedPositions.size() > 0) {
                    showTwoButtonDialog("温馨提示", "是否删除选中的缓存视频？", "删除", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View view) {
                            if (viewPager.getCurrentItem() == 1) {
                                OfflineDownloadingFragment fragment = (OfflineDownloadingFragment) downloadingFragment;
                                fragment.deleteSelected();
                            } else {
                                OfflineDownloadedFragment fragment = (OfflineDownloadedFragment) downloadedFragment;
                                fragment.deleteSelected();
                            }
                            // Also recolors the toolbar back to the nothing-selected state.
                            deselectAll();
                        }
                    }, "取消", null);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // getItem and getCount read the fragments list, whose order fixes the page indices.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int arg0) {
                return fragments.get(arg0);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreate the fragment manager hands back its restored instance, so the
                // fields and the list are pointed at the fragment actually shown.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                fragments.set(position, fragment);
                if (position == 0) {
                    downloadedFragment = fragment;
                } else {
                    downloadingFragment = fragment;
                }
                return fragment;
            }
        };
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                NBSEventTraceEngine.onPageSelectedEnter(position, this);
                updateTabs(position);
                // Only the downloaded page reloads its data when selected; the downloading page is
                // not reloaded here.
                if (position == 0) {
                    OfflineDownloadedFragment fragment = (OfflineDownloadedFragment) fragments.get(position);
                    fragment.reloadData();
                }
                NBSEventTraceEngine.onPageSelectedExit();
            }
        });
        // Runs after the adapter is attached, so the simulated tab click can move to page 1.
        if (initialType == 1) {
            downloadingTab.performClick();
        }
    }

    private void initFragments() {
        // The order of adding sets the page indices, downloaded at 0 and downloading at 1, which
        // every getCurrentItem check assumes.
        downloadedFragment = new OfflineDownloadedFragment();
        fragments.add(downloadedFragment);
        downloadingFragment = new OfflineDownloadingFragment();
        fragments.add(downloadingFragment);
    }

    /**
     * 页面切换的时候显示高亮
     *
     * @param currentIndex
     */
    private void updateTabs(int currentIndex) {

        // Both tabs are reset first, then the current tab is disabled to mark it as chosen and its
        // underline colored; an index other than 0 or 1 leaves both reset.
        downloadedTab.setEnabled(true);
        downloadingTab.setEnabled(true);

        downloadedLine.setBackgroundColor(getResources().getColor(R.color.color_0));
        downloadingLine.setBackgroundColor(getResources().getColor(R.color.color_0));

        if (currentIndex == 0) {
            downloadedTab.setEnabled(false);
            downloadedLine.setBackgroundColor(Color.parseColor("#900081ee"));
        } else if (currentIndex == 1) {
            downloadingTab.setEnabled(false);
            downloadingLine.setBackgroundColor(Color.parseColor("#900081ee"));
        }

    }

    /**
     * updateTabs is called directly too, because choosing the page already shown fires no
     * page-selected event.
     */
    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            NBSEventTraceEngine.onClickEventEnter(arg0, this);
            switch (arg0.getId()) {
                case R.id.lbl_downloaded:
                    viewPager.setCurrentItem(0);
                    updateTabs(0);
                    break;
                case R.id.lbl_downloading:
                    viewPager.setCurrentItem(1);
                    updateTabs(1);
                    break;
                default:
                    break;
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

}
