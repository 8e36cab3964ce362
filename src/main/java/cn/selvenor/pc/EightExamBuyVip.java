/*
 * Lets the user pick one membership period for a single course and buy it. onCreate reads the Vip
 * from the intent and requests the course's member list with code 0. onJsonResponse fills the
 * Vip's parallel id, price and expiration lists and posts message 1, so setupViews builds a
 * single-choice list and preselects row 0. Confirm sends an order for the checked row's member id,
 * and checkOrder stores the returned order fields and checks the order. Message 2 then either
 * returns to the main screen on "qianyue" or opens the payment screen on "zhifu".
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import util.HttpUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.course.SelectExamAct;
import cn.selvenor.domain.Vip;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.view.CustomToast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EightExamBuyVip extends BaseActivity implements View.OnClickListener {
	private ListView memberListView;
	private Vip vip;
	
	/**
	 * Set by checkOrder from the purchase response; handler15 later forwards it to the payment
	 * screen.
	 */
	private String orderGuid;
	private String orderId;
	private String orderPrice;
	private boolean isSingleBuy = false;//是单独购买班级还是一起购买
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_eight_exam_buy_vip);
		requestMemberList();
	}
	
	private void requestMemberList(){
		// The caller must put a Vip under "vip"; the course id read from it below is the only
		// input for the member-list request.
		vip = (Vip) getIntent().getSerializableExtra("vip");
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("courseid", vip.getCourseid());
		// Request code 0 sends the reply to the case 0 branch of onJsonResponse.
		requestData("http://api3.course-service.example:8080/member/getcoursememberlist", params, 0);
	}
	
	@Override
	protected void onJsonResponse(JSONObject result, int requestCode) {
		switch (requestCode) {
		case 0:
			// Each list entry adds one element to each of three parallel lists, so index i in ids,
			// prices and expiration dates always refers to the same option; a missing or empty
			// "list" leaves all three empty.
			JSONArray list = result.optJSONArray("list");
			ArrayList<String> idL = new ArrayList<String>();
			ArrayList<String> priceL = new ArrayList<String>();
			ArrayList<String> timeL = new ArrayList<String>();
			if(list!=null && list.length()!=0){
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.optJSONObject(i);
					idL.add(obj.optString("id"));
					priceL.add(obj.optString("price"));
					timeL.add(obj.optString("expirationdate")); // 截止日期
				}
			}
			vip.setId(idL);
			vip.setPrice(priceL);
			vip.setExpirationdate(timeL);
			// The Handler was created with the activity on the main thread, so setupViews runs
			// there rather than in the response callback.
			handler15.sendEmptyMessage(1);
			break;
		}
	}
	
	private Handler handler15 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setupViews();
				break;
				
			case 2:
				//报名和查询订单
				JSONObject result = (JSONObject) msg.obj;
				// msg.obj is the full check-order response that checkOrder passes in.
				String step = result.optString("step");
				// On "qianyue" the purchase is complete: go to the main screen and close every
				// tracked activity. On "zhifu" the payment screen opens with request code 4, which
				// onActivityResult handles; any other step only records the timestamp below.
				if("qianyue".equals(step)){
					//签约成功
					CustomToast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context, MainAct.class);
					startActivity(intent);
					finish();
					App.finishAllActivities();
				}else if("zhifu".equals(step)){
					//调支付页
					Intent intent = new Intent(context, PalyAct.class);
					intent.putExtra("orderid", orderId);
					intent.putExtra("orderguid", orderGuid);
					intent.putExtra("orderprice", orderPrice);
					intent.putExtra("isSingleBuy", isSingleBuy);
					startActivityForResult(intent, 4);
				}
				// Runs for every step value, including values neither branch handles.
				saveMyCourseTime();
			}
		}
	};
	
	/**
	 * Stores the current time under "mycourse" in a per-user preferences file named from the uid;
	 * commit writes synchronously.
	 */
	private void saveMyCourseTime() {
		getSharedPreferences("user_"+App.getAccount(this).getUid(), 0).edit()
		.putLong("mycourse", System.currentTimeMillis()).commit();
	}
	
	private void setupViews(){
		// 显示课程名
		((TextView) findViewById(R.id.act_eight_exam_buy_vip_title)).setText("课程名称：" + vip.getCoursename());
		
		// 屏蔽titlebar的返回按钮
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).getBackButton().setVisibility(View.GONE);
		
		// One row per member id, with text from vip.getText(i), so row positions match indexes in
		// the price and id lists.
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		if(vip!=null && vip.getId()!=null){
			for (int i = 0; i < vip.getId().size(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("text", vip.getText(i));
				data.add(map);
			}
		}
		
		memberListView = (ListView) findViewById(R.id.act_eight_exam_buy_vip_listview);
		memberListView.setAdapter(new SimpleAdapter(context, data, android.R.layout.simple_list_item_single_choice, new String[] { "text" }, new int[] { android.R.id.text1 }));
		memberListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // 单选
		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes vip.getPrice(). For example, a price of "199.0" is parsed
				// to 199.0 and passed to StringUtils.formatInteger before it is wrapped in the
				// total label; a non-numeric price throws NumberFormatException.
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// 显示总数
				((TextView) findViewById(R.id.act_eight_exam_buy_vip_total)).setText("总计" + StringUtils.formatInteger(Double.parseDouble(vip.getPrice().get(position))) + "元");
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		// In single-choice mode, performItemClick also checks row 0, so the total shows and
		// getCheckedItemPosition returns 0 before any tap.
		memberListView.performItemClick(null, 0, 0); // 选中第一项
		
		// Confirm is wired only after the list exists, so submitBuyOrder always finds
		// memberListView set.
		findViewById(R.id.act_eight_exam_buy_vip_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.act_eight_exam_buy_vip_confirm:
			submitBuyOrder();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}
	
	private void submitBuyOrder(){
		try {
			JSONObject param = new JSONObject();
			param.put("sessionid", App.getAccount(context).getSessionid());
			param.put("uid", App.getAccount(context).getUid());
			param.put("market", App.channel);
			JSONArray list = new JSONArray();
			JSONObject bean = new JSONObject();
			// getCheckedItemPosition is negative when no row is checked; in that case no order is
			// sent.
			if(memberListView.getCheckedItemPosition()<0){
				CustomToast.makeText(context, "请选择购买课程时间", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only one member id is sent: the id at the checked row's index.
			bean.put("memberid", vip.getId().get(memberListView.getCheckedItemPosition()));
			list.put(bean);
			param.put("list", list);
			
			CustomToast.makeText(context, "正在生成订单", Toast.LENGTH_SHORT).show();
			HttpUtil.postJson("https://api2.course-portal.example/Api/buymember.ashx", param, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject result) {
					int errcode = result.optInt("errcode");
					String errmsg = result.optString("errmsg");
					// errcode 0 means success, and the order fields go on to checkOrder; otherwise
					// the server's errmsg is shown.
					if (errcode == 0) {
						String orderguid = result.optString("orderguid");
						String orderid = result.optString("orderid");
						String orderprice = result.optString("orderprice");
						checkOrder(orderguid, orderid, orderprice);
					} else {
						showToast(errmsg);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					arg0.printStackTrace();
					showToast("网络出错啦");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The order fields are kept in members because handler15 reads them later for the payment
	 * screen. Loading shows before the request and is dismissed in both callbacks.
	 */
	private void checkOrder(String orderguid, String orderid, String orderprice) {
		this.orderGuid = orderguid;
		this.orderId = orderid;
		this.orderPrice = orderprice;
		showLoading(false);
		try {
			JSONObject param = new JSONObject();
			param.put("sessionid", App.getAccount(context).getSessionid());
			param.put("uid", App.getAccount(context).getUid());
			param.put("orderguid", orderguid);
			param.put("orderid", orderid);
			param.put("totalprice", orderprice);
			// The same order price is sent as both totalprice and amountdue.
			param.put("amountdue", orderprice);
			HttpUtil.postJson("https://api2.course-portal.example/Api/checkorder_v2.1.ashx", param, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject result) {
					int errcode = result.optInt("errcode");
					String errmsg = result.optString("errmsg");
					if(errcode==0){
						// The whole response goes to the handler, which branches on its "step"
						// field.
						handler15.obtainMessage(2, result).sendToTarget(); //报名和查询订单
					}else{
						showToast(errmsg);
					}
					dismissLoading();
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError arg0) {
					dismissLoading();
					showToast("网络出错啦");
					arg0.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//通知刷新主页
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 4 (payment screen) and 3 follow the same path.
		if(requestCode==4){
			//从支付页回来
			if(LeftMenuFragment.exam!=null){
				Intent intent2 = new Intent();
				intent2.putExtra("exam", LeftMenuFragment.exam);
				SelectExamAct.resultIntent = intent2;
				setResult(RESULT_OK, intent2);
			}
			startActivity(new Intent(context, MainAct.class));
			finish();
			App.finishAllActivities();
		}else if (requestCode == 3) {
			//刷新主页
			if(LeftMenuFragment.exam!=null){
				Intent intent = new Intent();
				intent.putExtra("exam", LeftMenuFragment.exam);
				SelectExamAct.resultIntent = intent;
				setResult(RESULT_OK, intent);
			}
			startActivity(new Intent(context, MainAct.class));
			finish();
			App.finishAllActivities();
		}
	}
	
}
