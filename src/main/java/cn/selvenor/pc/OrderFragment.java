/*
 * Lists the user's orders for one state, with pull-to-refresh and page-by-page loading, and offers
 * pay and cancel buttons on orders that are not paid. Three requests share the onJsonResponse
 * callback by id: 0 fetches a page of orders, 1 cancels an order and 2 fetches one order's detail.
 * The orders list belongs to the fragment and is wrapped by the adapter, so changes to it are
 * followed by notifyDataSetChanged. pageIndex and state decide the page and filter of the next
 * load. Refresh and state changes reset pageIndex to 1 and clear the list first.
 */
package cn.selvenor.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Order;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.question.BaseQuestionFragment;
import cn.selvenor.view.CommonDialog;
import cn.selvenor.view.xlist.XListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <订单> 订单列表，按状态加载
 */
public class OrderFragment extends BaseQuestionFragment implements XListView.XListViewListener{

	private OrderAdapter								adapter;
	private XListView							listView;
	/**
	 * state is the filter sent with each load; totalCount is the server's total, compared with the
	 * loaded count to decide whether load-more is offered.
	 */
	private int								state,totalCount;
	private List<Order>									orders = new ArrayList<Order>();
	private int pageIndex = 1;
	/**
	 * The order whose detail is being fetched. A row tap or a pay tap sets it before the request,
	 * and the id-2 reply fills it in.
	 */
	private Order selectedOrder;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments, state stays 0; getInt also returns 0 when the key is absent.
			state = getArguments().getInt("state");
		}
	}

	public static OrderFragment newInstance(int state) {
		OrderFragment fragment = new OrderFragment();
		Bundle args = new Bundle();
		args.putInt("state", state);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_order, null);
		listView = (XListView) rootView.findViewById(R.id.list_order);
		listView.setEmptyView(rootView.findViewById(R.id.order_none_img));
		// The adapter is built on the fragment's own list, so later clears and appends to orders
		// appear after notifyDataSetChanged.
		adapter = new OrderAdapter(context, orders);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedOrder = (Order) parent.getItemAtPosition(position);
				loadOrderDetail(selectedOrder.getOrderguid());
			}
		});
		// Load-more starts off and is switched on only once a reply reports more orders than are
		// loaded.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		return rootView;
	}

	/**
	 * The argument, not the field, is sent as the filter. pagecurrent comes from pageIndex, which
	 * callers set beforehand.
	 */
	public void loadOrders(int state){

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("pagesize", "10");
		map.put("state", state + "");
		map.put("pagecurrent", String.valueOf(pageIndex));
		String url = "https://api2.edu-portal.example/Api/myorder.ashx";
		// The reply comes back under id 0, and dismissLoading is called right after sending.
		sendRequest(url, map, 0, true, false);
		dismissLoading();
	}
	
	private void cancelOrder(String orderguid){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("orderguid", orderguid);
		String url = "https://api2.edu-portal.example/Api/cancelorder.ashx";
		// On success, the id-1 branch shows a notice and reloads page 1 of the current state.
		requestWithId(url, map, 1);
		dismissLoading();
	}
	
	private void loadOrderDetail(String orderGuid){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(context).getSessionid());
		map.put("uid", App.getAccount(context).getUid());
		map.put("orderguid", orderGuid);
		String url = "https://api2.edu-portal.example/Api/getorderdetail_v2.ashx";
		requestWithId(url, map, 2);
	}
	
	@Override
	protected void onJsonResponse(JSONObject json, int id) throws Exception {
		super.onJsonResponse(json, id);
		switch (id) {
		case 0:
			// With pages of 10 and a total of 25, page 1 leaves 10 loaded and 25 > 10 enables
			// load-more. After page 3 brings the count to 25, 25 > 25 is false and load-more turns
			// off.
			totalCount = json.optInt("total");
			JSONArray orderArray = json.optJSONArray("data");
			if (orderArray != null) {
				int length = orderArray.length();
				// Only the first page replaces the list; later pages append to it.
				if (pageIndex == 1) {
					orders.clear();
				}
				for (int i = 0; i < length; i++) {
					Gson gson = new Gson();
					orders.add(gson.fromJson(orderArray.optJSONObject(i).toString(), Order.class));													
				}
			}
			// Both the refresh and load-more indicators stop, whatever the reply carried.
			finishRefresh();
			adapter.notifyDataSetChanged();
			
			listView.setPullLoadEnable(totalCount > this.orders.size());
			// The list is made visible only here; onBizError for id 0 hides it.
			if (!this.orders.isEmpty()) {
				listView.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			showAlert("取消订单成功");
			refreshByState(state);
			break;
		case 2:
			// The tapped order is updated in place with the detail fields, so its list entry keeps
			// them too.
			selectedOrder.setState(json.optInt("state"));
			selectedOrder.setHint(json.optString("hint"));
			selectedOrder.setTotalprice(json.optDouble("totalprice"));
			selectedOrder.setAmountdue(json.optDouble("amountdue"));
			selectedOrder.setCouponprice(json.optDouble("couponprice"));
			selectedOrder.setBkgold(json.optInt("bkgold"));
			// The course list is cleared first, so a repeated tap does not duplicate courses.
			selectedOrder.getCourselist().clear();
			JSONArray courseArray = json.optJSONArray("courselist");
			if (courseArray != null) {
				for (int i = 0; i < courseArray.length(); i++) {
					JSONObject obj = courseArray.optJSONObject(i);
					Course course = new Course();
					course.setCourseName(obj.optString("coursename"));
					course.setCourseType(obj.optString("coursetype"));
					course.setCtname(obj.optString("ctname"));
					course.setCourseId(obj.optInt("courseid"));
					course.setPrice(obj.optString("price"));
					course.setBuyType(obj.optString("type"));
					course.setStudyTime(obj.optString("studytime"));
					selectedOrder.getCourselist().add(course);
				}
			}
			Intent intent = new Intent(context, OrderDetailAct.class);
			intent.putExtra("order", selectedOrder);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onBizError(int id) {
		super.onBizError(id);
		// Only the order-list request has extra handling here; the other ids get only the base
		// class's handling.
		switch (id) {
		case 0:
			listView.setVisibility(View.GONE);
			break;
		}
	}

	private void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		String time = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss");
		listView.setRefreshTime(time);
	}
	
	
	public class OrderAdapter extends ArrayAdapter<Order> {

		public OrderAdapter(Context context, List<Order> orders) {
			super(context, 0, orders);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_order, null);
				holder.orderIdView = (TextView) convertView.findViewById(R.id.order_id);
				holder.amountView = (TextView) convertView.findViewById(R.id.order_amount);
				holder.statusView = (TextView) convertView.findViewById(R.id.order_status);
				holder.payButton = (TextView) convertView.findViewById(R.id.btn_pay);
				holder.cancelButton = (TextView) convertView.findViewById(R.id.btn_cancel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Order order = getItem(position);
			// Order number, formatted price and state name are set on every bind, so a recycled
			// row shows the current order.
			holder.orderIdView.setText(order.getOrderid());
			holder.amountView.setText(String.format(getString(R.string.yuan), StringUtils.format2Decimals(order.getPrice())));
			holder.statusView.setText(order.getStatename());
			
			if (1 == order.getState()) {//已付款
				// Paid orders (state 1) hide both buttons. Recycled rows need this, since an
				// earlier binding may have shown them.
				holder.payButton.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.GONE);
			}else {
				holder.payButton.setVisibility(View.VISIBLE);
				// Listeners are rebound on every bind because rows are recycled; each one captures
				// the order of the current row.
				holder.payButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						selectedOrder = order;
						loadOrderDetail(order.getOrderguid());
					}
				});
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						((BaseActivity)getActivity()).showTwoButtonDialog(getString(R.string.app_alert), "取消订单？", getString(R.string.app_confirm), new CommonDialog.OnDialogButtonClickListener() {
							
							@Override
							public void onButtonClick(int which, View view) {
								// Only the confirm button cancels; its reply arrives under id 1.
								cancelOrder(order.getOrderguid());
								
							}
						}, getString(R.string.app_cancel), new CommonDialog.OnDialogButtonClickListener() {
							
							// The second button's listener is empty.
							@Override
							public void onButtonClick(int which, View view) {
							}
						});
						
					}
				});
				
			}
			return convertView;
		}

		class ViewHolder {
			TextView	orderIdView, amountView,statusView,payButton,cancelButton;
		}
	}

	@Override
	public void onRefresh() {
		// Returns to page 1 and clears the shown orders before the reload arrives, so stale rows
		// do not remain during the request.
		pageIndex = 1;
		orders.clear();
		adapter.notifyDataSetChanged();
		loadOrders(state);
	}

	@Override
	public void onLoadMore() {
		// Advances the page before loading, so the reply's page is never 1 and its orders are
		// appended.
		pageIndex++;
		loadOrders(state);
	}
	
	/**
	 * Switches the filter and restarts from page 1; the cancel-success branch also uses this to
	 * reload.
	 */
	public void refreshByState(int state){
		this.state = state;
		pageIndex = 1;
		orders.clear();
		adapter.notifyDataSetChanged();
		loadOrders(this.state);
	}
}
