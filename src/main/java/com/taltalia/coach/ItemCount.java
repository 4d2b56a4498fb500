/*
 * Holds a food or sports item id with a count. Lists of these convert to and from JSON arrays of
 * objects with "fid" and "count" keys. Name, category, description, unit value and price come from
 * the Food that resolveInfo finds through SportsFoodDao and caches on the instance. Each getter
 * that takes a Context runs that lookup first.
 */
package com.taltalia.coach;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.network.food.Food;
import com.taltalia.network.food.SportsFoodDao;

/**
 * 表示某个食物或者运动项目以及它的数量
 */
public class ItemCount
{
    int fid;
    int count;
    /**
     * Stays null until a lookup returns a Food, then holds that Food for the life of the instance;
     * no method here changes fid, so the cached Food always matches it.
     */
    private Food cachedInfo;


    /**
     * 使用食物id和数量构造ItemCount
     */
    public ItemCount(int fid, int count)
    {
        this.fid = fid;
        this.count = count;
    }

    /**
     * Null or empty input gives an empty list, never null. An element that is not an object, or
     * lacks an integer fid or count, is logged and skipped, so [{"fid":3,"count":2},{"fid":4}]
     * yields one ItemCount.
     */
    public static ArrayList<ItemCount> fromJsonArray(JSONArray jsonArray)
    {
        ArrayList<ItemCount> result = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() == 0)
            return result;

        for (int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int fid = jsonObject.getInt("fid");
                int count = jsonObject.getInt("count");
                result.add(new ItemCount(fid, count));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(ArrayList<ItemCount> itemCounts)
    {
        JSONArray jsonArray = new JSONArray();
        for (ItemCount itemCount : itemCounts)
        {
            jsonArray.put(itemCount.toJson());
        }
        return jsonArray;
    }

    /**
     * The food lookup runs once per instance. If it returns null, nothing is cached, so the next
     * call queries again, and a food the local database lacks reads as an unnamed other food of 0
     * calories.
     */
    private Food resolveInfo(Context context)
    {
        // 首次使用时按fid查询并缓存
        if (cachedInfo == null)
        {
            cachedInfo = SportsFoodDao.getInstance().getFoodById(fid, context);
        }
        return cachedInfo != null ? cachedInfo : new Food(fid, "", 99, null, 0);
    }

    public String getName(Context context)
    {
        return resolveInfo(context).getName();
    }

    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("fid", fid);
            jsonObject.put("count", count);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // On a put failure this returns null rather than a half-filled object, and toJsonArray
            // passes that result to put unchanged.
            jsonObject = null;
        }
        return jsonObject;
    }

    public int getFid()
    {
        return fid;
    }

    public int getCategoryId(Context context)
    {
        return resolveInfo(context).getCategoryId();
    }

    public int getCount()
    {
        return count;
    }

    public String getDescription(Context context)
    {
        return resolveInfo(context).getDescription();
    }

    public int getUnitValue(Context context)
    {
        return resolveInfo(context).getUnitValue();
    }

    public int getPriceForCount(Context context)
    {
        // The only lookup here that uses count: the Food computes the price from it.
        return resolveInfo(context).getPriceForCount(count);
    }
}
