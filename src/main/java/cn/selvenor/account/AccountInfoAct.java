/*
 * Shows the signed-in user's profile and lets the user edit each field and replace the avatar.
 * onCreate requests the profile with tag 8. onJsonResponse copies the reply into the shared
 * App.getAccount object and posts message 0 to handler2, which fills the labels from it. Tapping a
 * row opens an editor with request codes 0 to 6; an OK result with a non-empty "content" extra
 * updates the label and the account object, and submitAccountInfo then posts the whole profile.
 * The avatar goes through gallery (7) or camera (8), then crop (9), then a background upload whose
 * success makes handler2 reload the profile.
 */
package cn.selvenor.account;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import util.LogUtil2;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TextEditAct;
import cn.selvenor.view.CircleNetworkImage;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AccountInfoAct extends BaseActivity implements View.OnClickListener {

    private TextView accountLabel;
    private TextView nameLabel;
    private TextView emailLabel;
    private TextView mobileLabel;
    private TextView qqLabel;
    private TextView weixinLabel;
    private TextView districtLabel;
    private TextView idCardLabel;

    private CircleNetworkImage iconImage;

    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * This is how uploadIcon, running on a worker thread, reaches the views. Message 0 repaints
     * from the account object, 1 reloads from the server, and 1000 toasts msg.obj as text.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each label reads the current App.getAccount value, so the account object
                    // must be filled before message 0 is sent, as onJsonResponse does.
                    accountLabel.setText(App.getAccount(context).getUsername());
                    nameLabel.setText(App.getAccount(context).getLinkman());
                    emailLabel.setText(App.getAccount(context).getEmail());
                    mobileLabel.setText(App.getAccount(context).getTel());
                    qqLabel.setText(App.getAccount(context).getQq());
                    weixinLabel.setText(App.getAccount(context).getWeixin());
                    districtLabel.setText(App.getAccount(context).getAddress());
                    idCardLabel.setText(App.getAccount(context).getIdCard());
                    iconImage.setImageUrl(App.getAccount(context).getIcon(), App.imageLoader);
                    break;
                case 1000:
                    showToast(String.valueOf(msg.obj));
                    break;
                // Sent by uploadIcon after a successful upload, so the new icon URL is fetched and
                // then shown through message 0.
                case 1:
                    loadAccountInfo();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        initViews();
        // Runs after initViews so that the labels exist by the time the reply repaints them.
        loadAccountInfo();
    }

    private void initViews() {
        setContentView(R.layout.activity_account_info);
        findViewById(R.id.lyt_name).setOnClickListener(this);
        findViewById(R.id.lyt_email).setOnClickListener(this);
        findViewById(R.id.lyt_mobile).setOnClickListener(this);
        findViewById(R.id.lyt_qq).setOnClickListener(this);
        findViewById(R.id.lyt_weixin).setOnClickListener(this);
        findViewById(R.id.lyt_district).setOnClickListener(this);
        findViewById(R.id.lyt_idcard).setOnClickListener(this);
        accountLabel = (TextView) findViewById(R.id.lbl_account);
        nameLabel = (TextView) findViewById(R.id.lbl_name);
        emailLabel = (TextView) findViewById(R.id.lbl_email);
        mobileLabel = (TextView) findViewById(R.id.lbl_mobile);
        qqLabel = (TextView) findViewById(R.id.lbl_qq);
        weixinLabel = (TextView) findViewById(R.id.lbl_weixin);
        districtLabel = (TextView) findViewById(R.id.lbl_district);
        idCardLabel = (TextView) findViewById(R.id.lbl_idcard);
        iconImage = (CircleNetworkImage) findViewById(R.id.account_icon);
        iconImage.setOnClickListener(this);
        iconImage.setDefaultImageResId(R.drawable.default_headicon);
        iconImage.setErrorImageResId(R.drawable.default_headicon);
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        String content;
        switch (v.getId()) {
            case R.id.lyt_name:
                // Request codes 0 to 6 decide which field onActivityResult updates with the
                // returned "content" extra. The current label text is passed as the hint.
                startActivityForResult(new Intent(context, TextEditAct.class)
                        .putExtra("title", "编辑姓名").putExtra("hint", nameLabel.getText()), 0);
                break;
            case R.id.lyt_email:
                startActivityForResult(new Intent(context, EmailEditAct.class)
                        .putExtra("title", "编辑邮箱").putExtra("hint", emailLabel.getText())
                        .putExtra("content", ""), 1);
                break;
            case R.id.lyt_mobile:
                content = App.getAccount(context).getTel();
                // The phone number can only be set once: a non-empty label blocks the editor and
                // shows a toast instead.
                if (!TextUtils.isEmpty(mobileLabel.getText().toString())) {
                    showToast("手机号不能修改");
                    break;
                }
                startActivityForResult(new Intent(context, MobileEditAct.class)
                        .putExtra("title", "编辑手机").putExtra("hint", mobileLabel.getText())
                        .putExtra("content", ""), 2);
                break;
            case R.id.lyt_qq:
                startActivityForResult(new Intent(context, QQEditAct.class)
                        .putExtra("title", "编辑QQ").putExtra("hint", qqLabel.getText())
                        .putExtra("content", ""), 3);
                break;
            case R.id.lyt_idcard:
                content = App.getAccount(context).getIdCard();
                // As with the phone, an ID card number that is already shown cannot be replaced
                // from here.
                if (!TextUtils.isEmpty(idCardLabel.getText().toString())) {
                    showToast("身份证号不能修改");
                    break;
                }
                startActivityForResult(new Intent(context, IdNumEditAct.class)
                        .putExtra("title", "编辑身份证号").putExtra("hint", idCardLabel.getText())
                        .putExtra("content", ""), 6);
                break;
            case R.id.lyt_weixin:
                startActivityForResult(new Intent(context, TextEditAct.class)
                        .putExtra("title", "编辑微信").putExtra("hint", weixinLabel.getText())
                        .putExtra("content", ""), 4);
                break;
            case R.id.lyt_district:
                startActivityForResult(new Intent(context, TextEditAct.class)
                        .putExtra("title", "编辑收货地址").putExtra("hint", districtLabel.getText())
                        .putExtra("content", ""), 5);
                break;
            case R.id.account_icon:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("修改头像")
                        .setItems(new String[]{"从图库中选取", "拍摄照片"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is the gallery pick and item 1 is the camera.
                                if (which == 0) {
                                    Intent intent = new Intent("android.intent.action.PICK", null);
                                    intent.setDataAndType(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                    // Code 7 makes onActivityResult pass the picked image URI to
                                    // cropImage.
                                    startActivityForResult(intent, 7);
                                } else if (which == 1) {
                                    try {
                                        // From Android 6 the camera permission is granted at run
                                        // time. The request uses code 9, which
                                        // onRequestPermissionsResult matches to open the camera
                                        // once granted. Below that version the camera opens
                                        // directly.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            int checkCallPhonePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
                                            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 9);
                                            } else {
                                                openCamera();
                                            }
                                        } else {
                                            openCamera();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        })
                        .setCancelable(true);
                builder.create().show();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Launches the camera with request code 8. When external storage is mounted, the photo is
     * written to icontemp.jpg in its root, the same file onActivityResult rebuilds by path for
     * cropping. Without storage, no output file is set.
     */
    private void openCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (isStorageMounted()) {
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                    .getExternalStorageDirectory(), "icontemp.jpg")));
        }
        startActivityForResult(intent, 8);
    }

    //判断内存卡是否加载
    private boolean isStorageMounted() {
        // Returns true only for the MEDIA_MOUNTED state; any other state, such as read-only or
        // removed, counts as unavailable.
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    //bitmap转成字节流
    public byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] photoBytes = baos.toByteArray();
        return photoBytes;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; cancelled results skip everything below.
        if (-1 == resultCode) {
            switch (requestCode) {
                case 7:
                    // The picked image goes straight to cropping, and the crop result comes back
                    // under code 9.
                    Uri uri = data.getData();
                    cropImage(uri);
                    break;
                case 8:
                    if (isStorageMounted()) {
                        // Must name the same file that openCamera passed as EXTRA_OUTPUT.
                        String path = Environment.getExternalStorageDirectory().toString() + "/icontemp.jpg";
                        File file = new File(path);
                        Uri newUri = Uri.fromFile(file);
                        cropImage(newUri);
                    } else {
                        showToast("未找到存储卡，无法存储照片！");
                    }
                    break;
                case 9:
                    // cropImage asked for return-data, so the cropped bitmap arrives in the "data"
                    // extra rather than in a file.
                    final Bitmap bitmap = data.getExtras().getParcelable("data");
                    // Compression and upload run on a new thread because uploadIcon does blocking
                    // network I/O. It reports back only through handler2.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] imgByte = bitmapToBytes(bitmap);
                            uploadIcon(imgByte);
                        }
                    }).start();
                    break;
            }
            // Editor results carry the new value in "content". An empty value leaves the label and
            // account unchanged and sends nothing.
            if (data != null) {
                String value = data.getStringExtra("content");
                if (!TextUtils.isEmpty(value)) {
                    switch (requestCode) {
                        case 0:
                            nameLabel.setText(value);
                            App.getAccount(context).setLinkman(value);
                            break;
                        case 1:
                            emailLabel.setText(value);
                            App.getAccount(context).setEmail(value);
                            break;
                        case 2:
                            mobileLabel.setText(value);
                            App.getAccount(context).setTel(value);
                            break;
                        case 3:
                            qqLabel.setText(value);
                            App.getAccount(context).setQq(value);
                            break;
                        case 4:
                            weixinLabel.setText(value);
                            App.getAccount(context).setWeixin(value);
                            break;
                        case 5:
                            districtLabel.setText(value);
                            App.getAccount(context).setAddress(value);
                            break;
                        case 6:
                            idCardLabel.setText(value);
                            App.getAccount(context).setIdCard(value);
                            break;
                    }
                    // Sends every field of the account object, not only the one just edited.
                    submitAccountInfo();
                }
            }
        }
    }


    /**
     * Posts the image bytes as the raw request body, with the session id and uid as headers, and
     * must run off the main thread. The reply lines are joined into one JSON string. errcode 0
     * counts as success, and optInt also yields 0 when errcode is missing. An error code, an empty
     * reply or an exception posts message 1000 with a text for the toast.
     */
    public void uploadIcon(byte[] bitmapBytes) {
        String urlStr = "https://api2.service.example/Api/uploadicon.ashx";
        HttpURLConnection urlCon = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(urlStr);
            URLConnection con = url.openConnection();
            urlCon = (HttpURLConnection) NBSInstrumentation.openConnection(con);
            urlCon.setRequestMethod("POST");
            urlCon.setDoOutput(true);
            urlCon.setDoInput(true);
            urlCon.setUseCaches(false);
            urlCon.setRequestProperty("connection", "Keep-Alive");
            urlCon.setRequestProperty("Charsert", "UTF-8");
            urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlCon.setRequestProperty("sessionid", App.getAccount(this).getSessionid());
            urlCon.setRequestProperty("uid", App.getAccount(this).getUid());
            OutputStream osw = urlCon.getOutputStream();
            DataOutputStream dos = new DataOutputStream(osw);

            dos.write(bitmapBytes);
            dos.flush();
            dos.close();

            // Asking for the input stream completes the request and waits for the server's reply.
            InputStream is = urlCon.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            bufferedReader = new BufferedReader(isr);
            StringBuffer readerOut = new StringBuffer();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                System.out.println(line);
                readerOut.append(line);
            }
            if (readerOut.toString().length() > 0) {
                JSONObject json = NBSJSONObjectInstrumentation.init(readerOut.toString());
                if (json.optInt("errcode") == 0) {
                    // Success triggers a profile reload rather than a local icon update.
                    handler2.sendEmptyMessage(1);
                } else {
                    LogUtil2.logInfo("AccountInfoAct", "头像更新失败：" + json.optString("errmsg"));
                    handler2.obtainMessage(1000, json.optString("errmsg")).sendToTarget();
                }
            } else {
                LogUtil2.logInfo("AccountInfoAct", "头像更新失败!");
                handler2.obtainMessage(1000, "头像更新失败!").sendToTarget();
            }
        } catch (Exception e) {
            System.out.println("发送POST请求出现异常！" + e);
            e.printStackTrace();
            handler2.obtainMessage(1000, "头像更新失败!").sendToTarget();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

    private void loadAccountInfo() {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        // sessionid and uid identify the logged-in user to the server.
        param.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
        param.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
        // Tag 8 is the value onJsonResponse checks. It goes through requestWithParams, not
        // onActivityResult, so it is separate from the camera's request code 8.
        requestWithParams("https://api2.service.example/Api/myaccount_v3.ashx", param, 8);
    }

    /**
     * Requests a square 150 by 150 crop, returned inline as a bitmap, under request code 9 so that
     * onActivityResult uploads it.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 9);
    }

    private void submitAccountInfo() {
        // Every value comes from the account object, which onActivityResult has already updated
        // with the new value.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("sessionid", App.getAccount(context).getSessionid());
        param.put("uid", App.getAccount(context).getUid());
        param.put("linkman", App.getAccount(context).getLinkman());
        param.put("tel", App.getAccount(context).getTel());
        param.put("qq", App.getAccount(context).getQq());
        param.put("weixin", App.getAccount(context).getWeixin());
        param.put("email", App.getAccount(context).getEmail());
        param.put("idcard", App.getAccount(context).getIdCard());
        param.put("address", App.getAccount(context).getAddress());
        requestData("https://api2.service.example/Api/editaccount.ashx", param);
    }

    @Override
    protected void onJsonResponse(JSONObject response, int requestCode) {
        super.onJsonResponse(response, requestCode);
        // Only the profile load is handled here. optString yields an empty string for any missing
        // key, which then shows as a blank label.
        if (requestCode == 8) {
            App.getAccount(context).setLinkman(response.optString("linkman"));
            App.getAccount(context).setTel(response.optString("tel"));
            App.getAccount(context).setEmail(response.optString("email"));
            App.getAccount(context).setQq(response.optString("qq"));
            App.getAccount(context).setArea(response.optString("area"));
            App.getAccount(context).setWeixin(response.optString("weixin"));
            App.getAccount(context).setIdCard(response.optString("idcard"));
            App.getAccount(context).setAddress(response.optString("address"));
            App.getAccount(context).setIcon(response.optString("icon"));
            // The labels are repainted from the account object through the handler.
            handler2.sendEmptyMessage(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 9:
                // An empty grantResults means the request was cancelled, and it is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    CustomToast.makeText(this, "打开相机被拒绝,请去设置里更改", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
