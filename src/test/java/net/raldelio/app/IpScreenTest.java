package net.raldelio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import net.raldelio.app.activities.IPListItem;
import net.raldelio.app.activities.IpListAdapter;
import net.raldelio.app.activities.LoginFragment;
import net.raldelio.app.core.ConfigManager;
import net.raldelio.app.core.Util;

/* a tall screen, so that every row of the list is laid out */
@Config(qualifiers = "w411dp-h1200dp")
public class IpScreenTest extends AppTest {
    /**
     * Matches the timestamps the screens print: the date, a space, then the time to the second.
     */
    private static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    @Test
    public void staticListRowsLabelsAndTheRowButton() throws Exception {
        connect("static_user", "static_pw", "static", "basic");
        assertEquals("현재 IP : 203.0.113.11", text(R.id.current_ip_view));
        assertEquals("고정IP", text(R.id.service_type));
        assertTrue(text(R.id.connected_start_time).matches(DATE));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.random_select_btn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.use_time_init_btn).getVisibility());
        // The address in use shows this machine's name as its computer.
        assertEquals("사용중", item("203.0.113.11").getStatus());
        assertEquals("robolectric", item("203.0.113.11").getComputer());
        assertEquals("대기", item("203.0.113.12").getStatus());
        // The remaining count may read either 29 or 30 days.
        assertTrue(item("203.0.113.12").getRemain().matches("(29|30) 일"));
        // Row labels are numbered from 1, so position 1 shows the second address.
        assertEquals("2. 203.0.113.12", ((TextView) row(1).findViewById(R.id.ip_text)).getText().toString());
        // Out-of-range positions must give null rather than throw.
        assertNull(adapter().getItem(-1));
        assertNull(adapter().getItem(3));

        // The use button switches the current IP to that row, and the old address goes back to
        // waiting.
        row(2).findViewById(R.id.use_btn).performClick();
        waitUntil(() -> "현재 IP : 203.0.113.13".equals(text(R.id.current_ip_view)));
        assertEquals("203.0.113.13로 변경 하였습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("사용중", item("203.0.113.13").getStatus());
        assertEquals("대기", item("203.0.113.11").getStatus());

        // An address not in the list must fail and show the failure toast.
        binder().manage_requestUseIP(Util.ip2long("203.0.113.99"));
        waitUntil(() -> "아이피 변경에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anotherPcsUseDisablesAndEnablesRows() throws Exception {
        connect("static_user", "static_pw", "static", "basic");
        try (OtherPc pc = new OtherPc("static_user", "office-pc")) {
            waitUntil(() -> "불가".equals(item("203.0.113.12").getStatus()));
            assertEquals("office-pc", item("203.0.113.12").getComputer());
            row(1).findViewById(R.id.use_btn).performClick();
            waitUntil(() -> "203.0.113.12는 다른 PC에서 사용중입니다.".equals(ShadowToast.getTextOfLatestToast()));
            pc.useIp("203.0.113.13");
            waitUntil(() -> "불가".equals(item("203.0.113.13").getStatus()) && "대기".equals(item("203.0.113.12").getStatus()));
        }
        // After the other PC closes, the address it held must go back to waiting with no computer
        // name.
        waitUntil(() -> "대기".equals(item("203.0.113.13").getStatus()));
        assertEquals("", item("203.0.113.13").getComputer());
    }

    @Test
    public void checkingRowsSelectAllAndTheChangeButton() throws Exception {
        connect("static_user", "static_pw", "static", "basic");
        CheckBox check = row(1).findViewById(R.id.ip_chk);
        // A row checkbox toggles that address both in the service's checked list and in its item.
        check.performClick();
        assertEquals(Arrays.asList("203.0.113.12"), binder().getCheckedIPList());
        assertTrue(item("203.0.113.12").isChecked());
        check.performClick();
        assertEquals(new ArrayList<>(), binder().getCheckedIPList());

        // The select-all button toggles: the first press checks all three rows, and the second
        // clears them.
        activity.findViewById(R.id.all_select_btn).performClick();
        assertEquals(3, binder().getCheckedIPList().size());
        assertTrue(item("203.0.113.13").isChecked());
        activity.findViewById(R.id.all_select_btn).performClick();
        assertEquals(new ArrayList<>(), binder().getCheckedIPList());
        assertFalse(item("203.0.113.13").isChecked());

        // With only the third row checked, the change button moves the current IP to it.
        row(2).findViewById(R.id.ip_chk).performClick();
        activity.findViewById(R.id.ip_change_btn).performClick();
        waitUntil(() -> "현재 IP : 203.0.113.13".equals(text(R.id.current_ip_view)));
    }

    @Test
    public void autoChangeDialogSavesAndStartsOrStopsTheTimer() throws Exception {
        connect("static_user", "static_pw", "static", "basic");
        // The checked list gives the auto change its target.
        binder().setCheckedIPList(new ArrayList<>(Arrays.asList("203.0.113.12")));
        AlertDialog dialog = autoChangeDialog();
        ((Switch) dialog.findViewById(R.id.auto_change_onoff)).setChecked(true);
        ((NumberPicker) dialog.findViewById(R.id.auto_change_min)).setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ConfigManager.getInstance(app).getAutoChange());
        assertEquals(3, ConfigManager.getInstance(app).getAutoChangeMin());
        // The dialog's start and stop requests leave as startService intents, which must be handed
        // to the service by hand.
        forwardServiceIntents();
        // Advancing the main looper clock three minutes lets the timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitUntil(() -> "현재 IP : 203.0.113.12".equals(text(R.id.current_ip_view)));

        dialog = autoChangeDialog();
        Switch onoff = dialog.findViewById(R.id.auto_change_onoff);
        assertTrue(onoff.isChecked());
        assertEquals(3, ((NumberPicker) dialog.findViewById(R.id.auto_change_min)).getValue());
        onoff.setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        forwardServiceIntents();
        // After the timer is turned off, a new target is checked and ten minutes pass, and the
        // current IP must stay on the previous address.
        binder().setCheckedIPList(new ArrayList<>(Arrays.asList("203.0.113.13")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // The sleep and idle give any background change time to land before the check.
        Thread.sleep(300);
        idle();
        assertEquals("203.0.113.12", binder().getCurrentUseIP());
    }

    @Test
    public void dynamicRandomSelectUseTimeResetAndInfo() throws Exception {
        connect("dynamic_user", "dynamic_pw", "dynamic", "premium");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.random_select_btn).getVisibility());
        assertEquals("사용중", item("198.51.100.31").getStatus());
        assertEquals("대기", item("198.51.100.32").getStatus());
        // The expire time is in seconds since the epoch and must lie in the future.
        assertTrue(binder().getVpnDynamicExpireTime() > System.currentTimeMillis() / 1000);

        activity.findViewById(R.id.random_select_btn).performClick();
        idle();
        java.util.List checked = binder().getCheckedIPList();
        assertFalse(checked.isEmpty());
        // Each row's check state must match whether the random pick chose it.
        for (String ip : Arrays.asList("198.51.100.31", "198.51.100.32", "198.51.100.33")) {
            assertEquals(checked.contains(ip), item(ip).isChecked());
        }

        row(1).findViewById(R.id.use_btn).performClick();
        waitUntil(() -> "사용중".equals(item("198.51.100.32").getStatus()));
        // The address just left now carries a use time.
        assertTrue(item("198.51.100.31").getUse_time().matches(DATE));
        activity.findViewById(R.id.use_time_init_btn).performClick();
        idle();
        // The reset clears the use time, and it must stay cleared after the list is fetched again.
        assertEquals("", item("198.51.100.31").getUse_time());
        binder().requestSetIPList();
        idle();
        assertEquals("", item("198.51.100.31").getUse_time());

        activity.findViewById(R.id.info_view_btn).performClick();
        idle();
        AlertDialog info = dialog("InfoViewDialog");
        // A dynamic account shows type and product joined with "::" and shows the end-date row.
        assertEquals("유동IP::프리미엄", ((TextView) info.findViewById(R.id.view_product)).getText().toString());
        assertEquals("198.51.100.32", ((TextView) info.findViewById(R.id.view_current_ip)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.view_product_end_row).getVisibility());
        assertTrue(((TextView) info.findViewById(R.id.view_product_end)).getText().toString().matches(DATE));
    }

    @Test
    public void staticInfoHidesTheEndDate() throws Exception {
        connect("static_user", "static_pw", "static", "basic");
        activity.findViewById(R.id.info_view_btn).performClick();
        idle();
        AlertDialog info = dialog("InfoViewDialog");
        assertEquals("고정IP", ((TextView) info.findViewById(R.id.view_product)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.view_vpn_start)).getText().toString().matches(DATE));
        // A static account hides the end-date row completely.
        assertEquals(View.GONE, info.findViewById(R.id.view_product_end_row).getVisibility());
    }

    @Test
    public void singleIpIdGetsTheSingleIpLayout() throws Exception {
        ConfigManager.getInstance(app).setIdpassSave(true);
        // This account gets the single-IP layout: there is no list, and the bare address is shown
        // without the "현재 IP" prefix.
        connect("single@office", "single_pw", "static", "basic");
        assertNull(activity.findViewById(R.id.ip_list));
        waitUntil(() -> "203.0.113.21".equals(text(R.id.current_ip_view)));
        activity.findViewById(R.id.logout_btn).performClick();
        waitUntil(() -> shown() instanceof LoginFragment);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private IpListAdapter adapter() {
        return (IpListAdapter) ((ListView) activity.findViewById(R.id.ip_list)).getAdapter();
    }

    private IPListItem item(String ip) {
        return (IPListItem) adapter().getItem(ip);
    }

    private View row(int position) {
        // Idles first so the list has laid out its rows; getChildAt counts only laid-out children,
        // which is why the screen is made tall.
        idle();
        return ((ListView) activity.findViewById(R.id.ip_list)).getChildAt(position);
    }

    private AlertDialog dialog(String tag) {
        // Dialogs are found through their DialogFragment tag.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private AlertDialog autoChangeDialog() {
        activity.findViewById(R.id.auto_change_set_btn).performClick();
        // The dialog is shown through a fragment transaction, so the looper must run before the
        // dialog can be looked up.
        idle();
        return dialog("AutoChangeDialog");
    }
}
