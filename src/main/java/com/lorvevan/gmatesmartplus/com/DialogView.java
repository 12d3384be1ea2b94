package com.lorvevan.gmatesmartplus.com;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * Builds the plain dialogs the screens fill with their own layout.
 */
public class DialogView {

    /** A dialog without title bar that shows the given view. The caller shows it. */
    public static Dialog getDefaultDialog(Activity activity, View view) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }
}
