package com.taltalia.coach;

/**
 * A member's suggestion: its text, the gym it is for and the member who sends it. id and
 * timestamp are stored but have no getters.
 */
public class Suggestion {
    private String content = "";
    private int id = 0;
    private int gymId = 0;
    private int senderId = 0;
    private Long timestamp = 0L;

    /**
     * The no-argument form leaves content "" and all numbers 0.
     */
    public Suggestion() {
    }

    /**
     * Argument order differs from field order, with gymId second. content is stored as given, so
     * it may be null here.
     */
    public Suggestion(int id, int gymId, int senderId, String content, Long timestamp) {
        this.id = id;
        this.senderId = senderId;
        this.content = content;
        this.timestamp = timestamp;
        this.gymId = gymId;
    }

    public String getContent() {
        return content;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getGymId() {
        return gymId;
    }

}
