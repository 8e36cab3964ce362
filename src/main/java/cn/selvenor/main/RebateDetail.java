/*
 * Shows one paged list of rebate-related records in one of four modes, read from the launching
 * intent's "rebate" extra. onCreate sets the title and empty-state text for the mode, wires the
 * pull-to-refresh list to the adapter and calls loadRecords. loadRecords picks an endpoint by mode
 * and sends the session, uid and page through requestData. onJsonResponse turns the returned
 * "list" into Rebate objects in the shared rebates list, which the adapter then draws according to
 * the same mode. onRefresh and onLoadMore move pageIndex and call loadRecords again, and in mode 3
 * tapping a row returns that payee to the caller as an activity result.
 */
package cn.selvenor.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Rebate;
import cn.selvenor.view.xlist.XListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the list's refresh and load-more callbacks, so the XListView drives paging through
 * onRefresh and onLoadMore.
 */
public class RebateDetail extends BaseActivity implements XListView.XListViewListener{

    private RebateAdapter adapter;
    /**
     * Backing list handed to the adapter by reference, so each add or clear here needs a
     * notifyDataSetChanged call before the list redraws.
     */
    private ArrayList<Rebate> rebates;
    /**
     * 1-based page number sent as pageindex; refresh resets it to 1 and each load-more raises it
     * by one.
     */
    private int pageIndex = 1;
    /**
     * Set once in onCreate and read by loadRecords, onJsonResponse and the adapter; modes 0 and 1
     * each have their own endpoint, while 2 and 3 share one endpoint and differ only in filtering
     * and display.
     */
    private int mode;
    private XListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rebate_detail);
        Intent intent = getIntent();
        // A missing extra gives mode 0, which sets no title or empty text here and keeps what the
        // layout supplies.
        mode = intent.getIntExtra("rebate", 0);
        if (mode == 1) {
            ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title))
                    .setTitleText("邀请明细");
            ((TextView)findViewById(R.id.rebatedetail_none)).setText("暂无邀请明细");
        } else if (mode == 2) {
            ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title))
                    .setTitleText("提现记录");
            ((TextView)findViewById(R.id.rebatedetail_none)).setText("暂无提现记录");
        } else if (mode == 3) {
            ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title))
                    .setTitleText("选择收款人");
            ((TextView)findViewById(R.id.rebatedetail_none)).setText("暂无历史收款人");
        }

        rebates = new ArrayList<>();
        listView = (XListView) findViewById(R.id.rebatedetail_listview);
        adapter = new RebateAdapter(this,rebates);
        listView.setAdapter(adapter);
        // Load-more starts off and is turned on only by onJsonResponse when pagecount shows a
        // further page; mode 3 never turns it on, so it only ever loads page 1.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        loadRecords();
        if (mode == 3) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Must stay paired with the onItemClickExit call at the end of this handler.
                    NBSEventTraceEngine.onItemClickEnter(view, position, this);
                    Intent it = new Intent();
                    // The caller receives the name, bankcardnumber and bankAddress extras of the
                    // tapped row together with result code 5.
                    it.putExtra("name", ((Rebate) listView.getAdapter().getItem(position)).getRealName());
                    it.putExtra("bankcardnumber", ((Rebate) listView.getAdapter().getItem(position)).getRealcardnumber());
                    it.putExtra("bankAddress", ((Rebate) listView.getAdapter().getItem(position)).getBankaddress());
                    setResult(5, it);
                    // The screen closes as soon as the result is set, so only one payee can be
                    // chosen per visit.
                    finish();
                    NBSEventTraceEngine.onItemClickExit();
                }
            });
        }
    }

    /**
     * Builds the request for the current pageIndex with a fixed page size of 10 and sends it with
     * a request code that onJsonResponse switches on; mode 3 goes out as code 2, the same as mode
     * 2.
     */
    private void loadRecords(){
        HashMap<String,String> map = new HashMap<>();
        map.put("sessionid",App.getAccount(this).getSessionid());
        map.put("uid", App.getAccount(this).getUid());
        map.put("pagesize","10");
        map.put("pageindex",String.valueOf(pageIndex));
        if (mode == 0) {
            requestData("https://api2.examhub.example/Api/fanli/fanliresult.ashx",map,0);
        } else if (mode == 1) {
            requestData("https://api2.examhub.example/Api/fanli/recommendresult.ashx",map,1);
        } else if (mode == 2 || mode == 3) {
            requestData("https://api2.examhub.example/Api/fanli/tixianresult.ashx",map,2);
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 and clearing first makes onJsonResponse treat the reply as a fresh
        // list, and empties the view while the request is pending.
        pageIndex = 1;
        rebates.clear();
        adapter.notifyDataSetChanged();
        loadRecords();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request so loadRecords asks for the next page; because
        // pageIndex is no longer 1, onJsonResponse appends instead of clearing.
        pageIndex ++;
        loadRecords();
    }

    @Override
    protected void onJsonResponse(JSONObject jsMain, int requestCode) {
        Rebate rb;
        JSONArray array = jsMain.optJSONArray("list");
        // Total page count; with pagecount 3 and pageIndex 1, load-more is enabled, and after two
        // load-mores pageIndex is 3, 3 > 3 is false and load-more turns off.
        int pageCount = Integer.parseInt(jsMain.optString("pagecount"));
        switch(requestCode)
        {
            case 0:
                // An empty page leaves rebates unchanged, so a refresh that finds nothing keeps
                // the list that onRefresh already cleared.
                if (array.length() != 0) {
                    // Page 1 replaces the list and later pages append to it.
                    if (pageIndex == 1) {
                        rebates.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject js = array.optJSONObject(i);
                        rb = new Rebate();
                        rb.setAmount(js.optString("amount"));
                        rb.setEvents(js.optString("events"));
                        // The date gets a suffix character here and in case 1, but not in case 2.
                        rb.setAddtime(js.optString("addtime") + "日");
                        rebates.add(rb);
                    }
                }
                // Stops both the refresh and load-more indicators, whichever one started the
                // request, then redraws with the new rows.
                finishLoading();
                adapter.notifyDataSetChanged();
                listView.setPullLoadEnable(pageCount > pageIndex);
                // The empty-state text is hidden once rows exist; nothing here shows it again if a
                // later refresh returns none.
                if (!rebates.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rebatedetail_none)).setVisibility(View.GONE);
                }
                break;

            case 1:
                if (array.length() != 0) {
                    if (pageIndex == 1) {
                        rebates.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject js = array.optJSONObject(i);
                        rb = new Rebate();
                        rb.setRecommenduser(js.optString("recommenduser"));
                        rb.setAddtime(js.optString("addtime") + "日");
                        rebates.add(rb);
                    }
                }
                finishLoading();
                adapter.notifyDataSetChanged();
                listView.setPullLoadEnable(pageCount > pageIndex);
                if (!rebates.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rebatedetail_none)).setVisibility(View.GONE);
                }
                break;

            // Serves both mode 2 and mode 3, since both send request code 2.
            case 2:
                if (array.length() != 0) {
                    if (pageIndex == 1) {
                        rebates.clear();
                    }
                    // Created only in mode 3 and then tested only for emptiness, which tells the
                    // first accepted payee of this reply apart from later ones.
                    StringBuffer sbRealname = null;
                    StringBuffer sbCardnumber = null;
                    if (mode == 3) {
                        sbRealname = new StringBuffer();
                        sbCardnumber = new StringBuffer();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject js = array.optJSONObject(i);
                        rb = new Rebate();
                        rb.setExchangeamount(js.optString("exchangeamount"));
                        rb.setAddtime(js.optString("addtime"));
                        rb.setExchangetype(js.optString("exchangetype"));
                        rb.setBankname(js.optString("bankname"));
                        rb.setBankaddress(js.optString("bankaddress"));
                        rb.setBankcardnumber(js.optString("bankcardnumber"));
                        rb.setTruename(js.optString("truename"));
                        rb.setState(js.optString("state"));
                        rb.setRemark(js.optString("remark"));
                        // Example in mode 3: rows (A, 111), (B, 222), (A, 111) keep the first two
                        // and drop the third, because containsPayee matches both name and card
                        // number; (A, 333) would be kept.
                        if (mode == 3) {
                            // payee selection lists each name/card combination only once
                            if (!TextUtils.isEmpty(sbRealname) && !TextUtils.isEmpty(sbCardnumber)) {
                                if (!containsPayee(rb)) {
                                    sbRealname.append("," + rb.getRealName());
                                    sbCardnumber.append("," + rb.getRealcardnumber());
                                    rebates.add(rb);
                                }
                            } else {
                                // First accepted record: the buffers are still empty, so it is
                                // added without a duplicate check and makes them non-empty.
                                sbRealname.append(rb.getRealName());
                                sbCardnumber.append(rb.getRealcardnumber());
                                rebates.add(rb);
                            }
                        } else {
                            rebates.add(rb);
                        }
                    }
                }
                finishLoading();
                adapter.notifyDataSetChanged();
                // Only mode 2 can enable load-more; mode 3 stays on its first page, so duplicates
                // are filtered within that page alone.
                if (mode == 2) {
                    listView.setPullLoadEnable(pageCount > pageIndex);
                }
                if (!rebates.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rebatedetail_none)).setVisibility(View.GONE);
                    // Mode 3 also reveals the history caption above the list.
                    if (mode == 3) {
                        ((TextView)findViewById(R.id.rebatedetail_history_text)).setVisibility(View.VISIBLE);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Holds a row's four TextViews in the row view's tag, so getView looks them up only when a new
     * row is inflated.
     */
    class ViewHolder{
        TextView eventsView;
        TextView addtimeView;
        TextView amountView;
        TextView stateView;
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates the row layout itself; the
     * adapter shares the activity's rebates list.
     */
    public class RebateAdapter extends ArrayAdapter<Rebate> {

        public RebateAdapter(Context context, List<Rebate> rebates) {
            super(context, 0, rebates);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means no recycled row is available, so a row is inflated and its
            // holder stored as the tag; otherwise the holder is read back from the tag.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_rebatedetail_item,null);
                holder.eventsView = (TextView) convertView.findViewById(R.id.rebatedetail_item_events);
                holder.amountView = (TextView) convertView.findViewById(R.id.rebatedetail_item_amount);
                holder.addtimeView = (TextView) convertView.findViewById(R.id.rebatedetail_item_addtime);
                holder.stateView = (TextView) convertView.findViewById(R.id.rebatedetail_item_state);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            Rebate rebate = getItem(position);

            // The mode cannot change while the activity lives, so every row takes the same branch;
            // the amount and state views made visible here stay visible on recycled rows, and
            // modes that never touch them keep the layout's default visibility.
            if (RebateDetail.this.mode == 0) {
                holder.eventsView.setText(rebate.getEvents());
                holder.amountView.setText("￥ " + rebate.getAmount());
                holder.amountView.setVisibility(View.VISIBLE);
                holder.addtimeView.setText(rebate.getAddtime());
            } else if (RebateDetail.this.mode == 1) {
                holder.eventsView.setText("邀请" + rebate.getRecommenduser() + "注册成功");
                holder.addtimeView.setText(rebate.getAddtime());
            } else if (RebateDetail.this.mode == 2) {
                holder.eventsView.setText(rebate.getExchangetype() + "到" + rebate.getTruename() + "的" + rebate.getBankname() + "卡");
                holder.amountView.setText("￥ " + rebate.getExchangeamount());
                holder.amountView.setVisibility(View.VISIBLE);
                holder.stateView.setText(rebate.getState());
                holder.stateView.setVisibility(View.VISIBLE);
                holder.addtimeView.setText(rebate.getAddtime());
            } else if (RebateDetail.this.mode == 3) {
                holder.eventsView.setText(rebate.getTruename());
                // In mode 3 the time view is reused to show the card number followed by the bank
                // address.
                holder.addtimeView.setText(rebate.getBankcardnumber()+rebate.getBankaddress());
            }
            return convertView;
        }
    }

    /**
     * Called for each reply in request codes 0 to 2 so that neither the pull header nor the load
     * footer keeps spinning.
     */
    private void finishLoading(){
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    /**
     * Linear scan of rebates for an entry with the same real name and card number;
     * TextUtils.equals treats two nulls as equal, so two records both missing a field still count
     * as a match.
     */
    private boolean containsPayee(Rebate rb) {
        for (Rebate r : rebates) {
            if (TextUtils.equals(r.getRealName(), rb.getRealName())
                    && TextUtils.equals(r.getRealcardnumber(), rb.getRealcardnumber())) {
                return true;
            }
        }
        return false;
    }
}
