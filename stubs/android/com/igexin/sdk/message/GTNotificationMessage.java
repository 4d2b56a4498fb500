// Stand-in for the Getui push SDK's GTNotificationMessage (com.igexin.sdk.message), written for this
// project from getui.IntentService, which only names it: no SDK notifications are shown, so it
// holds nothing.
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
