// Stand-in for the Getui push SDK's GTTransmitMessage (com.igexin.sdk.message), written for this
// project from its reader (getui.IntentService): a message pushed to the app, made by PushManager.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final String appid, taskId, messageId, payloadId, pkgName, clientId;
    private final byte[] payload;

    public GTTransmitMessage(String appid, String taskId, String messageId, String payloadId, byte[] payload,
                             String pkgName, String clientId) {
        this.appid = appid;
        this.taskId = taskId;
        this.messageId = messageId;
        this.payloadId = payloadId;
        this.payload = payload;
        this.pkgName = pkgName;
        this.clientId = clientId;
    }

    public String getAppid() {
        return appid;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getClientId() {
        return clientId;
    }
}
