package com.taltalia.network.food;

/**
 * One row of the food or other_food table. Category is the food's kind (99 for other_food);
 * the unit is the description, and a food without one counts its calories per 100 g.
 */
public class Food {
    private int id;
    private String name;
    private int category;
    private String description;
    private int calories;

    public Food(int id, String name, int category, String description, int calories) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.description = description;
        this.calories = calories;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Same field as getCategory.
     */
    public int getCategoryId() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Same field as getDescription. It is null or empty for a food counted per 100 g.
     */
    public String getUnit() {
        return description;
    }

    public int getCalories() {
        return calories;
    }

    /**
     * Same field as getCalories: calories per unit, or per 100 g for a food without a unit.
     */
    public int getUnitValue() {
        return calories;
    }

    /** Calories of count units, or of count grams when the food has no unit. */
    public int getPriceForCount(int count) {
        if (description == null || description.isEmpty()) {
            // Count is in grams here. Multiplying before dividing keeps precision: 150 g at 53 per
            // 100 g gives 7950 / 100 = 79, truncated.
            return count * calories / 100;
        }
        return count * calories;
    }
}
