/*
 * Wraps a push message's title, payload and msg strings taken from a JSON object; it implements
 * Serializable, so the three fields can be serialized together.
 */
package com.taltalia.coach;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  推送消息
 */

public class PushMessage implements Serializable {

    private String title; // 消息的标题
    private String payload;// 消息的类型
    private String msg; //  消息的内容

    /**
     * Each key is optional: an absent key leaves its field null, and a parse error keeps whatever
     * was read before it.
     */
    public PushMessage(JSONObject json) {
        try {
            if ( json.has ("title")) {
                title = json.getString("title");
            }
            if ( json.has ("payload")) {
                payload = json.getString("payload");
            }
            if (json.has("msg")) {
                msg  = json.getString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getPayload() {
        return payload;
    }

    public String getMsg() {
        return msg;
    }
}
