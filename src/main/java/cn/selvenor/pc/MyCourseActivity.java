/*
 * Hosts three course tabs in one container, switched by a RadioGroup, and the type extra picks the
 * starting tab. Fragments are created on first selection and then hidden or shown by tag, never
 * removed, so each keeps its state across switches. A RESULT_OK from a launched screen is passed
 * back and this screen closes.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;

/**
 * 我的课程
 * @描述 三个标签：可用课程(MyCourseFragment)、过期课程(ExpiredCourseFragment)、冻结课程(FreezeCourseFragment)
 * 参数 type 指定打开时显示的标签：0 可用课程（默认），1 过期课程（申请重学），2 冻结课程
 */
public class MyCourseActivity extends BaseActivity {

	/**
	 * Fragment tags indexed by tab number 0, 1, 2, matching the cases of createFragment.
	 */
	private static final String[] TAGS = { "available", "expired", "freeze" };

	private FragmentManager fragmentManager;
	private RadioGroup tabGroup;
	/**
	 * -1 means no tab is shown yet, so the first switchTab call always runs.
	 */
	private int currentTab = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_my_course);
		fragmentManager = getSupportFragmentManager();
		initViews();
	}

	private void initViews() {
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title_act_my_course);
		if (titleFragment != null) {
			titleFragment.setTitleText("我的课程");
		}
		tabGroup = (RadioGroup) findViewById(R.id.rgTab_act_my_course);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rbExpired_act_my_course:
					switchTab(1);
					break;
				case R.id.rbFreeze_act_my_course:
					switchTab(2);
					break;
				default:
					switchTab(0);
					break;
				}
			}
		});
		int type = getIntent().getIntExtra("type", 0);
		int checkedId;
		if (type == 1) {
			checkedId = R.id.rbExpired_act_my_course;
		} else if (type == 2) {
			checkedId = R.id.rbFreeze_act_my_course;
		} else {
			checkedId = R.id.rbAvailable_act_my_course;
		}
		// RadioGroup.check does not fire the listener when the id is already checked, so that case
		// calls switchTab directly. For example, type 1 with the expired button already checked
		// goes straight to switchTab(1), and any type other than 1 or 2 opens tab 0.
		if (tabGroup.getCheckedRadioButtonId() == checkedId) {
			switchTab(type == 1 || type == 2 ? type : 0);
		} else {
			tabGroup.check(checkedId);
		}
	}

	/**
	 * 切换标签，fragment 第一次显示时才添加
	 */
	private void switchTab(int tab) {
		if (tab == currentTab) {
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (int i = 0; i < TAGS.length; i++) {
			// Looking up by tag also finds fragments the FragmentManager has restored, so they are
			// reused instead of added a second time.
			Fragment fragment = fragmentManager.findFragmentByTag(TAGS[i]);
			if (i == tab) {
				if (fragment == null) {
					transaction.add(R.id.layoutContent_act_my_course, createFragment(i), TAGS[i]);
				} else {
					transaction.show(fragment);
				}
			} else if (fragment != null) {
				transaction.hide(fragment);
			}
		}
		transaction.commit();
		currentTab = tab;
	}

	private Fragment createFragment(int tab) {
		switch (tab) {
		case 1:
			return new ExpiredCourseFragment();
		case 2:
			return new FreezeCourseFragment();
		default:
			return new MyCourseFragment();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 课程详情中开始学习或购买成功后返回主页
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
