/*
 * Shows the sign-in ranking for the current gym. A header holds the user's head image and the
 * user's sign-in count. onCreate fills the header with a count of 0, attaches an empty adapter and
 * asks SignRepository for the gym's top list. The callback writes the real count, then either
 * gives the list to the adapter or shows an empty or failure text in the progress area. The
 * adapter reads the shared users field and draws the current user's row in a separate color.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.SignTopsCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.RankUser;
import com.taltalia.coach.SignRepository;
import com.taltalia.coach.User;
import com.taltalia.storage.ImageFiles;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Sign-in ranking view, showing the current user's head image,
 * the sign-in count, and a ranked list of users who have signed in.
 */
public class SignTopActivity extends AppCompatActivity {
    /**
     * Stays null until a non-empty result arrives; the adapter reports zero rows while it is null.
     */
    private ArrayList<RankUser> users;
    /**
     * showSignCount reaches the header views through these references and checks each one for null
     * before use.
     */
    private WeakReference<TextView> statusTextRef;
    private WeakReference<CircularImageView> headImageRef;
    private View quitButton;
    private TextView statusDetail;
    private CircularImageView headImage;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ListView userList;
    private RankAdapter adapter;
    private RelativeLayout progressArea;

    /**
     * Shows the progress area and attaches a fresh, empty adapter before the request, so the list
     * is blank while loading.
     */
    private void loadRanking() {
        progressArea.setVisibility(View.VISIBLE);
        adapter = new RankAdapter();
        userList.setAdapter(adapter);

        int gymId = GymRepository.getInstance().getCurrentGymId(getApplicationContext());
        SignRepository.getInstance().fetchSignTops(gymId, getApplicationContext(), new SignTopsCallback() {
            @Override
            public void onSignTops(int userSigned, ArrayList<RankUser> rankingUsers) {
                showSignCount(userSigned);
                // On an empty result, only the progress bar is hidden. The progress area stays
                // visible to hold the message, and users keeps its previous value.
                if (rankingUsers.size() == 0) {
                    progressBar.setVisibility(View.GONE);
                    emptyText.setText(R.string.sign_top_data_null);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    // A non-empty result becomes the adapter's data, and the whole progress area
                    // is then hidden.
                    users = rankingUsers;
                    adapter.notifyDataSetChanged();
                    progressArea.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ResultStatus status) {
                // On error, the header count is not updated and stays at the value from onCreate.
                progressBar.setVisibility(View.GONE);
                emptyText.setText(R.string.sign_top_data_fail);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads the user's head image from the cached user info and writes signCount into the
     * formatted status string. It runs with 0 from onCreate and again with the server's count.
     */
    private void showSignCount(int signCount) {
        CircularImageView headImage = headImageRef.get();
        if (headImage != null) {
            RunningDataCache cache = RunningDataCache.getInstance(this, null);
            // The cached user is used without a null check, so it must exist when this runs.
            User user = cache.getUserInfo(this);

            ImageLoader.getInstance().display(
                    user.getImagePath(),
                    user.getImg(),
                    this,
                    headImage);
        }
        TextView statusText = statusTextRef.get();
        if (statusText != null) {
            statusText.setTextColor(AppUtils.getColor(
                    R.color.sign_top_area_text, getApplicationContext()));
            statusText.setText(String.format(getString(R.string.sign_success_number),
                    Integer.toString(signCount)));
        }
    }

    private void initViews() {
        statusDetail = (TextView) findViewById(R.id.sign_status_detail);
        statusTextRef = new WeakReference<>(statusDetail);
        headImage = (CircularImageView) findViewById(R.id.sign_head_img);
        headImageRef = new WeakReference<>(headImage);
        userList = (ListView) findViewById(R.id.sign_top_user_list);
        progressArea = (RelativeLayout) findViewById(R.id.rl_sign_top_progress_area);
        emptyText = (TextView) findViewById(R.id.tv_sign_top_text);
        progressBar = (ProgressBar) findViewById(R.id.sign_top_progress);
    }

    /**
     * The width is the value AppUtils.dpToPx returns for 36 dp, truncated to int. A value of
     * 108.0, for example, gives "?imageView2/0/w/108".
     */
    private String buildImageSuffix() {
        int width = (int)AppUtils.dpToPx(36.0F, this.getBaseContext());
        return "?imageView2/0/w/" + width;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_top);
        quitButton = findViewById(R.id.sign_quit_button);
        quitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
        // Fills the header before the network request so the count shows 0 until the result
        // arrives.
        showSignCount(0);
        loadRanking();
    }

    private class RankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (users == null) {
                return 0;
            }
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated against the parent without attaching, and the child views are
            // looked up again on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.top_user_list_element, parent, false);
            }
            TextView orderText = (TextView) convertView.findViewById(R.id.top_user_order);
            ImageView headImage = (ImageView) convertView.findViewById(R.id.top_user_head_img);
            TextView nicknameText = (TextView) convertView.findViewById(R.id.top_user_nickname);
            TextView signCountText = (TextView) convertView.findViewById(R.id.top_user_sign_number);

            RankUser user = users.get(position);
            orderText.setText(String.format(getString(R.string.top_user_order),
                    Integer.toString(user.getOrder())));
            Context context = getApplicationContext();
            ImageLoader loader = ImageLoader.getInstance();

            String url = user.getImageUrl();
            // A null or blank URL shows the bundled placeholder instead of requesting an image.
            if (url == null || url.trim().isEmpty()) {
                headImage.setImageResource(R.mipmap.mei_login);
            } else {
                // The local path and the download URL both use the URL with the width suffix, so
                // the stored file is tied to that sized URL.
                String path = ImageFiles.getImagePathForUri(context,
                        user.getImageUrl() + buildImageSuffix());
                loader.displaySized(path,
                        user.getImageUrl() + buildImageSuffix(),
                        context,
                        headImage,
                        100,
                        100);
            }

            nicknameText.setText(user.getNickname());
            signCountText.setText(String.format(getString(R.string.sign_count),
                    Integer.toString(user.getCount())));

            int textColor;
            // A row is highlighted when its user id equals the uid of the cached user info; that
            // info is also used without a null check.
            RunningDataCache cache = RunningDataCache.getInstance(SignTopActivity.this, null);
            User myUserInfo = cache.getUserInfo(SignTopActivity.this);
            if (user.getUserId() == myUserInfo.getUid()) {
                textColor = R.color.per_day_body_problem;
            } else {
                textColor = R.color.sign_top_user_detail_text;
            }
            // The color resource id is turned into a color value once, and that value is applied
            // to all three texts.
            textColor = AppUtils.getColor(textColor, SignTopActivity.this);
            orderText.setTextColor(textColor);
            nicknameText.setTextColor(textColor);
            signCountText.setTextColor(textColor);

            return convertView;
        }

    }
}
