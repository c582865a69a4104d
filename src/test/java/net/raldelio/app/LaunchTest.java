package net.raldelio.app;

import static org.junit.Assert.*;

import android.view.Menu;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.raldelio.app.activities.LoginFragment;
import net.raldelio.app.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsToolbarDrawerAndLoginScreen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertNotNull(a.findViewById(R.id.main_toolbar));
        assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        NavigationView nav = a.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        assertNotNull(menu.findItem(R.id.nav_logwindow));
        assertNotNull(menu.findItem(R.id.nav_allow_app));
        assertNotNull(menu.findItem(R.id.nav_dns));
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.call_btn));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof LoginFragment);
        Spinner service_type = a.findViewById(R.id.service_type);
        assertEquals(2, service_type.getAdapter().getCount());
        Spinner dynamic_product = a.findViewById(R.id.dynamic_product);
        assertEquals(3, dynamic_product.getAdapter().getCount());
        c.pause().stop().destroy();
    }
}
