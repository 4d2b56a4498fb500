/*
 * Sends account requests to the server through ApiClient and turns each response into a
 * UserCallback result. Each request method posts form parameters and maps HTTP failure codes to
 * ResultStatus codes. On success it parses the result object from the JSON body, usually building
 * a User from its data object. Local state lives in DayDataCenter: successful login, register, SMS
 * verify, profile view, profile update and avatar upload store a User there as the current user,
 * and checkLogin and updateProfile read it back. checkLogin also looks at the ApiClient cookie
 * store, which logout clears.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.storage.AesCipher;
import com.taltalia.storage.ImageFiles;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Holds no per-call state of its own; everything persistent lives in DayDataCenter and ApiClient.
 */
public class UserService {

    /**
     * Created lazily by getInstance.
     */
    private static UserService _instance;

    private UserService() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static UserService getInstance() {
        if (_instance == null) {
            _instance = new UserService();
        }
        return _instance;
    }

    /**
     * build the HTTP Request Body using the differences of current and saved profile
     *
     * @param currentUser current user object
     * @param context     the context
     * @return null if we don't need update anything
     */
    private RequestParams buildProfileDiff(User currentUser, Context context) {
        // The stored copy for this uid is the baseline; when there is none, every field below is
        // sent.
        User savedUser = DayDataCenter.getInstance().loadUser(currentUser.getUid(), context);
        // Becomes true as soon as any field differs, so an empty diff can be told apart from a
        // filled one.
        boolean compare = false;

        // Example: if only height moved from 170 to 172, the params end up holding just height=172
        // and are returned.
        RequestParams userParams = new RequestParams();
        if (savedUser == null || !savedUser.getNickname().equals(currentUser.getNickname())) {
            userParams.put("nickname", currentUser.getNickname());
            compare = true;
        }
        if (savedUser == null || savedUser.getGender() != currentUser.getGender()) {
            // Sent under the ismale key as the raw gender int, 1 or 0, not as a boolean.
            userParams.put("ismale", currentUser.getGender());
            compare = true;
        }
        if (savedUser == null || savedUser.getBirthday() != currentUser.getBirthday()) {
            // Stored in milliseconds but sent in seconds, which undoes parseJson's multiplication;
            // 86400000 goes out as 86400.
            userParams.put("birthday", currentUser.getBirthday() / 1000);
            compare = true;
        }
        if (savedUser == null || savedUser.getHeight() != currentUser.getHeight()) {
            userParams.put("height", currentUser.getHeight());
            compare = true;
        }
        if (savedUser == null || savedUser.getOccupation() != currentUser.getOccupation()) {
            userParams.put("occupation", currentUser.getOccupation());
            compare = true;
        }
        if (savedUser == null || savedUser.getTarget() != currentUser.getTarget()) {
            userParams.put("target", currentUser.getTarget());
            compare = true;
        }
        if (savedUser == null || !savedUser.getTargetAddition().equals(currentUser.getTargetAddition())) {
            userParams.put("target_addition", currentUser.getTargetAddition());
            compare = true;
        }
        if (savedUser == null || !savedUser.getIdCard().equals(currentUser.getIdCard())){
            userParams.put("id_card", currentUser.getIdCard());
            compare = true;
        }

        // Image fields, phone and verified are never part of the diff, so a change to only those
        // still yields null and no request.
        return compare ? userParams : null;
    }

    /**
     * Save the user as the current user
     */
    private void saveUser(User user, Context context) {
        // register, viewProfile, login, verifySmsCode and updateProfile store their result through
        // this; uploadAvatar makes the same DayDataCenter call directly.
        DayDataCenter.getInstance().saveCurrentUser(user, context);
    }

    public User getCurrentUser(Context context) {
        // Read from DayDataCenter on every call; returns null when no user is stored, which
        // checkLogin tests.
        return DayDataCenter.getInstance().getCurrentUser(context);
    }

    /**
     * Check if a user has been logged in
     */
    public void checkLogin(final Context context, final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Check if user login");
        // Remains null only if both local checks below pass.
        ResultStatus.ResultCode errorCode = null;
        // Both checks are local and use no network; a missing stored user is reported ahead of an
        // empty cookie store.
        if (getCurrentUser(context) == null) {
            errorCode = ResultStatus.ResultCode.DAY_DATA_EMPTY_USER;
        } else if (ApiClient.getInstance(context).isCookieStoreEmpty(context)) {
            errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
        }

        if (errorCode == null) {
            // Only when both checks pass is the profile fetched, so the callback ends with either
            // a fresh server copy or a server error.
            this.viewProfile(context, callback);
        } else {
            callback.onError(ResultStatus.of(errorCode));
        }
    }

    /**
     * Update the User profile to server
     * For Diff profile fields
     *
     * @param currentUser the edited user
     * @param context     the context
     * @param callback    receives the updated User if success
     */
    public void updateProfile(final User currentUser, final Context context, final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Do Profile Update for User: " + currentUser.getUid());
        String url = ApiClient.baseUrl + "/userProfiles/update";
        RequestParams userParams = buildProfileDiff(currentUser, context);
        // An empty diff returns the stored current user at once, and no request is made.
        if (userParams == null) {
            callback.onStatus(getCurrentUser(context));
            return;
        }

        // currentUser is captured by the handler, so the object passed in is what gets stored on
        // success.
        ApiClient.getInstance(context).post(url, userParams, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // getJSONObject throws when result or data is missing, which reaches the catch
                    // below and reports DAY_DATA_FAIL.
                    JSONObject data =
                            new JSONObject(responseString)
                                    .getJSONObject("result")
                                    .getJSONObject("data");

                    if (data != null) {
                        // The edited user is written to storage first, then read back by uid and
                        // made current, so the callback receives the stored copy rather than the
                        // object passed in.
                        DayDataCenter.getInstance().updateUser(currentUser, context);
                        User savedData = DayDataCenter.getInstance().loadUser(currentUser.getUid(), context);
                        saveUser(savedData, context);
                        callback.onStatus(savedData);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                ResultStatus.ResultCode errorCode;
                // 400 maps to bad format, 401 to not logged in and 500 to server failure; any
                // other code is reported as a network access failure.
                switch (statusCode) {
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }
        });
    }

    /**
     * Apply for an upload key and token, upload the image with them,
     * and then store it as the current user's image
     *
     * @param file     - The image file
     * @param context  - app context
     * @param callback - return callback
     */
    public void uploadAvatar(final File file, final Context context, final UserCallback callback) {
        // Firstly, apply for the upload key and token
        ImageUploader.getInstance().applyImageUpload(1, 0, context, new UploadTokenCallback() {
            // Stage two runs only once the upload key, token, upload domain and URL prefix have
            // arrived.
            @Override
            public void onUploadToken(String key, String token, String domain, final String fileUrlPrefix) {
                // The original file is uploaded to the returned domain using the key and token
                // from stage one.
                ImageUploader.getInstance().uploadImage(domain, file, key, token, context, new StatusCallback() {
                    @Override
                    public void onSuccess(String json) {
                        // Works on the stored current user, whose image fields are replaced below.
                        User user = getCurrentUser(context);
                        // The permanent remote URI is the prefix followed by the key.
                        String fullImageUri = fileUrlPrefix + key;
                        user.setImg(fullImageUri);

                        // Must come after setImg, because loadImagePath derives the local path
                        // from img.
                        user.loadImagePath(context);
                        String currentImagePath = user.getImagePath();

                        Log.d("DAY_USER_MODULE", "Permanent User Image Paht is " + currentImagePath);
                        // Copy original file to the local image path
                        try {
                            // Puts the uploaded file at the path derived from the new URI, so
                            // imagePath names a file that matches img.
                            ImageFiles.copyFile(file, currentImagePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A copy failure reports a file IO error; the user is not saved.
                            callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FILE_IO_ERROR));
                            return;
                        }
                        // The user is saved and returned only once the copy succeeded.
                        DayDataCenter.getInstance().saveCurrentUser(user, context);
                        callback.onStatus(user);
                    }

                    @Override
                    public void onError(ResultStatus status) {
                        Log.d("DAY_USER_MODULE", "upload file failed");
                        callback.onError(status);
                    }
                });
            }

            @Override
            public void onError(ResultStatus status) {
                Log.d("DAY_USER_MODULE", "Apply key and token failed");
                callback.onError(status);
            }
        });
    }

    /**
     * Reset the password of the current user
     *
     * @param newPassword The new password
     * @param context     The context
     * @param callback    The StatusCallback
     */
    public void resetPassword(String newPassword, final Context context, final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Do password reset for current user");
        String url = ApiClient.baseUrl + "/users/PasswordReset";
        RequestParams map = new RequestParams();
        // Only the AesCipher-encrypted form of the new password is put into the params.
        map.put("new", AesCipher.encryptString(newPassword));

        ApiClient.getInstance(context).post(url, map, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                ResultStatus.ResultCode errorCode;
                // 409 means an SMS verification is needed before the reset; 400, 401 and 500 map
                // as they do in updateProfile.
                switch (statusCode) {
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 409:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_SMS_VERIFY_NEEDED;
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // A missing result key throws and is reported as DAY_DATA_FAIL.
                    JSONObject result = new JSONObject(responseString).getJSONObject("result");
                    if (result != null) {
                        // Success carries no user, so onStatus receives null here.
                        callback.onStatus(null);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Register a new user on the backend server
     *
     * @param phone    The mobile phone
     * @param password The password
     * @param context  The context
     * @param callback The StatusCallback
     */
    public void register(final String phone, String password, final Context context, final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Do Register for phone:  " + phone);
        String url = ApiClient.baseUrl + "/users/register";
        RequestParams map = new RequestParams();
        // The phone number is sent as the account name, and the password goes only in encrypted
        // form.
        map.put("name", phone);
        map.put("password", AesCipher.encryptString(password));
        ApiClient.getInstance(context).post(url, map, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                ResultStatus.ResultCode errorCode;
                // 403 is reported as a badly formatted phone number and 409 as a duplicate user.
                switch (statusCode) {
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 403:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT;
                        break;
                    case 409:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_USER_DUPLICATE;
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = new JSONObject(responseString).getJSONObject("result");
                    // Missing result, data or uid throws and ends in DAY_DATA_FAIL.
                    JSONObject data = result.getJSONObject("data");
                    if (data != null) {
                        // Only uid comes from the response: the new user holds just uid and phone,
                        // verified stays null and the other fields keep their defaults.
                        User user = new User(data.getInt("uid"), phone);
                        saveUser(user, context);
                        callback.onStatus(user);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    public void logout(Context context) {
        Log.d("DAY_USER_MODULE", "Do Logout");
        String url = ApiClient.baseUrl + "/users/logout";
        // The server's answer is ignored because both handlers are empty, so logout never reports
        // a result to anyone.
        ApiClient.getInstance(context).post(url, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }
        });
        // Relieve cookie store
        ApiClient.getInstance(context).clearCookies();
        // Local session state is cleared right after the request is issued, whatever the server
        // answers; the cleared cookie store is what makes checkLogin report not logged in
        // afterwards.
        DayDataCenter.getInstance().clearUid(context);
    }

    /**
     * Load the user profile from the server
     */
    public void viewProfile(final Context context, final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Do ViewProfile for User: " + DayDataCenter.getInstance().getCurrentUid(context));
        String url = ApiClient.baseUrl + "/userProfiles/view";
        // Sends no parameters; the request carries whatever session ApiClient currently holds.
        ApiClient.getInstance(context).post(url, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                ResultStatus.ResultCode errorCode;
                // 401 maps to not logged in and 403 to a coach-login error; 500 and other codes
                // map as elsewhere.
                switch (statusCode) {
                    case 401:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_ERROR_COACH_LOGIN_USER;
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = new JSONObject(responseString).getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");
                    if (data != null) {
                        // Builds the full profile from data through parseJson, resolves the local
                        // image path from img, then makes it the current user.
                        User user = new User(data);
                        user.loadImagePath(context);
                        saveUser(user, context);
                        callback.onStatus(user);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }

            }
        });
    }

    /**
     * Send SMS application request to remote server
     */
    public void sendSmsCode(final String phone, final Context context, final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Do SMS apply for phone: " + phone);
        String url = ApiClient.baseUrl + "/shortmsgs/authcode";
        RequestParams map = new RequestParams();
        map.put("phone", phone);
        // Only the phone is sent; the code itself arrives by SMS and is later checked by
        // verifySmsCode.
        ApiClient.getInstance(context).post(url, map, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                ResultStatus.ResultCode errorCode;
                // 409 means the phone is not registered and 410 that the SMS request limit has
                // been reached.
                switch (statusCode) {
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 409:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_PHONE_NOT_REGISTER;
                        break;
                    case 410:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_SMS_APPLY_OVER_LIMITED;
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    Log.d("tester", responseString);
                    JSONObject result = new JSONObject(responseString).getJSONObject("result");
                    if (result != null) {
                        // Success only confirms the request; onStatus gets null.
                        callback.onStatus(null);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Login a previously registered user
     *
     * @param phone     the user mobile phone number
     * @param password  the password, encrypted before sending
     * @param context   the context
     * @param callback  the StatusCallback
     */
    public void login(final String phone, String password, final Context context,
                      final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Do login for phone:  " + phone);
        String url = ApiClient.baseUrl + "/users/login";
        RequestParams map = new RequestParams();
        // The phone is sent as the account name, as in register, with the password encrypted.
        map.put("name", phone);
        map.put("password", AesCipher.encryptString(password));

        ApiClient.getInstance(context).post(url, map, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                ResultStatus.ResultCode errorCode;
                // 403 maps to wrong username or password and 410 to too many password errors.
                switch (statusCode) {
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 403:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_USERNAME_PASSWORD_WRONG;
                        break;
                    case 410:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_PASSWORD_ERROR_MANY;
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // clear the clientId-upload record
                PushClientIdManager.getInstance().clearUploadedClientId(context);

                // The push record is cleared above, before parsing, so the clear happens even when
                // the body is malformed or the role is rejected.
                try {
                    JSONObject data =
                            new JSONObject(responseString)
                                    .getJSONObject("result")
                                    .getJSONObject("data");

                    if (data != null) {
                        // Only an account whose role field is 1 is accepted. Any other role is
                        // reported as wrong credentials and nothing is stored. A missing role key
                        // throws and ends in DAY_DATA_FAIL.
                        if (data.getInt("role") == 1) {
                            User user = new User(data);
                            user.loadImagePath(context);
                            saveUser(user, context);
                            callback.onStatus(user);
                        } else {
                            callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_USERNAME_PASSWORD_WRONG));
                        }
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * password update when current user is logged in
     *
     * @param oldPassword The old password
     * @param newPassword The new password
     * @param context     The context
     * @param callback    The StatusCallback
     */
    public void changePassword(String oldPassword, String newPassword, Context context, final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Do password update for current user");
        String url = ApiClient.baseUrl + "/users/passwordModify";
        RequestParams map = new RequestParams();
        // Old and new passwords are each encrypted on their own before sending.
        map.put("old", AesCipher.encryptString(oldPassword));
        map.put("new", AesCipher.encryptString(newPassword));

        ApiClient.getInstance(context).post(url, map, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                ResultStatus.ResultCode errorCode;
                // 401 maps to not logged in, 403 to a wrong old password and 410 to too many
                // password errors.
                switch (statusCode) {
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_OLD_PASSWORD_WRONG;
                        break;
                    case 410:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_PASSWORD_ERROR_MANY;
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = new JSONObject(responseString).getJSONObject("result");
                    if (result != null) {
                        // onStatus gets null; no local state changes, since User holds no
                        // password.
                        callback.onStatus(null);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Verify the SMS authCode with the server, and update the local user configuration
     *
     * @param phone    The mobile phone
     * @param authCode The authentication code
     * @param context  The context
     * @param callback The StatusCallback
     */
    public void verifySmsCode(final String phone, String authCode, final Context context, final UserCallback callback) {
        Log.d("DAY_USER_MODULE", "Do SMS verify for phone: " + phone);
        String url = ApiClient.baseUrl + "/shortmsgs/verify";
        RequestParams map = new RequestParams();
        map.put("phone", phone);
        // The phone and the code typed in are sent together so the server can match them.
        map.put("authCode", authCode);

        ApiClient.getInstance(context).post(url, map, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                          Throwable throwable) {
                ResultStatus.ResultCode errorCode;
                // 409 maps to an incorrect code and 410 to an invalid code.
                switch (statusCode) {
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 409:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_SMS_CODE_INCORRECT;
                        break;
                    case 410:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_SMS_CODE_INVALID;
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // clear the clientId-upload record
                PushClientIdManager.getInstance().clearUploadedClientId(context);

                // As in login, the push record is cleared before the body is parsed.
                try {
                    JSONObject data =
                            new JSONObject(responseString)
                                    .getJSONObject("result")
                                    .getJSONObject("data");
                    if (data != null) {
                        int uid = data.getInt("uid");
                        // A minimal user is built from the returned uid and the phone passed in;
                        // it is used only when no user with that uid is stored.
                        User user = new User(uid, phone);

                        User existingUser = DayDataCenter.getInstance().loadUser(user.getUid(), context);
                        // if we have saved user locally with the uid, do not override it.
                        // simply mark the saved user verified, and save it
                        if (existingUser != null) {
                            existingUser.markVerified();
                            saveUser(existingUser, context);
                            callback.onStatus(existingUser);
                        } else {
                            // A brand-new user is also marked verified before saving, so both
                            // branches store verified as true.
                            user.markVerified();
                            saveUser(user, context);
                            callback.onStatus(user);
                        }

                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }
}
