/*
 * Lists saved payees for the current user from a private SharedPreferences file named selectPayee
 * plus the uid, and lets the user wipe that file. onCreate reads three comma-joined strings of
 * names, account numbers and account types. Only when all three exist does it show the list and
 * the clear button, pairing the nth entry of each string into one row of a SimpleAdapter. The
 * clear button's listener shares the prefs field with onCreate, empties the whole file, then swaps
 * back to the empty view.
 */
package cn.selvenor.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectPayee extends BaseActivity {

    private TextView emptyView;
    private ListView payeeList;
    private SharedPreferences prefs;
    private TextView clearButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rebate_selectpayee);
        emptyView = (TextView) findViewById(R.id.rebate_selectpayee_none);
        clearButton = (TextView) findViewById(R.id.rebate_selectpayee_listview_clear);
        payeeList = (ListView) findViewById(R.id.rebate_selectpayee_listview);
        // Mode 0 is Context.MODE_PRIVATE, and the file name includes the uid, so each account
        // keeps its own payee history.
        prefs = getSharedPreferences("selectPayee" + App.getAccount(this).getUid(), 0);
        String getPayName = prefs.getString("getPayName", null);
        String getAccountNumber = prefs.getString("getAccountNumber", null);
        String getAccountType = prefs.getString("getAccountType", null);
        // If any of the three keys is missing, nothing is shown here and the views keep the
        // visibility the layout gives them.
        if (getPayName != null && getAccountNumber != null && getAccountType != null) {
            // String.split drops trailing empty strings, so "A,B," yields two entries, not three.
            String[] arrayPayName = getPayName.split(",");
            String[] arrayAccountNumber = getAccountNumber.split(",");
            String[] arrayAccountType = getAccountType.split(",");
            emptyView.setVisibility(View.GONE);
            payeeList.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            List<HashMap<String,String>> mList = new ArrayList<>();
            HashMap<String, String> map;
            int count;
            // count is the smaller of the two lengths; for names "A,B,C" and numbers "1,2" it is
            // 2, and C is not shown.
            if (arrayPayName.length == arrayAccountNumber.length) {
                count = arrayPayName.length;
            } else if (arrayPayName.length < arrayAccountNumber.length) {
                count = arrayPayName.length;
            } else {
                count = arrayAccountNumber.length;
            }

            for (int i = 0; i < count; i++) {
                map = new HashMap<>();
                map.put("PayName", arrayPayName[i]);
                map.put("AccountNumber", arrayAccountNumber[i]);
                // Types may be fewer than the other two; a missing type shows as an empty string.
                map.put("AccountType", i < arrayAccountType.length ? arrayAccountType[i] : "");
                mList.add(map);
            }
            // The from keys match the map keys filled above and bind each value to its TextView in
            // the row layout.
            SimpleAdapter adapter = new SimpleAdapter(
                    this,
                    mList,
                    R.layout.rebate_selectpayee_listview_item,
                    new String[] { "PayName", "AccountNumber", "AccountType" },
                    new int[] { R.id.rebate_selectpayee_listview_item_payname,
                            R.id.rebate_selectpayee_listview_item_accountnumber,
                            R.id.rebate_selectpayee_listview_item_accounttype });
            payeeList.setAdapter(adapter);
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // commit writes synchronously and removes every key in this user's file, not only
                // the three payee keys; the adapter is left as it is, but the list is hidden.
                prefs.edit().clear().commit();
                emptyView.setVisibility(View.VISIBLE);
                payeeList.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

    }
}
