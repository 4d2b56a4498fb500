/*
 * Handles sign-in and the steps that must follow it before the main screen opens. A login tap
 * validates the inputs, clears RunningDataCache and logs in through UserService. Once the cache
 * has been refreshed, routeAfterLogin sends the user to verification, profile completion or gym
 * selection, or on to MainActivity. Each of those screens is started for a result, and
 * onActivityResult reruns routeAfterLogin on RESULT_OK, so the checks are passed one at a time.
 * The forgot-password path goes through verification (request 1) and password reset (request 2),
 * then joins the same routing.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.taltalia.coach.Coach;
import com.taltalia.coach.CoachListCallback;
import com.taltalia.coach.CoachManager;
import com.taltalia.coach.Gym;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.MemberCard;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.PlanListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.GymListCallback;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.everyday.components.RegisterInputs;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

/**
 * 登录界面：
 * 1）输入帐号、密码登录
 * 2）改变为注册界面
 * 3）改变为忘记密码界面
 * 登录成功后：未验证的跳转到验证码界面，未完善资料的跳转到完善资料界面，
 * 未选择健身房的进行健身房选择，全部完成则进入首页
 */
public class LoginActivity extends AppCompatActivity {
    private final Object lock = new Object();
    private Button loginButton;
    //用于判断输入是否为空的对象
    private RegisterInputs inputHelper;

    /**
     * Copied from the inputs only when validateInputs succeeds, and used as the credentials for
     * the login call.
     */
    private String username, password;
    private RelativeLayout progressArea;
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    //登录按钮的点击事件
    View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // validateInputs either shows the error toast or stores username and password, so it
            // must pass before the request is sent.
            if (validateInputs()) {
                // 清空缓存数据并显示进度条
                RunningDataCache.invalidate();
                progressArea.setVisibility(View.VISIBLE);
                UserService.getInstance().login(username, password, getApplicationContext(), new UserCallback() {

                    @Override
                    public void onError(ResultStatus failure) {
                        Log.d("LOGIN", "Login Failed");
                        progressArea.setVisibility(View.GONE);
                        AppUtils.showError(LoginActivity.this, failure);
                    }

                    @Override
                    public void onStatus(User user) {
                        Log.d("LOGIN", "Login Succeed");
                        Context context = getApplicationContext();
                        if (context != null) {
                            // routeAfterLogin reads the user from RunningDataCache rather than
                            // from this callback's argument, so routing waits until refreshAll has
                            // finished.
                            RunningDataCache.getInstance(context, null).refreshAll(context, new Runnable() {
                                @Override
                                public void run() {
                                    routeAfterLogin();
                                }
                            });
                        }
                    }

                });
            }
        }

    };
    //注册按钮的点击事件
    View.OnClickListener registerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openRegister();
        }
    };
    //忘记密码按钮的点击事件
    View.OnClickListener forgetPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final Context context = getApplicationContext();
            // Only the phone number is checked here. A nonzero result is the string resource of
            // the message to show.
            int r = inputHelper.validateName();
            if (r != 0) {
                AppUtils.showToast(context, r);
                return;
            }

            // A local copy that shadows the username field, which stays unchanged.
            final String username = inputHelper.getName();
            UserService.getInstance().sendSmsCode(username, context, new UserCallback() {

                @Override
                public void onError(ResultStatus failure) {
                    AppUtils.showToast(context, R.string.str_err_network_failure);
                }

                @Override
                public void onStatus(User user) {

                }

            });
            // The verification screen opens without waiting for the SMS result; a network failure
            // only shows a toast. Request code 1 makes onActivityResult continue to the password
            // reset screen.
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, VerifyAuthcodeActivity.class);
            intent.putExtra("username", username);
            startActivityForResult(intent, 1);

        }

    };


    /**
     * 初始化模糊View
     */
    private void setupBlurViews() {
        BlurView usernameBlurView = findViewById(R.id.login_username_blur);
        BlurView passwordBlurView = findViewById(R.id.login_password_blur);
        final View decorView = getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        //Activity's root View. Can also be root View of your layout
        //(preferably)
        Drawable windowBackground = decorView.getBackground();

        // Both input backgrounds blur the activity's content root, with the window background
        // drawn underneath, at a radius of 10.
        usernameBlurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this, true))
                .blurRadius(10.f);
        passwordBlurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this, true))
                .blurRadius(10.f);
    }

    /**
     * 获取用户的健身房，只有一个时直接保存并继续，否则跳转到健身房选择界面
     *
     * @param userId 用户id
     */
    private void checkGymBinding(final int userId) {
        // With exactly one gym, that gym is stored for this user and the member cards are loaded.
        // No gyms, several gyms or a failed request all open the selection screen, whose result
        // re-enters routeAfterLogin through request 5.
        GymRepository.getInstance().fetchMyGyms(getBaseContext(), new GymListCallback() {
            @Override
            public void onError(ResultStatus failure) {
                //获取失败则跳转到健身房选择界面
                openGymSelection();
            }

            @Override
            public void onGymList(ArrayList<Gym> gyms) {
                if (gyms.size() == 1) {
                    //有且只有一个健身房
                    int gymId = gyms.get(0).getId();
                    //保存用户的健身房
                    GymRepository.getInstance().setSelectedGymId(userId, gymId, getBaseContext());
                    //加载会员卡信息
                    loadMemberCards(gymId);
                } else {
                    //跳转到健身房选择界面
                    openGymSelection();
                }
            }

        });
    }


    /**
     * 加载会员卡信息后进入首页
     */
    private void loadMemberCards(final int gymId) {
        // The card list itself is not used here. Success and failure both continue to enterMain,
        // so a card error never blocks entry.
        MemberCardModule.getInstance().fetchMemberCards(gymId, this, new PlanListCallback() {
            @Override
            public void onError(ResultStatus error) {
                enterMain();
            }

            @Override
            public void onPlanList(ArrayList<MemberCard> plans) {
                enterMain();
            }
        });
    }

    /**
     * 验证用户的输入
     *
     * @return boolean值
     */
    private boolean validateInputs() {
        // Each validator returns 0 when valid, or a string resource id otherwise. The password is
        // checked only after the name passes, so the first failing field's message is shown.
        int res = inputHelper.validateName();

        if (res == 0) {
            res = inputHelper.validatePassword();
        }

        //如果手机号和密码都验证通过
        if (res == 0) {
            username = inputHelper.getName();
            password = inputHelper.getPassword();
            return true;
        }

        // 输入未满足验证条件,提示对应的错误信息
        AppUtils.showToast(getApplicationContext(), res);
        return false;

    }

    /**
     * 跳转到登录成功后第一次进入健身房选择的界面
     */
    private void openGymSelection() {
        final Intent intent = new Intent(getBaseContext(), SelectGymActivity.class);
        startActivityForResult(intent, 5);
    }

    /**
     * 加载教练信息后进入MainActivity
     */
    private void enterMain() {
        int gymId = GymRepository.getInstance().getCurrentGymId(getBaseContext());
        // Both outcomes open MainActivity and close the login screen. The fetched coaches are not
        // used here, so the call only delays entry until it returns.
        CoachManager.getInstance().fetchMyCoach(gymId, getBaseContext(), new CoachListCallback() {
            @Override
            public void onError(ResultStatus failure) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onCoachList(final ArrayList<Coach> availableCoaches, final int privateCoachId) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * 跳转到注册界面
     */
    private void openRegister() {
        // The login screen is finished here, so leaving registration does not come back to it.
        startActivity(new Intent(this, RegisterActivity.class));
        finish();
    }

    /**
     * 数据刷新后执行,如果未验证，则跳到验证码界面
     * 如果未填名称则跳转到完善资料界面
     * 如果未选择健身房，则进行健身房选择
     * 全部完成则直接进入首页
     */
    private void routeAfterLogin() {
        //拿到缓存中的用户信息
        User userInfo = RunningDataCache.getInstance(this, null).getUserInfo(this);
        //如果用户未验证
        if(!userInfo.getVerified()) {
            //跳转到验证码界面,onActivityResult中请求码为4,通过验证后在onActivityResult中再次进行跳转
            UserService.getInstance().sendSmsCode(userInfo.getPhone(), getApplicationContext(), new UserCallback() {
                @Override
                public void onError(ResultStatus failure) {
                    AppUtils.showToast(getApplicationContext(), R.string.str_err_network_failure);
                }

                @Override
                public void onStatus(User user) {
                }
            });
            // As in the forgot-password path, the screen opens without waiting for the SMS.
            // auth_type is passed to VerifyAuthcodeActivity as it is.
            Intent intent = new Intent(this, VerifyAuthcodeActivity.class);
            intent.putExtra("username", userInfo.getPhone());
            intent.putExtra("auth_type", 3);
            startActivityForResult(intent, 4);
        }
        //否则，查看用户是否完善资料
        else if(userInfo.getNickname().isEmpty()){
            //如果未完善，跳转到完善资料界面
            Intent intent = new Intent(this, UserProfileActivity.class);
            // Request code 3 re-enters routing once this screen returns RESULT_OK.
            startActivityForResult(intent, 3);
        }
        //查看version
        else if(GymRepository.getInstance().getSelectedGymId(userInfo.getUid(), getBaseContext()) < 0){
            //如果version的值还是初始值，则检查用户所属的健身房
            checkGymBinding(userInfo.getUid());
        }
        //进入MainActivity
        else{
            // Reached only when the user is verified, has a non-empty nickname and has a selected
            // gym id of 0 or more.
            enterMain();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the user on this screen with no further step.
        super.onActivityResult(requestCode, resultCode, data);
        //如果resultCode不等于RESULT_OK，则直接返回
        if(resultCode != RESULT_OK) {
            return;
        }
        //如果等于RESULT_OK
        switch (requestCode) {
            // Codes 2, 3, 4 and 5 come from the reset, profile, verification and gym selection
            // screens. Each success re-runs the checks from the top.
            case 4:
            case 3:
            case 2:
            case 5:
                //从其他界面返回后，重新调到routeAfterLogin方法当中
                routeAfterLogin();
                break;
            //验证码界面过来的
            case 1:
                // 清空当前的缓存数据
                RunningDataCache.invalidate();
                // After the code is verified, the cache is cleared and the reset screen is opened
                // with code 2, whose success also leads into routeAfterLogin.
                Intent intent = new Intent();
                //调至重设密码界面
                intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
                startActivityForResult(intent, 2);
                break;
        }
    }

    // 点击输入框之外的区域时，取消焦点并收起软键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked. If it lands outside the focused EditText's
        // on-screen bounds, focus is cleared and the soft keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }
            }
        }
        // The event is still dispatched normally, so the tap also reaches whatever view it hit.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginButton = findViewById(R.id.login_button);

        // Each view is checked for null before binding, so a layout without one of these buttons
        // simply gets no listener for it.
        if (loginButton != null) {
            loginButton.setOnClickListener(loginClickListener);
        }

        //找到输入用户名与密码的view
        EditText edtTxtPhone = findViewById(R.id.login_username_input);
        EditText edtTxtPass = findViewById(R.id.login_password_input);
        CheckBox chbPwdEye = findViewById(R.id.login_password_eye);
        progressArea = findViewById(R.id.rl_login_progress_area);
        //初始化用来判断输入是否为空的类
        inputHelper = new RegisterInputs(edtTxtPhone, edtTxtPass, chbPwdEye);

        //找到注册按钮对应的View
        View registerButton = findViewById(R.id.login_change_to_register);
        if (registerButton != null) {
            registerButton.setOnClickListener(registerClickListener);
        }

        //找到忘记密码按钮对应的View
        View forgetButton = findViewById(R.id.login_forget_password);

        if (forgetButton != null) {
            forgetButton.setOnClickListener(forgetPasswordClickListener);
        }

        setupBlurViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the progress area that a login left visible while it moved on to another screen,
        // when the user comes back here.
        progressArea.setVisibility(View.GONE);
    }
}
