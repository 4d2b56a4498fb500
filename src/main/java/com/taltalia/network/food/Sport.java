/*
 * Holds one row of the sports table as read by SportsFoodDao. The constructor takes id, name,
 * type, description and calories in the table's column order, and the values are exposed only
 * through getters.
 */
package com.taltalia.network.food;

public class Sport {
    private int sportId;
    private int calories;
    private String sportName;
    private String description;
    /**
     * This is the value that getSportsByType filters on.
     */
    private int sportType;

    public Sport(int sportId, String sportName, int sportType, String description, int calories) {
        this.sportId = sportId;
        this.sportName = sportName;
        this.sportType = sportType;
        this.description = description;
        this.calories = calories;
    }

    public int getSportId() {
        return sportId;
    }

    public String getSportName() {
        return sportName;
    }

    public String getDescription() {
        return description;
    }

    public int getSportType() {
        return sportType;
    }

    public int getCalories() {
        return calories;
    }
}
