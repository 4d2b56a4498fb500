/*
 * Runs the startup sequence. It opens the app database, prepares the food database and asks the
 * server for the food database version. When the server's version is newer, DownloadManager
 * fetches the file in the background; a poller checks its status every second while the screen is
 * resumed, and a broadcast receiver continues the sequence when the download completes. The
 * account step checks the login and then walks the profile checks, which open the verification or
 * profile screens with request codes 4 and 3. The gym step picks a gym, or opens gym selection
 * with code 5, before loading member cards and opening the main screen. onActivityResult sends
 * each returning screen back into the same checks, and login failures lead to the login screen.
 */
package com.taltalia.everyday;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.Gym;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.FoodSportDbManager;
import com.taltalia.coach.DatabaseHelper;
import com.taltalia.coach.MemberCard;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.PlanListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.VersionInfoCallback;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.GymListCallback;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.coach.VersionInfo;
import com.taltalia.network.food.FoodDatabaseHelper;
import com.taltalia.everyday.download.DownloadReceiver;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;

public class Splash extends AppCompatActivity {
    private DownloadManager downloadManager;
    private DownloadReceiver downloadReceiver;
    /**
     * Used only to post and remove the poller on the thread that creates the activity;
     * handleMessage adds no behaviour.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Interval in milliseconds between download status checks.
     */
    int delayMillis = 1000;
    /**
     * One shared instance, so removeCallbacks in cancelDelayedQuery can drop its pending post. Its
     * downloadId stays 0 until a download is enqueued.
     */
    DownloadPoller delayedTask = new DownloadPoller();
    private RelativeLayout progressArea;
    private TextView progressText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 comes from the profile screen, 4 from code verification and 5 from gym
        // selection. RESULT_OK reruns the checks, which may open the next missing screen. For
        // codes 3 and 4, any other result leads to login; for code 5, only a cancel does, and
        // other codes leave the screen as it is.
        switch (requestCode) {
            case 3:
                if (RESULT_OK == resultCode) {
                    if (checkUserProfile()) routeToStart();
                } else {
                    goLogin();  //用户未填写必要信息，返回LoginActivity
                }
                break;
            case 4:
                if (RESULT_OK == resultCode) {
                    if (checkUserProfile()) routeToStart();
                } else {
                    goLogin();  //验证码错误用户未填写必要信息，返回LoginActivity
                }
                break;
            case 5:
                if (RESULT_OK == resultCode) {
                    if (checkUserProfile()) routeToStart();
                } else if (resultCode == RESULT_CANCELED) { //用户登录成功，但是未选择房间，需要重新登录
                    goLogin();
                }
                break;

        }
    }

    /**
     * With exactly one gym, it stores that gym as the user's selection and loads its member cards.
     * With zero or several gyms, or on error, it opens gym selection.
     */
    private void bindGym(final int userId) {
        GymRepository.getInstance().fetchMyGyms(getBaseContext(), new GymListCallback() {
            @Override
            public void onGymList(ArrayList<Gym> gyms) {
                if (gyms.size() == 1) {
                    int gymId = gyms.get(0).getId();
                    GymRepository.getInstance().setSelectedGymId(userId, gymId, getBaseContext());
                    loadMemberCards(gymId);
                } else {
                    openGymSelection();
                }
            }

            @Override
            public void onError(ResultStatus status) {
                openGymSelection();
            }
        });
    }

    private void checkDatabaseVersion(final int currentVersion, final Context context) {
        // Asks the server for the food database version, sending the local version along.
        FoodSportDbManager.getInstance().checkVersion(currentVersion, context, new VersionInfoCallback() {
            @Override
            public void onVersionInfo(VersionInfo versionInfo) {
                FoodDatabaseHelper.setDbVersion(versionInfo.getVersion());
                FoodDatabaseHelper.getInstance(getApplicationContext());
                // If the static dbVersion exceeds the local database version, the new file is
                // downloaded and the account check waits for the download to complete. Otherwise
                // the local database is prepared and the sequence continues.
                if (FoodDatabaseHelper.dbVersion > FoodDatabaseHelper.getDatabaseVersion()) {
                    startDownload(versionInfo.getUrl());
                } else {
                    FoodDatabaseHelper.prepareDatabase(getApplicationContext());
                    checkAccount();
                }
            }

            @Override
            public void onError(ResultStatus status) {
                // On error, the sequence continues with the local food database and no version
                // change.
                checkAccount();
            }
        });
    }

    /**
     * Stores the id on the shared poller before posting it, so that onResume can restart polling
     * for the same download.
     */
    private void scheduleQuery(long downloadId) {
        // Zero means no download yet, so polling starts after an enqueue and again on each resume.
        if (downloadId != 0) {
            delayedTask.downloadId = downloadId;
            handler.postDelayed(delayedTask, delayMillis);
        }
    }

    /**
     * Shows the progress area and enqueues a hidden download into the app's external files
     * directory as foodSportDb/FoodSportDb.db. It then starts polling and saves the download id.
     */
    private void startDownload(String url) {
        progressArea.setVisibility(View.VISIBLE);
        downloadManager = (DownloadManager) getBaseContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(getApplicationContext(),
                "foodSportDb",
                "FoodSportDb.db");
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        long downloadId = downloadManager.enqueue(request);
        scheduleQuery(downloadId);

        // The id is kept in the "download_foodSportDb" preferences under the key "downloadId".
        getSharedPreferences("download_foodSportDb", Context.MODE_PRIVATE).edit().
                putLong("downloadId", downloadId).apply();
    }

    private void loadMemberCards(int gymId) {
        // Both outcomes open the main screen; the fetched cards are not used here.
        MemberCardModule.getInstance().fetchMemberCards(gymId, this, new PlanListCallback() {
            @Override
            public void onPlanList(ArrayList<MemberCard> memberCards) {
                goMain();
            }

            @Override
            public void onError(ResultStatus status) {
                goMain();
            }
        });
    }

    /**
     * Returns early when there is no cursor or no row. Otherwise it reads the reason first and the
     * status second, so a failed status overwrites a pause message from the same check. The cursor
     * is closed on both paths that obtain a row.
     */
    private void queryDownloadStatus(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            Log.d("[Splash]:", "queryState: Download not found!");
            return;
        } else {
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }

            int status = cursor
                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = cursor
                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            switch (reason) {
                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                    showStatus("更新暂停，请检查网络");
                    break;
                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                    showStatus("更新暂停，请检查网络");
                    break;
            }
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    showStatus("更新失败，请重新启动软件");
                    break;
            }
            cursor.close();
        }
    }

    private void showStatus(String status) {
        progressText.setText(status);
    }

    private void prepareDatabase() {
        // Opens and closes the app database once before the food database setup.
        DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        db.close();
        FoodDatabaseHelper.setDatabasePath(getApplicationContext());
        FoodDatabaseHelper.prepareDatabase(getApplicationContext());
        // Passes the local food database version after preparing it, which starts the version
        // check and the rest of the sequence.
        checkDatabaseVersion(FoodDatabaseHelper.getDatabaseVersion(), getApplicationContext());
    }

    private void routeToStart() {
        // A negative gym id means no gym is stored, so a gym must be bound first.
        if (GymRepository.getInstance().getCurrentGymId(this) < 0) {
            RunningDataCache cache = RunningDataCache.getInstance(getApplicationContext(), null);
            // The cached user is used without a null check here.
            User user = cache.getUserInfo(getApplicationContext());

            bindGym(user.getUid());
        } else {
            goMain();
        }
    }

    private boolean checkUserProfile() {
        RunningDataCache cache = RunningDataCache.getInstance(getApplicationContext(), null);
        User user = cache.getUserInfo(getApplicationContext());
        // Checks run in order: verification, then nickname, then a head image prefetch; only the
        // first missing item opens a screen, and the start goes on only when none is missing.
        if (!user.getVerified()) {
            // The code request runs in the background and the verification screen opens at once.
            // Success is ignored, and only a failure shows a toast.
            UserService.getInstance().sendSmsCode(user.getPhone(), getApplicationContext(), new UserCallback() {
                @Override
                public void onStatus(User user) {
                }

                @Override
                public void onError(ResultStatus status) {
                    AppUtils.showToast(getApplicationContext(), R.string.str_err_network_failure);
                }
            });
            Intent intent = new Intent(this, VerifyAuthcodeActivity.class);
            intent.putExtra("username", user.getPhone());
            intent.putExtra("auth_type", 3);
            startActivityForResult(intent, 4);
            return false;
        } else if (user.getNickname().isEmpty()) {
            startActivityForResult(new Intent(this, UserProfileActivity.class),
                    3);
            return false;
        } else if (!(user.getImg().isEmpty())) {
            ImageLoader loader = ImageLoader.getInstance();
            loader.loadBitmap(user.getImagePath(), user.getImg(), getApplicationContext(), new ImageLoader.LoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {

                }

                @Override
                public void onFailed() {

                }
            });
        }
        return true;
    }

    private void openGymSelection() {
        Intent intent = new Intent(getBaseContext(), SelectGymActivity.class);
        startActivityForResult(intent, 5);
    }

    /**
     * Finishes the splash screen after starting the next screen, so back navigation does not
     * return to it.
     */
    private void goLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void cancelDelayedQuery() {
        handler.removeCallbacks(delayedTask);
    }

    /**
     * On success, the profile checks run and then the gym step. On error, empty user data and
     * not-logged-in both lead to login. Any other error falls back to the stored current user:
     * with none stored it goes to login, otherwise it continues with the profile checks.
     */
    public void checkAccount() {
        UserService service = UserService.getInstance();
        service.checkLogin(this.getApplicationContext(), new UserCallback() {
            public void onStatus(User user) {
                if (checkUserProfile()) routeToStart();
            }

            @Override
            public void onError(ResultStatus status) {
                if (status.hasCode(ResultStatus.ResultCode.DAY_DATA_EMPTY_USER)) {
                    onUserDataEmpty();
                    return;
                }
                if (status.hasCode(ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN)) {
                    goLogin();
                    return;
                }
                UserService service = UserService.getInstance();
                User user = service.getCurrentUser(Splash.this.getBaseContext());
                if (user == null) {
                    goLogin();
                } else {
                    if (checkUserProfile()) routeToStart();
                }
            }
        });
    }

    /**
     * Called for the empty-user-data error; it only opens login.
     */
    public void onUserDataEmpty() {
        goLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressArea = findViewById(R.id.rl_download_progress_area);
        progressText = findViewById(R.id.tv_download_progress);
        downloadReceiver = new DownloadReceiver();
        // On completion it shows the success text and continues with the account check.
        downloadReceiver.setListener(new DownloadReceiver.DownloadCallback() {
            @Override
            public void onDownloadComplete() {
                showStatus("更新成功");
                checkAccount();
            }
        });
        // Registered until destroy, so a download that completes while paused is not missed.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Starts the database step, which leads into the version check and then the account and
        // gym steps.
        prepareDatabase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while paused; onResume restarts it for a download already enqueued.
        cancelDelayedQuery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts polling when a download has been enqueued; with an id of 0, nothing is posted.
        scheduleQuery(delayedTask.downloadId);
    }

    /**
     * Queries the status and then reposts itself, so it repeats every delayMillis until onPause
     * removes the pending post.
     */
    class DownloadPoller implements Runnable {
        long downloadId;

        @Override
        public void run() {
            queryDownloadStatus(downloadId);
            handler.postDelayed(delayedTask, delayMillis);
        }
    }
}
