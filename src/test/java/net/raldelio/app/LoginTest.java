/*
 * Drives login against the web API and session manager that the tests run. A good login opens
 * LaunchVPN with the account and the service lists, and OpenVPNService starts only after VPN
 * consent returns RESULT_OK. Each server answer must end in its own toast, dialog or browser page:
 * an empty field, a wrong id or password, an unpaid product, a session still open on another PC,
 * or no answer at all. Server state changes only through standIn.grant and OtherPc, so each case
 * in a test depends on the grants made earlier in that same test. The file also checks that
 * auto-login fires only on first start and that each VpnService.prepare failure shows its own
 * not-supported dialog.
 */
package net.raldelio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import net.raldelio.app.activities.LoginFragment;
import net.raldelio.app.activities.MainActivity;
import net.raldelio.app.core.ConfigManager;
import net.raldelio.app.core.ConnectionStatus;
import net.raldelio.app.core.CustomSpinnerItem;
import net.raldelio.app.core.OpenVPNService;
import net.raldelio.app.core.VpnStatus;
import net.raldelio.stubs.IpServiceStandIn;

public class LoginTest extends AppTest {
    /**
     * An unknown id and a wrong password give the same message, so both cases share this constant.
     */
    private static final String WRONG = "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.";

    @Test
    public void loginStartsLaunchVpnThenTheServiceAfterConsent() throws Exception {
        // Without a grant the account has no paid period, and available_chk would answer NO_IP
        // instead of letting the flow reach LaunchVPN.
        standIn.grant("dynamic_user", 30);
        launch();
        ((CheckBox) activity.findViewById(R.id.idpw_save_chk)).setChecked(true);
        // The save box is checked before the click, and the ConfigManager asserts below expect the
        // id, service type and product to have been stored.
        clickLogin("dynamic_user", "dynamic_pw", "dynamic", "premium");
        // A one-element array carries the found intent out of the lambda, which may only capture
        // effectively final locals; the condition both fetches the intent and tests it.
        Intent[] launch = new Intent[1];
        waitUntil(() -> (launch[0] = startedActivity(LaunchVPN.class)) != null);
        Intent i = launch[0];
        assertEquals("dynamic_user", i.getStringExtra("myip_id"));
        assertEquals("dynamic_pw", i.getStringExtra("password"));
        assertEquals("dynamic", i.getStringExtra("service_type"));
        assertEquals("premium", i.getStringExtra("dynamic_product"));
        // This is the manager host that the web API returns for content=goodserver.
        assertEquals("manager.ip-service.example", i.getStringExtra("server"));
        assertArrayEquals(new String[]{"static=고정IP", "dynamic=유동IP"}, i.getStringArrayExtra("service_list"));
        assertEquals("프리미엄", ((HashMap) i.getSerializableExtra("dynamic_service_list")).get("premium"));
        // The default given to getBooleanExtra is true, so reading false proves the extra was
        // written as false and not left out.
        assertFalse(i.getBooleanExtra("auto_change", true));
        ConfigManager config = ConfigManager.getInstance(app);
        assertEquals("dynamic_user", config.getUserid());
        assertEquals("dynamic", config.getServiceType());
        assertEquals("premium", config.getDynamicProduct());

        // VpnService.prepare asks for consent: the service starts only on RESULT_OK
        Robolectric.buildActivity(LaunchVPN.class, i).create();
        // Results started for other request codes are skipped until the one with request code 0,
        // which receiveResult then answers.
        ShadowActivity.IntentForResult consent;
        do {
            consent = shadowOf(activity).getNextStartedActivityForResult();
        } while (consent.requestCode != 0);
        // No service may start before the consent result arrives; this is what makes the consent
        // gate visible.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), start.getComponent().getClassName());
        assertEquals("dynamic_user", start.getStringExtra("myip_id"));
        assertEquals("premium", start.getStringExtra("dynamic_product"));

        // reopened, the saved service type and dynamic product come back selected
        controller.pause().stop().destroy();
        launch();
        assertEquals("dynamic", ((CustomSpinnerItem) ((Spinner) activity.findViewById(R.id.service_type)).getSelectedItem()).get_id());
        assertEquals("premium", ((CustomSpinnerItem) ((Spinner) activity.findViewById(R.id.dynamic_product)).getSelectedItem()).get_id());
    }

    @Test
    public void eachErrorAnswerReachesItsResult() throws Exception {
        launch();
        // An id of a single space counts as empty. These two toasts are read at once, with no
        // wait, so they must be shown during the click itself.
        clickLogin(" ", "x", "static", "basic");
        assertEquals("아이디를 넣어주십시오.", ShadowToast.getTextOfLatestToast());
        clickLogin("static_user", "", "static", "basic");
        assertEquals("패스워드를 넣어주십시오.", ShadowToast.getTextOfLatestToast());
        clickLogin("nobody", "x", "static", "basic");
        waitForToast(WRONG);
        // The wrong-password case expects the same text, so without this reset waitForToast would
        // pass at once on the previous toast.
        ShadowToast.reset();
        clickLogin("static_user", "wrong", "static", "basic");
        waitForToast(WRONG);

        // NO_IP: the product is not paid; "예" opens the browser on the login URL
        clickLogin("static_user", "static_pw", "static", "basic");
        // static_user has no grant in this test yet, so available_chk answers NO_IP and the static
        // expiry dialog appears.
        Uri page = confirm("고정IP 서비스 사용기간이 만료되었습니다. 연장하시겠습니까?");
        assertEquals("login", page.getQueryParameter("content"));
        assertEquals("static_user", page.getQueryParameter("myip_id"));
        assertEquals("https://www.ip-service.example/service/myip/myip_buy.php", page.getQueryParameter("url"));
        // NO_IP also comes when the requested dynamic_product differs from the account's own
        // product, and the dialog expected here is the dynamic one, with the myinfo page.
        standIn.grant("dynamic_user", 30);
        clickLogin("dynamic_user", "dynamic_pw", "dynamic", "basic");
        page = confirm("유동IP 베이직 의 사용기간이 만료되었습니다.\n구매하신 상품으로 선택했는지 확인해 주십시오.\n유동IP 구매상태를 보시겠습니까?");
        assertEquals("https://www.ip-service.example/service/myip/myip_myinfo.php", page.getQueryParameter("url"));

        // ALEADY_LOGGED_IN: "예" kills the open session; a second kill of it fails
        standIn.grant("static_user", 30);
        // After the grant, static_user passes the paid check. OtherPc holds an open manager
        // session for it, so available_chk answers ALEADY_LOGGED_IN with that session's radacctid,
        // and both dialogs carry the same id.
        try (OtherPc pc = new OtherPc("static_user", "office-pc")) {
            clickLogin("static_user", "static_pw", "static", "basic");
            AlertDialog first = waitForDialog("기존 연결이 종료되지 않았습니다. 연결을 강제종료 하시겠습니까?");
            clickLogin("static_user", "static_pw", "static", "basic");
            AlertDialog second = waitForDialog("기존 연결이 종료되지 않았습니다. 연결을 강제종료 하시겠습니까?");
            // Order matters: the first "예" ends the session through kill_loggedin, so the second,
            // aimed at the same radacctid, finds no session and gets FAIL.
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast("완료하였습니다.");
            second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast("실패하였습니다.");
        }

        // no answer
        standIn.stop();
        // With both servers stopped the request gets no answer, and the HTTPS error toast is
        // expected.
        clickLogin("static_user", "static_pw", "static", "basic");
        waitForToast("HTTPS 통신에 문제가 있습니다.");
        // A new server is started and stored back in standIn, so that anything run after this test
        // still finds one running.
        standIn = IpServiceStandIn.start();
    }

    @Test
    public void autoLoginRunsOnFirstStartOnly() throws Exception {
        // Saved credentials with auto-login on make the first launch log in without a click; the
        // grant lets it get as far as LaunchVPN.
        standIn.grant("static_user", 30);
        ConfigManager config = ConfigManager.getInstance(app);
        config.setIdpassSave(true);
        config.setUserid("static_user");
        config.setPassword("static_pw");
        config.setServiceType("static");
        config.setAutologin(true);
        launch();
        waitUntil(() -> startedActivity(LaunchVPN.class) != null);

        // the login screen back after a connection attempt does not log in by itself
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        // Going through CONNECTING to NOPROCESS at LEVEL_NOTCONNECTED brings the login screen
        // back, and this is the case where auto-login must not run again.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        idle();
        assertTrue(shown() instanceof LoginFragment);
        // The sleep and idle give any delayed login time to start LaunchVPN before the null check.
        Thread.sleep(500);
        idle();
        assertNull(startedActivity(LaunchVPN.class));
    }

    /**
     * This shadow makes VpnService.prepare throw whatever exception the test stores, so each
     * failure branch of prepareVpnService can be reached.
     */
    @Implements(VpnService.class)
    public static class ShadowRefusingVpnService {
        /**
         * The field is static so each call can throw a different exception; the test sets it after
         * launch() and before each prepareVpnService call.
         */
        static RuntimeException error;

        @Implementation
        protected static Intent prepare(Context context) {
            throw error;
        }
    }

    @Test
    @Config(shadows = ShadowRefusingVpnService.class)
    public void prepareFailuresShowTheNotSupportedDialogs() {
        launch();
        // An IllegalStateException must give the lockdown message, and another exception, here a
        // NullPointerException, must give the general one.
        ShadowRefusingVpnService.error = new IllegalStateException();
        assertEquals(activity.getString(R.string.vpn_not_supported_during_lockdown), notSupportedMessage());
        ShadowRefusingVpnService.error = new NullPointerException();
        assertEquals(activity.getString(R.string.vpn_not_supported), notSupportedMessage());
        // Neither failure may start OpenVPNService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Calls prepareVpnService directly and takes the last VpnNotSupportedError fragment present.
     * It reads the dialog's message, then dismisses the dialog and idles so the fragment is gone
     * before the next call.
     */
    private String notSupportedMessage() {
        activity.prepareVpnService(new Bundle());
        idle();
        DialogFragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainActivity.VpnNotSupportedError) {
                shown = (DialogFragment) f;
            }
        }
        // If no such fragment was added, shown stays null and this line throws, which fails the
        // test.
        String message = ((TextView) shown.getDialog().findViewById(android.R.id.message)).getText().toString();
        shown.dismiss();
        idle();
        return message;
    }

    /**
     * An earlier toast with the same text satisfies this at once, which is why callers reset
     * toasts before a repeated message.
     */
    private static void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The dialog shown before the wait is kept so that a dialog left from an earlier step is never
     * taken; the message must then match exactly.
     */
    private static AlertDialog waitForDialog(String message) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /* answers "예" on the confirm dialog and returns the page the browser is sent to */
    private Uri confirm(String message) throws InterruptedException {
        waitForDialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view;
        // Started activities are skipped until the first ACTION_VIEW. Its page must be
        // myip_cs_contents_new.php, whose query carries content, myip_id and url.
        do {
            view = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(view.getAction()));
        assertTrue(view.getData().toString().startsWith("https://www.ip-service.example/service/myip/myip_cs_contents_new.php?"));
        return view.getData();
    }
}
