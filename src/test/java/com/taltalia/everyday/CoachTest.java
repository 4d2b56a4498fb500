/*
 * Robolectric tests of the coach tab on a fixed 360 x 640 dp screen. Each test launches the app,
 * logs a seeded member in, selects tab 1 and waits for idle. It then taps timetable cells, date
 * arrows, the group class screen, the lesson records and the coach team, and checks shown texts,
 * cell background colours and the bookings the test server holds. Days are numbers from this
 * week's start: 0 to 6 this week and 7 to 13 next week, turned into millis by dayStart. Timetable
 * cell i starts at 8:00 plus i half hours, and a booking from it covers one hour.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The coach tab (jobs 30-35) from the app's start on the stand-in server's seed: member 1 has coach
 * 李强, cards 1 (18 lessons left) and 2 (6000.00; 李强 costs 300.00), lesson records 10 and 3 days
 * ago and a 王芳 class in 3 days at 19:00. Days count from this week's Sunday; tomorrow's cells
 * (8:00-23:00) are always 2 to 72 hours ahead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CoachTest {

    /**
     * Milliseconds in a day and in an hour, for turning day numbers and cell indices into times.
     */
    static final long DAY = 86400000L, HOUR = 3600000L;
    /**
     * ARGB background colours of timetable cells; MINE_GROUP has MINE's colour at 0x80 alpha, so
     * the member's group class cells look lighter.
     */
    static final int FREE = 0xFFF7F7F7, TAKEN = 0xFFD6D6D6, MINE = 0xFF2DB87D, MINE_GROUP = 0x802DB87D;
    /**
     * Wall-clock time taken before the reset, used to place the seeded class that starts in an
     * hour and to pick a time zone.
     */
    long started;
    AppHost host;
    MainActivity main;

    @Before
    public void setUp() {
        // Taken before TestHost.reset so started is not later than the seed's own clock.
        started = System.currentTimeMillis();
        TestHost.reset();
    }

    @Test
    public void bookPrivateSession() {
        openCoachTab();
        // text() joins the visible texts with spaces, so name, flag and title are checked in one
        // string.
        assertEquals("李强 我的教练 高级私教", text(main, R.id.fragment_my_coach_name, R.id.fragment_my_coach_flag, R.id.fragment_my_coach_title));
        assertEquals("剩余 294 节课 余额 6000.00 元", text(main, R.id.my_coach_course_remain_text, R.id.my_coach_course_remain_money_text));
        int day = today() + 1;
        // Cell 20 is 8:00 + 20 x 30 min = 18:00, proposing 18:00-19:00.
        ConfirmBookActivity confirm = tapFree(day, 20);
        assertEquals("确定预约 18:00-19:00 的私教课吗？\n" + AppUtils.formatDateWithWeekday(dayStart(day), confirm), text(confirm, R.id.confirm_notification));
        ListView cards = confirm.findViewById(R.id.valid_member_card_list);
        assertEquals("私教 20 次卡 剩余：18", card(cards, 0));
        assertEquals("私教储值卡 课时费：300.00 元 剩余：6000.00", card(cards, 1));
        // Row 1 is the stored-value card, which pays per lesson.
        cards.performItemClick(cards.getChildAt(1), 1, 0);
        assertEquals("预约成功", confirm(confirm));
        // The charge is the coach's 300.00 in cents, 30000, on card 2.
        assertTrue(booked(1, 1, day, 20, "\"item\":0,\"card\":2,\"charge\":30000"));
        // A one-hour booking fills two half-hour cells: 20 (18:00) and 21 (18:30), while 22
        // (19:00) stays free.
        assertEquals(MINE, colour(20));
        assertEquals(MINE, colour(21));
        assertEquals(FREE, colour(22));
        // 6000.00 - 300.00 = 5700.00.
        assertEquals("余额 5700.00 元", text(main, R.id.my_coach_course_remain_money_text));
        // The card list on another day shows the lowered balance.
        assertEquals("私教储值卡 课时费：300.00 元 剩余：5700.00", card(tapFree(day + 1, 20).findViewById(R.id.valid_member_card_list), 1));
    }

    @Test
    public void cancelPrivateAndGroupBookings() {
        openCoachTab();
        int day = today() + 1;
        assertEquals("预约成功", confirm(tapFree(day, 20)));
        // Booking takes one lesson off the count: 294 to 293.
        assertEquals("剩余 293 节课", text(main, R.id.my_coach_course_remain_text));
        // Tapping one's own booked cell opens a cancel dialog instead of the confirm screen.
        Dialog dialog = tap(20);
        assertEquals("确定取消 18:00-19:00 的预约吗？\n" + AppUtils.formatDateWithWeekday(dayStart(day), main), text(dialog, R.id.tv_confirm_dialog_lesson_time));
        assertTrue(booked(1, 1, day, 20, "\"item\":0"));
        dialog.findViewById(R.id.tv_confirm).performClick();
        // Waits for the cancel request before checking server and screen.
        idle();
        assertFalse(booked(1, 1, day, 20, "\"item\":0"));
        assertEquals(FREE, colour(20));
        // Cancelling gives the lesson back.
        assertEquals("剩余 294 节课", text(main, R.id.my_coach_course_remain_text));

        switchCoach(1); // 王芳: the member's class with her shows as the member's own, lighter cells
        // Cell 22 is 8:00 + 11 h = 19:00, when the seeded class in 3 days starts.
        showDay(today() + 3);
        assertEquals(MINE_GROUP, colour(22));
        assertTrue(booked(1, 2, today() + 3, 22, "\"item\":4"));
        tap(22).findViewById(R.id.tv_confirm).performClick();
        idle();
        assertFalse(booked(1, 2, today() + 3, 22, "\"item\":4"));
        // After the member leaves the class its cells show as taken, since the class still holds
        // the coach.
        assertEquals(TAKEN, colour(22));
    }

    @Test
    public void switchTheCoachWhoseTimetableShows() {
        openCoachTab();
        showDay(today() + 1);
        // With the member's own coach, tomorrow 19:00 is free.
        assertEquals(FREE, colour(22));
        ListView coaches = switchCoach(1);
        for (int i = 0; i < 3; i++) {
            // The member's own coach comes first, flagged in the row's second text.
            assertEquals(new String[]{"李强 我的教练", "王芳", "张伟"}[i], text(coaches.getChildAt(i), R.id.tv_select_other_coach_name, R.id.select_my_coach_flag));
        }
        assertEquals("王芳 瑜伽导师", text(main, R.id.fragment_my_coach_name, R.id.fragment_my_coach_flag, R.id.fragment_my_coach_title));
        // Cells 22 and 23 are 19:00 and 19:30; cell 24, 20:00, is free again.
        assertEquals(TAKEN, colour(22)); // her class tomorrow, 19:00-20:00
        assertEquals(TAKEN, colour(23));
        assertEquals(FREE, colour(24));
    }

    @Test
    public void bookAndCancelGroupClasses() {
        openCoachTab();
        main.findViewById(R.id.btn_group_lesson_book).performClick();
        GroupLessonBookActivity book = host.await(GroupLessonBookActivity.class);
        ListView lessons = book.findViewById(R.id.lv_group_lessons);
        groupDay(book, today() + 1);
        int yoga = rowOf(lessons, "流瑜伽");
        // Shared start of the yoga row: coach, name, and start at 19:00 tomorrow until 20:00.
        String row = "王芳 流瑜伽 " + AppUtils.formatDateTimeCn(dayStart(today() + 1) + 19 * HOUR) + " ~ 20:00 已约：";
        // Booking moves the count from 1 to 2 of 12 and turns the button into a cancel button.
        assertEquals(row + "1/12 3 人开课 预约团课", groupRow(lessons, yoga));
        assertEquals("确认预约", groupDialog(lessons, yoga));
        assertEquals(row + "2/12 3 人开课 取消预约", groupRow(lessons, yoga));
        assertTrue(booked(1, 2, today() + 1, 22, "\"item\":1,\"card\":3")); // paid with the annual pass
        // The second tap on the same row asks to confirm the cancel and restores the count.
        assertEquals("确认取消", groupDialog(lessons, yoga));
        assertFalse(booked(1, 2, today() + 1, 22, "\"item\":1"));
        assertEquals(row + "1/12 3 人开课 预约团课", groupRow(lessons, yoga));

        groupDay(book, today() + 2); // one place, taken
        groupDialog(lessons, rowOf(lessons, "燃脂单车"));
        // A full class opens a dialog with the refusal instead of booking.
        assertEquals("该团课已约满", text(ShadowDialog.getLatestDialog(), R.id.tv_confirm_dialog_lesson_time));
        // The day number of the class that starts at started rounded down to the minute plus one
        // hour; at 23:30 that is tomorrow.
        groupDay(book, (int) ((started / 60000 * 60000 + HOUR - weekStart()) / DAY)); // starts in an hour
        groupDialog(lessons, rowOf(lessons, "核心普拉提"));
        // Starting within two hours, the class cannot be booked.
        assertEquals("开课前2小时内不能预约团课", text(ShadowDialog.getLatestDialog(), R.id.tv_confirm_dialog_lesson_time));
    }

    @Test
    public void reviewLessonRecordsWithNotesAndPhotos() {
        openCoachTab();
        // Radio 2 opens the lesson records.
        main.findViewById(R.id.fragment_coach2_tool_bar_radio_2).performClick();
        // Waits until the coach's message has text, which comes after the records load.
        host.await(() -> main.findViewById(R.id.tv_coach_message_content) != null && text(main, R.id.tv_coach_message_content).length() > 0);
        idle();
        // The second lesson is 3 days ago at 10:00; first = second - 7 days + 9 h, 10 days ago at
        // 19:00.
        long second = AppUtils.getTodayStartMillis() - 3 * DAY + 10 * HOUR, first = second - 7 * DAY + 9 * HOUR;
        // The grid covers 14 days, from the week before the latest lesson's week.
        long gridStart = AppUtils.getWeekStartMillis(second) - 7 * DAY; // the week before the latest lesson's, and its own
        // Shows the first and the last of the 14 days, 13 days apart.
        assertEquals(AppUtils.formatMonthDay(gridStart) + "-" + AppUtils.formatMonthDay(gridStart + 13 * DAY), text(main, R.id.tv_lesson_dates));
        assertEquals(AppUtils.formatDateCn(second) + "  " + AppUtils.getWeekDayName(main, second) + " 第 2 节课 10:00-11:00 课程照片 李强教练的留言 深蹲 5x5 60kg，注意膝盖不要内扣。",
                text(main, R.id.tv_current_lesson_date, R.id.tv_current_lesson_count, R.id.tv_current_lesson_time, R.id.tv_lesson_images_notice, R.id.tv_my_lesson_coach_name, R.id.tv_coach_message_content));
        GridView days = main.findViewById(R.id.gv_lessons_calendar);
        // Indices of the two lessons' days in that 14-day grid.
        int firstDay = (int) ((first - gridStart) / DAY), secondDay = (int) ((second - gridStart) / DAY);
        // Only a confirmed lesson shows its mark; the latest one keeps the space but hides it.
        assertEquals(View.VISIBLE, days.getChildAt(firstDay).findViewById(R.id.lesson_record_wed_one_mark).getVisibility()); // confirmed
        assertEquals(View.INVISIBLE, days.getChildAt(secondDay).findViewById(R.id.lesson_record_wed_one_mark).getVisibility());

        GridView photos = main.findViewById(R.id.gv_lesson_images_area);
        // The latest lesson has two photos.
        host.await(() -> photos.getChildCount() == 2);
        photos.getChildAt(1).performClick();
        ImageView full = host.await(LessonImageActivity.class).findViewById(R.id.iv_lesson_image);
        host.await(() -> full.getDrawable() != null);
        // Tapping the full picture returns to the main screen.
        full.performClick();
        host.await(MainActivity.class);
        host.step();

        // Picking the first lesson's day shows its number, time and message, and it has no photos.
        days.getChildAt(firstDay).performClick();
        host.step();
        assertEquals("第 1 节课 19:00-20:00 卧推 4x8 40kg，肩胛收紧。", text(main, R.id.tv_current_lesson_count, R.id.tv_current_lesson_time, R.id.tv_lesson_images_notice, R.id.tv_coach_message_content));
        assertEquals(0, photos.getCount());
    }

    @Test
    public void browseTheCoachTeam() {
        openCoachTab();
        main.findViewById(R.id.fragment_coach2_tool_bar_radio_3).performClick();
        // Waits until the team list has all three coaches.
        host.await(() -> main.findViewById(R.id.coach_team_list) != null && ((ListView) main.findViewById(R.id.coach_team_list)).getCount() == 3);
        ListView team = main.findViewById(R.id.coach_team_list);
        String[] coaches = {"李强 高级私教 力量训练与体态矫正，从业 8 年。", "王芳 瑜伽导师 流瑜伽与普拉提。", "张伟 私教 减脂与功能性训练。"};
        for (int i = 0; i < 3; i++) {
            // text() skips hidden or empty views, so the try button adds nothing to these
            // three-part strings.
            assertEquals(coaches[i], text(team.getAdapter().getView(i, null, team), R.id.coach_name_big, R.id.coach_type_title, R.id.coach_desc, R.id.btn_coach_free_try));
        }
    }

    // ---------------------------------------------------------------- the rules the jobs rest on

    @Test
    public void bookingRulesShowTheirMessages() {
        openCoachTab();
        showDay(today() + 2);
        // Cells 4 and 5 are 10:00 and 10:30, held by the coach's class.
        assertEquals(TAKEN, colour(4)); // 李强's class at 10:00
        assertEquals(TAKEN, colour(5));
        // Cell 3 proposes 9:30-10:30, which overlaps that class.
        assertEquals("该时间已被他人预约", confirm(tapFree(today() + 2, 3))); // 9:30-10:30
        // Day 13, the last day of next week, is always more than 72 hours ahead.
        assertEquals("只能预约72小时内的课程", confirm(tapFree(13, 20)));
        assertEquals("预约成功", confirm(tapFree(today() + 1, 20)));
        // After the 18:00 booking tomorrow, a second booking on that day is refused.
        assertEquals("同一天只能预约一节课", confirm(tapFree(today() + 1, 10)));
    }

    @Test
    public void bookingUnderTwoHoursAheadIsRefused() {
        // A member whose clock shows 12:xx: the 13:30 cell is always under two hours ahead.
        TimeZone zone = TimeZone.getDefault();
        // started / HOUR % 24 is the UTC hour now; an offset of 12 minus it makes the local hour
        // 12, e.g. UTC 03 gives GMT+9 and UTC 20 gives GMT-8.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - started / HOUR % 24)));
        try {
            openCoachTab();
            // Cell 11 is 8:00 + 5.5 h = 13:30, between 31 and 90 minutes after 12:xx.
            assertEquals("开课前2小时内不能预约", confirm(tapFree(today(), 11)));
        } finally {
            // Restores the zone so later tests keep the default one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noUsableCardNoBooking() {
        openCoachTab("13800000002", "member456"); // member 2's lessons are on a card past its end
        // Member 2's own coach shows on the tab.
        assertEquals("王芳", text(main, R.id.fragment_my_coach_name));
        ConfirmBookActivity confirm = tapFree(today() + 1, 20);
        // The confirm screen explains that a card has expired with lessons left.
        assertEquals("有已过期未用完的会员卡，请联系前台处理", text(confirm, R.id.no_valid_member_card_notify));
        // Confirming with no usable card gives the refusal message.
        assertEquals("您没有有效的会员卡，无法预约", confirm(confirm));
    }

    @Test
    public void gridCellsAreHalfHoursFromEight() {
        openCoachTab();
        int day = today() + 1;
        showDay(day);
        // Cell 2 is 9:00 and cell 3 9:30; both show 9:00, on the right of one and the left of the
        // other.
        assertEquals("9:00 9:00", text(cell(2), R.id.tv_right_my_coach_time) + " " + text(cell(3), R.id.tv_left_my_coach_time));
        // Cells 28 and 29 are 22:00 and 22:30, the last of the grid.
        assertEquals("22:00 22:00", text(cell(28), R.id.tv_right_my_coach_time) + " " + text(cell(29), R.id.tv_left_my_coach_time));
        String[] slots = {"08:00-09:00", "09:30-10:30", "22:30-23:30"}; // a tap proposes the hour from the cell
        int[] cells = {0, 3, 29};
        for (int i = 0; i < cells.length; i++) {
            // Cells 0, 3 and 29 start at 8:00, 9:30 and 22:30, each proposing one hour.
            ConfirmBookActivity confirm = tapFree(day, cells[i]);
            assertEquals("确定预约 " + slots[i] + " 的私教课吗？", text(confirm, R.id.confirm_notification).split("\n")[0]);
            confirm.findViewById(R.id.btn_cancel).performClick();
            // Cancelling returns to the same main screen, not a new one.
            assertSame(main, host.await(MainActivity.class));
        }
        showDay(today() + 2);
        cell(5).performClick(); // taken: nothing opens
        host.step();
        // Cell 5, taken on day +2, opens no screen.
        assertSame(main, host.top());
    }

    @Test
    public void weekRanges() {
        openCoachTab();
        // The tab opens on this week with today selected.
        assertWeek(0, today());
        main.findViewById(R.id.rl_left_my_coach_date).performClick();
        // Going left from this week is refused with a toast.
        assertEquals("本周已过，不能预约", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.rl_right_my_coach_date).performClick();
        // Next week shows with its first day, 7, selected.
        assertWeek(7, 7);
        main.findViewById(R.id.rl_right_my_coach_date).performClick();
        // There is no third week.
        assertEquals("只能预约两周内的课程", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.rl_left_my_coach_date).performClick();
        assertWeek(0, today());

        main.findViewById(R.id.btn_group_lesson_book).performClick(); // opens on the coach tab's day
        GroupLessonBookActivity book = host.await(GroupLessonBookActivity.class);
        assertClasses(book, 0, today());
        book.findViewById(R.id.rl_right_group_lesson_date).performClick();
        assertClasses(book, 7, 7);
        book.findViewById(R.id.rl_right_group_lesson_date).performClick();
        assertEquals("只能预约两周内的课程", ShadowToast.getTextOfLatestToast());
        book.findViewById(R.id.rl_left_group_lesson_date).performClick();
        // Back from next week the group screen returns to this week with today selected.
        assertClasses(book, 0, today());
        book.findViewById(R.id.rl_left_group_lesson_date).performClick();
        // The group screen refuses going before this week too.
        assertEquals("本周已过，不能预约", ShadowToast.getTextOfLatestToast());
        // Finishing the group screen directly returns to the main screen.
        book.finish();
        host.await(MainActivity.class);

        int day = today() + 2; // the tab opens on the week and day of the next private session
        assertEquals("预约成功", confirm(tapFree(day, 20)));
        main.findViewById(R.id.fragment_coach2_tool_bar_radio_2).performClick();
        main.findViewById(R.id.fragment_coach2_tool_bar_radio_1).performClick();
        // day / 7 * 7 is the first day of that day's week, e.g. 8 gives 7 and 5 gives 0.
        assertWeek(day / 7 * 7, day);
    }

    @Test
    public void rangesReachTheSecondWeeksLastDay() {
        // Member 4's account, whose coach has a session on day 13.
        openCoachTab("13800000004", "member789"); // 张伟: a session on day 13, lessons 20, 10 and 1 days before this week
        // Opens on next week with day 13, the session's day, selected.
        assertWeek(7, 13); // the tab opens on the next session
        main.findViewById(R.id.btn_group_lesson_book).performClick();
        host.await(GroupLessonBookActivity.class).finish();
        host.await(MainActivity.class);
        showDay(12); // the week's sessions, fetched again on return, mark its day
        // showDay(12) is on next week, and column 6 is day 13, whose session has its circle.
        assertTrue(((GridView) main.findViewById(R.id.gv_my_coach_calendar)).getChildAt(6).findViewById(R.id.my_coach_record_wed_one_circle).getBackground() != null);

        main.findViewById(R.id.fragment_coach2_tool_bar_radio_2).performClick();
        // The records open on the latest lesson, the third.
        host.await(() -> main.findViewById(R.id.tv_current_lesson_count) != null && text(main, R.id.tv_current_lesson_count).equals("第 3 节课"));
        main.findViewById(R.id.rl_left_lesson_date).performClick();
        // Left then right lands on the two weeks from 14 days before this week to the day before
        // it.
        main.findViewById(R.id.rl_right_lesson_date).performClick(); // from the second lesson's week: the third is on its last day
        idle();
        // The third lesson, one day before this week, is on day -1, the range's last day.
        assertEquals(AppUtils.formatMonthDay(dayStart(-14)) + "-" + AppUtils.formatMonthDay(dayStart(-1)) + " 第 3 节课", text(main, R.id.tv_lesson_dates, R.id.tv_current_lesson_count));
    }

    @Test
    public void lessonRecordsWithoutLessonsShowThisWeekAndNext() {
        openCoachTab("13800000002", "member456");
        main.findViewById(R.id.fragment_coach2_tool_bar_radio_2).performClick();
        host.await(() -> main.findViewById(R.id.tv_lesson_dates) != null);
        idle();
        // With no lesson the records show this week and next: days 0 to 13.
        assertEquals(AppUtils.formatMonthDay(dayStart(0)) + "-" + AppUtils.formatMonthDay(dayStart(13)), text(main, R.id.tv_lesson_dates));
    }

    /** The coach tab shows the week from day first, with day selected. */
    void assertWeek(int first, int day) {
        // Waits first so the strip shows the loaded week.
        idle();
        // The coach tab's range joins its two dates with "-" and no spaces.
        assertEquals(AppUtils.formatMonthDay(dayStart(first)) + "-" + AppUtils.formatMonthDay(dayStart(first + 6)), text(main, R.id.tv_my_coach_dates));
        GridView strip = main.findViewById(R.id.gv_my_coach_calendar);
        for (int i = 0; i < 7; i++) {
            TextView date = strip.getChildAt(i).findViewById(R.id.tv_my_coach_date);
            assertEquals(AppUtils.formatDayOfMonth(dayStart(first + i)), date.getText().toString());
            // Only the selected day's date is drawn in white.
            assertEquals(first + i == day, date.getCurrentTextColor() == 0xFFFFFFFF);
        }
        // The line under the strip shows the selected day's date and weekday.
        assertEquals(AppUtils.formatDateCn(dayStart(day)) + "  " + AppUtils.getWeekDayName(main, dayStart(day)), text(main, R.id.my_coach_viewing_date_txt));
    }

    /** The group classes show the week from day first, and day's classes. */
    void assertClasses(GroupLessonBookActivity book, int first, int day) {
        idle();
        // The group screen's range joins its dates with " - ", unlike the coach tab.
        assertEquals(AppUtils.formatMonthDay(dayStart(first)) + " - " + AppUtils.formatMonthDay(dayStart(first + 6)), text(book, R.id.tv_group_lesson_dates));
        assertEquals(AppUtils.formatDateWithWeekday(dayStart(day), book), text(book, R.id.group_lesson_viewing_date_txt));
        StringBuilder seeded = new StringBuilder(), listed = new StringBuilder();
        // Starts of the seeded classes: one an hour after started, rounded down to the minute, and
        // the others on the three days after today.
        long[] starts = {started / 60000 * 60000 + HOUR, dayStart(today() + 1), dayStart(today() + 2), dayStart(today() + 3)};
        for (int i = 0; i < 4; i++) {
            // Names of the seeded classes that fall within the shown day, in seed order.
            if (starts[i] >= dayStart(day) && starts[i] < dayStart(day + 1)) seeded.append(new String[]{"核心普拉提", "流瑜伽", "燃脂单车", "阴瑜伽"}[i]);
        }
        ListView lessons = book.findViewById(R.id.lv_group_lessons);
        // The shown rows' names in list order, so order and count are both checked.
        for (int i = 0; i < lessons.getChildCount(); i++) listed.append(text(lessons.getChildAt(i), R.id.tv_group_lesson_name));
        assertEquals(seeded.toString(), listed.toString());
    }

    // ---------------------------------------------------------------- helpers

    void openCoachTab() {
        // Member 1's login.
        openCoachTab("13800000001", "member123");
    }

    void openCoachTab(String phone, String password) {
        host = AppHost.launch();
        SystemClock.sleep(5000); // a device up for a while: the double-tap guards compare with the uptime
        main = host.login(phone, password);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
    }

    /** Waits until no request is out and the screens show the answers. */
    void idle() {
        host.awaitIdle();
    }

    static long weekStart() {
        return AppUtils.getCurrentWeekStartMillis();
    }

    static long dayStart(int day) {
        // Day 0 is this week's start; negative days lie in earlier weeks.
        return weekStart() + day * DAY;
    }

    static int today() {
        // Today's day number, 0 to 6.
        return (int) ((AppUtils.getTodayStartMillis() - weekStart()) / DAY);
    }

    /** Picks a day of the two weeks on the date strip, once the screen has loaded what it shows. */
    void showDay(int day) {
        idle();
        // The header starting with this week's start means this week shows; otherwise next week
        // does.
        boolean next = !text(main, R.id.tv_my_coach_dates).startsWith(AppUtils.formatMonthDay(weekStart()) + "-");
        // Only if the shown week differs from day's week is the arrow toward it clicked.
        if (next != day >= 7) {
            main.findViewById(next ? R.id.rl_left_my_coach_date : R.id.rl_right_my_coach_date).performClick();
            idle();
        }
        ((GridView) main.findViewById(R.id.gv_my_coach_calendar)).getChildAt(day % 7).performClick();
        idle();
    }

    View cell(int i) {
        // Steps the host before reading, so the grid shows the latest state.
        host.step();
        return ((GridView) main.findViewById(R.id.gv_my_coach_times)).getChildAt(i);
    }

    int colour(int i) {
        // Cell backgrounds are ColorDrawables; any other background throws ClassCastException.
        return ((ColorDrawable) cell(i).findViewById(R.id.rl_my_coach_order_time_list).getBackground()).getColor();
    }

    Dialog tap(int i) {
        cell(i).performClick();
        // The tap's dialog shows after one step.
        host.step();
        return ShadowDialog.getLatestDialog();
    }

    ConfirmBookActivity tapFree(int day, int i) {
        showDay(day);
        cell(i).performClick();
        ConfirmBookActivity confirm = host.await(ConfirmBookActivity.class);
        idle();
        return confirm;
    }

    /** Whether the server holds a booking of the user with the coach for the hour from the cell. */
    static boolean booked(int uid, int cid, int day, int cell, String rest) {
        // Start in seconds: day start + 8 h + cell half hours, e.g. cell 20 tomorrow is tomorrow
        // at 18:00; the end is one hour later.
        long start = (dayStart(day) + 8 * HOUR + cell * HOUR / 2) / 1000;
        // Matches the whole booking prefix plus rest, so rest picks the item, card or charge to
        // check.
        return TestHost.server.records("bookings").contains(String.format("\"uid\":%d,\"cid\":%d,\"gid\":1,\"start_time\":%d,\"end_time\":%d,%s", uid, cid, start, start + 3600, rest));
    }

    static String card(ListView cards, int i) {
        return text(cards.getChildAt(i), R.id.tv_member_card_name, R.id.tv_lesson_cost, R.id.tv_remain);
    }

    /** Confirms, and returns the outcome shown before going back. */
    String confirm(ConfirmBookActivity confirm) {
        confirm.findViewById(R.id.btn_confirm).performClick();
        idle();
        // The outcome joins the message and the confirm button's text, left out when hidden or
        // empty.
        String outcome = text(confirm, R.id.confirm_notification, R.id.btn_confirm);
        // After the outcome the cancel button reads "知道了" and goes back.
        assertEquals("知道了", text(confirm, R.id.btn_cancel));
        confirm.findViewById(R.id.btn_cancel).performClick();
        assertSame(main, host.await(MainActivity.class));
        idle();
        return outcome;
    }

    ListView switchCoach(int row) {
        main.findViewById(R.id.rl_select_other_coach_click_area).performClick();
        SelectOtherCoachActivity select = host.await(SelectOtherCoachActivity.class);
        ListView list = select.findViewById(R.id.lv_select_other_coach_area);
        // Waits until all three coaches are laid out before tapping a row.
        host.await(() -> list.getChildCount() == 3);
        list.getChildAt(row).performClick();
        select.findViewById(R.id.btn_confirm_select_other_coach).performClick();
        host.await(MainActivity.class);
        idle();
        // Returns the select screen's list so the caller can read its rows.
        return list;
    }

    void groupDay(GroupLessonBookActivity book, int day) {
        // Like showDay, but the group screen's range has a space after the first date.
        boolean next = !text(book, R.id.tv_group_lesson_dates).startsWith(AppUtils.formatMonthDay(weekStart()) + " ");
        if (next != day >= 7) {
            book.findViewById(next ? R.id.rl_left_group_lesson_date : R.id.rl_right_group_lesson_date).performClick();
            idle();
        }
        ((GridView) book.findViewById(R.id.gv_group_lesson_calendar)).getChildAt(day % 7).performClick();
        idle();
    }

    static int rowOf(ListView lessons, String name) {
        for (int i = 0; i < lessons.getChildCount(); i++) {
            if (text(lessons.getChildAt(i), R.id.tv_group_lesson_name).equals(name)) return i;
        }
        // A missing class fails the test with its name.
        throw new AssertionError(name + " not listed");
    }

    static String groupRow(ListView lessons, int i) {
        return text(lessons.getChildAt(i), R.id.tv_group_lesson_coach_name, R.id.tv_group_lesson_name, R.id.tv_group_lesson_time,
                R.id.tv_group_lesson_book_count, R.id.tv_group_lesson_min_book, R.id.btn_group_lesson_reserve);
    }

    /** Taps a class's button and confirms; returns what the dialog asked. */
    String groupDialog(ListView lessons, int i) {
        lessons.getChildAt(i).findViewById(R.id.btn_group_lesson_reserve).performClick();
        // The dialog shows after one step.
        host.step();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String asked = text(dialog, R.id.tv_confirm_dialog_lesson_time);
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
        return asked;
    }

    /** The shown texts of the given views, joined by spaces. */
    static String text(Object root, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            TextView t = root instanceof Activity ? ((Activity) root).findViewById(id)
                    : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
            // Hidden views and empty texts are skipped, so the joined text holds only what the
            // member sees.
            if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) b.append(b.length() > 0 ? " " : "").append(t.getText());
        }
        return b.toString();
    }
}
