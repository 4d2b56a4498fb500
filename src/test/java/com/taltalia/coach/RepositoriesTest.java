/*
 * Drives the coach repositories end to end against the HTTP server that TestHost runs, reading
 * each outcome through the repositories' own callbacks. Every callback writes either its payload
 * or the error's ResultCode into the shared result reference. awaitResult waits until that
 * reference is set and then clears it, so each request is followed by one awaitResult before the
 * next request. Most tests first log in as member 1; the booking-rules test makes one request
 * before login to get the not-logged-in code.
 */
package com.taltalia.coach;

import static com.taltalia.testing.TestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.taltalia.testing.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The repositories against the stand-in server, through their own callbacks. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds one pending outcome: a payload, a ResultCode or the string "ok"; null means no answer
     * has arrived yet.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() {
        TestHost.reset();
    }

    private Object awaitResult() {
        await(() -> result.get() != null);
        // getAndSet(null) empties the slot, so the next awaitResult waits for a fresh answer
        // instead of reading this one again.
        return result.getAndSet(null);
    }

    private final UserCallback userCallback = new UserCallback() {
        public void onStatus(User user) { result.set(user); }
        // Errors store only the code, so tests compare results with ResultCode constants directly.
        public void onError(ResultStatus status) { result.set(status.getCode()); }
    };

    private final BookingListCallback bookingCallback = new BookingListCallback() {
        public void onError(ResultStatus status) { result.set(status.getCode()); }
        public void onSuccess(ArrayList<Booking> bookings) { result.set(bookings); }
    };

    private final StatusCallback statusCallback = new StatusCallback() {
        public void onError(ResultStatus status) { result.set(status.getCode()); }
        // The message is dropped; the plain "ok" marks success for every status call.
        public void onSuccess(String message) { result.set("ok"); }
    };

    private void login() {
        UserService.getInstance().login("13800000001", "member123", context, userCallback);
        // Logs in with the phone and password of the member whose uid is 1, and fails the test
        // unless that user comes back.
        assertEquals(1, ((User) awaitResult()).getUid());
    }

    @Test
    public void loginTakesTheRightPasswordOnly() {
        UserService.getInstance().login("13800000001", "wrong", context, userCallback);
        // The wrong password reaches onError with the username/password code, not a user.
        assertEquals(ResultCode.DAY_DATA_USERNAME_PASSWORD_WRONG, awaitResult());
        login();
        // After a good login, getCurrentUser returns the same member with its nickname.
        assertEquals("小林", UserService.getInstance().getCurrentUser(context).getNickname());
    }

    /** Real time, in ms, of tomorrow (or later) at the hour given. */
    private static long at(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(java.time.Instant.now().toEpochMilli());
        // The day shift comes first and the clock fields are then set, so at(1, 15) is
        // 15:00:00.000 local time on the next day and at(0, 0) is midnight today.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private int remainOfCard(int id) {
        // Fetches member 1's cards and returns the remain of the card with this id; if an error
        // code came back, the cast below would throw.
        MemberCardModule.getInstance().fetchMemberCards(1, context, new PlanListCallback() {
            public void onPlanList(ArrayList<MemberCard> cards) { result.set(cards); }
            public void onError(ResultStatus status) { result.set(status.getCode()); }
        });
        for (MemberCard card : (ArrayList<MemberCard>) awaitResult()) {
            if (card.getId() == id) {
                return card.getRemain();
            }
        }
        throw new AssertionError("no card " + id);
    }

    @Test
    public void bookingUsesALessonAndItsCancelGivesItBack() {
        login();
        int before = remainOfCard(1);
        CoachBookingApi api = CoachBookingApi.getInstance();
        // Books coach 3 for 15:00 to 16:00 tomorrow; the remain checks show that card 1 pays for
        // it.
        api.reserveCoachWithCard(1, 3, 1, -1, at(1, 15), at(1, 16), null, context, bookingCallback);
        Booking booking = ((ArrayList<Booking>) awaitResult()).get(0);
        // The booking keeps the requested start time to the millisecond.
        assertEquals(at(1, 15), (long) booking.getStartTime());
        // Booking takes exactly one lesson off the card.
        assertEquals(before - 1, remainOfCard(1));


        api.unreserveCoach(booking.getBookingId(), context, statusCallback);
        assertEquals("ok", awaitResult());
        // Cancelling gives the lesson back, so remain is where it started.
        assertEquals(before, remainOfCard(1));
        api.unreserveCoach(booking.getBookingId(), context, statusCallback);
        // The first cancel removed the booking, so a second cancel for the same id gets the
        // not-exist code.
        assertEquals(ResultCode.DAY_DATA_ID_NOT_EXIST, awaitResult());
    }

    @Test
    public void bookingRulesMapToTheirCodes() {
        CoachBookingApi api = CoachBookingApi.getInstance();
        api.reserveCoachWithCard(1, 3, 1, -1, at(1, 15), at(1, 16), null, context, bookingCallback);
        // Before login the booking is refused with the not-logged-in code.
        assertEquals(ResultCode.DAY_DATA_NOT_LOGIN, awaitResult());
        login();
        long soon = java.time.Instant.now().toEpochMilli() + 3_600_000L;
        api.reserveCoachWithCard(1, 3, 1, -1, soon, soon + 3_600_000L, null, context, bookingCallback);
        // A start one hour away falls inside the two-hour notice, so it is refused.
        assertEquals(ResultCode.DAY_DATA_TWO_HOUR_NOT_BOOK, awaitResult());
        api.reserveCoachWithCard(1, 3, 1, -1, at(5, 15), at(5, 16), null, context, bookingCallback);
        // Five days ahead is beyond the booking window and gets the too-late code.
        assertEquals(ResultCode.DAY_DATA_TOO_LATER_FORBIDDEN, awaitResult());
        api.reserveCoachWithCard(1, 99, 1, -1, at(1, 15), at(1, 16), null, context, bookingCallback);
        // Coach 99 does not exist, which maps to the coach-id code.
        assertEquals(ResultCode.DAY_DATA_CID_NOT_EXIST, awaitResult());
        // coach 1 teaches a group lesson then
        api.reserveCoachWithCard(1, 1, 1, -1, at(2, 10), at(2, 11), null, context, bookingCallback);
        // The slot clashes with coach 1's group lesson, so it is refused with the time-holding
        // code.
        assertEquals(ResultCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING, awaitResult());
    }

    @Test
    public void eachGymKeepsItsOwnCoachesRoomsClassesAndSignCount() throws Exception {
        login();
        GymRepository gyms = GymRepository.getInstance();
        gyms.setSelectedGymId(1, 1, context); // gym 1 is the current gym
        CoachListCallback coaches = new CoachListCallback() {
            public void onCoachList(ArrayList<Coach> list, int version) { result.set(list); }
            public void onError(ResultStatus status) { result.set(status.getCode()); }
        };
        GymRoomListCallback rooms = new GymRoomListCallback() {
            public void onGymRoomList(ArrayList<GymRoom> list, int version) { result.set(list); }
            public void onError(ResultStatus status) { result.set(status.getCode()); }
        };
        for (int i = 0; i < 2; i++) { // the second time the versions match and the stored lists answer
            // Gym 1 is selected, yet fetching gym 2 returns only coach 4, so each gym id gets its
            // own list.
            CoachManager.getInstance().fetchCoaches(2, context, coaches);
            ArrayList<Coach> list = (ArrayList<Coach>) awaitResult();
            assertEquals(1, list.size());
            assertEquals(4, list.get(0).getCoachId());
            gyms.fetchGymRooms(2, context, rooms);
            // Rooms are fetched by gym id as well; gym 2's first room carries the name from the
            // server data.
            assertEquals("团操房", ((ArrayList<GymRoom>) awaitResult()).get(0).getName());
        }
        SignRepository signs = SignRepository.getInstance();
        // fetchWeeklySignCount reports only success through statusCallback; the count itself is
        // read afterwards from getCachedSignCount.
        signs.fetchWeeklySignCount(1, context, statusCallback);
        awaitResult();
        int count = signs.getCachedSignCount(context);
        assertTrue(count > 0);
        signs.fetchWeeklySignCount(2, context, statusCallback);
        awaitResult();
        // Fetching gym 2 leaves the cached count at the value stored for gym 1, the selected gym.
        assertEquals(count, (int) signs.getCachedSignCount(context));
        // Gym 3 has no classes, which comes back as an empty list and not as an error.
        ScheduleRepository.getInstance().fetchSchedules(3, context, new GymCourseListCallback() { // no classes yet
            public void onGymCourseList(ArrayList<GymCourse> list) { result.set(list); }
            public void onError(ResultStatus status) { result.set(status.getCode()); }
        });
        assertTrue(((ArrayList<GymCourse>) awaitResult()).isEmpty());

        // The club renames gym 2's room, so the room version moves on.
        Path seed = Files.createTempFile("seed", ".json");
        // The copy raises gym 2's room version from 3 to 4 and renames its room. The new version
        // is what makes the repository read the rooms again instead of answering from its stored
        // list.
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)
                .replace("\"roomVersion\": 3", "\"roomVersion\": 4").replace("团操房", "搏击房").getBytes(StandardCharsets.UTF_8));
        TestHost.server.stop();
        TestHost.server = StubServer.start(0, seed.toString());
        // The restarted server's address replaces ApiClient.baseUrl, and the member logs in
        // against it again.
        ApiClient.baseUrl = TestHost.server.baseUrl();
        login();
        gyms.fetchGymRooms(1, context, rooms);
        // Gym 1's three rooms are unchanged by gym 2's new version.
        assertEquals(3, ((ArrayList<GymRoom>) awaitResult()).size());
        gyms.fetchGymRooms(2, context, rooms);
        // Gym 2's moved version brings in the renamed room.
        assertEquals("搏击房", ((ArrayList<GymRoom>) awaitResult()).get(0).getName());
    }

    @Test
    public void latestLessonSyncKeepsAnOldUnconfirmedLesson() {
        login();
        CourseListCallback callback = new CourseListCallback() {
            public void onCourseList(ArrayList<Lesson> lessons) { result.set(lessons); }
            public void onError(ResultStatus status) { result.set(status.getCode()); }
        };
        // At gym 2 lesson 6 was never confirmed and the later lesson 7 was; both are over 60 days old.
        for (int i = 0; i < 2; i++) {
            LessonManager.getInstance().syncLatestLessons(2, context, callback);
            // The count must still be 2 on the second pass, so the state stored by the first sync
            // does not drop the unconfirmed lesson 6.
            assertEquals(2, ((ArrayList<Lesson>) awaitResult()).size());
        }
    }

    @Test
    public void workoutRecordIsAddedUpdatedAndDeletedByServerIds() {
        login();
        WorkoutRecordRepository repository = WorkoutRecordRepository.getInstance();
        WorkoutRecordListCallback callback = new WorkoutRecordListCallback() {
            // Update and delete answer with null records; mapping null to "ok" gives awaitResult
            // the non-null value it waits for.
            public void onWorkoutRecordList(ArrayList<WorkoutRecord> records) { result.set(records == null ? "ok" : records); }
            public void onError(ResultStatus status) { result.set(status.getCode()); }
        };
        long day = at(0, 0);
        // The item starts with id 0, and the server assigns the id that is checked as positive
        // below.
        repository.addRecord(new WorkoutRecord(1, day, new WorkoutItem(0, 6, "40*10*3")), context, callback);
        WorkoutItem item = ((ArrayList<WorkoutRecord>) awaitResult()).get(0).parseItems().get(0);
        assertTrue(item.getId() > 0);
        assertEquals("40*10*3", item.getCount());

        // Update and delete address the item by that server id.
        repository.updateRecordItems(item.getId(), "50*10*3", context, callback);
        assertEquals("ok", awaitResult());
        // getRecords over the one day from midnight returns the record with the new count.
        assertEquals("50*10*3", repository.getRecords(1, day, day + 86_400_000L, context).get(0).parseItems().get(0).getCount());

        repository.deleteRecord(item.getId(), context, callback);
        assertEquals("ok", awaitResult());
        // After the delete the day's record is still there, but its item list is empty.
        assertTrue(repository.getRecords(1, day, day + 86_400_000L, context).get(0).parseItems().isEmpty());
        repository.deleteRecord(item.getId(), context, callback);
        // The item is gone, so deleting it again gets the not-exist code.
        assertEquals(ResultCode.DAY_DATA_ID_NOT_EXIST, awaitResult());
    }

    @Test
    public void uploadedImageIsServedAtItsPublicAddress() throws Exception {
        login();
        File file = new File(context.getCacheDir(), "photo.jpg");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), bytes);
        ImageUploader uploader = ImageUploader.getInstance();
        // Filled by the token callback in the order key, token, upload base, image base.
        String[] fields = new String[4];
        uploader.applyImageUpload(1, 0, context, new UploadTokenCallback() {
            public void onUploadToken(String key, String token, String uploadBase, String imageBase) {
                fields[0] = key; fields[1] = token; fields[2] = uploadBase; fields[3] = imageBase;
                result.set("fields");
            }
            public void onError(ResultStatus status) { result.set(status.getCode()); }
        });
        assertEquals("fields", awaitResult());
        // Uploads the file to the upload base under the granted key and token.
        uploader.uploadImage(fields[2], file, fields[0], fields[1], context, statusCallback);
        assertEquals("ok", awaitResult());
        // The public address is the image base followed by the key.
        uploader.downloadImage(fields[3] + fields[0], null, context, new BytesCallback() {
            public void onBytes(byte[] data) { result.set(data); }
            public void onError(ResultStatus status) { result.set(status.getCode()); }
        });
        // The bytes downloaded from that address equal the five bytes written.
        assertArrayEquals(bytes, (byte[]) awaitResult());
    }
}
