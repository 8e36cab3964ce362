/*
 * Shows the single order passed in the launching intent's "order" extra: showOrderDetail fills the
 * labels, chooses between the hint row and the pay button, and lists the order's courses. Pressing
 * pay first refreshes the account balance through loadBalance. Only when that reply comes back
 * under request code 0 does onJsonResponse store the balance and bkgold on the account. It then
 * opens OrderBuyClassesAct with the order's guid, id, amount due and course list.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Order;
import cn.selvenor.main.BaseAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/** 
 * 订单详情页
 */
public class OrderDetailAct extends BaseAct {
	private Order order;
	private ListView courseListView;
	private TextView hintText;
	private View hintLayout;
	private Button payButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		order = (Order)getIntent().getSerializableExtra("order");
		showOrderDetail();
	}
	
	@Override
	protected void onJsonResponse(JSONObject data, int code) {
		switch (code) {
		case 0:
			App.getAccount(context).setBalance(data.optDouble("balance"));
			String bkgold = data.optString("bkgold", "0");
			// bkgold may arrive with a fractional part, so only the digits before the first dot
			// are parsed; for example "35.00" becomes 35, and a missing field falls back to "0".
			App.getAccount(context).setBkgold(Integer.parseInt(bkgold.split("\\.")[0]));
			Intent i = new Intent(context, OrderBuyClassesAct.class);
			i.putExtra("orderguid", order.getOrderguid());
			i.putExtra("orderid", order.getOrderid());
			i.putExtra("orderprice", order.getAmountdue());
			i.putExtra("courseList", (Serializable)order.getCourselist());
			startActivity(i);
			break;
		}
	}
	
	/**
	 * 显示订单信息
	 */
	private void showOrderDetail() {
		setContentView(R.layout.activity_order_detail);
		TextView text = (TextView)this.findViewById(R.id.lbl_orderid);
		text.setText(order.getOrderid());
		text = (TextView)this.findViewById(R.id.lbl_totalprice);
		text.setText(StringUtils.format2Decimals(order.getTotalprice()));
		text = (TextView)this.findViewById(R.id.lbl_status);
		text.setText(order.getStatename());
		text = (TextView)this.findViewById(R.id.lbl_createtime);
		text.setText(order.getCreatetime());
		text = (TextView)this.findViewById(R.id.lbl_amountdue);
		text.setText(StringUtils.format2Decimals(order.getAmountdue()));
		text = (TextView)this.findViewById(R.id.lbl_couponprice);
		text.setText(StringUtils.format2Decimals(order.getCouponprice()));
		text = (TextView)this.findViewById(R.id.lbl_bkgold);
		text.setText(String.valueOf(order.getBkgold()));
		
		hintText = (TextView)this.findViewById(R.id.lbl_hint);
		hintLayout = this.findViewById(R.id.lyt_hint);
		payButton = (Button)this.findViewById(R.id.btn_pay);
		// There are three outcomes: no hint with state 1 hides both the hint row and the pay
		// button; no hint with any other state shows only the pay button; a non-empty hint shows
		// the hint text and always hides the pay button.
		if (TextUtils.isEmpty(order.getHint())) {
			hintLayout.setVisibility(View.GONE);
			payButton.setVisibility(1==order.getState() ? View.GONE : View.VISIBLE);
		}
		else {
			hintLayout.setVisibility(View.VISIBLE);
			hintText.setText(order.getHint());
			payButton.setVisibility(View.GONE);
		}
		
		// Paying does not go straight to the next screen; it starts the balance request whose
		// reply is handled in the case 0 branch of onJsonResponse.
		payButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	NBSEventTraceEngine.onClickEventEnter(v, this);
            	loadBalance();
            	NBSEventTraceEngine.onClickEventExit();
            }
        });
		
		courseListView = (ListView)this.findViewById(R.id.myListView);
        // 添加并且显示
     	courseListView.setAdapter(new CourseAdapter(context, order.getCourselist()));
	}
	
	/**
	 * 显示课程列表
	 */
	private class CourseAdapter extends ArrayAdapter<Course> {
		/**
		 * Layout id 0 is passed because getView inflates its own row layout and never uses the
		 * superclass's.
		 */
		public CourseAdapter(Context context, List<Course> list) {
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated, and its two text views cached in a ViewHolder tag, only when no
			// recycled view is supplied; otherwise the cached holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_classes_order_list, null);
				holder.titleText = (TextView)convertView.findViewById(R.id.title);
				holder.buyTypeText = (TextView)convertView.findViewById(R.id.buytype);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Course course = getItem(position);
			// The title is the course name, then the ctname in parentheses only when it is
			// non-empty, then a dash and the formatted price; for name "Math" with an empty ctname
			// it reads "Math-" followed by the price.
			holder.titleText.setText(course.getCourseName() + (TextUtils.isEmpty(course.getCtname()) ? "" : "("+course.getCtname()+")") + "-" + StringUtils.format2Decimals(course.getPrice()));
			holder.buyTypeText.setText(course.getBuyTypeName());
			return convertView;
		}

		class ViewHolder {
			TextView titleText;
			TextView buyTypeText;
		}
	}
	
	/**
	 * 加载用户余额
	 */
	private void loadBalance() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
		params.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
		// Request code 0 routes the reply to the matching branch of onJsonResponse.
		requestWithParams("https://api2.courses.example/Api/mybalance.ashx", params, 0);
	}
	
}
