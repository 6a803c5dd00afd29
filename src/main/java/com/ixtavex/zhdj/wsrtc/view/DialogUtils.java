/*
 * Static helpers that build, show and return Android dialogs, each wiring user input to a callback
 * the caller supplies. The plain alert, yes/no, progress, single-choice, multi-choice and stop
 * dialogs use AlertDialog.Builder buttons, which dismiss themselves after their listener runs. The
 * request-chat, multi-anchor, pull-stream and setting dialogs inflate a custom layout whose
 * buttons carry android.R.id.button1 and button2. In those four, one shared click listener hides
 * the keyboard, then validates or parses the fields. It calls DialogRunable.run with the values
 * only for button1, and dismisses unless validation failed. Each returned dialog is already
 * showing.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtavex.zhdj.R;

import java.util.Arrays;

public class DialogUtils {

    /**
     * 通用提示框
     */
    public static Dialog showAlertDialog(Context context, String message, final Runnable onclickAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(message);
        // A null action leaves the OK button without a listener; the button still closes the
        // dialog.
        DialogInterface.OnClickListener listener = onclickAction == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onclickAction.run();
            }
        };
        builder.setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 是非选择框
     */
    public static Dialog showYNDialog(Context context, String message, String yes, String no, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(message);
        // Both buttons share one listener, which tells them apart by its which argument,
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setPositiveButton(yes, onClickListener);
        builder.setNegativeButton(no, onClickListener);
        // The back key closes the dialog without calling onClickListener.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 显示加载框
     */
    public static ProgressDialog showSimpleProgressDialog(Context context, String message, boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        String cancel = context.getResources().getString(android.R.string.cancel);
        ProgressDialog dialog = new ProgressDialog(context);
        // Outside taps never close it; setCancelable is not called, so the back key can still
        // cancel the dialog and reach dismissListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);
        if (cancelable) {
            // The cancel button only appears when cancelable is true; cancel() also triggers the
            // dismiss listener.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        // Runs on every dismissal, whether it comes from the cancel button, the back key or the
        // caller dismissing the returned dialog.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        return dialog;
    }

    /**
     * 显示单选框
     */
    public static Dialog showSingleChoiceDialog(Context context, String title, String items[], int defaultChoice, final DialogInterface.OnClickListener onClickListener) {
        // A null context yields null instead of a dialog, so callers must null-check the result.
        if (context == null) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, defaultChoice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A pick is forwarded and closes the dialog only when a listener exists;
                        // with a null listener a tap just moves the selection and the dialog stays
                        // open.
                        if (onClickListener != null) {
                            onClickListener.onClick(dialog, which);
                            dialog.dismiss();
                        }
                    }
                })
                .setTitle(title)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }


    /**
     * 显示多选框
     */
    public static Dialog showMultiChoiceDialog(Context context, String title, CharSequence items[], boolean choice[], final DialogInterface.OnMultiChoiceClickListener onMultiClickListener, DialogInterface.OnClickListener onClickListener) {
        // Same null-context rule as the single-choice dialog: null comes back and nothing is
        // shown.
        if (context == null) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMultiChoiceItems(items, choice, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each toggle is reported at once; the dialog stays open until OK, the
                        // back key or an outside tap, and OK reports through onClickListener.
                        if (onMultiClickListener != null) {
                            onMultiClickListener.onClick(dialog, which, isChecked);
                        }
                    }
                })
                .setTitle(title)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Callers receive the values as Objects in an order set by each dialog: one String from the
     * request-chat and multi-anchor dialogs, then channelID, anchorID and area from the pull
     * dialog, and five boxed Integers from the setting dialog.
     */
    public interface DialogRunable {
        void run(Object... data);
    }

    // 一对一请求连麦
    public static Dialog showRequestChatDialog(final Context context, final DialogRunable chatRunable) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because AlertDialog.setView supplies the container.
        View requestChatView = inflater.inflate(R.layout.dialog_request_chat, null);

        AlertDialog.Builder requestChatBuilder = new AlertDialog.Builder(context);
        requestChatBuilder.setView(requestChatView);
        final AlertDialog dialog = requestChatBuilder.create();
        dialog.show();

        final EditText editText = (EditText) requestChatView.findViewById(R.id.dialog_edittext);
        // The custom layout reuses the framework ids button1 and button2, so a single listener can
        // branch on the id.
        Button yesBtn = (Button) requestChatView.findViewById(android.R.id.button1);
        Button noBtn = (Button) requestChatView.findViewById(android.R.id.button2);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘

                // Only the confirm button is validated and runs the callback; the other button
                // falls through to dismiss.
                if (v.getId() == android.R.id.button1) {
                    // Trimmed like the other dialogs, so spaces alone fail the empty check.
                    String userId = editText.getText().toString().trim();
                    // On empty input the listener returns before dismiss, keeping the dialog open
                    // so the user can retry.
                    if (TextUtils.isEmpty(userId)) {
                        Toast.makeText(context, R.string.join_channel_enter_valid_anchor_id, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        chatRunable.run(userId);
                    }
                }
                dialog.dismiss();
            }
        };
        yesBtn.setOnClickListener(listener);
        noBtn.setOnClickListener(listener);

        return dialog;
    }



    // 创建多主播按钮
    public static Dialog showMultiAnchorDialog(final Context context, final DialogRunable dialogRunable) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View createMultiView = inflater.inflate(R.layout.dialog_multi_anchor, null);

        AlertDialog.Builder createMultiDialogBuilder = new AlertDialog.Builder(context);
        createMultiDialogBuilder.setView(createMultiView);
        final AlertDialog dialog = createMultiDialogBuilder.create();
        // show() runs before the listener is attached; the views already exist from inflation, so
        // the lookups below work either way.
        dialog.show();

        final EditText createMultiChannelIDEdit = (EditText) createMultiView.findViewById(R.id.dialog_edittext);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘

                // An ID like " room1 " reaches the callback as "room1"; a blank one shows the
                // toast and returns before dismiss, leaving the dialog open.
                String channelID = createMultiChannelIDEdit.getText().toString().trim();
                if (v.getId() == android.R.id.button1) {
                    if (TextUtils.isEmpty(channelID)) {
                        Toast.makeText(context, R.string.create_channel_enter_valid_multi_channel_id, Toast.LENGTH_LONG).show();
                        return;
                    }
                    dialogRunable.run(channelID);
                }
                dialog.dismiss();
            }
        };
        createMultiView.findViewById(android.R.id.button1).setOnClickListener(listener);
        createMultiView.findViewById(android.R.id.button2).setOnClickListener(listener);

        return dialog;
    }

    // 开启一对一拉流
    public static Dialog showStartPullDialog(final Context context, final DialogRunable dialogRunable) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View createSinglePullView = inflater.inflate(R.layout.dialog_pull_stream, null);

        AlertDialog.Builder createSinglePullBuilder = new AlertDialog.Builder(context);
        createSinglePullBuilder.setView(createSinglePullView);
        final AlertDialog dialog = createSinglePullBuilder.create();
        dialog.show();

        final EditText singleChannelIDEdit = (EditText) createSinglePullView.findViewById(R.id.dialog_edittext1);
        final EditText anchorIDEdit = (EditText) createSinglePullView.findViewById(R.id.dialog_edittext2);
        final EditText areaEdit = (EditText) createSinglePullView.findViewById(R.id.dialog_edittext3);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘

                String channelID = singleChannelIDEdit.getText().toString().trim();
                String anchorID = anchorIDEdit.getText().toString().trim();
                String area = areaEdit.getText().toString().trim();
                // These are the allowed area codes, matched exactly and case-sensitively by
                // List.contains.
                String areaArray[] = {"CN", "SEA", "WA", "Asia", "NA", "SA", "WE", "EE", "Africa"};
                if (v.getId() == android.R.id.button1) {
                    // Checks run in order and the first failure returns, so an empty channel ID is
                    // reported even when the anchor ID is also empty.
                    if (TextUtils.isEmpty(channelID)) {
                        Toast.makeText(context, R.string.single_enter_valid_channel_id, Toast.LENGTH_LONG).show();
                        return;
                    } else if (TextUtils.isEmpty(anchorID)) {
                        Toast.makeText(context, R.string.single_enter_valid_user_id, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!TextUtils.isEmpty(area)) {
                        if (!Arrays.asList(areaArray).contains(area)) {
                            Toast.makeText(context, R.string.single_enter_valid_area_info, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    dialogRunable.run(channelID, anchorID, area);
                }
                dialog.dismiss();
            }
        };
        createSinglePullView.findViewById(android.R.id.button1).setOnClickListener(listener);
        createSinglePullView.findViewById(android.R.id.button2).setOnClickListener(listener);

        return dialog;
    }

    // 停止拉流按钮
    public static Dialog showStopPushDialog(Context context, String message, final Runnable onclickAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.single_stop_pulling);
        builder.setMessage(message);
        // As in showAlertDialog, a null action means confirm just closes the dialog; the cancel
        // button has no listener and only closes it.
        DialogInterface.OnClickListener listener = onclickAction == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onclickAction.run();

            }
        };
        builder.setPositiveButton(R.string.confirm, listener);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    // 功能选择框
    public static Dialog showTempSettingDialog(final Context context, final DialogRunable dialogRunable) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View settingView = inflater.inflate(R.layout.dialog_temp_setting, null);

        AlertDialog.Builder settingBuilder = new AlertDialog.Builder(context);
        settingBuilder.setView(settingView);
        final AlertDialog dialog = settingBuilder.create();
        dialog.show();
        final EditText bitProEdit = (EditText) settingView.findViewById(R.id.dialog_edittext1);
        final EditText frameProEdit = (EditText) settingView.findViewById(R.id.dialog_edittext2);
        final EditText resolutionEdit = (EditText) settingView.findViewById(R.id.dialog_edittext3);
        final EditText facingEdit = (EditText) settingView.findViewById(R.id.dialog_edittext4);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘

                String bitProStr = bitProEdit.getText().toString().trim();
                String frameProStr = frameProEdit.getText().toString().trim();
                String resolutionStr = resolutionEdit.getText().toString().trim();
                String facingStr = facingEdit.getText().toString().trim();
                // Every value starts at 0, so a blank or unparsable field reaches the callback as
                // 0 instead of blocking it.
                int bitPro = 0, frameRate = 0, width = 0, height = 0, mirror = 0;

                try
                {
                    // Each parses in its own try, so a bad bit-rate leaves a valid frameRate.
                    bitPro = Integer.parseInt(bitProStr);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    frameRate = Integer.parseInt(frameProStr);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    // Integer.parseInt accepts signed values such as -1, so no field is limited to
                    // a range.
                    mirror = Integer.parseInt(facingStr);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // split takes a regex and drops trailing empty strings: "1280x720" gives width
                // 1280 and height 720, while "1280X720", "1280*720" or "1280x" give a length other
                // than 2, and both values stay 0.
                String[] resolutionArr = resolutionStr.split("x");
                if(resolutionArr.length == 2){
                    try
                    {
                        // Width is assigned before height is parsed, so "1280xabc" leaves width
                        // 1280 and height 0.
                        width = Integer.parseInt(resolutionArr[0]);
                        height = Integer.parseInt(resolutionArr[1]);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Parsing runs for both buttons, but only confirm passes the values on, boxed in
                // the order bitPro, frameRate, width, height, mirror.
                if (v.getId() == android.R.id.button1) {
                    dialogRunable.run(bitPro, frameRate, width, height, mirror);
                }
                dialog.dismiss();
            }
        };
        settingView.findViewById(android.R.id.button1).setOnClickListener(listener);
        settingView.findViewById(android.R.id.button2).setOnClickListener(listener);

        return dialog;
    }
}
