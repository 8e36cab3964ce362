/*
 * Binds a list of City objects to list rows. Each row shows the city's name, and the first row of
 * each letter group also shows a header with the category letter. Rows are recycled through a
 * ViewHolder kept in the view's tag. Headers come out right only if the list is already sorted, so
 * that equal categories sit next to each other. The two SectionIndexer methods turn a row into its
 * letter's char code and a letter back into its first row; the side bar in SelectProvince also
 * uses the second one.
 */
package cn.selvenor.util.SizeBar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.selvenor.R;

import java.util.List;

/**
 *
 * 地区列表Adapter
 */
public class CityAdapter extends BaseAdapter implements SectionIndexer {
    private List<City> cities = null;
    private Context context;

    public CityAdapter(Context context, List<City> cities) {
        this.context = context;
        this.cities = cities;
    }

    public int getCount() {
        return this.cities.size();
    }

    public Object getItem(int position) {
        return cities.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        City city = cities.get(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_select_city, null);
            viewHolder.nameView = (TextView) convertView
                    .findViewById(R.id.tv_city_name);
            viewHolder.categoryView = (TextView) convertView
                    .findViewById(R.id.tv_catagory);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // 根据position获取分类的首字母
        int section = getSectionForPosition(position);

        // 如果当前位置等于该分类首字母的位置，则认为该位置是该分类的第一个位置
        if (position == getPositionForSection(section)) {
            // A row shows the header only when it is the first row with its letter. For example,
            // with rows A, A, B, rows 0 and 2 show A and B, and row 1 hides the header.
            viewHolder.categoryView.setVisibility(View.VISIBLE);
            viewHolder.categoryView.setText(city.getCategory());
        } else {
            viewHolder.categoryView.setVisibility(View.GONE);
        }
        viewHolder.nameView.setText(this.cities.get(position).getName());

        return convertView;
    }

    // 根据position获取分类的首字母的char ascii值
    public int getSectionForPosition(int position) {
        // Returns the raw char code of the category's first character without changing its case,
        // e.g. 'B' gives 66.
        return cities.get(position).getCategory().charAt(0);
    }

    // 根据首字母的char ascii值获取其第一次出现该首字母的位置
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = cities.get(i).getCategory();
            // The category is uppercased before comparing. The scan returns the first matching
            // row, or -1 when no row has that letter.
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    final static class ViewHolder {
        TextView categoryView;
        TextView nameView;
    }
}
