/*
 * Wraps an AlertDialog built in code with a title, a message line, a horizontal progress bar
 * scaled 0..100 and a centred percent label. Callers show it, feed it progress values and dismiss
 * it, and touches outside the dialog do not close it.
 */
package com.velnorel.audioelementsdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProgressAlertDialog {

    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView percentView;
    private TextView messageView;


    public ProgressAlertDialog(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        // Passing the horizontal style attribute gives a determinate bar rather than the default
        // spinner.
        progressBar = new ProgressBar(context,null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout content = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        content.setLayoutParams(layoutParam);
        // Margins are set on the same params object already given to content, so they still apply
        // at layout.
        layoutParam.setMargins(15, 15, 15, 15);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        messageView = new TextView(context);
        // A null message leaves the text empty until setMessage fills it.
        if (msg != null) {
            messageView.setText(msg);
        }
        messageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        messageView.setTextSize(15);
        messageView.setTextColor(Color.BLACK);


        content.addView(messageView);
        content.addView(progressBar);

        percentView = new TextView(context);
        percentView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        percentView.setGravity(Gravity.CENTER);
        percentView.setText("0%");
        content.addView(percentView);

        layout.addView(content);
        builder.setView(layout);
        dialog = builder.create();

        // Only outside touches are blocked; the back key can still cancel because the dialog stays
        // cancelable by default.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }

    /**
     * The label shows val exactly as given while the bar keeps to 0..100, so 120 fills the bar and
     * reads 120%.
     */
    public void setProgress(int val) {
        progressBar.setProgress(val);
        percentView.setText(val + "%");

    }

}
