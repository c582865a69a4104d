/*
 * Checks the first screen and the login form, using AppTest's launch() and the activity field it
 * fills. The first test finds the toolbar, the drawer, the navigation entries and the header's
 * call button, and checks that the login fragment is shown. The second stores a saved id and
 * password in ConfigManager before launch so the form starts filled. It then checks that each
 * checkbox writes through to ConfigManager and that only the "dynamic" service type enables the
 * product spinner.
 */
package net.raldelio.app;

import static org.junit.Assert.*;

import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import net.raldelio.app.activities.LoginFragment;
import net.raldelio.app.core.ConfigManager;

public class LaunchTest extends AppTest {
    @Test
    public void launchShowsToolbarDrawerAndLoginScreen() {
        launch();
        assertNotNull(activity.findViewById(R.id.main_toolbar));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        assertNotNull(menu.findItem(R.id.nav_logwindow));
        assertNotNull(menu.findItem(R.id.nav_allow_app));
        assertNotNull(menu.findItem(R.id.nav_dns));
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.call_btn));
        assertTrue(shown() instanceof LoginFragment);
        Spinner service_type = activity.findViewById(R.id.service_type);
        // The adapter sizes are fixed: two service types and three dynamic products, so adding an
        // entry to either list breaks this test.
        assertEquals(2, service_type.getAdapter().getCount());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.dynamic_product)).getAdapter().getCount());
    }

    @Test
    public void loginFormBoxesAndServiceType() {
        // These settings are written before launch() because the form fills its fields from
        // ConfigManager when it is created.
        ConfigManager config = ConfigManager.getInstance(app);
        config.setIdpassSave(true);
        config.setUserid("saved_id");
        config.setPassword("saved_pw");
        launch();
        CheckBox save = activity.findViewById(R.id.idpw_save_chk);
        assertEquals("saved_id", ((EditText) activity.findViewById(R.id.userid)).getText().toString());
        assertEquals("saved_pw", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        // The box starts checked from the saved flag. Unchecking it must clear the stored id and
        // password as well as the flag, while checking it again is only asserted to set the flag.
        save.performClick();
        assertFalse(config.getIdpassSave());
        assertEquals("", config.getUserid());
        assertEquals("", config.getPassword());
        save.performClick();
        assertTrue(config.getIdpassSave());

        activity.findViewById(R.id.autologin_chk).performClick();
        assertTrue(config.getAutoLogin());
        activity.findViewById(R.id.autologin_chk).performClick();
        assertFalse(config.getAutoLogin());

        Spinner service_type = activity.findViewById(R.id.service_type);
        Spinner dynamic_product = activity.findViewById(R.id.dynamic_product);
        // The product spinner starts disabled because static is the default type. idle() after
        // each select lets queued main-thread work, such as the selection listener, run before the
        // enabled state is read.
        assertFalse(dynamic_product.isEnabled());
        select(service_type, "dynamic");
        idle();
        assertTrue(dynamic_product.isEnabled());
        select(service_type, "static");
        idle();
        assertFalse(dynamic_product.isEnabled());
    }
}
