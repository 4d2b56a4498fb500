/*
 * Lets the user choose one of five training targets, numbered 1 to 5, and saves the choice.
 * initTarget copies the cached user into editedUser, and every tap changes only that copy and the
 * selected state of the five option views. The cache is updated only when confirm is tapped, and
 * the screen closes when the update answers; closing by tapping the background leaves the cached
 * target unchanged. findViews shows the current selection from the cached user, and loadHeadImage
 * shows the avatar and title from editedUser.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.coach.User;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;

public class MyTargetActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * A working copy of the cached user, changed by selectTrain and saved by confirm.
     */
    private User editedUser;

    private ImageView headImage;
    private TextView titleView;
    private TextView multiFunctionTrainView;
    private TextView resistTrainView;
    private TextView recoveryTrainView;
    private TextView hiitTrainView;
    private TextView localMouldingTrainView;
    private Button confirmButton;

    /**
     * 点击背景返回。
     */
    View.OnClickListener backgroundListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click from the view with id my_target_display_area is ignored; a click from any
            // other view using this listener closes the screen.
            switch (v.getId()) {
                case R.id.my_target_display_area:
                    // do nothing.
                    break;
                default:
                    finish();
                    break;
            }
        }
    };

    /**
     * 在R文件中获取目标的名字资源。
     * @param targetType 目标类型值（需考虑值为0的情形）。
     * @return 对应类型文字的R值。
     */
    public static int trainNameRes(int targetType) {
        // For example 4 gives the HIIT text, while 0, 6 or any negative value give the not-set
        // text.
        switch (targetType) {
            case 1:
                return R.string.multi_function_train;
            case 2:
                return R.string.resist_train;
            case 3:
                return R.string.recovery_train;
            case 4:
                return R.string.HIIT_train;
            case 5:
                return R.string.local_moulding_train;
            default:
                return R.string.body_target_not_set;
        }
    }

    /**
     * 初始化目标，从缓存中复制用户信息。
     */
    private void initTarget() {
        RunningDataCache cache = RunningDataCache.getInstance(getBaseContext(),null);
        User user = cache.getUserInfo(getBaseContext());
        // Built with the User copy constructor, so taps edit this object and not the one passed in
        // from the cache.
        editedUser = new User(user);
    }

    /**
     * 选中训练类型，并更改editedUser中的目标值。
     * @param view 被选中的TextView成员变量。
     */
    private void selectTrain(TextView view) {
        // Clears the highlight of the option for the current target; a target outside 1 to 5 has
        // no view to clear.
        switch (editedUser.getTarget()) {
            case 1:
                multiFunctionTrainView.setSelected(false);
                break;
            case 2:
                resistTrainView.setSelected(false);
                break;
            case 3:
                recoveryTrainView.setSelected(false);
                break;
            case 4:
                hiitTrainView.setSelected(false);
                break;
            case 5:
                localMouldingTrainView.setSelected(false);
                break;
            default:
                // do nothing.
                break;
        }
        view.setSelected(true);
        // The target number comes from the tapped view's id; with target 2 and a tap on HIIT, the
        // resist view is cleared, HIIT is highlighted and the target becomes 4.
        switch (view.getId()) {
            case R.id.tv_target_multi_function_train:
                editedUser.setTarget(1);
                break;
            case R.id.tv_target_resist_train:
                editedUser.setTarget(2);
                break;
            case R.id.tv_target_recovery_train:
                editedUser.setTarget(3);
                break;
            case R.id.tv_target_HIIT_train:
                editedUser.setTarget(4);
                break;
            case R.id.tv_target_local_moulding_train:
                editedUser.setTarget(5);
                break;
            default:
                // do nothing.
                break;
        }
    }

    /**
     * 显示用户昵称。
     */
    private void showTitle(User user) {
        // The nickname fills the placeholder in the format string title.
        titleView.setText(String.format(getResources().getString(R.string.text_target_title_not_coach), user.getNickname()));
    }

    /**
     * 加载头像并显示标题。
     */
    private void loadHeadImage() {
        // The avatar is loaded from editedUser's image path and image name into headImage.
        ImageLoader.getInstance().display(editedUser.getImagePath(), editedUser.getImg(), getBaseContext(), headImage);
        showTitle(editedUser);
    }

    /**
     * 关联点击监听事件。
     */
    private void bindClicks() {
        // All six views share this activity's onClick, which dispatches on the view id.
        multiFunctionTrainView.setOnClickListener(this);
        resistTrainView.setOnClickListener(this);
        recoveryTrainView.setOnClickListener(this);
        hiitTrainView.setOnClickListener(this);
        localMouldingTrainView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void findViews() {
        headImage = (ImageView) findViewById(R.id.target_user_head);
        titleView = (TextView) findViewById(R.id.tv_set_target_static);
        multiFunctionTrainView = (TextView) findViewById(R.id.tv_target_multi_function_train);
        resistTrainView = (TextView) findViewById(R.id.tv_target_resist_train);
        recoveryTrainView = (TextView) findViewById(R.id.tv_target_recovery_train);
        hiitTrainView = (TextView) findViewById(R.id.tv_target_HIIT_train);
        localMouldingTrainView = (TextView) findViewById(R.id.tv_target_local_moulding_train);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        // Has to run after the lookups above, because restoreSelection sets the selected state of
        // those views.
        restoreSelection();
    }

    /**
     * 恢复原始目标框的选择。
     */
    private void restoreSelection() {
        // Every option is cleared first, then at most one is highlighted from the cached user's
        // target.
        multiFunctionTrainView.setSelected(false);
        resistTrainView.setSelected(false);
        recoveryTrainView.setSelected(false);
        hiitTrainView.setSelected(false);
        localMouldingTrainView.setSelected(false);
        RunningDataCache cache = RunningDataCache.getInstance(getBaseContext(),null);
        User user = cache.getUserInfo(getBaseContext());
        switch (user.getTarget()) {
            case 1:
                multiFunctionTrainView.setSelected(true);
                break;
            case 2:
                resistTrainView.setSelected(true);
                break;
            case 3:
                recoveryTrainView.setSelected(true);
                break;
            case 4:
                hiitTrainView.setSelected(true);
                break;
            case 5:
                localMouldingTrainView.setSelected(true);
                break;
            default:
                // do nothing.
                break;
        }
    }

    private void confirm() {
        RunningDataCache cache = RunningDataCache.getInstance(getBaseContext(),null);
        // Sends editedUser to the cache and closes only when the callback returns; the last
        // argument is passed as null.
        cache.updateUserInfo(editedUser, this, new RunningDataCache.UserInfoCallback() {
            @Override
            public void onUserInfo(User user) {
                finish();
            }
        }, null);
    }

    @Override
    public void onClick(View view)  {
        // Confirm saves, each option tap moves the selection, and any other id is ignored.
        switch (view.getId()) {
            case R.id.btn_confirm:
                confirm();
                break;
            case R.id.tv_target_multi_function_train:
                selectTrain(multiFunctionTrainView);
                break;
            case R.id.tv_target_resist_train:
                selectTrain(resistTrainView);
                break;
            case R.id.tv_target_recovery_train:
                selectTrain(recoveryTrainView);
                break;
            case R.id.tv_target_HIIT_train:
                selectTrain(hiitTrainView);
                break;
            case R.id.tv_target_local_moulding_train:
                selectTrain(localMouldingTrainView);
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_target);

        // The background may be missing from the layout, so the listener is attached only when it
        // is found.
        View background = findViewById(R.id.img_background);
        if (background != null) {
            background.setOnClickListener(backgroundListener);
        }

        initTarget();
        // initTarget must run first, since loadHeadImage reads editedUser.
        findViews();
        // Runs after findViews, since it attaches listeners to the views found there.
        bindClicks();
        loadHeadImage();
    }
}
