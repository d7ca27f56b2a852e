/*
 * Runs the player activity through two full create-to-destroy cycles inside one Host and prints
 * what each cycle's screen shows. Both passes share one Host, so files the first pass leaves in
 * app storage are still there when the second pass checks for them. Each pass is paused, stopped,
 * destroyed and settled before the next one is built.
 */
package com.elrizo.RaftaarSongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, Host playing the system's part: opens the player screen twice (the
 * first start expands and saves the playlist, the second loads it), prints what the screen shows and saves
 * a screenshot in target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // A single Host serves both runs. That is what lets the second run see the playlist file
        // written during the first.
        final Host host = new Host();
        for(int run = 1; run <= 2; run++) {
            // The file is checked before the activity is built, so the printed line shows the
            // state that run starts from.
            final java.io.File saved = host.app.getFileStreamPath("Audioplayer_1581370079_4c52105340_playlist.json");
            System.out.println("== start " + run + ": saved playlist " + (saved.exists() ? saved.getName() : "none"));
            final ActivityController<Audioplayer_1581370079_4c52105340> controller =
                    Robolectric.buildActivity(Audioplayer_1581370079_4c52105340.class).setup();
            // The host is settled before any view is read, so the printout shows the screen after
            // this step rather than straight after setup.
            host.settle();
            final Audioplayer_1581370079_4c52105340 activity = controller.get();

            System.out.println("title: " + activity.getTitle());
            final RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
            // Only rows the RecyclerView has laid out as children are printed. With a long
            // playlist, rows off screen do not appear.
            for(int i = 0; i < recycler.getChildCount(); i++) {
                final View row = recycler.getChildAt(i);
                System.out.println("row " + i + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
            }
            System.out.println("controls: [" + text(activity.getWindow().getDecorView(), R.id.track_title) + "] "
                    + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(activity.getWindow().getDecorView(), R.id.time_total));

            if(run == 2) {
                final View decor = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's laid-out size. createBitmap throws if either
                // the width or the height is 0.
                final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                // The path is relative to the test JVM's working directory. The target folder must
                // already exist, or FileOutputStream throws FileNotFoundException.
                try(FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: target/screenshot.png");
            }
            // A full teardown plus a settle makes the second pass a fresh start instead of a
            // resume of the first activity.
            controller.pause().stop().destroy();
            host.settle();
        }
    }

    /**
     * A missing id gives a null view and throws NullPointerException at getText. A null text
     * prints as "null" through String.valueOf.
     */
    private static String text(View parent, int id) {
        return String.valueOf(((TextView)parent.findViewById(id)).getText());
    }
}
