package net.raltenix.fluidsynthmidi.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import net.raltenix.fluidsynthmidi.Host;
import net.raltenix.fluidsynthmidi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsUsageFreeMenuAndNoSoundFontSnackbar() {
        Host host = new Host();
        MainActivity activity = host.startMain().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof UsageFragment);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertNotNull(navigation.getMenu().findItem(R.id.premium));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.no_sound_font), snackbar.getText().toString());
    }
}
