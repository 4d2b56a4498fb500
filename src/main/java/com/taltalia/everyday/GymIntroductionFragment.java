/*
 * Shows one gym's details: header image, names, description, opening hours, phone, address, an
 * optional video button, a grid of room photos that can be enlarged, and a trial-booking button.
 * On each resume, gym, trial and room data are drawn from RunningDataCache right away and drawn
 * again when the cache's refresh callbacks return. onCreateView must run first, because it
 * inflates rootView and builds scrollView, photoGrid, adapter and the enlarge overlay that the
 * resume path uses. The overlay state is shared: a grid tap stores the tapped photo's transform in
 * selectedPhotoInfo, and both a tap on the enlarged photo and a key press read it to animate back.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.TryRecord;
import com.taltalia.coach.User;
import com.taltalia.coach.Gym;
import com.taltalia.coach.GymRoom;
import com.taltalia.everyday.components.ConfirmLessonTimeDialog;
import com.taltalia.everyday.imageview_magnify.ImageTransformState;
import com.taltalia.everyday.imageview_magnify.PhotoView;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.util.PermissionChecker;

import java.util.ArrayList;

public class GymIntroductionFragment extends Fragment {

    /**
     * Both fades are shared by the enlarge overlay; their 2000 ms duration and the listener that
     * hides the background when fadeOut ends are set in setupPhotoMagnify.
     */
    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    private ViewGroup rootView;
    private ImageView headImage;
    private TextView titleEn;
    private TextView titleCh;
    private TextView contentText;
    private TextView openInfoText;
    private TextView contactText;
    private TextView addressText;
    private ScrollView scrollView;
    private GridView photoGrid;
    //Adapter for the room photo grid:
    private RoomPhotoAdapter adapter;
    //The room list of the gym.
    private ArrayList<GymRoom> rooms;

    //Assist to manage the try
    private Button tryButton;
    /**
     * Latest trial record. It starts from the cache and is replaced when the refresh returns; null
     * is treated by updateTryButton as no booking.
     */
    private TryRecord tryBooking;

    /**
     * Takes the cached trial record at once, then asks the cache to refresh it. The callback
     * stores the new record and redraws the button through updateTryButton, which relies on
     * tryButton having been looked up in setupTryButton.
     */
    private void loadTryBooking() {
        RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        tryBooking = cache.getTryInfo(getContext());
        cache.refreshTryInfo(getContext(), new RunningDataCache.TryInfoCallback() {
            @Override
            public void onLoaded(TryRecord t) {
                tryBooking = t;
                updateTryButton();
            }
        });
    }

    /**
     * When both names are non-empty, the Chinese name goes to titleCh and the English name to
     * titleEn. Otherwise whichever single name exists is put into titleCh and titleEn is hidden;
     * if neither exists, titleCh keeps its previous text.
     */
    private void showGymInfo(final Gym g) {

        if (g.getName() != null && !g.getName().isEmpty()
                && g.getNameEn() != null && !g.getNameEn().isEmpty()) {
            //Both Ch and En Names are available
            titleCh.setText(g.getName());
            titleEn.setText(g.getNameEn());
        } else {
            if (g.getName() != null && !g.getName().isEmpty()) {
                //Only Ch is available
                titleCh.setText(g.getName());
            }
            if (g.getNameEn() != null && !g.getNameEn().isEmpty()) {
                //Only En is available
                titleCh.setText(g.getNameEn());
            }
            titleEn.setVisibility(View.GONE);
        }

        contentText.setText(g.getInfo());
        // Opening and closing times pass through AppUtils.formatTime before being placed into the
        // localized format string.
        openInfoText.setText(String.format(getString(R.string.gym_open_info),
                AppUtils.formatTime(g.getOpenTime()),
                AppUtils.formatTime(g.getCloseTime())));
        contactText.setText(String.format(getString(R.string.gym_contact_info), g.getTel()));
        addressText.setText(String.format(getString(R.string.gym_address_info), g.getLocation()));

        //Set up the video play button
        ImageButton playButton = rootView.findViewById(R.id.gym_video_play_button);
        final String videoUrl = g.getVideo();
        // A URL that is empty or only whitespace hides the play button, so a click listener is
        // attached only when there is a link to open.
        if (videoUrl.trim().isEmpty()) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Open Video Link:
                    openVideo(videoUrl);
                }
            });
        }
    }

    /**
     * Saves the scroll offsets, reloads the room list from the cache, and notifies the grid.
     * Restoring the offsets is posted so that it runs after the layout pass the data change
     * triggers; otherwise a resized grid could leave the page at a different position. Any
     * exception, for example views not yet ready, is logged and ignored.
     */
    private final void refreshRooms(RunningDataCache cache) {
        try {
            // An array holds the offsets because the anonymous Runnable can only capture final
            // locals.
            final int[] position = new int[]{scrollView.getScrollX(), scrollView.getScrollY()};
            rooms = cache.getRooms(getContext());
            adapter.notifyDataSetChanged();
            scrollView.post(new Runnable() {
                public void run() {
                    // Restore the scroll position after the grid refresh
                    scrollView.scrollTo(position[0], position[1]);
                }
            });
        } catch (Exception e) {
            Log.d("GYM_INTRO", "switch before ui update");
        }
    }

    /**
     * The player activity gets the URL under the "VideoPath" extra.
     */
    private void openVideo(String url) {
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
        intent.putExtra("VideoPath", url);
        startActivity(intent);
    }

    /**
     * The button appears only when MemberCardModule.findActiveCard returns null for the member's
     * cached cards at the current time. A click checks the cached user: an empty image or an ID
     * card that PermissionChecker rejects opens a dialog leading to UserProfileActivity; otherwise
     * the reservation screen opens.
     */
    private void setupTryButton() {
        tryButton = rootView.findViewById(R.id.gym_try_button);
        if (tryButton != null) {
            final RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
            if (MemberCardModule.findActiveCard(cache.getMemberCards(getContext()),
                    AppUtils.getCurrentTimeMillis()) == null) {
                tryButton.setVisibility(View.VISIBLE);
                updateTryButton();
                tryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User user = cache.getUserInfo(getContext());
                        if (user.getImg().isEmpty() || !new PermissionChecker().check(user.getIdCard())) {
                            final ConfirmLessonTimeDialog dialog = new ConfirmLessonTimeDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                dialog.create();
                            }
                            dialog.show();
                            dialog.setLessonTimeText(R.string.text_must_be_download_photo);
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);
                            dialog.getLessonTimeText().setTextSize(20);
                            dialog.getLessonTimeText().setMaxEms(12);

                            // The dialog's confirm text is relabelled, and its handler opens the
                            // profile screen after dismissing; cancel only dismisses.
                            dialog.getConfirmText().setText(R.string.go_to_setting);

                            dialog.getConfirmText().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    startActivity(new Intent(getActivity(), UserProfileActivity.class));
                                }
                            });
                            dialog.getCancelText().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                        } else {
                            openConfirmReserve();
                        }
                    }
                });
            } else {
                tryButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button is enabled with the booking label when there is no record or the record's cid is
     * nonzero. When cid is 0, the button is disabled and shows "already experienced" if isTried is
     * true, or "already booked" if not. For example, cid 0 with isTried false gives a disabled
     * button reading "already booked".
     */
    private void updateTryButton() {
        if (tryBooking == null || tryBooking.getCid() != 0) {
            tryButton.setEnabled(true);
            tryButton.setText(R.string.text_try_book_gym);
        } else {
            tryButton.setEnabled(false);
            if (tryBooking.isTried()) {
                tryButton.setText(R.string.text_try_already_experience);
            } else {
                tryButton.setText(R.string.text_try_already_book);
            }
        }
    }

    /**
     * Passes the current trial record, which may be null, under "confirm_try" with target 1 and
     * request code 1. onActivityResult only forwards to super, so the result is not read here.
     */
    private void openConfirmReserve() {
        Intent intent = new Intent(getContext(), ConfirmReserveActivity.class);
        intent.putExtra("confirm_try", tryBooking);
        intent.putExtra("confirm_target", 1);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Setup Photo Magnify Control:
    private View magnifyParent;
    private View magnifyBackground;
    private PhotoView photoView;
    private ImageTransformState selectedPhotoInfo;

    /**
     * Sets up the enlarge overlay. A grid tap loads the room's image into the shared photoView,
     * fades in the background, and animates from the thumbnail's recorded transform. A tap on the
     * enlarged photo fades the background out (it is made INVISIBLE when the fade ends) and
     * animates back, hiding the whole overlay when that animation completes.
     */
    private void setupPhotoMagnify() {
        fadeInAnimation.setDuration(2000);
        fadeOutAnimation.setDuration(2000);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                magnifyBackground.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        magnifyParent = rootView.findViewById(R.id.parent);
        magnifyBackground = rootView.findViewById(R.id.bg);

        photoView = rootView.findViewById(R.id.img);
        photoView.setScaleType(ImageView.ScaleType.FIT_START);

        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because RoomPhotoAdapter.getView always returns a PhotoView.
                PhotoView selectedPhoto = (PhotoView) view;
                selectedPhotoInfo = selectedPhoto.getInfo();
                ImageLoader loader = ImageLoader.getInstance();
                GymRoom room = (GymRoom) adapter.getItem(position);
                loader.displayDefault(room.getImgPath(),
                        room.getImg(), getContext(), photoView);
                magnifyBackground.startAnimation(fadeInAnimation);
                magnifyBackground.setVisibility(View.VISIBLE);
                magnifyParent.setVisibility(View.VISIBLE);
                photoView.animateFrom(selectedPhotoInfo);
            }
        });

        // Zoom is enabled only on the overlay photo; grid thumbnails call disableZoom.
        photoView.enableZoom();

        //handle exiting the magnify status
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                magnifyBackground.startAnimation(fadeOutAnimation);
                photoView.animateTo(selectedPhotoInfo, new Runnable() {
                    @Override
                    public void run() {
                        magnifyParent.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void loadGymDetails() {
        // Views are looked up again each time, since this runs from every onResume.
        headImage = rootView.findViewById(R.id.gym_head_image);
        titleEn = rootView.findViewById(R.id.gym_introduction_title_en);
        titleCh = rootView.findViewById(R.id.gym_introduction_title_ch);
        contentText = rootView.findViewById(R.id.gym_introduction_content);
        openInfoText = rootView.findViewById(R.id.gym_introduction_open_info);
        contactText = rootView.findViewById(R.id.gym_introduction_contact);
        addressText = rootView.findViewById(R.id.gym_introduction_address);

        // Cached gym data is drawn immediately and drawn again when the refresh returns, with a
        // null result ignored both times, and a result after a switch away too.
        final RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        final ImageLoader loader = ImageLoader.getInstance();
        Gym gym = cache.getGymInfo(getContext());
        if (gym != null) {
            loader.displayDefault(gym.getImgPath(),
                    gym.getImg(), getContext(), headImage);
            showGymInfo(gym);
        }
        cache.refreshGymInfo(getActivity(), new RunningDataCache.GymInfoCallback() {
            @Override
            public void onLoaded(Gym gym) {
                if (gym != null && isAdded()) {
                    showGymInfo(gym);
                    loader.displayDefault(gym.getImgPath(),
                            gym.getImg(), getContext(), headImage);
                }
            }
        });
    }

    /**
     * Draws the rooms already in the cache, then asks for a refresh. The callback ignores its list
     * argument and re-reads the cache through refreshRooms. A failure while registering is logged
     * and ignored.
     */
    private final void observeRooms() {
        final RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        refreshRooms(cache);
        try {
            cache.refreshRooms(getActivity(), new RunningDataCache.RoomListCallback() {
                @Override
                public void onLoaded(ArrayList<GymRoom> rooms) {
                    refreshRooms(cache);
                }
            });
        } catch (Exception e) {
            Log.d("GYM_INTRO", "switch before view created");
        }

    }

    /**
     * Scrolls to the top, attaches the room adapter, and wires the overlay once per view. The data
     * loading is left to onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_gym_introduction, container, false);

        scrollView = rootView.findViewById(R.id.sv_introduction_content);
        photoGrid = rootView.findViewById(R.id.gym_introduction_room_photo_table);
        scrollView.smoothScrollTo(0, 0);

        adapter = new RoomPhotoAdapter();
        photoGrid.setAdapter(adapter);
        setupPhotoMagnify();
        return rootView;
    }

    /**
     * Order matters: scroll to the top, then gym details, the trial record, rooms, and finally the
     * try button. The root view is made focusable and focused so it receives key events.
     */
    @Override
    public void onResume() {
        super.onResume();
        scrollView.smoothScrollTo(0, 0);
        loadGymDetails();
        loadTryBooking();
        observeRooms();
        //Setup Try Booking Button
        setupTryButton();

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While the overlay is visible, any key event closes it with the same animation as
                // a tap and is consumed. Otherwise false is returned so the key, such as back, is
                // handled normally.
                if (magnifyParent.getVisibility() == View.VISIBLE) {
                    magnifyBackground.startAnimation(fadeOutAnimation);
                    photoView.animateTo(selectedPhotoInfo, new Runnable() {
                        @Override
                        public void run() {
                            magnifyParent.setVisibility(View.GONE);
                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reads the outer rooms field on every call, so refreshRooms only has to replace that field
     * and notify. A null list gives a count of 0.
     */
    private class RoomPhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (rooms == null) {
                return 0;
            } else {
                return rooms.size();
            }
        }

        @Override
        public Object getItem(int i) {
            return rooms.get(i);
        }

        @Override
        public long getItemId(int i) {
            return rooms.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view is never reused; each cell is a new PhotoView sized 165 x 130 dp
            // converted with the screen density. At density 2.0 that is 330 x 260 px.
            PhotoView photo = new PhotoView(getContext());
            photo.setLayoutParams(new AbsListView.LayoutParams(
                    (int) (165 * getResources().getDisplayMetrics().density),
                    (int) (130 * getResources().getDisplayMetrics().density)
            ));
            photo.setImageResource(R.mipmap.iv_not_loading_image);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.disableZoom();

            ImageLoader loader = ImageLoader.getInstance();
            GymRoom room = rooms.get(i);
            // The placeholder shows until the loader fills in a 300 x 300 sized version of the
            // room image.
            loader.displaySized(room.getImgPath(),
                    room.getImg(), getContext(), photo, 300, 300);
            return photo;
        }
    }
}
