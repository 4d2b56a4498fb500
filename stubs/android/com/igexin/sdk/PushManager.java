// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk), written for this project from its
// caller (MainActivity): no push server is reached; the client id is made once and kept, and a
// message handed to deliver goes to the registered intent service, in this process.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.igexin.sdk.message.GTTransmitMessage;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();

    private Context context;
    private GTIntentService intentService;

    public static PushManager getInstance() {
        return instance;
    }

    /** Starts the app's push service; the client id goes to the intent service once both are set. */
    public void initialize(Context context, Class<?> userPushService) {
        this.context = context.getApplicationContext();
        context.startService(new Intent(context, userPushService));
        sendClientId();
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> userIntentService) {
        try {
            intentService = userIntentService.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        intentService.attach(context.getApplicationContext());
        sendClientId();
    }

    private void sendClientId() {
        if (context != null && intentService != null) {
            intentService.onReceiveClientId(context, getClientid(context));
        }
    }

    public String getClientid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        String clientId = prefs.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", clientId).apply();
        }
        return clientId;
    }

    /** A message pushed to this app: its payload goes to the registered intent service, if any. */
    public void deliver(Context context, byte[] payload) {
        if (intentService != null) {
            String id = UUID.randomUUID().toString().replace("-", "");
            // No app id: nothing is registered with a push server.
            intentService.onReceiveMessageData(context, new GTTransmitMessage(null, id, id, id, payload,
                    context.getPackageName(), getClientid(context)));
        }
    }
}
