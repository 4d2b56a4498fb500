/*
 * Reads a user's food history from the day data center and sorts it newest first. New records are
 * handed straight to the day data center for saving. The single eagerly created instance holds no
 * state of its own, so every call reads the stored history afresh.
 */
package com.taltalia.coach;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FoodRecordRepository {

    private static FoodRecordRepository instance = new FoodRecordRepository();

    private FoodRecordRepository() {

    }

    public static FoodRecordRepository getInstance() {
        return instance;
    }

    public ArrayList<FoodRecord> getFoodRecords(int userId, Context context) {
        ArrayList<FoodRecord> items = DayDataCenter.getInstance().loadHistoryFoodItems(userId, context);
        Collections.sort(items, new Comparator<FoodRecord>() {
            @Override
            public int compare(FoodRecord fr1, FoodRecord fr2) {
                // Sorts in descending order by whole seconds. Timestamps 5999 and 5000 both become
                // 5, so they compare equal, and the stable sort keeps them in load order.
                return (int)(fr2.getTimestamp() / 1000L - fr1.getTimestamp() / 1000L);
            }
        });
        return items;
    }

    public void saveFoodRecord(FoodRecord foodRecord, Context context) {
        DayDataCenter.getInstance().saveHistoryFoodItem(foodRecord, context);
    }

}
