package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the screen as the launcher would, with the host's services wired, prints the
 * rows it shows and writes a screenshot to target/screenshot.png. Run it with the README's start
 * command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host host = new Host(2000);
        // setup runs create through resume and makes the window visible, so the decor view is laid
        // out and has a size.
        Audio213148 activity = Robolectric.buildActivity(Audio213148.class).setup().get();
        // Lets the services start and their broadcasts fill the screen before anything is read.
        host.idle();

        System.out.println("Title: " + activity.getTitle());
        ListView list = activity.findViewById(R.id.recycler);
        // Only rows laid out as children are printed, not rows below the visible area.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if either size is 0, which happens when the decor was never laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; the target directory must already exist, or the
        // stream cannot be opened.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
