/*
 * Base fragment that sends POST requests behind a loading dialog, sorts the JSON replies by their
 * "errcode" field and reports failures in alert dialogs. sendRequest adds the channel parameter,
 * registers an ApiResponseListener and posts through HttpUtil. The listener parses the reply, and
 * on success passes the raw string to handleResponse, which URL-decodes it and hands a JSONObject
 * to the onJsonResponse and onJsonResponseData hooks that subclasses override. The context field
 * is set in onAttach, so dialogs and requests need the fragment attached first. onDestroy uses the
 * listeners kept in responseListeners to cancel pending requests.
 */
package cn.selvenor.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;

import util.HttpUtil;
import util.LogUtil2;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.DialogBuilder;
import cn.selvenor.view.LoadingDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class BaseQuestionFragment extends Fragment {

    /**
     * Set from the attaching Activity in onAttach and null before that; every dialog helper passes
     * it straight through.
     */
    protected Context context;
    /**
     * Created lazily on the first showLoadingDialog and reused afterwards, so one dialog instance
     * serves all requests of this fragment.
     */
    private LoadingDialog loadingDialog;
    /**
     * Simple name of the runtime subclass, filled in onAttach.
     */
    public String className;
    /**
     * Every listener created by sendRequest is added here and stays until onDestroy cancels by
     * each one's hashCode and clears the list.
     */
    private List<ApiResponseListener> responseListeners = new ArrayList<ApiResponseListener>();

    /**
     * Built with the Looper of the thread constructing the fragment. Code 1000 shows msg.obj as an
     * alert and every other code goes to onHandlerMessage, so subclasses can add their own codes.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // show an alert with the message text
                case 1000:
                    // String.valueOf turns a null obj into the text "null", which is not empty and
                    // so is still shown.
                    showAlert(String.valueOf(msg.obj));
                    break;
                default:
                    onHandlerMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        className = this.getClass().getSimpleName();
    }

    public void showLoading(boolean cancleable) {
        showLoadingDialog("", cancleable);
    }

    public void showLoadingDialog(String message, boolean cancleable) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.createDialog(context);
        }

        // A null or empty message skips setMessage, so the dialog keeps whatever text it already
        // had.
        if (!TextUtils.isEmpty(message))
            loadingDialog.setMessage(message);
        if (loadingDialog != null) {
            loadingDialog.show();
            // Cancelability is reapplied on each show, so the latest caller decides whether the
            // dialog can be cancelled.
            loadingDialog.setCancelable(cancleable);
        }
    }

    public void dismissLoading() {
        // Does nothing when the dialog was never created or is already hidden, so both the error
        // path and the success path may call it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissLoading();
        for (ApiResponseListener listener : responseListeners) {
            // Each listener's hashCode is what gets passed to HttpUtil.cancelRequests for that
            // listener's request.
            HttpUtil.cancelRequests(listener.hashCode());
        }
        responseListeners.clear();
    }

    protected void showAlertRes(int messageRes) {
        showAlert(getString(messageRes));
    }

    /**
     * A null or empty message shows nothing; the single positive button has no listener.
     */
    public void showAlert(String alertMessage) {
        if (!TextUtils.isEmpty(alertMessage)) {
            DialogBuilder.create(context)
                    .setMessage(alertMessage, Gravity.CENTER)
                    .setPositiveButton("确定", null).show();
        }
    }

    public void showAlertWithCallback(String alertMessage, BaseDialog.OnDialogButtonClickListener listener) {
        if (!TextUtils.isEmpty(alertMessage)) {
            DialogBuilder.create(context)
                    .setMessage(alertMessage, Gravity.CENTER)
                    .setPositiveButton("确定", listener).show();
        }
    }

    /**
     * Called when the server returns errcode 40051, with the account's stored session id rather
     * than the response text. The listener ignores the returned boolean.
     */
    public boolean handleSessionExpired(String respondsString) {
        return false;
    }

    /**
     * Flattens the pairs into a map, so a repeated name keeps its last value; a null list sends
     * only the channel parameter.
     */
    public void requestWithPairs(String url, List<NameValuePair> pairs, int requestId) {
        showLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        if (pairs != null) {
            for (NameValuePair p : pairs) {
                params.put(p.getName(), p.getValue());
            }
        }
        requestWithId(url, params, requestId);
    }

    /**
     * Uses request id 0 with error alerts and the loading dialog on.
     */
    public void request(String url, Map<String, String> params) {
        requestWithId(url, params, 0);
    }

    public void requestWithId(String url, Map<String, String> params, int requestId) {
        requestWithErrorAlert(url, params, requestId, true);
    }

    public void requestData(String url, Map<String, String> params, int requestId) {
        requestWithId(url, params, requestId);
    }

    /**
     * requireErrorMessage only controls whether a non-zero errcode's errmsg is shown; network
     * failures alert either way.
     */
    public void requestWithErrorAlert(String url, Map<String, String> params, int requestId, boolean requireErrorMessage) {
        sendRequest(url, params, requestId, requireErrorMessage, true);
    }

    /**
     * The params map is changed in place: "market" is put with App.channel, overwriting any caller
     * value, so the map must be mutable and non-null. requestId comes back to the hooks so a
     * subclass can tell its calls apart.
     */
    public void sendRequest(String url, Map<String, String> params, final int requestId,
                            boolean requireErrorMessage, boolean withLoading) {
        if (withLoading) {
            showLoading(false);
        }
        params.put("market", App.channel);

        ApiResponseListener responseListener = new ApiResponseListener(requestId, requireErrorMessage);
        responseListeners.add(responseListener);
        // On a transport failure the warning is logged, the dialog hidden, onNetworkError called
        // and then the generic network error alert shown.
        HttpUtil.postString(url, params, responseListener, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError errer) {
                LogUtil2.logWarn(null, errer.getMessage());
                dismissLoading();
                onNetworkError(requestId);
                showAlertRes(R.string.network_error);
            }
        });
    }

    protected void onNetworkError(int requestId) {
    }

    /**
     * Called after a non-zero errcode other than 40051; the base version does nothing.
     */
    protected void onBizError(int requestId) {
    }

    protected void handleResponse(String json, int requestId) throws Exception {
        handleResponseData(json, requestId, null);
    }

    protected void handleResponseData(String json, int requestId, Object extra)
            throws Exception {
        // The whole body is URL-decoded as UTF-8 before parsing, so a '+' becomes a space and a
        // malformed % sequence throws IllegalArgumentException, which the listener's generic catch
        // turns into an alert.
        json = URLDecoder.decode(json, "utf-8");
        LogUtil2.logInfo(null, "response URLDecoder.decode:" + json);
        // A null extra routes through onJsonResponse, which by default forwards to
        // onJsonResponseData with null, so a subclass may override either.
        if (extra == null) {
            onJsonResponse(NBSJSONObjectInstrumentation.init(json), requestId);
        } else {
            onJsonResponseData(NBSJSONObjectInstrumentation.init(json),
                    requestId, extra);
        }
    }

    protected void onJsonResponse(JSONObject resultJson, int requestId)
            throws Exception {
        onJsonResponseData(resultJson, requestId, null);
    }

    protected void onJsonResponseData(JSONObject resultJson, int requestId,
                                      Object extra) throws Exception {
    }

    protected void onHandlerMessage(Message msg) {
    }

    /**
     * Inner class so it can reach the fragment's handler, context and hooks; one instance per
     * request carries that request's id and alert flag.
     */
    class ApiResponseListener implements Response.Listener<String> {

        private int requestId;
        private boolean requireErrorMessage;

        /**
         * The makeToast argument becomes requireErrorMessage.
         */
        public ApiResponseListener(int requestId, boolean makeToast) {
            this.requestId = requestId;
            this.requireErrorMessage = makeToast;
        }

        @Override
        public void onResponse(String response) {
            parseResponse(response);
        }

        /**
         * optInt reads a missing errcode as 0, so a body without one counts as success, and the
         * unparsed string is parsed again in handleResponse. For {"errcode":3,"errmsg":"x"} with
         * alerts on, "x" goes to handler code 1000 and then onBizError runs. dismissLoading runs
         * after every branch, both catch blocks included.
         */
        public void parseResponse(String response) {
            try {
                JSONObject json = NBSJSONObjectInstrumentation.init(response);
                int errCode = json.optInt("errcode");
                String errMessage = json.optString("errmsg");
                if (errCode == 0) {
                    handleResponse(response, requestId);
                } else {
                    // 40051: session no longer valid
                    if (40051 == errCode) {
                        String sessionid = App.getAccount(context).getSessionid();
                        // On this path neither an alert nor onBizError is produced.
                        handleSessionExpired(sessionid);
                    } else {
                        if (requireErrorMessage)
                            handler.obtainMessage(1000,
                                    errMessage).sendToTarget();

                        onBizError(requestId);
                    }
                }
            } catch (JSONException e) {
                // Also catches JSONException thrown by subclass hooks while they read the decoded
                // JSON.
                e.printStackTrace();
                showAlertRes(R.string.unknown_json);
            } catch (Exception e) {
                e.printStackTrace();
                // Any other exception from the hooks shows its message, or the generic error text
                // when the message is empty.
                String msg = e.getMessage();
                showAlert(TextUtils.isEmpty(msg) ? getString(R.string.unknown_error) : msg);
            }
            dismissLoading();
        }
    }

}
