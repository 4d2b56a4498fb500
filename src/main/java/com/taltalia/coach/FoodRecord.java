/*
 * Holds one user's food entry (user id, timestamp and food id) and resolves the full food from the
 * sports food DAO the first time it is asked for.
 */
package com.taltalia.coach;

import android.content.Context;

import com.taltalia.network.food.Food;
import com.taltalia.network.food.SportsFoodDao;

public class FoodRecord {
    private int userId;
    private int foodId;
    private long timestamp;
    private Food food;

    public FoodRecord(int userId, long timestamp, int foodId) {
        this.userId = userId;
        this.timestamp = timestamp;
        this.foodId = foodId;
    }

    public int getUserId() {
        return userId;
    }

    public Food getFood(Context context) {
        // The food is looked up once and then cached. If no food matches, the field stays null, so
        // the lookup runs again on the next call.
        if (food == null) {
            food = SportsFoodDao.getInstance().getFoodById(this.foodId, context);
        }
        return food;
    }

    public int getFoodId() {
        return foodId;
    }

    public long getTimestamp() { return this.timestamp; }
}
