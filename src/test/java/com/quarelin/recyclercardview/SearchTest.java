/*
 * Drives the search screen (activity2) and Show.getData under Robolectric against a local TvMaze
 * server, started before each test and stopped after it. The search helper types a name, clicks
 * the search button, settles the looper and reads each result card's title. The add helper clicks
 * a result's add button, and its effect is checked through CountdownTest.listdisplay. The expected
 * titles and ids come from the server's shows.json.
 */
package com.quarelin.recyclercardview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.quarelin.recyclercardview.app.MainActivity;
import com.quarelin.recyclercardview.app.activity2;
import com.quarelin.recyclercardview.model.Show;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Start;
import tvmaze.TvMaze;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private TvMaze tvMaze;

    @Before
    public void startTvMaze() throws Exception {
        // Every test gets a running server, and with it the proxy properties pointing at it.
        tvMaze = TvMaze.start();
    }

    @After
    public void stopTvMaze() {
        tvMaze.stop();
    }

    static Activity openSearch() throws Exception {
        // Opens the search screen by class rather than through the launcher intent.
        return Start.launch(new Intent(RuntimeEnvironment.getApplication(), activity2.class));
    }

    static List<String> search(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.editText)).setText(name);
        // Settling posts the search result to the main thread before the list is read.
        activity.findViewById(R.id.button).performClick();
        Start.settle();
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        // Reads titles by position, which relies on every result being laid out, or result() meets
        // a null holder.
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            titles.add(Start.text(result(activity, i), R.id.tvTitle));
        }
        return titles;
    }

    static View result(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    static void add(Activity activity, int position) {
        result(activity, position).findViewById(R.id.img_row_add).performClick();
    }

    @Test
    public void menuItemOpensSearchAndFinishesCountdown() throws Exception {
        Activity countdown = CountdownTest.launchCountdown("");

        ((Toolbar) countdown.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.linearViewVertical, 0);

        // The menu item starts activity2 and finishes the countdown screen.
        assertEquals(activity2.class.getName(), shadowOf(countdown).getNextStartedActivity().getComponent().getClassName());
        assertTrue(countdown.isFinishing());
    }

    @Test
    public void searchListsMatchesWithOrWithoutPosterAndReplacesTheLastSearch() throws Exception {
        Activity activity = openSearch();

        // Matching is a case-insensitive substring test, and each search replaces the previous
        // results rather than adding to them.
        assertEquals(List.of("Harbor Lights", "Harbor Lights: Shorts"), search(activity, "harbor"));
        assertEquals(List.of("Night Shift Radio"), search(activity, "NIGHT shift"));
    }

    @Test
    public void searchThatFailsListsNothing() throws Exception {
        Activity activity = openSearch();
        search(activity, "harbor");

        CountdownTest.offline();
        // A failed request leaves an empty list, not the earlier "harbor" results.
        assertEquals(List.of(), search(activity, "mill"));
    }

    @Test
    public void addSavesTheIdAndRefusesDuplicatesAndShowsWithoutOne() throws Exception {
        Activity activity = openSearch();
        search(activity, "harbor");

        // The first "harbor" result has an IMDb id. The second has none, so adding it is refused
        // below, and the saved key is unchanged.
        add(activity, 0);
        assertEquals("tt9100101", CountdownTest.listdisplay());
        assertEquals("Successfully added: tt9100101", ShadowToast.getTextOfLatestToast());

        add(activity, 0);
        assertEquals("We don't want to add duplicates, trust me", ShadowToast.getTextOfLatestToast());
        add(activity, 1);
        assertEquals("This show doesn't have an ID. Not adding.", ShadowToast.getTextOfLatestToast());
        assertEquals("tt9100101", CountdownTest.listdisplay());

        search(activity, "mill");
        add(activity, 0);
        // A new id is appended after a comma.
        assertEquals("tt9100101,tt9100102", CountdownTest.listdisplay());
    }

    @Test
    public void backOpensCountdownWithTheAddedShow() throws Exception {
        Activity activity = openSearch();
        search(activity, "mill");
        add(activity, 0);

        // button2 finishes the search screen and starts MainActivity. Launching that intent shows
        // the added show.
        activity.findViewById(R.id.button2).performClick();

        assertTrue(activity.isFinishing());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        Activity countdown = Start.launch(back);
        assertEquals("Last Harvest", Start.text(CountdownTest.card(countdown, 0), R.id.tvTitle));
    }

    @Test
    public void getDataAppendsOneShowPerEntryToTheCallersList() {
        // The list already holds one Show. getData appends after it and returns the same list, and
        // the new Show has no id because the map gives only a title and an image URL.
        List<Show> list = new ArrayList<>(Collections.singletonList(new Show()));

        assertSame(list, Show.getData(Collections.singletonMap("Harbor Lights", "http://example.org/101.png"), list));
        assertEquals(2, list.size());
        assertEquals("Harbor Lights", list.get(1).getTitle());
        assertEquals("http://example.org/101.png", list.get(1).getImageUrl());
        assertNull(list.get(1).getId());
    }
}
