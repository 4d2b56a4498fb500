/*
 * Gives the screens one place to read and refresh the current user's gym data, layered over the
 * coach repositories. Each cached kind pairs a getter with a refresher. The getter returns the
 * held ExpiringValue while it is not expired and otherwise reads the repository's store. The
 * refresher fetches by the current gym id (or by user id for workout plans), sets the held value
 * and calls back only on success. The single instance is created lazily and dropped by invalidate,
 * so each new session starts with every value expired; refreshAll starts three refreshes and joins
 * them into one completion.
 */
package com.taltalia.everyday.session;

import android.content.Context;
import android.os.Bundle;

import com.taltalia.coach.WorkoutPlanListCallback;
import com.taltalia.coach.Coach;
import com.taltalia.coach.CoachManager;
import com.taltalia.coach.CourseListCallback;
import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.DayDataCenter;
import com.taltalia.coach.DayTryManager;
import com.taltalia.coach.Gym;
import com.taltalia.coach.GymCourse;
import com.taltalia.coach.GymNotice;
import com.taltalia.coach.GymRef;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.GymRoom;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.GymRoomListCallback;
import com.taltalia.coach.GymNoticeListCallback;
import com.taltalia.coach.Lesson;
import com.taltalia.coach.LessonManager;
import com.taltalia.coach.MemberCard;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.NoticeModule;
import com.taltalia.coach.PlanListCallback;
import com.taltalia.coach.GymCourseListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.LocationListCallback;
import com.taltalia.coach.ScheduleRepository;
import com.taltalia.coach.SignRepository;
import com.taltalia.coach.StatusCallback;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.SummaryCallback;
import com.taltalia.coach.GymCallback;
import com.taltalia.coach.TryRecord;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.coach.WorkoutPlan;
import com.taltalia.coach.WorkoutPlanRepository;
import com.taltalia.coach.WorkoutRecord;
import com.taltalia.coach.WorkoutRecordRepository;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The session's data for the screens, over the repositories of com.taltalia.coach. A getter reads
 * the value of the last refresh while it is live, otherwise the repository's local store; a
 * refresher fetches through the repository (which stores the result) and calls back on success.
 * User, trial, own coach, workout and body records are always read from the store, since other
 * code writes them there.
 */
public class RunningDataCache {

    public interface UserInfoCallback {
        void onUserInfo(User user);
    }

    public interface GymInfoCallback {
        void onLoaded(Gym gym);
    }

    public interface MemberCardCallback {
        void onLoaded(ArrayList<MemberCard> memberCards);
    }

    /**
     * Called only after the gym's full list arrived; if that first fetch fails, it is never
     * called.
     */
    public interface CoachListCallback {
        void onLoaded(ArrayList<Coach> coaches, ArrayList<Coach> myCoaches);
    }

    public interface TryInfoCallback {
        void onLoaded(TryRecord tryRecord);
    }

    public interface RoomListCallback {
        void onLoaded(ArrayList<GymRoom> rooms);
    }

    public interface NoticeListCallback {
        void onLoaded(ArrayList<GymNotice> notices);
    }

    /**
     * Schedules and their locations arrive together, only after both fetches succeed.
     */
    public interface ScheduleCallback {
        void onLoaded(ArrayList<GymCourse> schedules, ArrayList<GymRef> locations);
    }

    public interface LessonCallback {
        void onLoaded(ArrayList<Lesson> lessons);
    }

    public interface WorkoutPlanCallback {
        void onLoaded(ArrayList<WorkoutPlan> plans);
    }

    /**
     * Used for the weekly sign-in count, parsed from the server's success message.
     */
    public interface CountCallback {
        void onCount(int count);
    }

    /**
     * Created on the first getInstance and set back to null by invalidate; every held value lives
     * on this object, so dropping it expires them all at once.
     */
    private static RunningDataCache instance;

    // A value given only to the constructor counts as expired, so the getters read the store
    // until a refresh succeeds.
    private final ExpiringValue<Gym> gym = new ExpiringValue<>(null);
    private final ExpiringValue<ArrayList<MemberCard>> memberCards = new ExpiringValue<>(null);
    private final ExpiringValue<ArrayList<Coach>> coaches = new ExpiringValue<>(null);
    private final ExpiringValue<ArrayList<GymRoom>> rooms = new ExpiringValue<>(null);
    private final ExpiringValue<ArrayList<GymNotice>> notices = new ExpiringValue<>(null);
    private final ExpiringValue<ArrayList<GymCourse>> schedules = new ExpiringValue<>(null);
    private final ExpiringValue<ArrayList<GymRef>> locations = new ExpiringValue<>(null);
    private final ExpiringValue<ArrayList<Lesson>> lessons = new ExpiringValue<>(null);
    // The store keeps only plans from now on, so the current week's plan comes from here.
    private final ExpiringValue<ArrayList<WorkoutPlan>> workoutPlans = new ExpiringValue<>(null);
    /**
     * Integer so the constructor's null fits; getSignCount unboxes it only after a refresh has set
     * it.
     */
    private final ExpiringValue<Integer> signCount = new ExpiringValue<>(null);

    private RunningDataCache() {
    }

    /**
     * Returns the one shared instance, creating it on the first call or the first call after
     * invalidate.
     */
    public static RunningDataCache getInstance(Context context, Bundle savedState) {
        if (instance == null) {
            instance = new RunningDataCache();
        }
        return instance;
    }

    /**
     * On logout, login and gym switch: drops every held value, and the avatar bitmap with them.
     */
    public static void invalidate() {
        // The next getInstance builds a fresh object whose values all start expired, so reads go
        // back to the stores of the new user or gym.
        instance = null;
        ImageLoader.invalidate();
    }

    /**
     * Current user id; used for the user-keyed stores of trials, workout plans and records.
     */
    private static int uid(Context context) {
        return DayDataCenter.getInstance().getCurrentUid(context);
    }

    /**
     * Current gym id; a negative value means none is chosen, which refreshAll checks before
     * fetching.
     */
    private static int gymId(Context context) {
        return GymRepository.getInstance().getCurrentGymId(context);
    }

    /**
     * Lets the private refreshers accept a null completion, which the public overloads pass.
     */
    private static void run(Runnable done) {
        if (done != null) done.run();
    }

    /**
     * After login or verification: refreshes the current gym's data the main screens read, then
     * runs done once, whether or not each refresh succeeded.
     */
    public void refreshAll(Context context, final Runnable done) {
        // With no gym chosen yet there is nothing to fetch; gym selection comes next.
        if (gymId(context) < 0) {
            // done is called without a null check here, so callers of refreshAll must give one.
            done.run();
            return;
        }
        // Counts down one completion per refresh; each private refresher runs it on success and on
        // error alike, so done fires once, after the third refresh returns.
        Runnable join = new Runnable() {
            // Must equal the number of refreshes started below, or done fires early or never.
            int left = 3;

            @Override
            public void run() {
                // Pre-decrement: the third call takes left from 1 to 0 and runs done; no earlier
                // call reaches 0.
                if (--left == 0) done.run();
            }
        };
        // Null callbacks: only the held values change, and screens read them through the getters
        // afterwards.
        refreshGymInfo(context, null, join);
        refreshMemberCards(context, null, join);
        refreshSignCount(context, null, join);
    }

    public User getUserInfo(Context context) {
        // Not held here; each call reads UserService's current user.
        return UserService.getInstance().getCurrentUser(context);
    }

    public void refreshUserInfo(Context context, final UserInfoCallback callback) {
        UserService.getInstance().viewProfile(context, new UserCallback() {
            @Override
            public void onStatus(User user) {
                if (callback != null) callback.onUserInfo(user);
            }

            // Failures are dropped, so the callback is not called at all on error.
            @Override
            public void onError(ResultStatus status) {
            }
        });
    }

    /**
     * Fetches the full profile behind the user a verification stored.
     */
    public void refreshUserCache(Context context) {
        refreshUserInfo(context, null);
    }

    /**
     * callback is called without a null check, so it must be given; errorCallback may be null.
     */
    public void updateUserInfo(User user, Context context, final UserInfoCallback callback, final UserCallback errorCallback) {
        UserService.getInstance().updateProfile(user, context, new UserCallback() {
            @Override
            public void onStatus(User updated) {
                callback.onUserInfo(updated);
            }

            @Override
            public void onError(ResultStatus status) {
                if (errorCallback != null) errorCallback.onError(status);
            }
        });
    }

    public Gym getGymInfo(Context context) {
        // Example: before any refreshGymInfo succeeds, gym is still expired and the repository's
        // current gym is returned instead.
        return gym.isExpired() ? GymRepository.getInstance().getCurrentGym(context) : gym.getValue();
    }

    public void refreshGymInfo(Context context, GymInfoCallback callback) {
        refreshGymInfo(context, callback, null);
    }

    private void refreshGymInfo(Context context, final GymInfoCallback callback, final Runnable done) {
        // The gym id is read when the call starts, so a gym switch while the fetch is running does
        // not change which gym is fetched.
        GymRepository.getInstance().fetchGymInfo(gymId(context), context, new GymCallback() {
            @Override
            public void onGym(Gym item) {
                // Set before the callback, so a callback that calls getGymInfo already sees the
                // new gym.
                gym.setValue(item);
                if (callback != null) callback.onLoaded(item);
                run(done);
            }

            @Override
            public void onError(ResultStatus status) {
                // The completion still runs on error, so refreshAll's join is not left waiting.
                run(done);
            }
        });
    }

    public ArrayList<MemberCard> getMemberCards(Context context) {
        // While not refreshed, the cards come from the module's store read, fetchCards.
        return memberCards.isExpired() ? MemberCardModule.getInstance().fetchCards(context) : memberCards.getValue();
    }

    public void refreshMemberCards(Context context, MemberCardCallback callback) {
        refreshMemberCards(context, callback, null);
    }

    private void refreshMemberCards(Context context, final MemberCardCallback callback, final Runnable done) {
        MemberCardModule.getInstance().fetchMemberCards(gymId(context), context, new PlanListCallback() {
            @Override
            public void onPlanList(ArrayList<MemberCard> result) {
                memberCards.setValue(result);
                if (callback != null) callback.onLoaded(result);
                run(done);
            }

            @Override
            public void onError(ResultStatus status) {
                run(done);
            }
        });
    }

    /**
     * Orders cards by end time, so the card that runs out first is offered first.
     */
    public void sortMemberCards(ArrayList<MemberCard> cards) {
        // Sorts the given list in place, ascending by end time; Collections.sort is stable, so
        // cards with equal end times keep their order. Example: end times 300, 100, 200 become
        // 100, 200, 300.
        Collections.sort(cards, new Comparator<MemberCard>() {
            @Override
            public int compare(MemberCard o1, MemberCard o2) {
                return Long.compare(o1.getEndTime(), o2.getEndTime());
            }
        });
    }

    /**
     * The current user's sign-ins at the current gym this week.
     */
    public int getSignCount(Context context) {
        // The held Integer is unboxed only when not expired, so the constructor's null is never
        // unboxed.
        return signCount.isExpired() ? SignRepository.getInstance().getCachedSignCount(context) : signCount.getValue();
    }

    public void refreshSignCount(Context context, CountCallback callback) {
        refreshSignCount(context, callback, null);
    }

    private void refreshSignCount(Context context, final CountCallback callback, final Runnable done) {
        SignRepository.getInstance().fetchWeeklySignCount(gymId(context), context, new StatusCallback() {
            @Override
            public void onSuccess(String message) {
                // The count arrives as the success message's text; a non-numeric message throws
                // NumberFormatException here, before the value, the callback or done are touched.
                // Example: "4" sets signCount to 4.
                int count = Integer.parseInt(message);
                signCount.setValue(count);
                if (callback != null) callback.onCount(count);
                run(done);
            }

            @Override
            public void onError(ResultStatus status) {
                run(done);
            }
        });
    }

    public ArrayList<Coach> getCoachList(Context context) {
        return coaches.isExpired() ? CoachManager.getInstance().getCachedCoaches(context) : coaches.getValue();
    }

    /**
     * The user's own coach at the current gym, or null.
     */
    public Coach getMyCoach(Context context) {
        // Not held here; each call reads CoachManager's stored current coach.
        return CoachManager.getInstance().getCachedCurrentCoach(context);
    }

    /**
     * Fetches the gym's coaches, then the user's own coach, so getMyCoach is current too; the
     * second list holds that coach, and is empty when the user has none.
     */
    public void refreshCoachList(final Context context, final CoachListCallback callback) {
        // Captured once so both fetches ask about the same gym.
        final int gid = gymId(context);
        CoachManager.getInstance().fetchCoaches(gid, context, new com.taltalia.coach.CoachListCallback() {
            @Override
            public void onCoachList(final ArrayList<Coach> result, int version) {
                // Held before the second fetch, so the gym's list stays current even if the
                // own-coach fetch fails.
                coaches.setValue(result);
                CoachManager.getInstance().fetchMyCoach(gid, context, new com.taltalia.coach.CoachListCallback() {
                    @Override
                    public void onCoachList(ArrayList<Coach> myCoaches, int version) {
                        // callback is called without a null check, so it must be given.
                        callback.onLoaded(result, myCoaches);
                    }

                    @Override
                    public void onError(ResultStatus status) {
                        callback.onLoaded(result, new ArrayList<Coach>());
                    }
                });
            }

            // When the gym's list fails, the callback is not called and the held list keeps its
            // old value.
            @Override
            public void onError(ResultStatus status) {
            }
        });
    }

    public TryRecord getTryInfo(Context context) {
        // getTry's id is the user id the trial is stored under.
        return DayTryManager.getInstance().getTry(uid(context), context);
    }

    /**
     * Calls back with null when the user has no trial booked.
     */
    public void refreshTryInfo(Context context, final TryInfoCallback callback) {
        // Fetched by gym id while getTryInfo reads by user id; the result is not held here, so
        // every refresh goes to the server.
        DayTryManager.getInstance().fetchTry(gymId(context), context, new SummaryCallback() {
            @Override
            public void onSummary(TryRecord result) {
                callback.onLoaded(result);
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
    }

    public ArrayList<GymRoom> getRooms(Context context) {
        return rooms.isExpired() ? GymRepository.getInstance().getCachedRooms(context) : rooms.getValue();
    }

    public void refreshRooms(Context context, final RoomListCallback callback) {
        GymRepository.getInstance().fetchGymRooms(gymId(context), context, new GymRoomListCallback() {
            @Override
            public void onGymRoomList(ArrayList<GymRoom> result, int newIndex) {
                rooms.setValue(result);
                // callback is called without a null check; the same holds for the notice,
                // schedule, lesson and workout-plan refreshers.
                callback.onLoaded(result);
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
    }

    public ArrayList<GymNotice> getNotices(Context context) {
        return notices.isExpired() ? NoticeModule.getInstance().getNotices(context) : notices.getValue();
    }

    public void refreshNotices(Context context, final NoticeListCallback callback) {
        NoticeModule.getInstance().fetchNotices(gymId(context), 0, context, new GymNoticeListCallback() {
            @Override
            public void onGymNoticeList(ArrayList<GymNotice> result) {
                notices.setValue(result);
                callback.onLoaded(result);
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
    }

    public ArrayList<GymCourse> getSchedules(Context context) {
        return schedules.isExpired() ? ScheduleRepository.getInstance().getCachedSchedules(context) : schedules.getValue();
    }

    /**
     * The locations (rooms) the schedules are laid out by.
     */
    public ArrayList<GymRef> getScheduleLocations(Context context) {
        return locations.isExpired() ? ScheduleRepository.getInstance().getCachedLocations(context) : locations.getValue();
    }

    public void refreshSchedules(final Context context, final ScheduleCallback callback) {
        // Captured once so the schedules and the locations come from the same gym.
        final int gid = gymId(context);
        ScheduleRepository.getInstance().fetchSchedules(gid, context, new GymCourseListCallback() {
            @Override
            public void onGymCourseList(final ArrayList<GymCourse> courseList) {
                // Set before the locations fetch: if that fetch fails, schedules are new while
                // locations keep their older value, and the callback is not called.
                schedules.setValue(courseList);
                ScheduleRepository.getInstance().fetchLocations(gid, context, new LocationListCallback() {
                    @Override
                    public void onLocationList(ArrayList<GymRef> refs) {
                        locations.setValue(refs);
                        callback.onLoaded(courseList, refs);
                    }

                    @Override
                    public void onError(ResultStatus status) {
                    }
                });
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
    }

    /**
     * The user's personal-coach lessons at the current gym.
     */
    public ArrayList<Lesson> getLessons(Context context) {
        return lessons.isExpired() ? LessonManager.getInstance().loadCurrentLessons(context) : lessons.getValue();
    }

    public void refreshLessons(Context context, final LessonCallback callback) {
        LessonManager.getInstance().syncLatestLessons(gymId(context), context, new CourseListCallback() {
            @Override
            public void onCourseList(ArrayList<Lesson> courses) {
                lessons.setValue(courses);
                callback.onLoaded(courses);
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
    }

    /**
     * The coach's weekly workout plans for the user.
     */
    public ArrayList<WorkoutPlan> getWorkoutPlans(Context context) {
        // Read and fetched by user id, not gym id, unlike the other cached lists.
        return workoutPlans.isExpired() ? WorkoutPlanRepository.getInstance().getWeeklyPlans(uid(context), context) : workoutPlans.getValue();
    }

    public void refreshWorkoutPlans(Context context, final WorkoutPlanCallback callback) {
        WorkoutPlanRepository.getInstance().fetchWeeklyPlans(uid(context), context, new WorkoutPlanListCallback() {
            @Override
            public void onWorkoutPlanList(ArrayList<WorkoutPlan> result) {
                workoutPlans.setValue(result);
                callback.onLoaded(result);
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
    }

    /**
     * Today's workout records of the user.
     */
    public ArrayList<WorkoutRecord> getWorkoutRecords(Context context) {
        // Start of today at local midnight.
        Long todayStart = AppUtils.getTodayStartMillis();
        // The window is one day of 86400000 ms (24 × 60 × 60 × 1000) from local midnight.
        return WorkoutRecordRepository.getInstance().getRecords(uid(context), todayStart, todayStart + 86400000L, context);
    }

    /**
     * The latest body measurement, uploaded or not, or null.
     */
    public HealthRecord getLastRecord(Context context) {
        // Never held here, so each call reads the store again.
        return loadLastRecord(context);
    }

    /**
     * Reads the store again, as after a record was added or deleted.
     */
    public HealthRecord loadLastRecord(Context context) {
        ArrayList<HealthRecord> records = HealthRecordRepository.getInstance().getAllRecords(uid(context), context);
        // Takes the last element in the order the store returns; an empty list gives null instead
        // of throwing.
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }
}
