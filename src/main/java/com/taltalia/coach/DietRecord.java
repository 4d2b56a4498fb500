package com.taltalia.coach;

import java.util.ArrayList;

/**
 * One meal of one day: tid is the meal (1 breakfast, 2 lunch, 3 dinner, 4 snack), timestamp the
 * start of the day in milliseconds.
 */
public class DietRecord {
    private int uid;
    private int tid;
    private Long timestamp;
    private ArrayList<ItemCount> items;
    private ArrayList<DietPhoto> photos;

    /**
     * Starts with a new empty photo list, so records built this way never hold a null photos list.
     */
    public DietRecord(int uid, int tid, Long timestamp, ArrayList<ItemCount> items) {
        this(uid, tid, timestamp, items, new ArrayList<DietPhoto>());
    }

    public DietRecord(int uid, int tid, Long timestamp, ArrayList<ItemCount> items, ArrayList<DietPhoto> photos) {
        this.uid = uid;
        this.tid = tid;
        this.timestamp = timestamp;
        this.items = items;
        this.photos = photos;
    }

    public int getUid() {
        return uid;
    }

    public int getTid() {
        return tid;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this record.
     */
    public ArrayList<ItemCount> getItems() {
        return items;
    }

    public ArrayList<DietPhoto> getPhotos() {
        return photos;
    }
}
