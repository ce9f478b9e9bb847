/*
 * Creates a loading dialog but does not show it: its image starts turning at once and its text is
 * msg, and the caller shows and dismisses it.
 */
package com.dorlalia.ventilationSystem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlalia.ventilationSystem.R;

/**
 * The loading dialog: a turning image above a text.
 */
public class DialogUtil {

    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_view);
        ImageView img = (ImageView) view.findViewById(R.id.img);
        TextView tv = (TextView) view.findViewById(R.id.tipTextView);
        // The animation starts here, before the dialog is shown.
        img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
        tv.setText(msg);

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        // Neither the back key nor an outside tap closes it; only the caller's dismiss does.
        loadingDialog.setCancelable(false);
        // Fills the dialog window with the dialog_view layout.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }
}
