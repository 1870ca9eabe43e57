package com.dordadex.rsapinstall;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import retrofit.Call;

/**
 * Sends pending feedback one item at a time on the IntentService worker thread.
 */
public class FeedbackService extends IntentService {
    public FeedbackService() {
        super("FeedbackService");
    }

    /**
     * Starts at once if a network is up. Otherwise it waits for the next connectivity broadcast
     * that reports one.
     */
    public static void startWhenConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A connecting network counts as connected.
            boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if (connected) {
                context.startService(new Intent(context, FeedbackService.class));
            } else {
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                            boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                            if (connected) {
                                // Unregisters before starting, so one call starts the service at
                                // most once.
                                context.unregisterReceiver(this);
                                context.startService(new Intent(context, FeedbackService.class));
                            }
                        }
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception ex) {
            // Failures are only logged, and the feedback stays pending.
            Log.e("TAG", "", ex);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FeedbackStore feedbackStore = AppState.getFeedbackStore();

        // Each success moves the item out of pending, so getNextPending moves on until it returns
        // null.
        FeedbackData data = feedbackStore.getNextPending();
        while (data != null) {
            Log.i("FeedbackService", "sending feedback...");
            Call<Boolean> call = Backend.getInstance().feedback(data);
            try {
                // A null body fails on unboxing and is handled by the catch below.
                Boolean res = call.execute().body();
                if (res) {
                    Log.i("FeedbackService", "...success");
                    feedbackStore.moveToResults(data);
                    data = feedbackStore.getNextPending();

                } else {
                    Log.i("FeedbackService", "...failed");
                    // Stops at the first failure, leaving this item and later ones pending for the
                    // next start.
                    return;
                }
            } catch (Exception ex) {
                Log.e("FeedbackService", "...failed exception", ex);
                return;
            }
        }
    }
}
