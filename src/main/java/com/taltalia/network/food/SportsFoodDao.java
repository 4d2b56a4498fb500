/*
 * Reads sports, sport types and foods from the bundled database through the shared
 * FoodDatabaseHelper. Each method opens a readable database, turns each cursor row into a value
 * object by column position, and closes the database before returning. Foods come from two tables,
 * food and other_food. A lookup by id tries food first and falls back to other_food, whose rows
 * all get category 99. No method writes.
 */
package com.taltalia.network.food;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SportsFoodDao {

    private static SportsFoodDao instance;

    private SportsFoodDao() {

    }

    /**
     * Created lazily. The DAO has no fields, so every call reads its data fresh from the database.
     */
    public static SportsFoodDao getInstance() {
        if (instance == null)
            instance = new SportsFoodDao();
        return instance;
    }

    public ArrayList<Sport> getSportsByType(int type, Context context) {
        FoodDatabaseHelper databaseHelper = FoodDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Columns are read by position (id, name, type, description, calories), so SELECT *
        // depends on the table's column order.
        Cursor cursor = db.rawQuery("SELECT * FROM sports WHERE type=?;", new String[]{Integer.toString(type)});
        ArrayList<Sport> sportsByType = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            int t = cursor.getInt(2);
            String description = cursor.getString(3);
            int calories = cursor.getInt(4);
            Sport sport = new Sport(id, name, t, description, calories);
            sportsByType.add(sport);
        }
        cursor.close();
        // Closes the database the helper handed out; the next call's getReadableDatabase opens it
        // again.
        db.close();
        return sportsByType;
    }

    public ArrayList<SportType> getSportTypes(Context context) {
        FoodDatabaseHelper databaseHelper = FoodDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM sport_types;", null);
        ArrayList<SportType> sportTypes = new ArrayList<>();
        while (cursor.moveToNext()) {
            int typeId = cursor.getInt(0);
            String typeName = cursor.getString(1);
            SportType sportType = new SportType(typeId, typeName);
            sportTypes.add(sportType);
        }
        cursor.close();
        db.close();
        return sportTypes;
    }

    /**
     * Searches both food tables by substring. Entries from other_food get category 99 and keep their
     * description; entries from food have no description. Ids from the two tables can be the same.
     */
    public ArrayList<Food> searchFoods(String keyword, Context context) {
        FoodDatabaseHelper databaseHelper = FoodDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        ArrayList<Food> foods = new ArrayList<>();
        // The keyword is bound as a parameter but wrapped in %, so any % or _ inside it still acts
        // as a LIKE wildcard.
        Cursor cursor = db.rawQuery("SELECT * FROM food WHERE name LIKE ?;", new String[]{"%" + keyword + "%"});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            // food rows hold id, name, category and calories, so the description stays null.
            int category = cursor.getInt(2);
            int calories = cursor.getInt(3);
            Food food = new Food(id, name, category, null, calories);
            foods.add(food);
        }
        cursor.close();
        cursor = db.rawQuery("SELECT * FROM other_food WHERE name LIKE ?;", new String[]{"%" + keyword + "%"});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            // other_food keeps description in column 2, where food keeps category, so the column
            // positions differ between the two tables.
            String description = cursor.getString(2);
            int calories = cursor.getInt(3);
            // Every other_food entry is given category 99, since no category is read from that
            // table.
            Food food = new Food(id, name, 99, description, calories);
            foods.add(food);
        }
        cursor.close();
        db.close();
        return foods;
    }

    /**
     * Returns null when no row has this id; if several rows match, the last one wins.
     */
    public Sport getSportById(int id, Context context) {
        FoodDatabaseHelper databaseHelper = FoodDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM sports WHERE id=?;", new String[]{Integer.toString(id)});
        Sport sport = null;
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            int type = cursor.getInt(2);
            String description = cursor.getString(3);
            int calories = cursor.getInt(4);
            sport = new Sport(id, name, type, description, calories);
        }
        cursor.close();
        db.close();
        return sport;
    }

    public Food getFoodById(int id, Context context) {
        FoodDatabaseHelper databaseHelper = FoodDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM food WHERE id=?;", new String[]{Integer.toString(id)});
        Food food = null;
        // Only the first matching row is used.
        if (cursor.moveToNext()) {
            String name = cursor.getString(1);
            int category = cursor.getInt(2);
            int calories = cursor.getInt(3);
            food = new Food(id, name, category, null, calories);
        }
        cursor.close();
        // other_food is searched only when food has no such id, so an id present in both tables
        // resolves to the food row.
        if (food == null) {
            cursor = db.rawQuery("SELECT * FROM other_food WHERE id=?;", new String[]{Integer.toString(id)});
            if (cursor.moveToNext()) {
                String name = cursor.getString(1);
                String description = cursor.getString(2);
                int calories = cursor.getInt(3);
                food = new Food(id, name, 99, description, calories);
            }
            cursor.close();
        }
        db.close();
        return food;
    }

}
