// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no Google Play services here. It hands out a
// token that stays the same until renewToken, which gives the new token to the app's messaging service as
// a phone does; deliverMessage hands a push message's data to that service.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The current token, made on first use; the task completes on the main looper. */
    public Task<String> getToken() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            synchronized (this) {
                if (token == null) {
                    token = UUID.randomUUID().toString();
                }
                return token;
            }
        });
    }

    /** Replaces the token and starts the app's messaging service with it (onNewToken). */
    public String renewToken(Context context) {
        String renewed;
        synchronized (this) {
            token = renewed = UUID.randomUUID().toString();
        }
        startMessagingService(context, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, renewed));
        return renewed;
    }

    /** Starts the app's messaging service with a push message carrying this data (onMessageReceived). */
    public void deliverMessage(Context context, Map<String, String> data) {
        startMessagingService(context, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtras(RemoteMessage.fromData(data).getExtras()));
    }

    /** The service is the one the manifest declares for com.google.firebase.MESSAGING_EVENT. */
    private static void startMessagingService(Context context, Intent intent) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) {
            return;
        }
        context.startService(intent.setClassName(context, services.get(0).serviceInfo.name));
    }
}
