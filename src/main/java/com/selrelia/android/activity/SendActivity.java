/*
 * Collects a mobile number and/or an email address for an electronic sales slip, checks their
 * format, and posts them with the customer and order ids to the pay server. On creation it also
 * sends a separate usage report through MyTask. The server's reply arrives in dataReceived under
 * message id 1 and is turned into handler messages, and the handler shows the dialogs. Confirming
 * the success dialog, pressing skip, or hitting the session-timeout case finishes
 * ESignatrueActivity, TradeConfirmActivity and EReceiptActivity. Static fields on Helper carry
 * shared request state between these steps.
 */
package com.selrelia.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class SendActivity extends CustomActivity {
    private Button sendButton;
    private Button skipButton;
    private ImageButton navBackImg;
    private EditText phoneNumberEditText;
    private EditText emailEditText;
    private ImageSplitter _ImageSplitter;
    private BitmapDrawable bitmapDrawable;
    private Bitmap bitmap;
    private TextView navTitleTextView;
    private Drawable drawable;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.send);

        intent = getIntent();
        // Logs the order id passed in by the launching intent; the request itself takes the order
        // id from Helper instead.
        Log.i("TTTTTTTT", intent.getStringExtra("ordId"));

        _ImageSplitter = ImageSplitter.getInstance();
        initView();
        // Registers this screen as the listener of the inherited device DAO, but only when that
        // DAO exists.
        if (_deviceDao != null)
            _deviceDao.setDeviceListener(this);
        // Must be set before setOperationData, which copies Helper.function_id into the usage
        // report.
        Helper.function_id = "pos00013";
        setOperationData();
    }

    private void initView() {
        sendButton = (Button) findViewById(R.id.sendButton);
        skipButton = (Button) findViewById(R.id.skipButton);
        navBackImg = (ImageButton) findViewById(R.id.navLeft);
        phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        navTitleTextView = (TextView) findViewById(R.id.navText);
        navTitleTextView.setText("发送签购单");
        navBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendActivity.this.finish();
            }
        });

        // The button background is passed through the splitter with a target width of screen width
        // minus 40 and a height of one ninth of the screen height; on a 1080x1920 screen that
        // gives 1040 and 213, since integer division drops the remainder.
        drawable = this.getResources().getDrawable(R.drawable.reg_btn);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        if (sendButton != null) {
            sendButton.setBackgroundDrawable(bitmapDrawable);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard before any validation dialog can appear.
                closeInputMethold();

                boolean isEmail = false;
                boolean hasError = false;
                Pattern patternMailBox = Pattern
                        .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
                // Matches exactly 11 digits starting with 1, so "13800138000" passes while
                // "2380013800" or "138-0013-8000" fail.
                Pattern patternTell = Pattern.compile("^1[0-9]\\d{9}$");
                // Both fields are optional, but a filled field must match its pattern. A bad value
                // stops at a dialog with index 2, whose dialogOK branch does nothing, so the user
                // stays on the form. isEmail ends true when at least one filled field has passed.
                if (phoneNumberEditText.getText().toString().trim().length() != 0) {
                    if (!patternTell.matcher(phoneNumberEditText.getText().toString().trim()).matches()) {
                        showDialogOK(_activity, "请输入正确的手机号码!", 2);
                        return;
                    }
                    isEmail = true;
                }
                if (emailEditText.getText().toString().trim().length() != 0) {
                    if (!patternMailBox.matcher(emailEditText.getText().toString().trim()).matches()) {
                        showDialogOK(_activity, "请输入正确的电子邮箱!", 2);
                        return;
                    }
                    isEmail = true;
                }
                if (isEmail) {
                    if (!hasError) {
                        sendEReceipt();
                    }
                } else {
                    // Reached only when both fields are empty after trimming.
                    showDialogOK(_activity, "请输入手机号码或者电子邮箱！", 2);
                }
            }
        });

        drawable = this.getResources().getDrawable(R.drawable.blue_btn);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        if (skipButton != null) {
            skipButton.setBackgroundDrawable(bitmapDrawable);
        }
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInputMethold();
                // Finishes the earlier screens of the flow through their static accessors, then
                // this one, so none of them stay on the back stack.
                ESignatrueActivity.getActivity().finish();
                TradeConfirmActivity.getActivity().finish();
                EReceiptActivity.getActivity().finish();
                SendActivity.this.finish();
            }
        });
    }

    /**
     * 关闭软键盘
     */
    private void closeInputMethold() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view has focus, because the window token is taken
        // from that focused view.
        if (SendActivity.this.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(SendActivity.this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendEReceipt() {
        // Sets a global request tag on Helper before the request is built.
        Helper.httpTag = 19;
        StringBuffer _stringBuffer = new StringBuffer();
        // The body is a single form parameter, jsonStr, whose value is a JSON object of four
        // string fields. A field left empty is still sent, so an email-only request carries
        // "UserMp":"".
        _stringBuffer.append("jsonStr=");
        _stringBuffer.append("{\"CustId\":\"");
        _stringBuffer.append(Helper.getInstance().getCustId() + "\"");
        _stringBuffer.append(",\"OrdId\":\"");
        _stringBuffer.append(Helper.getInstance().get_orderId() + "\"");
        _stringBuffer.append(",\"UserMp\":\"");
        _stringBuffer.append(phoneNumberEditText.getText().toString().trim() + "\"");
        _stringBuffer.append(",\"UserEmail\":\"");
        _stringBuffer.append(emailEditText.getText().toString().trim());
        _stringBuffer.append("\"}");
        Log.i("VSC", "sendEReceipt() ------\n " + _stringBuffer.toString());
        // Message id 1 is the only id that dataReceived acts on.
        _activity.sendRequest(_stringBuffer.toString(), 1, "action/trade/sendESalesSlip", Helper.httpPayUrl, "post");
        // The waiting dialog stays up until one of the handler cases dismisses it.
        _activity.dialogRemind("正在发送电子签购单，请稍候...");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes only this screen; unlike skip, it leaves the earlier screens of the
        // flow open.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            SendActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setOperationData() {
        // The report carries the local time to the second, for example 2000-01-31 14:05:09 in this
        // pattern.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>date:" + date);
        StringBuffer _stringBuffer = new StringBuffer();
        // Builds a URL-encoded style query string with the app, device, user and function
        // identifiers; the mail parameter is always sent empty.
        _stringBuffer.append("act=postbe&");
        _stringBuffer.append("key=API_KEY_PLACEHOLDER&");
        _stringBuffer.append("app_client=posmini_app&");
        _stringBuffer.append("app_platform=Android&");
        _stringBuffer.append("app_version=" + Helper.appVersion + "&");
        _stringBuffer.append("function_id=" + Helper.function_id + "&");
        _stringBuffer.append("id=" + Helper.getInstance().getMacAddress() + "&");
        _stringBuffer.append("uid=" + Helper.getInstance().getUserId() + "&");
        _stringBuffer.append("model=" + Helper.getInstance().getDeviceStyle() + "&");
        _stringBuffer.append("channel=hiapk&");
        _stringBuffer.append("mail=&");
        _stringBuffer.append("date=" + date);
        MyTask taskGet = new MyTask();
        // The report goes to postbe.php under the update URL, with its parameters handed to the
        // task separately.
        taskGet.httpUrl = Helper.httpUpdateUrl + "postbe.php?";
        taskGet.myparams = _stringBuffer.toString();
        taskGet.execute();
    }

    @Override
    public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
        MyApplication.getInstance().println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>:  3");
        // Replies under any other message id are ignored here.
        if (_msgId == 1) {
            if (_jsonData != null) {
                // Checked in order: error, then timeOut, then RespCode. The first two send their
                // text under message 0, which shows it in a dialog with index 2.
                if (_jsonData.get("error") != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = _jsonData.get("error");
                    handler.sendMessage(msg);
                } else if (_jsonData.get("timeOut") != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = _jsonData.get("timeOut");
                    handler.sendMessage(msg);
                } else if (_jsonData.get("RespCode") != null) {
                    // "000" means success. It clears needCheckAccountInfo, keeps the reply in the
                    // inherited _jsonData field, and posts 110.
                    if (_jsonData.get("RespCode").equals("000")) {
                        Helper.needCheckAccountInfo = false;
                        this._jsonData = _jsonData;
                        Message msg = new Message();
                        msg.what = 110;
                        handler.sendMessage(msg);
                    } else if (_jsonData.get("RespCode").equals("899")) {
                        Message msg = new Message();
                        msg.what = 15;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = _jsonData.get("RespDesc");
                        handler.sendMessage(msg);
                    }
                } else {
                    // A reply with none of the expected keys, or no reply at all below, shows a
                    // generic server-data error.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = "服务器数据错误!";
                    handler.sendMessage(msg);
                }
            } else {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = "服务器数据错误!";
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void dialogOK(int dialogIndex) {
        // Index 100 exits the whole application. Index 2 only closes the dialog. Index 1 comes
        // from the success dialog and closes the whole signing flow, including this screen.
        if (dialogIndex == 100) {
            MyApplication.getInstance().exit();
        } else if (dialogIndex == 2) {
        } else if (dialogIndex == 1) {
            ESignatrueActivity.getActivity().finish();
            TradeConfirmActivity.getActivity().finish();
            EReceiptActivity.getActivity().finish();
            SendActivity.this.finish();
        }
    }

    /**
     * 用于接收底层返回的数据
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread the handler was created with, so dialog work happens there and
            // not on the caller of dataReceived. Every case first dismisses the waiting dialog.
            switch (msg.what) {
                //未操作超时
                case 15:
                    _activity.dialogDismiss();
                    // Finishes the earlier screens but leaves this one open underneath the
                    // re-login dialog.
                    ESignatrueActivity.getActivity().finish();
                    TradeConfirmActivity.getActivity().finish();
                    EReceiptActivity.getActivity().finish();
                    _activity.showNeedLoginAgainDialog(_activity, "您长时间未使用，请重新登录", false);
                    break;
                case 0:
                    _activity.dialogDismiss();
                    _activity.showDialogOK(_activity, String.valueOf(msg.obj), 2);
                    break;

                case 2:
                    _activity.dialogDismiss();
                    // Index 600 has no branch in dialogOK, so confirming only closes the dialog.
                    showDialogOK(_activity, "请连接网络", 600);
                    break;

                case 110:
                    _activity.dialogDismiss();
                    // Index 1 makes dialogOK finish the flow once the user confirms.
                    showDialogOK(_activity, "电子签购单已发送成功", 1);
                    break;
                default:
                    break;
            }
        }
    };
}
