/*
 * A Robolectric test method that serves as a launcher. Host resets the app's statics and sets up
 * its services, and startMain creates MainActivity and grants the storage permission at its
 * prompt. The method then prints one line each for the toolbar, the drawer items, the fragment in
 * R.id.content, any snackbar text and the port spinner entries. Native graphics mode lets the
 * decor view draw into a real bitmap, which is saved as a PNG.
 */
package net.raltenix.fluidsynthmidi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.raltenix.fluidsynthmidi.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: boots the app on Robolectric as Android does (the Application, then MainActivity from
 * its launcher intent), prints what the main screen shows and writes target/screenshot.png. Not
 * part of the test run: `mvn -q test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        MainActivity activity = new Host().startMain().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: navigation button \"" + toolbar.getNavigationContentDescription()
                + "\", menu items " + toolbar.getMenu().size());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            items.append(i == 0 ? "" : ", ").append(drawer.getItem(i).getTitle());
        }
        System.out.println("Drawer: " + items);
        // The fragment's root view is cast to TextView, so a fragment with another root view makes
        // this throw.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        System.out.println("Screen: " + fragment.getClass().getSimpleName() + ": "
                + ((TextView) fragment.requireView()).getText());
        // This view exists only while a snackbar is shown; otherwise the line prints none.
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        System.out.println("Snackbar: " + (snackbar == null ? "none" : snackbar.getText()));
        Spinner ports = activity.findViewById(R.id.spinner_synth_sender);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < ports.getCount(); i++) {
            entries.append(i == 0 ? "" : ", ").append(ports.getItemAtPosition(i));
        }
        System.out.println("Port spinner: " + entries);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality value
        // of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working folder that the run starts in.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
