/*
 * Turns push-SDK callbacks into local notifications; of the overridden callbacks, only
 * onReceiveMessageData does more than log or nothing. It decodes the transmitted payload as JSON,
 * wraps it in a PushMessage and passes it to handleMessage, which picks a pair of pager indexes
 * from the payload type. showNotification makes sure the "default" channel exists, then posts an
 * auto-cancelling notification whose tap opens MainActivity with the two indexes as extras.
 */
package com.taltalia.everyday.getui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.taltalia.coach.PushMessage;
import com.taltalia.everyday.MainActivity;
import com.taltalia.everyday.user.fitting.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentService extends GTIntentService {

    public IntentService() {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.d("GTIntentService", "onReceiveClientId -> " + "clientId = " + clientid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appId = msg.getAppid();
        String taskId = msg.getTaskId();
        String messageId = msg.getMessageId();
        String payloadId = msg.getPayloadId();
        byte[] payload = msg.getPayload();
        String pkgName = msg.getPkgName();
        String clientId = msg.getClientId();

        // The bytes are decoded with the platform's default charset.
        String data = new String(payload);
        Log.d("GTIntentService","Received message: " + data);

        // A JSONException from parsing or from building the PushMessage is only printed, and no
        // notification is shown for that message.
        try {
            JSONObject jobj = new JSONObject(data);
            PushMessage pushMessage = new PushMessage(jobj);
            handleMessage(pushMessage, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d("GTIntentService", "onReceiveOnlineState:" + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
    }

    // 在 Android 8.0 及以上系统中创建通知，需要配置通知渠道。
    private void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26 (O); on older systems NotificationCompat
        // ignores the "default" channel id.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel 的参数： id, name, importance
        NotificationChannel notificationChannel = new NotificationChannel("default", "Default Channel", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("Channel Description");
        // Creating a channel with an id that already exists does not add a second one, so calling
        // this before every notification is harmless.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private void showNotification(PushMessage msg, int oneLevelPager, int twoLevelPager) {
        // Uses the service itself as the Context, not the Context handed to the SDK callback.
        createNotificationChannel(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentText(msg.getMsg());

        String title = msg.getTitle();
        // A null, empty or whitespace-only title leaves the title unset, so only the message text
        // is shown.
        if (title != null && title.trim().length() > 0) {
            builder.setContentTitle(title);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("show_one_level_pager", oneLevelPager);
        intent.putExtra("show_two_level_pager", twoLevelPager);

        // The id is epoch seconds modulo Integer.MAX_VALUE and serves as both the PendingIntent
        // request code and the notification id. Notifications from different seconds coexist; a
        // second one within the same second replaces the first, and FLAG_UPDATE_CURRENT gives it
        // the new extras.
        int id = (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(pendingIntent);

        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(id, builder.build());
    }

    private void handleMessage(PushMessage msg, Context context) {
        // "notice" maps to pagers (2, 2) and "user_record" to (1, 1). The three listed user_*
        // cases fall through to default, so they and any unknown type get (1, 0).
        switch (msg.getPayload()) {
            case "notice":
                showNotification(msg, 2, 2);
                break;
            case "user_record":
                showNotification(msg, 1, 1);
                break;
            case "user_book":
            case "user_unreserve":
            case "user_update":
            default:
                showNotification(msg, 1, 0);
        }
    }

}
