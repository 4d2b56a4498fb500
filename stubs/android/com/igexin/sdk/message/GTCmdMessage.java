// Stand-in for the Getui push SDK's GTCmdMessage (com.igexin.sdk.message), written for this project
// from getui.IntentService, which only names it: no command results are sent, so it holds nothing.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
