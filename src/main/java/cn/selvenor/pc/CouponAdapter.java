/*
 * Renders each Coupon as a list row, reusing inflated rows through a CouponViewHolder stored in
 * the row's tag. getView first picks the background and invalid icon from the coupon's int type.
 * It then sets the condition line, then branches on the coupon's category string to fill title,
 * value, unit and date range. The value shows as a discount with the 折 unit when the price text
 * begins with "0", otherwise as a whole number with 元.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import util.StringUtils;

import cn.selvenor.R;
import cn.selvenor.domain.Coupon;

import java.util.List;

public class CouponAdapter extends ArrayAdapter<Coupon> {
	/**
	 * Created once from the constructor's context and reused for every new row.
	 */
	private LayoutInflater inflater;

	public CouponAdapter(Context context, List<Coupon> list) {
		super(context, 0, list);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CouponViewHolder holder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_list_coupon, null);
			holder = new CouponViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tvDiscount_item_list_title);
			// Records the layout's original title size so each bind can restore it.
			holder.titleSize = holder.titleView.getTextSize();
			holder.valueView = (TextView) convertView
					.findViewById(R.id.tvDiscount_item_list_coupon);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.tvDate_item_list_coupon);
			holder.invalidIcon = (ImageView) convertView
					.findViewById(R.id.ivInvalid_item_list_coupon);
			holder.unitView = (TextView) convertView
					.findViewById(R.id.tvDiscount_item_list_rebate);
			holder.conditionView = (TextView) convertView
					.findViewById(R.id.tvDiscount_item_list_bottom);
			convertView.setTag(holder);
		} else {
			holder = (CouponViewHolder) convertView.getTag();
		}

		Coupon coupon = getItem(position);
		if (coupon.getCouponType() == 0){  //未过期，1-过期
			convertView.setBackgroundResource(R.drawable.bg_coupon);
			holder.invalidIcon.setVisibility(View.GONE);
		} else {
			convertView
					.setBackgroundResource(R.drawable.bg_coupon_invalid);
			holder.invalidIcon.setVisibility(View.VISIBLE);
			holder.titleView.setTextColor(getContext().getResources()
					.getColor(R.color.live_end_text_color));
		}

		// An empty or null needamount clears the line, so a recycled row does not keep the
		// previous coupon's condition text.
		if (!TextUtils.isEmpty(coupon.getNeedamount())) {
			holder.conditionView.setText("满" + coupon.getNeedamount() + "元可用");
		} else {
			holder.conditionView.setText("");
		}
		// Reset to the recorded size on every bind, because the course branch enlarges the title
		// and a recycled row would otherwise keep the larger size.
		holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.titleSize);
		if (coupon.getCoupontype().equals("course")){
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimensionPixelSize(R.dimen.text_16_sp));
			// Drops the last four characters of the title and appends "-" plus the banxing label;
			// e.g. a title "ABCDEFGH" becomes "ABCD-" followed by that label.
			holder.titleView.setText(coupon.getTitle().substring(0,coupon.getTitle().length()-4)+"-"+coupon.getBanxingForChinese());
			
			// String.valueOf of a price below one, such as 0.85, gives "0.85" and takes the
			// discount path. A price of 50.0 gives "50.0" and shows "50" with 元, because the int
			// cast drops the fraction. A price of 0.0 also begins with "0".
			if (String.valueOf(coupon.getPrice()).startsWith("0")) {
				holder.valueView.setText(StringUtils.scaleByTen(coupon.getPrice()));
				holder.unitView.setText("折");
			} else {
        		holder.valueView.setText(String.valueOf((int)coupon.getPrice()));
        		holder.unitView.setText("元");
			}
			
			holder.dateView.setText(coupon.getStarttime() + "  —  "
					+ coupon.getValidtime());
		}else if (coupon.getCoupontype().equals("allcategorydiscount")){
			//全品类折扣券
			
			holder.valueView.setText(StringUtils.scaleByTen(coupon.getPrice()));
			holder.titleView.setText("全品类可用");
			holder.unitView.setText("折");
			
			holder.dateView.setText(coupon.getStarttime() + "  —  "
					+ coupon.getValidtime());
		}else if (coupon.getCoupontype().equals("allcategoryrebate")){
			//全品类满减券
			
			holder.titleView.setText("全品类可用");
			holder.valueView.setText(String.valueOf((int)coupon.getPrice()));
			holder.unitView.setText("元");
			
			holder.dateView.setText(coupon.getStarttime() + "  —  "
					+ coupon.getValidtime());
		}else{
			holder.titleView.setText(coupon.getTitle());
			
			if (String.valueOf(coupon.getPrice()).startsWith("0")) {
				holder.valueView.setText(StringUtils.scaleByTen(coupon.getPrice()));
				holder.unitView.setText("折");
			} else {
        		holder.valueView.setText(String.valueOf((int)coupon.getPrice()));
        		holder.unitView.setText("元");
			}
			
			holder.dateView.setText(coupon.getStarttime() + "  —  "
					+ coupon.getValidtime());
		}
		
		return convertView;
	}

	/**
	 * Holds the row's child views and the original title size, so findViewById runs only when a
	 * row is first inflated.
	 */
	class CouponViewHolder {
		TextView titleView;
		float titleSize;
		TextView valueView;
		TextView dateView;
		ImageView invalidIcon;
		TextView unitView;
		TextView conditionView;
	}
	
}
