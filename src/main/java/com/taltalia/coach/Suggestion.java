package com.taltalia.coach;

/**
 * A value holder for one labelled progress figure. id and timestamp are stored but have no
 * getters.
 */
public class Suggestion {
    private String label = "";
    private int id = 0;
    private int total = 0;
    private int progress = 0;
    private Long timestamp = 0L;

    /**
     * The no-argument form leaves label "" and all numbers 0.
     */
    public Suggestion() {
    }

    public Suggestion(int id, int total, int progress, String label, Long timestamp) {
        this.id = id;
        this.progress = progress;
        this.label = label;
        this.timestamp = timestamp;
        this.total = total;
    }

    public String getLabel() {
        return label;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }

}
