/*
 * Stand-in for a phone: starts the app under Robolectric, its host here. It starts the TVmaze
 * stand-in, saves the IMDb ids given as -Dids=ID,ID where the phone keeps them ("imdblist",
 * "listdisplay"), launches the activity that the launcher intent names, lets its lookups finish
 * and a countdown tick pass, prints what the screen shows and exits. Run by the README's start
 * command; the test command leaves it out. The tests launch the app through it too.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.quarelin.recyclercardview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Executor;

import tvmaze.TvMaze;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TvMaze tvMaze = TvMaze.start();
        try {
            save(System.getProperty("ids", ""));
            Activity activity = launch(launcher());
            Thread.sleep(1100);
            settle();
            System.out.println(screen(activity));
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            tvMaze.stop();
        }
    }

    /** Saves the ids as the add button does, joined by commas; none leaves nothing saved. */
    public static void save(String ids) {
        if (!ids.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("imdblist", Context.MODE_PRIVATE)
                    .edit().putString("listdisplay", ids).commit();
        }
    }

    /** The intent that the launcher sends, as the manifest declares it. */
    public static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Starts the activity that the intent names and runs its tasks to the end. AsyncTasks run
     * one after another on the caller's thread, as the app's serial executor would run them.
     */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Activity activity = controller(intent, Runnable::run).get();
        settle();
        return activity;
    }

    /** Starts the activity that the intent names, its AsyncTasks run by the given executor. */
    public static ActivityController<? extends Activity> controller(Intent intent, Executor tasks) throws ClassNotFoundException {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs what is posted to the main thread: task results, countdown ticks, layout. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The toolbar's title, then each card's title and countdown, or the empty-list message. A card
     * below the screen is scrolled to and shown after the next tick has filled it in.
     */
    public static String screen(Activity activity) throws InterruptedException {
        StringBuilder screen = new StringBuilder(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        TextView empty = (TextView) activity.findViewById(R.id.ifnot);
        if (empty.getVisibility() == View.VISIBLE) {
            screen.append(empty.getText()).append('\n');
        }
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewMain);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (list.findViewHolderForAdapterPosition(i) == null) {
                list.scrollToPosition(i);
                settle();
                Thread.sleep(1100);
                settle();
            }
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            screen.append("\n").append(text(card, R.id.tvTitle)).append("\n ");
            for (int id : new int[] {R.id.tvDescription0, R.id.h, R.id.tvDescription1, R.id.m, R.id.tvDescription2, R.id.s}) {
                screen.append(' ').append(text(card, id));
            }
            screen.append("\n  ").append(text(card, R.id.tvDescription)).append('\n');
        }
        return screen.toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
