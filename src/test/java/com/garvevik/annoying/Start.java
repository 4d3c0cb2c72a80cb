/*
 * Runs one scripted launch under Robolectric with native graphics, so the decor view can be drawn
 * into a real bitmap. It prints to standard output and writes a PNG, and asserts nothing.
 */
package com.garvevik.annoying;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, with Android's part played by AndroidHost: prints the title
 * and the rows, taps the first row, prints what plays and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // The launcher's MAIN intent with the LAUNCHER category, naming the screen class
        // explicitly.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio93777.class.getName());
        Audio93777 activity = Robolectric.buildActivity(Audio93777.class, launch).setup().get();
        host.run();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        // The rows are the children of the recycler's first child, read the same way as in
        // SoundboardTest.
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + ((TextView) rows.getChildAt(i)).getText());
        }

        rows.getChildAt(0).performClick();
        host.run();
        // Read after the tap, so it reports the state the row click left.
        SoundboardService service = host.service(SoundboardService.class);
        System.out.println("Playing: " + service.getNowPlayingTitle() + " (" + (service.isPlaying() ? "playing" : "not playing") + ")");
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Row 0 now: " + ((TextView) rows.getChildAt(0)).getText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out; ARGB_8888 keeps full
        // colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist there; PNG is
        // lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
        host.finish();
    }
}
