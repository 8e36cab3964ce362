/*
 * Lets the user pick courses and packages for purchase. Once the view is created, it resolves a
 * category id, requests the product list, and fills the group list with one row per course plus,
 * when packages came back, one trailing package row. Tapping a row records it in selectedGroup and
 * opens a dialog whose tabs and detail list come from that course's package map or from the
 * package list. Switching tab or confirming copies the detail list's checked rows into the Course
 * or into selectedPackageIds. Redrawing the group list re-derives each row's checked state and
 * posts a message that recomputes the total shown by the activity.
 */
package cn.selvenor.pc;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import util.ChoiceDialog;
import util.CourseManager;
import util.CourseManager.CourseCallback;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Classes;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Packages;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.view.MessageDialog.OnDialogButtonClickListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageSelectFragment extends EmptyViewListFragment 
implements View.OnClickListener{
	/**
	 * The three modes set the detail list's behaviour: smart keeps one row checked per tab, video
	 * allows many, and single is used for the package row.
	 */
	private final int modeSmart = 0;
	private final int modeVideo = 1;
	private final int modeSingle = 2;
	private int selectionMode = modeSmart;
	
	private Resources resources;
	private LayoutInflater inflater;
	private CourseManager courseManager;
	private ArrayAdapter<String> groupAdapter;
	private ArrayAdapter detailAdapter;
	private ListView listView2;
	private ChoiceDialog choiceDialog;
	
	private String courseId;
	private Course course;
	private List<Course> courses = new ArrayList<Course>();
	private List<Packages> packages = new ArrayList<Packages>();
	/**
	 * Positions in packages of the rows checked in the package panel; null until first saved. The
	 * row state, total and selection methods all index packages with these values.
	 */
	private long[] selectedPackageIds;
	private PackageListAct activity;
	/**
	 * Group row last tapped; it is -1 until the first tap, and while it is -1 saveCurrentSelection
	 * stores nothing from the detail list.
	 */
	private int selectedGroup = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (PackageListAct) getActivity();
		courseManager = new CourseManager(activity);
		// The application's course only supplies courseId, which is used when the activity has no
		// publicCourse.
		course = App.getInstance().course;
		if (course != null) {
			courseId = String.valueOf(course.getCourseId());
		}
		
		choiceDialog = new ChoiceDialog(activity);
		resources = getResources();
		inflater = LayoutInflater.from(activity);
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView.setPadding(0, 0, 0, 0);
		
		ColorDrawable line_gay = new ColorDrawable(resources.getColor(
				R.color.line_gray));
		listView.setDivider(line_gay);
		listView.setDividerHeight(1);
		
		// A tap toggles a row's check, but the redraw from notifyDataSetChanged resets it through
		// updateItemState to whether the row has saved choices.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) 
			{
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// Recorded before the panel opens so later saves know which group the detail list
				// belongs to.
				selectedGroup = position;
				parent.setSelection(position);
				groupAdapter.notifyDataSetChanged();
				showSelectPanel(position);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		setEmptyImage(R.drawable.course_buy_none);
		setLoadingVisible(false);
		// Without a chosen exam, no products are loaded and the alert's button closes the
		// activity.
		if (LeftMenuFragment.exam != null) {
			PackageListAct activity = (PackageListAct) this.getActivity();
			if (activity.publicCourse != null) {
				loadProducts(activity.publicCourse.getCategoryid());
			}
			else {
				// The category id arrives through the callback, so loading starts only once the
				// manager resolves it.
				courseManager.selectCourse(courseId, new CourseCallback() {
					
					@Override
					public void onCourseSelected(String categoryId) {
						loadProducts(categoryId);
					}
				});
			}
		} else {
			showAlertWithCallback("您没有选择考试，请选择考试！", new OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int which, View view) {
					PackageSelectFragment.this.getActivity().finish();
				}
			});
		}
	}
	
	private Object itemAt(int position) {
		Object item;
		// Positions below courses.size() map to courses; the row after them is the package row,
		// whose item is its label string, so a String item means the package group throughout this
		// class.
		if (position <= courses.size() - 1) {
			item = courses.get(position);
		} else {
			item = groupAdapter.getItem(position);
		}
		return item;
	}
	
	private void showSelectPanel(int position) {
		final Object item = itemAt(position);
		
		View view = inflater.inflate(R.layout.layout_select_package, null);
		final RadioButton tab1 = (RadioButton) view.
				findViewById(R.id.btnTab1_layout_select_package);
		final RadioButton tab2 = (RadioButton) view.
				findViewById(R.id.btnTab2_layout_select_package);
		RadioGroup rgType = (RadioGroup) view.
				findViewById(R.id.rgType_layout_select_package);
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.btnTab1_layout_select_package:
					// Saving before selectionMode changes matters: getModeKey reads the mode, so
					// the old tab's checks are stored under the old tab's key. For example,
					// leaving the video tab stores its checks under the video key, and then the
					// smart key's checks are reloaded.
					saveCurrentSelection();
					if (item instanceof String) {
						selectionMode = modeSingle; 
					} else {
						selectionMode = modeSmart;
					}
					setupDetailAdapter(tab1.getText().toString(), item);
					break;
				case R.id.btnTab2_layout_select_package:
					saveCurrentSelection();
					
					selectionMode = modeVideo;
					
					setupDetailAdapter(tab2.getText().toString(), item);
					break;
				default:
					break;
				}
			}
		});
		
		listView2 = (ListView) view.findViewById(R.id.list_layout_select_package);
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// Smart mode turns the multiple-choice list into single choice. Checked ids equal
				// positions with an ArrayAdapter, so if rows 0 and 2 are checked and row 2 is
				// tapped, row 0 is unchecked.
				if (selectionMode == modeSmart) {
					long[] checkedIds = listView2.getCheckedItemIds();
					for (long itemId : checkedIds) {
						if (itemId != position) {
							listView2.setItemChecked((int)itemId, false);
						}
					}
				}
				parent.setSelection(position);
				// Redraws so that package rows, whose check marks come from isItemChecked in
				// getView, match the list's state.
				detailAdapter.notifyDataSetChanged();
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel_layout_select_package);
		Button btnSure = (Button) view.findViewById(R.id.btnSure_layout_select_package);
		
		btnCancel.setOnClickListener(this);
		btnSure.setOnClickListener(this);
		
		boolean show = false;
		if (item instanceof Course) {
			show = true;
			Course course2 = (Course) item;
			LinkedHashMap<String, List<String>> coursePackages = course2.getCoursePackages();
			// The map keeps insertion order, so its first key titles tab1 and a second key, if
			// present, titles tab2; further keys get no tab. An empty map counts as bad data and
			// shows an alert instead of the dialog.
			if (!coursePackages.isEmpty()) {
				selectionMode = modeSmart;
				Iterator<String> sets = coursePackages.keySet().iterator();
				String title1 = sets.next();
				String title2;
				setupDetailAdapter(title1, item);
				
				tab1.setChecked(true);
				tab1.setText(title1);
				
				if (sets.hasNext()) {
					title2 = sets.next();
					tab2.setVisibility(View.VISIBLE);
					tab2.setChecked(false);
					tab2.setText(title2);
				} else {
					tab2.setVisibility(View.GONE);
				}
			} else {
				show = false;
			}
		} else if (item instanceof String) {
			show = true;
			
			selectionMode = modeSingle;
			
			String groupName = item.toString();
			setupDetailAdapter(groupName, item);
			
			tab1.setChecked(true);
			tab1.setText(groupName);
			tab2.setVisibility(View.GONE);
		}
		
		if (!show) {
			showAlert("数据异常");
		} else {
			choiceDialog.showDialog(view);
		}
	}

	private void setupDetailAdapter(String title, Object item) {
		if (item instanceof Course) {
			int choiceMode;
			Course course2 = (Course) item;
			// Read before the adapter is rebuilt, using the key of the mode the caller has just
			// set.
			long[] checkedIds = course2.getCheckedIds(getModeKey());
			
			int resId;
			// Only the row layout differs by mode; the list stays multiple choice, and in smart
			// mode the click listener enforces a single check.
			if (selectionMode == modeVideo) {
				choiceMode = ListView.CHOICE_MODE_MULTIPLE;
				resId = android.R.layout.select_dialog_multichoice;
			} else {
				choiceMode = ListView.CHOICE_MODE_MULTIPLE;
				resId = android.R.layout.select_dialog_singlechoice;
			}
			listView2.setChoiceMode(choiceMode);
			
			detailAdapter = new ArrayAdapter<String>(activity, resId) {
				
				// getCheckedItemIds returns ids only for an adapter with stable ids. ArrayAdapter
				// uses the position as the id, so saved ids are row positions.
				@Override
				public boolean hasStableIds() {
					return true;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					CheckedTextView textView = (CheckedTextView) super.getView(position, convertView, parent);
					
					textView.setHeight(resources.getDimensionPixelSize(R.dimen.dimen_40_dip));
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
							resources.getDimensionPixelSize(R.dimen.text_17_sp));
					return textView;
				}
			};
			listView2.setAdapter(detailAdapter);
			
			// title must be a key of the package map; the tab texts are set from those keys.
			for (String subTitle : course2.getCoursePackages().get(title)) {
				detailAdapter.add(subTitle);
			}
			
			// Checks are restored after the rows are added, since they address row positions.
			if (checkedIds != null) {
				for (long checkedId : checkedIds) {
					listView2.setItemChecked((int) checkedId, true);
				}
				detailAdapter.notifyDataSetChanged();
			}
		} else if (item instanceof String) {
			detailAdapter = new ArrayAdapter<Packages>(activity, 0) {
				
				@Override
				public boolean hasStableIds() {
					return true;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					PackageDetailHolder holder;
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.list_package_choice, null);
						convertView.setMinimumHeight(resources.getDimensionPixelSize(R.dimen.dimen_40_dip));
						
						holder = new PackageDetailHolder();
						holder.checkView = (CheckedTextView) convertView.findViewById(R.id.tvCheck_list_package_choice);
						holder.descView = (TextView) convertView.findViewById(R.id.tvDescribe_list_package_choice);
						
						convertView.setTag(holder);
					} else {
						holder = (PackageDetailHolder) convertView.getTag();
					}
					
					Packages packages = getItem(position);
					holder.checkView.setText(String.format("%s（￥%s）", 
							packages.getTitle(), (int)packages.getPrice()));
					// The inner CheckedTextView takes its mark from the list's checked state at
					// this position.
					holder.checkView.setChecked(listView2.isItemChecked(position));
					
					// The description is parsed as HTML so that its markup is rendered as styled
					// text.
					CharSequence contentDesc = Html.fromHtml(packages.getContentDesc());
					holder.descView.setText(contentDesc);
					return convertView;
				}
			};
			listView2.setAdapter(detailAdapter);
			
			listView2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			for (Packages packages : packages) {
				detailAdapter.add(packages);
			}
			
			// Restores earlier package choices, which are held as positions in packages.
			if (selectedPackageIds != null) {
				for (long pos : selectedPackageIds) {
					listView2.setItemChecked((int)pos, true);
				}
				detailAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		// Cancel only closes the dialog; checks already saved by a tab switch remain.
		case R.id.btnCancel_layout_select_package:
			choiceDialog.dismiss();
			break;
		case R.id.btnSure_layout_select_package:
			// Saving before dismissing copies the visible checks while the detail list still holds
			// them.
			saveCurrentSelection();
			choiceDialog.dismiss();
			break;

		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}
	
	/**
	 * 更新总价 
	 */
	private void updateTotalPrice() {
		// Over the group rows checked by updateItemState, sums the prices of the package row's
		// chosen packages plus each checked course's selected price, then truncates: 99.5 and 100
		// give 199.
		double total = 0;
		long[] checkedIds = listView.getCheckedItemIds();
		if (checkedIds != null) {
			for (long id : checkedIds) {
				Object itemAt = itemAt((int)id);
				if (itemAt instanceof String) {
					if (selectedPackageIds != null) {
						for (long pos : selectedPackageIds) {
							Packages packages2 = packages.get((int)pos);
							total += packages2.getPrice();
						}
					}
				} else {
					Course course2 = (Course) itemAt;
					total += course2.getSelectedPrice();
				}
			}
		}
		activity.setTotal((int) total);
	}
	
	/**
	 * 获取选择的课程和套餐
	 */
	public ArrayList<Object> getSelectedCourses() {
		// Each checked course adds its selected items one by one, while the package row adds a
		// single ArrayList of packages, the list type the expandable adapter treats as a package
		// group.
		ArrayList<Object> products = new ArrayList<Object>();
		long[] checkedIds = listView.getCheckedItemIds();
		if (checkedIds != null) {
			for (long id : checkedIds) {
				Object itemAt = itemAt((int)id);
				if (itemAt instanceof String) {
					if (selectedPackageIds != null) {
						List<Packages> selectedPackages = new ArrayList<Packages>();
						
						for (long pos : selectedPackageIds) {
							Packages packages2 = packages.get((int)pos);
							selectedPackages.add(packages2);
						}
						
						if (!selectedPackages.isEmpty()) {
							products.add(selectedPackages);
						}
					}
				} else {
					Course course2 = (Course) itemAt;
					products.addAll(course2.getSelectedCourse());
				}
			}
		}
		return products;
	}
	
	@SuppressWarnings("unchecked")
	private void saveCurrentSelection() {
		if (selectedGroup != -1) {
			Object item = itemAt(selectedGroup);
			if (item instanceof String) {
				// For the package row the checks go to the fragment field; for a course they go
				// into the Course under the current mode's key, so each tab keeps its own checks.
				selectedPackageIds = listView2.getCheckedItemIds();
			} else {
				Course course = (Course) item;
				long[] checkedItemIds = listView2.getCheckedItemIds();
				course.putCheckedIds(getModeKey(), checkedItemIds);
			}
		}
		// The redraw runs updateItemState for visible rows, which refreshes their summaries and
		// checks and, through the posted message, the total.
		groupAdapter.notifyDataSetChanged();
	}
	
	private String getModeKey() {
		// Smart and video have their own keys; single mode is used only for the package row, whose
		// checks never go through a key.
		String modeKey = "";
		if (selectionMode == modeSmart) {
			modeKey = "智能刷题";
		} else if (selectionMode == modeVideo) {
			modeKey = "高清视频";
		}
		return modeKey;
	}
	
	private void loadProducts(String categoryId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categoryid", categoryId);
		// Kept so that each course built from the response can be tagged with this category.
		this.categoryId = categoryId;
		// onJsonResponse matches request code 1 to parse the product list.
		requestData("https://api.courses.example/App/shoppingcart/productlist.ashx", params , 1);
	}
	
	private String categoryId;

	@Override
	protected BaseAdapter createAdapter() {
		// Resource id 0 is passed because getView inflates its own layout. hasStableIds makes
		// listView.getCheckedItemIds return the checked row positions.
		groupAdapter = new ArrayAdapter<String>(activity, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PackageNameHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_package, null);
					holder = new PackageNameHolder();
					holder.nameView = (CheckedTextView) convertView.
							findViewById(R.id.tvName_list_package);
					holder.selectedView = (TextView) convertView.
							findViewById(R.id.tvSelected_list_package);
					convertView.setTag(holder);
				} else {
					holder = (PackageNameHolder) convertView.getTag();
				}
				String item = getItem(position);
				holder.nameView.setText(item);
				
				updateItemState(holder, position);
				return convertView;
			}
			
			@Override
			public boolean hasStableIds() {
				return true;
			}
		};
		return groupAdapter;
	}
	
	class PackageNameHolder {
		CheckedTextView nameView;
		TextView selectedView;
	}
	
	class PackageDetailHolder {
		CheckedTextView checkView;
		TextView descView;
	}

	private void updateItemState(PackageNameHolder holder, int position) {
		Object item = itemAt(position);
		if (item instanceof String) {
			if (selectedPackageIds != null && selectedPackageIds.length > 0) {
				StringBuilder builder = new StringBuilder("已选：");
				for (long packageId : selectedPackageIds) {
					Packages packages2 = packages.get((int)packageId);
					builder.append(String.format("%s(￥%s)", 
							packages2.getTitle(), (int)packages2.getPrice())).
							append(",");
				}
				// Drops the trailing comma: two packages, A at 10 and B at 20, give the prefix
				// followed by A(￥10),B(￥20).
				String content = builder.substring(0, builder.length() - 1);
				holder.selectedView.setText(content);
				holder.selectedView.setVisibility(View.VISIBLE);
				
				holder.nameView.setChecked(true);
				// updateTotalPrice and getSelectedCourses read the list's checked flag, so the
				// flag follows whether the row has saved choices.
				listView.setItemChecked(position, true);
				
			} else {
				holder.nameView.setChecked(false);
				holder.selectedView.setVisibility(View.GONE);
				listView.setItemChecked(position, false);
			}
		} else {
			Course course2 = (Course) item;
			
			String selectedDesc = course2.getSelectedPackages();
			if (TextUtils.isEmpty(selectedDesc)) {
				holder.selectedView.setVisibility(View.GONE);
				
				holder.nameView.setChecked(false);
				listView.setItemChecked(position, false);
			} else {
				holder.selectedView.setText(selectedDesc);
				holder.selectedView.setVisibility(View.VISIBLE);
				
				holder.nameView.setChecked(true);
				listView.setItemChecked(position, true);
			}
		}
		// Posting instead of calling keeps the total out of getView; each row redraw posts one
		// message, and each message recomputes the total.
		handler.sendEmptyMessage(10);
	}
	
	@Override
	protected void onHandlerMessage(Message msg) {
		switch (msg.what) {
		// 10 is the code posted by updateItemState.
		case 10:
			updateTotalPrice();
			break;

		default:
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onJsonResponse(JSONObject jsonObject, int reqCode)
			throws Exception {
		super.onJsonResponse(jsonObject, reqCode);
		dismissLoading();
		
		if (reqCode == 1) {
			// The course list is rebuilt on each response, and names are appended to groupAdapter
			// in the same order, so row positions match positions in courses.
			courses = new ArrayList<Course>();
			Gson gson = new Gson();
			if (jsonObject.has("courselist")) {
				JSONArray courseArray = jsonObject.optJSONArray("courselist");
				int courseLength = courseArray.length();
				for (int courseIndex = 0; courseIndex < courseLength; courseIndex++) {
					JSONObject courseJSON = courseArray.optJSONObject(courseIndex);
					Course course = new Course();
					if (courseJSON.has("id")) {
						course.setCourseId(courseJSON.getInt("id"));
					}
					if (courseJSON.has("title")) {
						course.setCourseName(courseJSON.getString("title"));
					}
					course.setCategoryid(categoryId);
					if (courseJSON.has("coursetype")) {
						Type type = new TypeToken<ArrayList<Classes>>(){}.getType();
						String str = courseJSON.optString("coursetype");
						// The coursetype JSON is parsed with Gson into a list of Classes and
						// handed to the course.
						course.setPackages((List<Classes>) NBSGsonInstrumentation.fromJson(gson, str, type));
					}
					courses.add(course);
					groupAdapter.add(course.getCourseName());
				}
			}
			
			if (jsonObject.has("packagelist")) {
				Type type = new TypeToken<ArrayList<Packages>>(){}.getType();
				String string = jsonObject.optString("packagelist");
				packages = (List<Packages>) NBSGsonInstrumentation.fromJson(gson, string, type);
				
				if (packages != null && !packages.isEmpty()) {
					// The package row is added only when the parsed packages are non-empty, and
					// after the course rows, which itemAt depends on.
					groupAdapter.add("超值套餐");
				}
			}
		}
	}
}
