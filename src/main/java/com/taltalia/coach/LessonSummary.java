/*
 * Stores a user's lesson counters for one group exactly as the constructor receives them, and each
 * getter returns one value unchanged. Nothing here ties learnt, remain and total to each other, so
 * any check between them falls to whoever builds the object.
 */
package com.taltalia.coach;

/**
 * A user's lesson totals at one gym group, as /lessons/get reports them.
 */
public class LessonSummary {
    private int userId;
    private int groupId;
    private int total;
    private int learnt;
    private int remain;
    private int remainMoney;

    /**
     * The arguments follow the field order. All six are ints, so swapping two of them still
     * compiles.
     */
    public LessonSummary(int userId, int groupId, int total, int learnt, int remain, int remainMoney) {
        this.userId = userId;
        this.groupId = groupId;
        this.total = total;
        this.learnt = learnt;
        this.remain = remain;
        this.remainMoney = remainMoney;
    }

    public int getUserId() {
        return userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getTotal() {
        return total;
    }

    public int getLearnt() {
        return learnt;
    }

    public int getRemain() {
        return remain;
    }

    public int getRemainMoney() {
        return remainMoney;
    }
}
