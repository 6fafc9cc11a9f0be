/*
 * Builds its AlertDialog once, in the constructor, so show only displays it.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 提示对话框: 确定按钮交给 listener; 取消按钮文字为空时不显示取消按钮
 */
public class NortalioDialog {
    private final AlertDialog dialog;

    public NortalioDialog(Activity activity, DialogInterface.OnClickListener listener, String title, String message,
                          String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener).setCancelable(false);
        if (!TextUtils.isEmpty(negative)) {
            // A null listener makes the negative button simply dismiss the dialog.
            builder.setNegativeButton(negative, null);
        }
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
