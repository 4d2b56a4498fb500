/*
 * Represents a member card for a user at a gym and decides whether it can still be used at a given
 * moment. Cards come either from server JSON, with times in seconds converted to milliseconds, or
 * from the field constructor used for database rows. The card's type selects the usability rule in
 * isUsable.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberCard {
    private int id;
    private int gymId;
    private int userId;
    private long startTime;
    private long endTime;
    private int total;
    private int learnt;
    private int remain;
    private int cost;
    private int memberCardTypeId;
    private boolean canceled;
    private long timestamp;
    private long lastModify;
    private int type;
    private String name = "";

    /**
     * Takes times already in milliseconds; learnt and cost are not parameters, so they stay 0 for
     * cards built here.
     */
    MemberCard(int id, int gymId, int userId, long startTime, long endTime, int total, int remain,
               int memberCardTypeId, boolean canceled, long timestamp, long lastModify,
               String name, int type) {
        this.id = id;
        this.gymId = gymId;
        this.userId = userId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.total = total;
        this.remain = remain;
        this.memberCardTypeId = memberCardTypeId;
        this.canceled = canceled;
        this.timestamp = timestamp;
        this.lastModify = lastModify;
        this.name = name;
        this.type = type;

    }

    /**
     * Each key is skipped when absent or JSON null, so nulls keep the defaults; a value of another
     * type still throws and leaves every later field unset.
     */
    MemberCard(JSONObject j) {
        try {
            if(j.has("id")&&!j.isNull("id"))
                this.id = j.getInt("id");
            if(j.has("gid")&&!j.isNull("gid"))
                this.gymId = j.getInt("gid");
            if(j.has("uid")&&!j.isNull("uid"))
                this.userId = j.getInt("uid");
            if(j.has("start_time")&&!j.isNull("start_time"))
                this.startTime = (long)j.getLong("start_time")*1000;
            if(j.has("end_time")&&!j.isNull("end_time"))
                this.endTime = (long)j.getLong("end_time")*1000;
            if(j.has("total")&&!j.isNull("total"))
                this.total = j.getInt("total");
            if(j.has("learnt")&&!j.isNull("learnt"))
                this.learnt = j.getInt("learnt");
            if(j.has("remain")&&!j.isNull("remain"))
                this.remain = j.getInt("remain");
            if(j.has("cost")&&!j.isNull("cost"))
                this.cost = j.getInt("cost");
            if(j.has("member_card_type_id")&&!j.isNull("member_card_type_id"))
                this.memberCardTypeId = j.getInt("member_card_type_id");
            if(j.has("type")&&!j.isNull("type"))
                this.type = j.getInt("type");
            if(j.has("is_canceled")&&!j.isNull("is_canceled"))
                this.canceled = j.getInt("is_canceled")>0?true:false;
            if(j.has("timestamp")&&!j.isNull("timestamp"))
                this.timestamp = (long)j.getLong("timestamp")*1000;
            if(j.has("last_modify")&&!j.isNull("last_modify"))
                this.lastModify = (long)j.getLong("last_modify")*1000;
            if(j.has("name")&&!j.isNull("name"))
                this.name = j.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    /**
     * time is in milliseconds like endTime, and the end is exclusive, so at time equal to endTime
     * the card is unusable. Example: type 3, endTime 9000, total 10, learnt 10, time 5000 gives
     * false. Types outside 0 to 5 are never usable.
     */
    public Boolean isUsable(Long time) {
        switch (type) {
            case 0:
            case 5:
                return !canceled && endTime > time;
            // For cards from the field constructor learnt is 0, so this check reduces to total
            // being positive.
            case 1:
            case 2:
            case 3:
            case 4:
                // these types also need learnt to stay below total
                return !canceled && endTime > time && total > learnt;
            default:
                return false;
        }
    }

    public int getGymId() {
        return gymId;
    }

    public int getUserId() {
        return userId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getTotal() {
        return total;
    }

    public int getCost() {
        return cost;
    }

    public int getMemberCardTypeId() {
        return memberCardTypeId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getLastModify() {
        return lastModify;
    }

    public String getName() {
        return name;
    }

    public int getRemain() {
        return remain;
    }

    public int getType() {
        return type;
    }
}
