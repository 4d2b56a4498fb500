/*
 * Checks the local data layer under Robolectric. It covers the food database that
 * FoodDatabaseHelper installs from assets and SportsFoodDao queries, how DayDataCenter merges diet
 * records, and how MemberCardModule picks the active card from cards shaped like server JSON. Each
 * test calls TestHost.reset() first.
 */
package com.taltalia.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.taltalia.network.food.Food;
import com.taltalia.network.food.FoodDatabaseHelper;
import com.taltalia.network.food.SportsFoodDao;
import com.taltalia.testing.TestHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local stores and the rules the repositories rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void foodDatabaseIsCopiedFromAssetsAndCountsByGramOrUnit() {
        // The path is set before prepareDatabase, which installs the asset copy; installedVersion
        // then reads 6.
        FoodDatabaseHelper.setDatabasePath(context);
        FoodDatabaseHelper.prepareDatabase(context);
        assertEquals(6, FoodDatabaseHelper.installedVersion);

        ArrayList<Food> apples = SportsFoodDao.getInstance().searchFoods("苹果", context);
        assertEquals(2, apples.size());
        Food perGram = apples.get(0), perUnit = apples.get(1);
        assertNull(perGram.getUnit());
        // The first apple row has no unit, so it counts by gram per 100: 53 * 150 / 100 = 79 with
        // integer division.
        assertEquals(53 * 150 / 100, perGram.getPriceForCount(150));
        assertEquals(99, perUnit.getCategory());
        // The unit row, category 99, counts per piece: 2 pieces at 100 give 200.
        assertEquals(2 * 100, perUnit.getPriceForCount(2));
        assertEquals("跑步", SportsFoodDao.getInstance().getSportById(10001, context).getSportName());
    }

    @Test
    public void dietRecordKeepsOneCountPerFood() {
        DayDataCenter store = DayDataCenter.getInstance();
        long day = 1_700_000_000_000L;
        store.saveDietRecord(new DietRecord(1, 2, day, new ArrayList<>(Arrays.asList(new ItemCount(14, 150)))), context);
        // The second save under the same key (1, 2, day) sets food 14 to 200 instead of adding to
        // the earlier 150, and adds food 1 beside it.
        store.saveDietRecord(new DietRecord(1, 2, day, new ArrayList<>(Arrays.asList(new ItemCount(14, 200), new ItemCount(1, 100)))), context);

        ArrayList<ItemCount> items = store.loadDietRecord(1, 2, day, context).getItems();
        assertEquals(2, items.size());
        for (ItemCount item : items) {
            assertEquals(item.getFid() == 14 ? 200 : 100, item.getCount());
        }
        // Only the second key part changes here, so a key that was never saved gives null.
        assertNull(store.loadDietRecord(1, 3, day, context));
    }

    /** A card as the server sends it; its cost may be null. */
    private static MemberCard card(int id, int type, int total, int learnt, long end, int canceled) throws Exception {
        // remain is derived as total - learnt, so card 1 (10 of 10 learnt) has none left.
        return new MemberCard(new JSONObject().put("id", id).put("gid", 1).put("uid", 1).put("type", type)
                .put("total", total).put("learnt", learnt).put("remain", total - learnt).put("cost", JSONObject.NULL)
                .put("start_time", 0).put("end_time", end).put("is_canceled", canceled).put("name", "c" + id));
    }

    @Test
    public void activeCardIsTheUsableOneEndingLast() throws Exception {
        long now = 1_000_000L;
        ArrayList<MemberCard> cards = new ArrayList<>(Arrays.asList(
                card(1, 1, 10, 10, 3_000_000, 0),  // no lessons left
                card(2, 0, 0, 0, 4_000_000, 1),    // cancelled
                card(3, 5, 0, 0, 500_000, 0),      // expired
                card(4, 3, 10, 2, 1_500_000, 0),
                card(5, 0, 0, 0, 2_000_000, 0)));
        // Card end times run on a scale 1000 times coarser than the argument. At now * 1000, card
        // 3 (500_000) has ended while cards 4 and 5 still run, and card 5 ends last.
        assertEquals(5, MemberCardModule.findActiveCard(cards, now * 1000).getId());
        // Each of the first three cards is unusable, so no card is active.
        assertNull(MemberCardModule.findActiveCard(new ArrayList<>(cards.subList(0, 3)), now * 1000));
    }
}
