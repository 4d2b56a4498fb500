/*
 * Shows the signed-in user's profile page inside a pager: avatar, nickname, membership level,
 * active card end date and gym name, plus a menu whose items open other screens. onCreateView
 * inflates the layout into the inherited container and wires up the menu. onResume then fills in
 * the user info, first from RunningDataCache's stored values and again when its asynchronous
 * refreshes call back. select and deselect switch the status bar color as the page is shown or
 * left. A result from the gym picker clears the cache, and an OK result from the about screen
 * sends the user to login and closes the host activity.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.Gym;
import com.taltalia.coach.MemberCard;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.User;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;

public class MyFragment extends PagerFragment {
    /**
     * Request codes compared in onActivityResult; the about screen is started with requestLogout
     * and the gym picker with requestSelectGym.
     */
    public static int requestLogout = 1;
    public static int requestSelectGym = 2;

    // User Info
    private CircularImageView userAvatar;
    /**
     * These views are looked up again on each loadUserInfo call and stay null until the first
     * onResume, so methods that set their text must not run before it.
     */
    private TextView nicknameText;
    private TextView membershipLevelText;
    private TextView gymNameText;
    private TextView memberEndDateText;

    /**
     * Menu rows, found and given their click listeners once in bindMenuItems.
     */
    private View myInfoItem;
    private View myGymItem;
    private View sportsShopItem;
    private View memberCardsItem;
    private View qrCodeItem;
    private View suggestionsItem;
    private View modifyPasswordItem;
    private View aboutItem;

    private View.OnClickListener myInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openUserProfile();
        }
    };


    /**
     * Falls back to the English name when the Chinese name is empty. A null Chinese name would
     * throw here.
     */
    private void showGymName(Gym gym) {
        String chineseName = gym.getName();
        if (chineseName.isEmpty()) {
            chineseName = gym.getNameEn();
        }
        gymNameText.setText(chineseName);
    }


    /**
     * Picks the card that is active at the current time. It shows the card's name, or the
     * not-member text, through updateMembership, then its end date or the timeout text. A null
     * result from findActiveCard is the no-active-card case.
     */
    private void showMemberEndDate(ArrayList<MemberCard> memberCards) {
        MemberCard card = MemberCardModule.findActiveCard(memberCards, AppUtils.getCurrentTimeMillis());
        updateMembership(card);
        if (card == null) {
            memberEndDateText.setText(R.string.member_timeout);
        } else {
            memberEndDateText.setText(AppUtils.formatDateCn(card.getEndTime()));
        }
    }

    private void setupMenu() {
        bindMenuItems();
    }

    /**
     * Window.setStatusBarColor exists only from API 21, and getActivity() is null while the
     * fragment is detached, so both are checked and the call otherwise does nothing. The argument
     * is a color resource id, resolved through AppUtils.getColor.
     */
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21 && getActivity() != null) {
            Window window = getActivity().getWindow();
            window.setStatusBarColor(AppUtils.getColor(color, getContext()));
        }
    }

    /**
     * Needs container to be inflated first, so it runs from onCreateView by way of setupMenu. Most
     * items open their screen with startActivity; the gym and about items use
     * startActivityForResult so that onActivityResult can react when they return.
     */
    private void bindMenuItems() {
        myInfoItem = container.findViewById(R.id.my_menu_my_info);
        myInfoItem.setOnClickListener(myInfoClickListener);

        myGymItem = container.findViewById(R.id.my_menu_my_gym);
        myGymItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectGymIntent = new Intent(MyFragment.this.getContext(), SelectGymActivity.class);
                selectGymIntent.putExtra("mine_gym", 2);
                // Started for a result so that onActivityResult can invalidate the cached data
                // when the picker returns.
                startActivityForResult(selectGymIntent, requestSelectGym);
            }
        });

        sportsShopItem = container.findViewById(R.id.my_menu_sports_shop);
        sportsShopItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFragment.this.getContext(), StoreActivity.class);
                startActivity(intent);
            }
        });

        memberCardsItem = container.findViewById(R.id.my_menu_my_member_cards);
        memberCardsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFragment.this.getContext(), MyMemberCardsActivity.class);
                startActivity(intent);
            }
        });


        qrCodeItem = container.findViewById(R.id.my_menu_my_qr_code);
        qrCodeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFragment.this.getContext(), MyQrCodeActivity.class);
                startActivity(intent);
            }
        });

        suggestionsItem = container.findViewById(R.id.my_menu_suggestions);
        suggestionsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFragment.this.getContext(), SuggestionActivity.class);
                startActivity(intent);
            }
        });

        modifyPasswordItem = container.findViewById(R.id.my_menu_modify_password);
        modifyPasswordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFragment.this.getContext(), ModifyPasswordActivity.class);
                startActivity(intent);
            }
        });

        aboutItem = container.findViewById(R.id.my_menu_my_about);
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFragment.this.getContext(), AboutActivity.class);
                // A RESULT_OK from the about screen is read in onActivityResult as the signal to
                // log out.
                startActivityForResult(intent, requestLogout);
            }
        });
    }

    /**
     * Runs on every resume, so data changed on another screen shows up when the user comes back to
     * this page.
     */
    private void loadUserInfo() {
        RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);

        // load user detail info
        final User user = cache.getUserInfo(getContext());
        ImageLoader imageLoader = ImageLoader.getInstance();
        userAvatar = (CircularImageView) container.findViewById(R.id.my_user_img);
        imageLoader.display(user.getImagePath(), user.getImg(), getContext(), userAvatar);
        nicknameText = (TextView) container.findViewById(R.id.my_user_nickname);
        nicknameText.setText(user.getNickname());

        membershipLevelText = (TextView) container.findViewById(R.id.my_membership_level);
        memberEndDateText = (TextView) container.findViewById(R.id.my_member_end_date);
        // Shows the cached cards at once, then refreshMemberCards redraws with the loaded list.
        // The catch keeps an error raised while updating the views inside the callback from
        // leaving it; the error is only logged.
        showMemberEndDate(cache.getMemberCards(getContext()));
        cache.refreshMemberCards(getActivity(), new RunningDataCache.MemberCardCallback() {
            @Override
            public void onLoaded(ArrayList<MemberCard> memberCards) {
                try {
                    showMemberEndDate(memberCards);
                } catch (Exception e) {
                    Log.d("[MY]", "switch before created done!");
                }
            }
        });

        gymNameText = (TextView) container.findViewById(R.id.my_gym_name);
        Gym gym = cache.getGymInfo(getContext());
        // The gym is fetched only when none is cached; a cached gym is shown without a refresh.
        if (gym == null) {
            cache.refreshGymInfo(getActivity(), new RunningDataCache.GymInfoCallback() {
                @Override
                public void onLoaded(Gym gym) {
                    try {
                        showGymName(gym);
                    } catch (Exception e) {
                        Log.d("[MY]", "switch before created done!");
                    }
                }
            });
        } else {
            showGymName(gym);
        }
    }

    private void openUserProfile() {
        Intent intent = new Intent(this.getContext(), UserProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Called when this page becomes the visible one; pairs with deselect, which sets the other
     * status bar color.
     */
    @Override
    public void select() {
        super.select();
        setStatusBarColor(R.color.black);
        Log.d("[MY]", "become selected");
    }


    /**
     * Public, but it writes to membershipLevelText, which is set only in loadUserInfo. A null card
     * shows the not-member text.
     */
    public void updateMembership(MemberCard memberCard) {
        if (memberCard != null) {
            membershipLevelText.setText(memberCard.getName());
        } else {
            membershipLevelText.setText(R.string.text_not_member);
        }
    }

    @Override
    public void deselect() {
        super.deselect();
        setStatusBarColor(R.color.background_for_transparent);
        Log.d("[MY]", "become unselected");
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Checked before the result code, so the cache is cleared however the gym picker closed,
        // including when it was canceled.
        if (reqCode == requestSelectGym) {
            RunningDataCache.invalidate();
            return;
        }
        if (resultCode != Activity.RESULT_OK) return;

        if (reqCode == MyFragment.requestLogout) {
            Log.d("[MY]", "close current main activity");
            Intent intent = new Intent();
            // Opens login first, then stops StepService and finishes the host activity so that it
            // leaves the back stack.
            intent.setClass(getContext(), LoginActivity.class);
            this.startActivity(intent);
            Log.i("[MY]", "[SERVICE] stopService");
            getActivity().stopService(new Intent(getContext(), StepService.class));
            getActivity().finish();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* inflates view from layout file */
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework attaches the returned view. The
        // view is stored in the inherited container field, which the bind and load methods search.
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_my, container, false);
        setupMenu();
        return this.container;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUserInfo();
        Log.d("[MY]", "on resume");
    }


}
