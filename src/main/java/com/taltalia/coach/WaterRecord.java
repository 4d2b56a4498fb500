/*
 * Holds one water entry for a user, a value and a timestamp, built directly or from server JSON.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterRecord {

	private int userId = 0;
	private Long timestamp = 0L;
	private int value = 0;
	
	/**
	 * Stores time exactly as passed, without the ×1000 scaling that the JSON constructor applies.
	 */
	public WaterRecord(int uid, int val, Long time){
		userId = uid;
		value = val;
		timestamp = time;
	}
	
	public WaterRecord(JSONObject jsonObject) {
		try {

			if (jsonObject.has("uid")) {
				userId = jsonObject.getInt("uid");
			}
			if (jsonObject.has("value")) {
				value = jsonObject.getInt("value");
			}
			if (jsonObject.has("timestamp")) {
				// The JSON timestamp is multiplied by 1000, from seconds to milliseconds; missing
				// keys leave 0.
				timestamp = jsonObject.getLong("timestamp") * 1000;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Long getTimestamp() {
		return timestamp;
	}
	public void setValue(int val){
		value = val;
	}
	public int getUserId() {
		return userId;
	}

	public int getValue() {
		return value;
	}
}
