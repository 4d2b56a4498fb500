/*
 * Lists the user's member cards, showing the cached list first and then replacing it with a
 * refreshed one from RunningDataCache. loadCards runs on every onResume, so returning to the
 * screen refreshes the list. CardAdapter reads the activity's cards field directly, so replacing
 * that field and calling refreshAdapter is all an update needs. Each row shows the card's name, a
 * remaining count or money balance chosen by card type, its date range, and an active or expired
 * look.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.coach.MemberCard;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

public class MyMemberCardsActivity extends CommonActionBarActivity {

    private ArrayList<MemberCard> cards;
    private ListView cardList;
    private CardAdapter adapter;

    /**
     * The first call creates the adapter and attaches it to the list; later calls only tell the
     * existing adapter that cards has changed.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new CardAdapter();
            cardList.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadCards() {
        RunningDataCache cache = RunningDataCache.getInstance(this,null);
        // The cached list is shown at once, before the refresh below answers.
        cards = cache.getMemberCards(this);
        refreshAdapter();
        // When the refresh answers, the new list replaces the field and the rows are redrawn.
        cache.refreshMemberCards(this, new RunningDataCache.MemberCardCallback() {
            @Override
            public void onLoaded(ArrayList<MemberCard> memberCards) {
                cards = memberCards;
                refreshAdapter();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_member_cards);
        setTitle(R.string.my_member_cards);

        cardList = (ListView) findViewById(R.id.member_cards_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCards();
    }

    /**
     * Rows are built straight from the outer cards list by position; getItem and getItemId are not
     * used for rendering.
     */
    private class CardAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Before the first load cards may be null, which shows an empty list.
            if (cards == null) {
                return 0;
            }
            return cards.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // A recycled row keeps its old text and background, so every field, the background
                // and the expired tag are set again below.
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.member_cards_list_element, viewGroup, false);
            }

            TextView cardName = (TextView) view.findViewById(R.id.member_card_name);
            TextView remainTitle = (TextView) view.findViewById(R.id.member_card_remain_label);
            TextView remainValue = (TextView) view.findViewById(R.id.member_card_remain);
            TextView expired = (TextView) view.findViewById(R.id.member_card_invalid_tag);
            TextView dateRange = (TextView) view.findViewById(R.id.member_card_expire);

            MemberCard card = cards.get(i);
            cardName.setText(card.getName());
            // 类型 0、1、3、5 显示剩余次数，其余类型显示余额。
            String remainStr = "";
            switch (card.getType()) {
                case 0:
                case 1:
                case 3:
                case 5:
                    remainTitle.setText(R.string.member_card_remain_counter);
                    remainStr = Integer.toString(card.getRemain());
                    break;
                case 2:
                case 4:
                default:
                    remainTitle.setText(R.string.member_card_remain_money);
                    // The remain value is taken as hundredths: 12345 is shown as "123.45元".
                    remainStr = String.format("%.02f元", card.getRemain() / 100.0);
                    break;
            }
            remainValue.setText(remainStr);
            dateRange.setText(String.format("%s - %s", AppUtils.formatDateDot(card.getStartTime()), AppUtils.formatDateDot(card.getEndTime())));
            // Both branches set the background and the tag visibility, so a recycled row never
            // keeps the other state.
            if (card.isUsable(AppUtils.getCurrentTimeMillis())) {
                view.setBackgroundResource(R.drawable.radius_4dp_member_card_bg);
                expired.setVisibility(View.GONE);
            }
            else {
                view.setBackgroundResource(R.drawable.radius_4dp_member_card_bg_inactive);
                expired.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
}
