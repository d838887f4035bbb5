/*
 * Shows a dialog saying the chosen plugin needs another app, with a button that opens that app's
 * store listing and one that closes the dialog. The listing is tried first through the store's own
 * URI scheme and then through the web address.
 */
package com.velnorel.audioelementsdemo.UI;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.velnorel.audioelementsdemo.R;

/**
 * The prompt shown when an advanced plugin is picked: those plugins come with the pro version only.
 */
public class AdDismisser {

    public static void showPrompt(final Context context) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle("PRO only");
        ad.setIcon(context.getResources().getDrawable(R.drawable.icon_dialog));
        ad.setMessage("This plugin is available in the pro-version only.\nPlease download pro-version to use it.");
        ad.setPositiveButton("GO-PRO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String id = "com.velnorel.audioelements";
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an
                    // activity, and starting an activity from a non-activity context without it
                    // throws.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles the market scheme, so a browser opens
                    // the same listing over https.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
        ad.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.create().show();
    }
}
