/*
 * Drives the countdown screen under Robolectric against a local TvMaze HTTP server. Each test
 * saves a comma-joined list of IMDb ids into the app's preferences, launches the launcher activity
 * through Start, and settles the main looper. It then checks the cards, toasts, notifications or
 * the saved key. Tests that start a server keep it in the tvMaze field, so the @After method can
 * stop it. Timing tests sleep real wall-clock time before settling, because the countdown is
 * measured against the system clock.
 */
package com.quarelin.recyclercardview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import host.Start;
import tvmaze.TvMaze;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    /**
     * Milliseconds. DAY works out to 86,400,000.
     */
    static final long MINUTE = 60 * 1000;
    static final long DAY = 24 * 60 * MINUTE;

    /**
     * Stays null in tests that need no lookups, hence the null check in stopTvMaze.
     */
    private TvMaze tvMaze;

    @After
    public void stopTvMaze() {
        // stop also clears http.proxyHost and http.proxyPort, which undoes any port that offline()
        // set during the test.
        if (tvMaze != null) tvMaze.stop();
    }

    static Activity launchCountdown(String savedIds) throws Exception {
        // Start.save skips an empty string, so launchCountdown("") leaves nothing saved.
        Start.save(savedIds);
        return Start.launch(Start.launcher());
    }

    /** Like Start.launch, but hands back the controller, to recreate or destroy the screen. */
    static ActivityController<? extends Activity> countdownController(String savedIds, Executor tasks) throws Exception {
        Start.save(savedIds);
        // With an executor such as list::add, AsyncTasks only queue up, and the test runs them one
        // at a time.
        return Start.controller(Start.launcher(), tasks);
    }

    /** Points the app's requests at a closed port of this machine, as when the phone is offline. */
    static void offline() {
        // http.proxyHost keeps the loopback address that TvMaze.start set, so requests are refused
        // on port 1 instead of reaching the server.
        System.setProperty("http.proxyPort", "1");
    }

    static String listdisplay() {
        // Reads the same file and key that Start.save writes. It returns null when nothing is
        // saved or the key was removed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("imdblist", Context.MODE_PRIVATE).getString("listdisplay", null);
    }

    static View card(Activity activity, int position) {
        // The holder is null for a position that isn't laid out, so callers must scroll to far-off
        // cards first.
        return ((RecyclerView) activity.findViewById(R.id.recyclerViewMain)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A show of the stand-in with one episode that airs at the given time, to the minute. */
    static JSONObject show(int id, long airs) throws Exception {
        // The episode id is ten times the show id, e.g. show 3 has episode 30. Formatting drops
        // the seconds, so the air time falls on the minute in the default time zone.
        JSONObject episode = new JSONObject().put("id", id * 10).put("name", "Episode " + id)
                .put("airdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(airs)))
                .put("airtime", new SimpleDateFormat("HH:mm").format(new Date(airs)));
        // "image" true makes the server hand out a poster URL. The imdb value "tt"+id is what
        // launchCountdown("tt1") looks up.
        return new JSONObject().put("id", id).put("name", "Show " + id).put("imdb", "tt" + id).put("image", true)
                .put("episodes", new JSONArray().put(episode));
    }

    /** The app shows a countdown to an air time shifted two hours back. */
    static long airsInShifted(long millis) {
        // Example: airsInShifted(2 * DAY) is now + 2 h + 48 h. The countdown then starts just
        // under 48 h and shows 47 in the hours view.
        return System.currentTimeMillis() + 120 * MINUTE + millis;
    }

    @Test
    public void launcherWithNothingSavedShowsTitleMenuAndEmptyMessage() throws Exception {
        // No server is needed, since nothing is saved to look up.
        Activity activity = launchCountdown("");

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("TV Show Countdown", toolbar.getTitle());
        // The menu item with id linearViewVertical is the one titled "Add a show".
        assertEquals("Add a show", toolbar.getMenu().findItem(R.id.linearViewVertical).getTitle());
        TextView empty = (TextView) activity.findViewById(R.id.ifnot);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().contains("Looks like you don't have any counters yet!"));
    }

    @Test
    public void savedIdsBecomeCardsWithPosterAndPreviousEpisodeWhenNoneIsNext() throws Exception {
        tvMaze = TvMaze.start();
        Activity activity = launchCountdown("tt9100101,tt9100102");

        assertEquals(View.GONE, activity.findViewById(R.id.ifnot).getVisibility());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerViewMain)).getAdapter().getItemCount());
        assertEquals("The Lantern Keeper", Start.text(card(activity, 0), R.id.tvTitle));
        assertEquals("Last Harvest", Start.text(card(activity, 1), R.id.tvTitle));
        // The toast shows that the app fell back to a previous episode for these ids from
        // shows.json.
        assertEquals("No data for next show. Added previous", ShadowToast.getTextOfLatestToast());

        ImageView poster = (ImageView) card(activity, 0).findViewById(R.id.img_row);
        // The poster arrives asynchronously. The loop polls up to 100 times at 50 ms, about 5 s,
        // settling the main looper each round so the loaded bitmap gets set.
        for (int i = 0; i < 100 && !(poster.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            Start.settle();
        }
        assertTrue(poster.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void savedNullEntryDropsTheListAndShowsTheEmptyMessage() throws Exception {
        Activity activity = launchCountdown("tt9100101,null");

        // A "null" entry makes the app remove the saved key altogether.
        assertNull(listdisplay());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ifnot).getVisibility());
        // The list is left without any adapter, not given an empty one.
        assertNull(((RecyclerView) activity.findViewById(R.id.recyclerViewMain)).getAdapter());
    }

    @Test
    public void unknownIdIsSkippedAndTheNextStillGetsItsCard() throws Exception {
        tvMaze = TvMaze.start();
        // The server answers 404 for tt0000000, and only the known id gets a card.
        Activity activity = launchCountdown("tt0000000,tt9100101");

        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerViewMain)).getAdapter().getItemCount());
        assertEquals("The Lantern Keeper", Start.text(card(activity, 0), R.id.tvTitle));
    }

    @Test
    public void episodeThatCannotBeFetchedIsSkipped() throws Exception {
        tvMaze = TvMaze.start();
        List<Runnable> tasks = new ArrayList<>();
        ActivityController<? extends Activity> controller = countdownController("tt9100101", tasks::add);
        // The first queued task runs while the server is reachable, and its results are settled
        // onto the main thread.
        tasks.remove(0).run();
        Start.settle();

        // The next task runs with requests refused, so the episode fetch fails.
        offline();
        tasks.remove(0).run();
        Start.settle();
        // No adapter is set, so a show whose episode failed gets no card.
        assertNull(((RecyclerView) controller.get().findViewById(R.id.recyclerViewMain)).getAdapter());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void countdownTicksInHoursDaysOrYearsAheadAndSinceAfter() throws Exception {
        // Traced: show 1 aired 3 days ago and counts 72 h since. Show 2 is 48 h ahead less the
        // elapsed seconds, so 47 h. Show 3 is 30 days ahead less seconds, so 29 d 23 h.
        tvMaze = TvMaze.start(new JSONArray()
                .put(show(1, airsInShifted(-3 * DAY)))
                .put(show(2, airsInShifted(2 * DAY)))
                .put(show(3, airsInShifted(30 * DAY)))
                .put(show(4, airsInShifted(440 * DAY))));
        Activity activity = launchCountdown("tt1,tt2,tt3,tt4");
        // The wait lets a countdown tick fill the views before they are read.
        Thread.sleep(1100);
        Start.settle();

        // The views form three value and label pairs, then the description line.
        int[] ids = {R.id.tvDescription0, R.id.h, R.id.tvDescription1, R.id.m, R.id.tvDescription2, R.id.s, R.id.tvDescription};
        String[][] expected = {
                {"72", "h", null, "m", null, "s", "Since a new episode came out"},
                {"47", "h", null, "m", null, "s", "Until we get to see this episode!"},
                {"29", "d", "23", "h", null, "m", "Until we get to see this episode!"},
                {"1", "years", "2", "m", "74", "d", "Until we get to see this episode!"}};
        for (int card = 0; card < expected.length; card++) {
            for (int i = 0; i < ids.length; i++) {
                // A null entry is not checked, e.g. minute and second values that change with each
                // tick.
                if (expected[card][i] != null) {
                    assertEquals("card " + card + " view " + i, expected[card][i], Start.text(card(activity, card), ids[i]));
                }
            }
        }
    }

    @Test
    public void cardScrolledToReusesAFarOffCardWithTheHoursLabelsAndWidths() throws Exception {
        JSONArray shows = new JSONArray();
        // Six shows with year-long countdowns fill the default-height screen and push show 7, two
        // days ahead, below it.
        for (int id = 1; id <= 6; id++) shows.put(show(id, airsInShifted(440 * DAY)));
        tvMaze = TvMaze.start(shows.put(show(7, airsInShifted(2 * DAY))));
        Activity activity = launchCountdown("tt1,tt2,tt3,tt4,tt5,tt6,tt7");

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewMain);
        Thread.sleep(1100);
        Start.settle();
        for (int position = 1; position <= 6; position++) {
            // Scrolling one step at a time lets the RecyclerView reuse views of year-style cards
            // for later positions. Card 6 then checks that binding a reused view resets it to the
            // hours layout.
            list.scrollToPosition(position);
            Start.settle();
        }
        // A tick after scrolling fills in the newly bound card.
        Thread.sleep(1100);
        Start.settle();
        View card = card(activity, 6);
        // Only the hours value is compared, because the minute and second values change with each
        // tick.
        assertEquals("47 h m s", Start.text(card, R.id.tvDescription0) + " " + Start.text(card, R.id.h) + " "
                + Start.text(card, R.id.m) + " " + Start.text(card, R.id.s));
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, card.findViewById(R.id.tvDescription2).getLayoutParams().height);
    }

    @Test
    public void recreatingTheScreenWhileShowsLoadListsEachShowOnce() throws Exception {
        tvMaze = TvMaze.start();
        // The tasks wait here, as for a slow network, until both screens have started theirs.
        List<Runnable> tasks = new ArrayList<>();
        // Both the first screen and its recreated successor queue their tasks into this one list.
        ActivityController<? extends Activity> controller = countdownController("tt9100101,tt9100102", tasks::add);

        // Recreation happens before any task runs, so the old screen's lookups finish after the
        // new screen exists.
        controller.recreate();
        // The loop also runs any tasks that the finished ones queue.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            Start.settle();
        }
        // Two cards, not four, so the old screen's results don't land in the new screen's list.
        assertEquals(2, ((RecyclerView) controller.get().findViewById(R.id.recyclerViewMain)).getAdapter().getItemCount());
    }

    @Test
    public void countdownStopsTickingOnceTheScreenIsDestroyed() throws Exception {
        tvMaze = TvMaze.start(new JSONArray().put(show(1, airsInShifted(2 * DAY))));
        // Tasks run inline, as in launch, but the controller is kept so the test can destroy the
        // screen.
        ActivityController<? extends Activity> controller = countdownController("tt1", Runnable::run);
        Thread.sleep(1100);
        Start.settle();
        View card = card(controller.get(), 0);

        controller.pause().stop().destroy();
        Start.settle();
        // The seconds text is taken after destruction. The 2100 ms wait spans at least two ticks,
        // so an unchanged text shows that no tick touched the card.
        String seconds = Start.text(card, R.id.tvDescription2);
        Thread.sleep(2100);
        Start.settle();
        assertEquals(seconds, Start.text(card, R.id.tvDescription2));
    }

    @Test
    public void alertsHalfAnHourBeforeAndAtAiring() throws Exception {
        // Air times are to the minute, and an alert comes on the tick that finds 30:01, or 0:01,
        // left. The two shows' ticks are a minute apart, so that each alert is seen alone.
        long minute = (System.currentTimeMillis() / MINUTE + 1) * MINUTE;
        // When the next minute boundary is under 8 s away, it moves a minute on, so launch and
        // lookups finish before the first alert is due.
        if (minute - System.currentTimeMillis() < 8000) minute += MINUTE;
        // Less the two-hour shift, show 1 airs at minute + 30 min and show 2 at minute + 1 min. So
        // 30:01 is left for show 1 just before minute, and 0:01 for show 2 just before minute +
        // MINUTE.
        tvMaze = TvMaze.start(new JSONArray()
                .put(show(1, minute + 150 * MINUTE))
                .put(show(2, minute + 121 * MINUTE)));
        Activity activity = launchCountdown("tt1,tt2");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The test wakes 1.5 s before minute, so the tick that finds 30:01 left has already been
        // posted.
        Thread.sleep(minute - 1500 - System.currentTimeMillis());
        Start.settle();
        Notification before = shadowOf(notifications).getNotification(0);
        assertEquals("This Show is Airing In 30 Minutes!: Episode 1", shadowOf(before).getContentTitle());
        assertEquals(R.drawable.tvshowcountdownsmaller, before.icon);

        Thread.sleep(minute + MINUTE - 1500 - System.currentTimeMillis());
        Start.settle();
        // The second alert is read again at index 0.
        assertEquals("This Show is Airing Right Now!: Episode 2", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
    }

    @Test
    public void deleteTakesTheIdOutAndTheLastOneTakesTheKey() throws Exception {
        tvMaze = TvMaze.start();
        Activity activity = launchCountdown("tt9100101,tt9100102");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewMain);

        // Deleting the first card rewrites the key with the remaining id.
        card(activity, 0).findViewById(R.id.img_row_deleteit).performClick();
        Start.settle();
        assertEquals("tt9100102", listdisplay());
        assertEquals("Successfully deleted: The Lantern Keeper", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());

        card(activity, 0).findViewById(R.id.img_row_deleteit).performClick();
        Start.settle();
        // Deleting the last card removes the key, leaving the same state as nothing saved.
        assertNull(listdisplay());
        assertEquals("Successfully deleted: Last Harvest", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
        // The screen stays open with an empty list.
        assertFalse(activity.isFinishing());
    }
}
