/*
 * Keeps a user's member cards for a gym in step between the server and the local member_cards
 * table. fetchMemberCards posts to the server, upserts the parsed cards into the table and then
 * hands them to the callback, while a 409 reply deletes the cached rows instead. fetchCards reads
 * only the table for the current user and gym, and findActiveCard picks one card from such a list.
 * fetchCoachPrices shares the parsing and error mapping but stores nothing. The table holds times
 * in seconds and MemberCard holds milliseconds, so reads multiply by 1000 and writes divide.
 */
package com.taltalia.coach;

import cz.msebera.android.httpclient.Header;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberCardModule {
    private static MemberCardModule instance = new MemberCardModule();

    private MemberCardModule() {
    }

    // Picks the usable card with the latest end time.
    public static MemberCard findActiveCard(ArrayList<MemberCard> memberCardArrayList, long now) {
        long expiredAt = 0;
        MemberCard candidateCard = null;
        if (memberCardArrayList != null && memberCardArrayList.size() > 0) {
            for (MemberCard card : memberCardArrayList) {
                if (!card.isUsable(now))
                    continue;
                if (card.getEndTime() > expiredAt) {
                    expiredAt = card.getEndTime();
                    candidateCard = card;
                }
            }
        }
        return candidateCard;
    }

    public static MemberCardModule getInstance() {
        return instance;
    }

    /**
     * Reads by column position, so it depends on the table's column order: index 0 is the id, and
     * 3 to 12 hold total, remain, type id, canceled flag, four times, type name and type. Indices
     * 1 and 2 are not read; gym and user ids come from the arguments.
     */
    private ArrayList<MemberCard> loadFromDb(int userId, int gymId, Context context) {
        Log.d("DayMemberCardModule:", "load member card from db");
        ArrayList<MemberCard> memberCards = new ArrayList<>();
        // This method opens and closes its own readable handle, while saveToDb and removeFromDb
        // pair getDatabase with closeDatabase on the helper.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM member_cards WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(userId), Integer.toString(gymId)});
        while (c.moveToNext()) {
            int id = c.getInt(0);
            int total = c.getInt(3);
            int remain = c.getInt(4);
            int member_card_type_id = c.getInt(5);
            boolean is_canceled = c.getInt(6) > 0 ? true : false;
            // Stored seconds become milliseconds: 90 becomes 90000.
            long start_time = (long) c.getLong(7) * 1000;
            long end_time = (long) c.getLong(8) * 1000;
            long timestamp = (long) c.getLong(9) * 1000;
            long last_modify = (long) c.getLong(10) * 1000;
            String card_type_name = c.getString(11);
            int type = c.getInt(12);
            MemberCard memberCard = new MemberCard(id, gymId, userId, start_time,
                    end_time, total, remain, member_card_type_id, is_canceled, timestamp, last_modify,
                    card_type_name, type);
            memberCards.add(memberCard);
        }
        c.close();
        db.close();
        return memberCards;
    }

    /**
     * Each element becomes a card on its own; the MemberCard constructor absorbs field errors
     * itself, so a card with a bad field is kept with default values rather than dropped.
     */
    private ArrayList<MemberCard> parseList(JSONArray data) {
        ArrayList<MemberCard> memberCards = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                MemberCard memberCard = new MemberCard((JSONObject) data.get(i));
                memberCards.add(memberCard);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return memberCards;
    }

    /**
     * Upserts by the composite key of id, gid and uid: a matching row is updated in place,
     * otherwise a new row is inserted. Rows for cards missing from the list stay in the table, and
     * learnt and cost are not stored, so cards reloaded from here have them at 0.
     */
    private void saveToDb(ArrayList<MemberCard> memberCards, Context context) {
        Log.d("DayMemberCardModule:", "save member card to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);

        for (MemberCard card : memberCards) {
            Cursor c = db.rawQuery("SELECT * FROM member_cards WHERE id=? AND gid=? AND uid=?;",
                    new String[]{Integer.toString(card.getId()),
                            Integer.toString(card.getGymId()),
                            Integer.toString(card.getUserId())});
            if (c.moveToNext()) {
                db.execSQL("UPDATE member_cards SET total=?, remain=?, member_card_type_id=?, is_canceled=?, start_time=?, end_time=?, timestamp=?, last_modify=?, card_type_name=?, card_type=? " +
                        "WHERE id=? AND gid=? AND uid=?;", new String[]{Integer.toString(card.getTotal()),
                        Integer.toString(card.getRemain()), Integer.toString(card.getMemberCardTypeId()),
                        Integer.toString(card.isCanceled() ? 1 : 0), Long.toString(card.getStartTime() / 1000),
                        Long.toString(card.getEndTime() / 1000), Long.toString(card.getTimestamp() / 1000), Long.toString(card.getLastModify() / 1000),
                        card.getName(), Integer.toString(card.getType()),
                        Integer.toString(card.getId()), Integer.toString(card.getGymId()), Integer.toString(card.getUserId())});
            } else {
                ContentValues values = new ContentValues();

                values.put("id", card.getId());
                values.put("gid", card.getGymId());
                values.put("uid", card.getUserId());
                values.put("total", card.getTotal());
                values.put("remain", card.getRemain());
                values.put("member_card_type_id", card.getMemberCardTypeId());
                values.put("is_canceled", card.isCanceled() ? 1 : 0);
                // Same seconds conversion as the update branch; integer division truncates, so
                // 5999 ms is stored as 5.
                values.put("start_time", card.getStartTime() / 1000);
                values.put("end_time", card.getEndTime() / 1000);
                values.put("timestamp", card.getTimestamp() / 1000);
                values.put("last_modify", card.getLastModify() / 1000);
                values.put("card_type_name", card.getName());
                values.put("card_type", card.getType());
                db.insert("member_cards", null, values);
            }
            c.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Deletes every cached card of that user at that gym; fetchMemberCards calls it when the
     * server answers 409.
     */
    private void removeFromDb(int userId, int gymId, Context context) {
        Log.d("DayMemberCardModule:", "remove member card from db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM member_cards WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(userId),
                        Integer.toString(gymId)});
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Local read only, with no request; gives an empty list when nothing is cached for the current
     * user and gym.
     */
    public ArrayList<MemberCard> fetchCards(Context context) {
        int userId = DayDataCenter.getInstance().getCurrentUid(context);
        int gymId = GymRepository.getInstance().getCurrentGymId(context);
        ArrayList<MemberCard> memberCards = loadFromDb(userId, gymId, context);
        return memberCards;
    }

    public void fetchCoachPrices(int coachId, int gymId, Long endTime, Context context, final PlanListCallback planListCallback) {
        Log.d("DayMemberCardModule:", "Get Coach: "+coachId+" Prices for MemberCards:  " + gymId);
        String serverPath = "/coachTimes/getCoachPricesWithTime";
        String url = ApiClient.baseUrl + serverPath;
        RequestParams params = new RequestParams();
        params.put("cid", coachId);
        params.put("gid", gymId);
        // end_time is sent in seconds as an int: 90000 ms becomes 90.
        params.put("end_time",(int)(endTime/1000));
        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                try {
                    JSONObject resp = new JSONObject(body);
                    // The body must hold result.data as an array; if either key is missing,
                    // getJSONObject or getJSONArray throws and the catch reports DAY_DATA_FAIL.
                    JSONArray data = resp.getJSONObject("result").getJSONArray("data");
                    if (data != null) {
                        ArrayList<MemberCard> memberCards = parseList(data);
                        planListCallback.onPlanList(memberCards);
                    } else
                        planListCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                } catch (JSONException e) {
                    e.printStackTrace();
                    planListCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable error) {
                ResultCode resultCode = ResultCode.DAY_DATA_FAIL;
                // 409 maps to no member card, 414 to an expired usable card existing, 400 to bad
                // format, 401 to not logged in and 500 to general failure; any other status counts
                // as a network access failure.
                switch (status) {
                    case 409:
                        resultCode = ResultCode.DAY_DATA_NO_MEMBER_CARD;
                        break;
                    case 414:
                        resultCode = ResultCode.DAY_DATA_EXPIRED_USABLE_CARD_EXIST;
                        break;
                    case 400:
                        resultCode = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        resultCode = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        resultCode = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        resultCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                planListCallback.onError(ResultStatus.of(resultCode));
            }
        });
    }

    public void fetchMemberCards(int gymId, Context context, final PlanListCallback planListCallback) {
        Log.d("DayMemberCardModule:", "Get MemberCardInfo for Gym:  " + gymId);
        String serverPath = "/memberCards/getAll";
        String url = ApiClient.baseUrl + serverPath;
        RequestParams params = new RequestParams();
        params.put("gid", gymId);
        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                try {
                    JSONObject resp = new JSONObject(body);
                    JSONArray data = resp.getJSONObject("result").getJSONArray("data");
                    if (data != null) {
                        ArrayList<MemberCard> memberCards = parseList(data);
                        // Saving comes before the callback, so the table already holds the new
                        // cards when the callback runs and a later fetchCards sees them.
                        saveToDb(memberCards, context);
                        planListCallback.onPlanList(memberCards);
                    } else
                        planListCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                } catch (JSONException e) {
                    e.printStackTrace();
                    planListCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable error) {
                ResultCode resultCode = ResultCode.DAY_DATA_FAIL;
                switch (status) {
                    case 409:
                        resultCode = ResultCode.DAY_DATA_NO_MEMBER_CARD;
                        // Clears the cache of the current user and gym looked up here; this local
                        // gymId shadows the method's gymId argument.
                        int userId = DayDataCenter.getInstance().getCurrentUid(context);
                        int gymId = GymRepository.getInstance().getCurrentGymId(context);
                        removeFromDb(userId, gymId, context);
                        break;
                    case 400:
                        resultCode = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        resultCode = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        resultCode = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        resultCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                planListCallback.onError(ResultStatus.of(resultCode));
            }
        });
    }
}
