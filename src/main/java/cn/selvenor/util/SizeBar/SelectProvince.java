/*
 * Lets the user pick a province. Names come from a string array; each gets an uppercase letter
 * from its pinyin, then the list is sorted, shown through CityAdapter, and indexed by a side
 * letter bar that jumps to the first row of a touched letter. Tapping a row returns its name as
 * the "adress" extra with RESULT_OK and closes the screen.
 */
package cn.selvenor.util.SizeBar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * 选择省份
 *
 */
public class SelectProvince extends BaseActivity {

    private ListView listView;
    private SideBar sideBar;
    private TextView dialogText;
    private CityAdapter adapter;
    private List<City> cities;
    private DialogHelper pinyinConverter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_province);
        initViews();
    }


    private void initViews() {
        TitleBackFragment fragment_title = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);

        fragment_title.helper().setVisibility(View.GONE);

        // The converter and the side bar must exist before buildCityList runs, because that method
        // uses both.
        pinyinConverter = DialogHelper.getInstance();
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);

        // 设置右侧[A-Z]快速定位栏的触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // The adapter is read only when a letter is touched, and initViews has created it
                // by then. A result of -1 means no province has that letter, so the list stays
                // where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }

            }
        });

        listView = (ListView) findViewById(R.id.country_lvcountry);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                Intent intent = new Intent();
                // The caller must read the result under this exact key.
                intent.putExtra("adress", ((City) parent.getItemAtPosition(position))
                        .getName());
                setResult(RESULT_OK, intent);
                finish();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        cities = buildCityList(getResources()
                .getStringArray(R.array.provinces));
        // Sorting must happen before the adapter is built. The adapter shows a header only on the
        // first row with each letter, so unsorted data would repeat headers.
        Collections.sort(cities, new CityComparator());
        adapter = new CityAdapter(this, cities);
        listView.setAdapter(adapter);
    }

    /**
     * 将数据填充成城市对象
     */
    private List<City> buildCityList(String[] provinces) {
        List<City> cityList = new ArrayList<City>();
        ArrayList<String> mSections = new ArrayList<String>();
        // 添加城市对象
        for (int i = 0; i < provinces.length; i++) {
            City city = new City();
            city.setName(provinces[i]);
            String firstPinyin = pinyinConverter.toPinyin(provinces[i]);

            String firstChar = firstPinyin.substring(0, 1).toUpperCase();

            // A name whose pinyin does not start with A-Z gets no category and adds nothing to the
            // side index.
            if (firstChar.matches("[A-Z]")) {// 如果在A-Z中
                // A pinyin starting with "zhongqing" is filed under C instead of its own first
                // letter, and C is what goes into the index.
                if (firstPinyin.startsWith("zhongqing")) {// 特殊情况单独处理
                    firstChar = "C";
                    city.setCategory("C");
                } else {
                    city.setCategory(firstChar.toUpperCase());
                }

                // 判断首字母在a-z中没
                if (!mSections.contains(firstChar)) {
                    mSections.add(firstChar);
                }
            }

            cityList.add(city);
        }
        Collections.sort(mSections);
        sideBar.setIndexText(mSections);
        return cityList;
    }

}
