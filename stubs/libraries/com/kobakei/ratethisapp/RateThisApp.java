/*
 * Stand-in for the RateThisApp library (com.kobakei.ratethisapp), which no registry serves:
 * written from this app's calls, with only the members it uses.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches from the first one, and once both the days and the launches of the Config are
 * reached asks the user to rate the app: Rate opens its store page, Later starts counting again,
 * Never stops asking.
 */
public class RateThisApp {

    private static final String PREFS = "RateThisApp";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_OPT_OUT = "opt_out";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static Config sConfig = new Config(7, 10);

    public static void init(Config config) {
        sConfig = config;
    }

    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    public static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        return System.currentTimeMillis() - firstLaunch >= sConfig.days * DAY_MS
                && prefs.getInt(KEY_LAUNCHES, 0) >= sConfig.launches;
    }

    public static boolean showRateDialogIfNeeded(Context context) {
        if (!shouldShowRateDialog(context)) {
            return false;
        }
        // Title, message and button labels are fixed English text here, whereas the library takes
        // them from its own localized string resources.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    optOut(context);
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // no store on this device
                    }
                })
                .setNeutralButton("Later", (dialog, which) -> prefs(context).edit()
                        .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                        .putInt(KEY_LAUNCHES, 0)
                        .apply())
                .setNegativeButton("No, thanks", (dialog, which) -> optOut(context))
                .show();
        return true;
    }

    private static void optOut(Context context) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Config {
        private final int days;
        private final int launches;

        public Config(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }
    }
}
