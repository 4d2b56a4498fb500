/*
 * Wraps one ResultCode as a call outcome that callers can test and turn into readable text.
 * Instances come only from the static factory and hold a single code that no method changes.
 * getMessage builds a code-to-text table on each call and returns the entry for the held code, in
 * English for the earlier codes and Chinese for the later ones. hasCode compares the held code by
 * identity, which is the intended way to branch on an outcome.
 */
package com.taltalia.coach;

import java.util.HashMap;
import java.util.Map;

public class ResultStatus
{

    /**
     * Each constant needs a matching put in getMessage, because a code with no entry makes
     * getMessage return null.
     */
    public enum ResultCode
    {
        /**
         * Constants must be referenced by their exact spelling, including the mixed-case
         * Day_DATA_NOT_YOUR_MEMBER. DAY_DATA_EMPTY_USER has no entry in getMessage, so its message
         * is null.
         */
        DAY_DATA_SUCCESS, DAY_DATA_FAIL, DAY_DATA_FORMAT_INCORRECT, DAY_DATA_NETWORK_ACCESS_FAIL, DAY_DATA_EMPTY_USER, DAY_DATA_NOT_LOGIN, DAY_DATA_USERNAME_PASSWORD_WRONG, DAY_DATA_OLD_PASSWORD_WRONG, DAY_DATA_USER_DUPLICATE, DAY_DATA_SMS_VERIFY_NEEDED, DAY_DATA_PHONE_NOT_REGISTER, DAY_DATA_SMS_APPLY_OVER_LIMITED, DAY_DATA_SMS_CODE_INCORRECT, DAY_DATA_SMS_CODE_APPLY_NEEDED, DAY_DATA_MESSAGE_ID_INCORRECT, DAY_DATA_HEALTH_RECORD_DUPLICATE, DAY_DATA_NO_HEALTH_RECORD, DAY_DATA_SMS_CODE_INVALID, DAY_DATA_GYM_NOT_EXIST, DAY_DATA_MY_COACH_NOT_EXIST, DAY_DATA_ID_NOT_EXIST, DAY_DATA_CID_NOT_EXIST, DAY_DATA_ALREADY_RESERVED, DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH, DAY_DATA_NO_MEMBER_CARD, DAY_DATA_TRY_TIME_DUPLICATE, DAY_DATA_STUDENT_NOT_EXIST, DAY_DATA_STUDENT_ALREADY_ADD, DAY_DATA_STUDENT_ALREADY_OTHER_COACH_ADD, DAY_DATA_STUDENT_ALREADY_CURRENT_COACH_ADD, DAY_DATA_NOT_DELETE_STUDENT, DAY_DATA_NO_RIGHTS_RECORD_LESSON, Day_DATA_NOT_YOUR_MEMBER, DAY_DATA_MODIFY_LESSON_FORBIDDEN, DAY_DATA_TOO_LATER_FORBIDDEN, DAY_DATA_NOT_ROOT_MODIFY, DAY_DATA_BOOK_TIME_TOO_MANY, DAY_DATA_EXPIRED_USABLE_CARD_EXIST, DAY_DATA_MODIFY_TIME_OUT_OF_RANGE, DAY_DATA_SERVER_FAIL, DAY_DATA_PREVIOUS_LESSON_NOT_CONFIRM, DAY_DATA_IN_SAME_DAY_ALREADY_STORED, DAY_DATA_BOOK_TIME_ALREADY_HOLDING, DAY_DATA_ALREADY_ADD_LESSON, DAY_DATA_ALREADY_BOOK_OF_180_DAY, DAY_DATA_NOT_BOOK_DATA, DAY_DATA_NOT_COACH, DAY_DATA_PACKAGE_NOT_EXIST, DAY_DATA_NOT_STEP_ROOT, DAY_DATA_WORKOUT_TEMPLATE_MANY, DAY_DATA_WORKOUT_TEMPLATE_NOT_EXIST, DAY_DATA_NOT_MEMBER, DAY_DATA_WORKOUT_TEMPLATE_UNMATCHED, DAY_DATA_WORKOUT_PLAN_TEMPLATE_MANY, DAY_DATA_WORKOUT_PLAN_TEMPLATE_UNMATCHED, DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT, DAY_DATA_PASSWORD_ERROR_MANY, DAY_DATA_VERSION_ALREADY_LATEST, DAY_DATA_ERROR_COACH_LOGIN_USER, DAY_DATA_NO_LESSON, DAY_DATA_LESSON_TYPE_CAN_NOT_PAY, DAY_DATA_NOT_BOOK,DAY_DATA_NOT_ROOT_MODIFY_STUDENT_TARGET,DAY_DATA_APP_NOT_GE_TUI,
        /**
         * The constants are one declaration spread over several lines, so where a line breaks has
         * no effect on the codes.
         */
        DAY_DATA_COACH_CONFIRM_LESSON_TIME_ERROR,DAY_DATA_COACH_CONFIRM_LESSON_NOT_ROOT,DAY_DATA_COACH_DELETE_LESSON_NOT_ROOT,DAY_DATA_LESSON_ALREADY_CONFIRM,DAY_DATA_LESSON_TIMES_INSUFFICIENT,
        /**
         * The last constant before the documented one still ends in a comma, because the list
         * continues; the semicolon comes only after DAY_DATA_FILE_IO_ERROR.
         */
        DAY_DATA_ALREADY_HAVE_STUDENT_LESSON,DAY_DATA_COACH_MODIFY_LESSON_NOT_ROOT,DAY_DATA_TWO_HOUR_NOT_BOOK,
        /**
         * 文件IO错误
         */
        DAY_DATA_FILE_IO_ERROR;
    }

    /**
     * Private, so the factory is the only way to create an instance.
     */
    private ResultStatus(ResultCode msgCode)
    {
        this.code = msgCode;
    }

    /**
     * Every call makes a new instance with no sharing, so two results with the same code are
     * different objects. Compare them with hasCode or getCode, not with ==. A null code is
     * accepted; getCode and getMessage then return null, and hasCode(null) returns true.
     */
    public static ResultStatus of(ResultCode msgCode)
    {
        return new ResultStatus(msgCode);
    }

    /**
     * Set once by the constructor and never reassigned, so an instance's outcome is fixed.
     */
    private ResultCode code;

    public ResultCode getCode()
    {
        return code;
    }

    /**
     * The table is rebuilt on every call, so the cost grows with the number of codes and nothing
     * is kept between calls. The result depends only on the held code.
     */
    public String getMessage()
    {
        Map<ResultCode, String> messageMap = new HashMap<>();
        messageMap.put(ResultCode.DAY_DATA_SUCCESS, "Success");
        messageMap.put(ResultCode.DAY_DATA_FAIL, "Data Store Fail");
        messageMap.put(ResultCode.DAY_DATA_FORMAT_INCORRECT, "Parameter Not Fullfill the API requirement");
        messageMap.put(ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL, "Network Not Accessible");
        messageMap.put(ResultCode.DAY_DATA_NOT_LOGIN, "The operation Need User Login, but no user Login yet");
        messageMap.put(ResultCode.DAY_DATA_USERNAME_PASSWORD_WRONG, "Username or Password Incorrect");
        messageMap.put(ResultCode.DAY_DATA_OLD_PASSWORD_WRONG, "Old Password Incorrect");
        messageMap.put(ResultCode.DAY_DATA_USER_DUPLICATE, "Data Already Exist, Add Duplicate User is Forbidden");
        // The limits written in these messages are text only: 15 minutes here, 10 a day below, and
        // later 2 weeks, 72 hours, 4 per week, 30 templates and five failures. Nothing in this
        // class checks or enforces them.
        messageMap.put(ResultCode.DAY_DATA_SMS_VERIFY_NEEDED, "Need SMS code success verify at most 15 minutes beforehand");
        messageMap.put(ResultCode.DAY_DATA_PHONE_NOT_REGISTER, "Phone not registered, operation not allowed");
        messageMap.put(ResultCode.DAY_DATA_SMS_APPLY_OVER_LIMITED, "SMS Apply Exceed 10 Times in a Day");
        messageMap.put(ResultCode.DAY_DATA_SMS_CODE_INCORRECT, "SMS Code Incorrect");
        messageMap.put(ResultCode.DAY_DATA_SMS_CODE_APPLY_NEEDED, "Do SMS Code Apply First");
        messageMap.put(ResultCode.DAY_DATA_MESSAGE_ID_INCORRECT, "Operate On the Message Is Forbidden");
        messageMap.put(ResultCode.DAY_DATA_HEALTH_RECORD_DUPLICATE, "Add Duplicate Health Record Is Forbidden");
        messageMap.put(ResultCode.DAY_DATA_NO_HEALTH_RECORD, "Remove Not Exist Health Record Is Forbidden");
        messageMap.put(ResultCode.DAY_DATA_SMS_CODE_INVALID, "Sms Code Is Invalid Or Already Verified");
        messageMap.put(ResultCode.DAY_DATA_GYM_NOT_EXIST, "Gym Not Exist");
        messageMap.put(ResultCode.DAY_DATA_MY_COACH_NOT_EXIST, "user has no personal coach");
        messageMap.put(ResultCode.DAY_DATA_ID_NOT_EXIST, "Id Not Exist");
        messageMap.put(ResultCode.DAY_DATA_CID_NOT_EXIST, "Coach Not Exist");
        messageMap.put(ResultCode.DAY_DATA_ALREADY_RESERVED, "Already booked try, please not book again");
        messageMap.put(ResultCode.DAY_DATA_NO_MEMBER_CARD, "user don't has valid member card");
        messageMap.put(ResultCode.DAY_DATA_TRY_TIME_DUPLICATE, "Try Time Is Already Booked");
        messageMap.put(ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH, "not current user or not coach");
        messageMap.put(ResultCode.DAY_DATA_STUDENT_NOT_EXIST, "current coach query student not exist");
        messageMap.put(ResultCode.DAY_DATA_STUDENT_ALREADY_ADD, "student already add");
        messageMap.put(ResultCode.DAY_DATA_STUDENT_ALREADY_OTHER_COACH_ADD, "student already other coach add");
        messageMap.put(ResultCode.DAY_DATA_STUDENT_ALREADY_CURRENT_COACH_ADD, "student already current coach add");
        messageMap.put(ResultCode.DAY_DATA_NOT_DELETE_STUDENT, "not delete student");
        messageMap.put(ResultCode.DAY_DATA_NO_RIGHTS_RECORD_LESSON, "no rights to record lesson");
        messageMap.put(ResultCode.Day_DATA_NOT_YOUR_MEMBER, "not your member");
        messageMap.put(ResultCode.DAY_DATA_MODIFY_LESSON_FORBIDDEN, "not modify lesson");
        // From here the messages are in Chinese. Callers that show getMessage directly therefore
        // get mixed languages depending on the code.
        messageMap.put(ResultCode.DAY_DATA_TOO_LATER_FORBIDDEN, "教练不允许约2周后的时间，学员不允许约72小时后的时间");
        messageMap.put(ResultCode.DAY_DATA_NOT_ROOT_MODIFY, "用户无权修改该预约，可能是修改的id属于别人（正常情况下不存在），也可能是原时间或新时间距离当前不到2小时（教练修改不受时间起点限制，已经过了的时间也可以修改，只有学员修改时受这个限制）");
        messageMap.put(ResultCode.DAY_DATA_BOOK_TIME_TOO_MANY, "新时间不可预约，新时间的那一天已经存在该学员的预约，或者该学员在新时间的一周之内已经预约过4个时间");
        messageMap.put(ResultCode.DAY_DATA_EXPIRED_USABLE_CARD_EXIST, "存在已过期未用完的会员卡，请联系管理员处理");
        messageMap.put(ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE, "新时间不可预约，时间被占用或请求的时间超出允许预约的时间范围");
        messageMap.put(ResultCode.DAY_DATA_SERVER_FAIL, "内部错误，数据存储失败");
        messageMap.put(ResultCode.DAY_DATA_PREVIOUS_LESSON_NOT_CONFIRM, "之前的课程未确认");
        messageMap.put(ResultCode.DAY_DATA_IN_SAME_DAY_ALREADY_STORED, "在同一天已经添加过课程了");
        messageMap.put(ResultCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING, "预约时间已被他人占用");
        messageMap.put(ResultCode.DAY_DATA_ALREADY_ADD_LESSON, "以添加上课记录，不能取消");
        messageMap.put(ResultCode.DAY_DATA_ALREADY_BOOK_OF_180_DAY, "180天之内已经预约过");
        messageMap.put(ResultCode.DAY_DATA_NOT_BOOK_DATA, "没有预约数据");
        messageMap.put(ResultCode.DAY_DATA_NOT_COACH, "不是教练");
        messageMap.put(ResultCode.DAY_DATA_PACKAGE_NOT_EXIST, "包不存在");
        messageMap.put(ResultCode.DAY_DATA_NOT_STEP_ROOT, "没有获得计步数据的权限");
        messageMap.put(ResultCode.DAY_DATA_WORKOUT_TEMPLATE_MANY, "运动记录的模板超过了30个");
        messageMap.put(ResultCode.DAY_DATA_WORKOUT_TEMPLATE_NOT_EXIST, "运动记录的模板不存在");
        messageMap.put(ResultCode.DAY_DATA_NOT_MEMBER, "没有任何会员卡");
        messageMap.put(ResultCode.DAY_DATA_WORKOUT_TEMPLATE_UNMATCHED, "没有匹配的运动记录模板");
        messageMap.put(ResultCode.DAY_DATA_WORKOUT_PLAN_TEMPLATE_MANY, "运动方案的模板超过了30个");
        messageMap.put(ResultCode.DAY_DATA_WORKOUT_PLAN_TEMPLATE_UNMATCHED, "没有匹配的运动方案模板");
        messageMap.put(ResultCode.DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT, "注册的手机号码格式不正确");
        messageMap.put(ResultCode.DAY_DATA_PASSWORD_ERROR_MANY, "输入密码错误次数超过五次，10分钟后重试");
        // This string contains Unicode escapes; keep it exactly as written, because changing it
        // changes the text callers receive.
        messageMap.put(ResultCode.DAY_DATA_VERSION_ALREADY_LATEST, "版本已是最新, \uf967需要\uf901新数据库");
        messageMap.put(ResultCode.DAY_DATA_ERROR_COACH_LOGIN_USER, "教练登陆了用户版的error");
        messageMap.put(ResultCode.DAY_DATA_NO_LESSON, "所添加课程的学员私教课数量不足");
        messageMap.put(ResultCode.DAY_DATA_LESSON_TYPE_CAN_NOT_PAY, "所选课程种类无法支付");
        messageMap.put(ResultCode.DAY_DATA_NOT_BOOK, "没有未完成的预约课程或者没有预约课程");
        messageMap.put(ResultCode.DAY_DATA_NOT_ROOT_MODIFY_STUDENT_TARGET, "教练没有权限修改学员的target，因为教练不是学员的主教练");
        messageMap.put(ResultCode.DAY_DATA_APP_NOT_GE_TUI, "未给此APP设置推送");
        messageMap.put(ResultCode.DAY_DATA_COACH_CONFIRM_LESSON_TIME_ERROR, "教练代学员确认时，lesson未到时间不能确认的error");
        messageMap.put(ResultCode.DAY_DATA_COACH_CONFIRM_LESSON_NOT_ROOT, "教练没有权限确认课程(此课程不属于此教练)");
        messageMap.put(ResultCode.DAY_DATA_COACH_DELETE_LESSON_NOT_ROOT, "教练没有权限删除课程(此课程不属于此教练)");
        messageMap.put(ResultCode.DAY_DATA_LESSON_ALREADY_CONFIRM, "上课记录已经确认了");
        messageMap.put(ResultCode.DAY_DATA_LESSON_TIMES_INSUFFICIENT, "私教课数量不足");
        messageMap.put(ResultCode.DAY_DATA_ALREADY_HAVE_STUDENT_LESSON, "这天已经存在该学员的课程，不可修改上课记录");
        messageMap.put(ResultCode.DAY_DATA_COACH_MODIFY_LESSON_NOT_ROOT, "教练没有权限修改课程(此课程不属于此教练)");
        messageMap.put(ResultCode.DAY_DATA_TWO_HOUR_NOT_BOOK, "两个小时之内不能预约");
        messageMap.put(ResultCode.DAY_DATA_FILE_IO_ERROR, "file IO错误");
        // HashMap.get returns null both for a code with no put and for a null code. Callers that
        // display the message must handle null.
        return messageMap.get(code);
    }

    /**
     * Identity comparison is exact for enum constants and needs no null check; a null argument
     * matches only a null held code.
     */
    public boolean hasCode(ResultCode msgCode)
    {
        return this.code == msgCode;
    }
}
