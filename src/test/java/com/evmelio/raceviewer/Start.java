/*
 * Launches Home from a fresh start, idles three seconds, then prints the titles of the visible
 * tabs and the text of each row in the current tab's list, and saves a PNG of Home's window under
 * target/screens. It asserts nothing; its output is printed to standard output and the saved
 * image. Native graphics mode lets the window draw into a real bitmap.
 */
package com.evmelio.raceviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (README): launches Home, lets it run a few
 * seconds, prints the tab titles and the rows the current tab shows, and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppRun.freshStart();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Three seconds gives the background loads time to fill the list before anything is
        // printed.
        AppRun.idleFor(3000);

        TabWidget tabs = home.getTabHost().getTabWidget();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // The third tab is hidden, so only the visible titles are printed.
            if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) {
                System.out.println("Tab: " + ((TextView) tabs.getChildAt(i).findViewById(android.R.id.title)).getText());
            }
        }
        // The rows belong to the current tab's activity, so its own window is searched, not
        // Home's.
        View content = home.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
        ListView list = content.findViewById(R.id.MyRaces);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row: " + texts(list.getChildAt(i)));
        }
        if (list.getChildCount() == 0) {
            System.out.println("Rows: none (a new user's My Races is empty until races are added)");
        }

        View decor = home.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view, so the whole window is captured.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File file = new File("target/screens/home.png");
        // The folder is created if missing so the output stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Gathers a view's text recursively: a TextView, buttons included, gives its own text; a
     * ViewGroup joins its children's non-empty texts with " | "; any other view gives "". A row
     * with a name and a date yields "name | date".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
