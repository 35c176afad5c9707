/*
 * Shows the message as a short toast (Toast.LENGTH_SHORT) in the given context, in a single call.
 */
package com.dorvanor.conference.jollibee.helpers;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void makeToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
