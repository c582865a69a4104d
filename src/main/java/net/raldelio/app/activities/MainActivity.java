/*
 * Hosts the main screen of a VPN client. While the activity is started it listens for VpnStatus
 * state changes and swaps one fragment container between a login, a connecting and an IP-use
 * fragment according to the connection level. Service-name maps come from intent extras or from
 * ConfigManager, and fragments reach them and the dialogs through the mainActivityUtil methods. A
 * connection starts in prepareVpnService, which asks for VPN consent if needed; onActivityResult
 * then starts OpenVPNService with the stored profile bundle. A navigation drawer opens the log,
 * app-allow and DNS screens, the last two only while the login fragment is shown.
 */
package net.raldelio.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.raldelio.app.R;
import net.raldelio.app.core.ConfigManager;
import net.raldelio.app.core.ConnectionStatus;
import net.raldelio.app.core.OpenVPNService;
import net.raldelio.app.core.VpnStatus;

public class MainActivity extends AppCompatActivity implements mainActivityUtil, VpnStatus.StateListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Bundle keys under which onSaveInstanceState stores the two connection ids below.
     */
    private static final String KEY_DISMISSED_CONNECTION_ID = "dismissed_connection_id";
    private static final String KEY_ERROR_CONNECTION_ID = "error_connection_id";
    private long mErrorConnectionID;
    private long mDismissedConnectionID;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult, including the
     * direct call made when no consent is needed.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    /**
     * Profile extras kept from prepareVpnService until onActivityResult, because the consent
     * screen returns later in a separate callback.
     */
    private Bundle mProfileInfo;
    /**
     * Values of last_fragment, which record which fragment setFragmentForm last put in the
     * container.
     */
    private static final int SET_LOGIN_FRAGMENT = 1;
    private static final int SET_CONNECTING_FRAGMENT = 2;
    private static final int SET_CONNECTED_FRAGMENT = 3;
    /**
     * Static reference set to this in onCreate, so it points at the most recently created
     * instance.
     */
    public static Context context_main;
    /**
     * Static, so it is shared by every instance; 0 matches no fragment code, so the next
     * setFragmentForm call always replaces the container.
     */
    private static int last_fragment = 0;
    /**
     * True until onSaveInstanceState runs or setFirstStart changes it.
     */
    private boolean first_start = true;
    /**
     * Maps service id to display name in insertion order; getServiceName reads it.
     */
    private LinkedHashMap service_list = new LinkedHashMap<>();
    private HashMap dynamic_service_list = new HashMap<>();
    private NavigationView navigationView = null;
    /**
     * Registered while fields are set up, which is before onCreate; the Activity Result API
     * requires registration before the activity is started. If the user denies the permission, a
     * toast says notifications are off and names the settings path where they can be turned on.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if(!isGranted) {
            // Posts the toast to the main looper so it is shown on the UI thread.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "알림이 설정되지 않았습니다.\n설정>알림>앱 알림에서 설정할 수 있습니다.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    });

    /**
     * Listener callback from VpnStatus. Only AUTH_FAILED gets its own handling, a short toast.
     * Every state, including that one, then passes its level to setFragmentForm, so the shown
     * fragment follows the level.
     */
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        VpnStatus.getLastCleanLogMessage(this);
        if (state.equalsIgnoreCase("ASSIGN_IP")) {
        } else if (state.equalsIgnoreCase("AUTH_FAILED")) {
            //인증 실패
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "인증에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        this.setFragmentForm(level);
    }

    /**
     * Maps a connection level to one of three fragments and does nothing for levels outside the
     * three groups. LEVEL_CONNECTED still belongs to the connecting group; the IP-use fragment
     * appears only after GETIPLIST_COMPLETED or IP_APPLY_SUCCESS. Example: DISCONNECTING while the
     * IP-use fragment is shown gives the connecting fragment with the disconnecting text, and a
     * later NOTCONNECTED gives the login fragment.
     */
    public void setFragmentForm(final ConnectionStatus level) {
        if(isActivityAvailable(this)) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (level == ConnectionStatus.LEVEL_NOTCONNECTED || level == ConnectionStatus.LEVEL_AUTH_FAILED || level == ConnectionStatus.UNKNOWN_LEVEL || level == ConnectionStatus.LEVEL_NONETWORK) {
                // The last_fragment check stops repeated levels in the same group from recreating
                // a fragment that is already shown.
                if (last_fragment != SET_LOGIN_FRAGMENT) {
                    ft.replace(R.id.fragment_place, LoginFragment.newInstance("", ""));
                    // commitAllowingStateLoss lets the commit go through, without an exception,
                    // even after the activity has saved its state.
                    ft.commitAllowingStateLoss();
                    last_fragment = SET_LOGIN_FRAGMENT;
                }
            } else if (level == ConnectionStatus.LEVEL_START || level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT || level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
                    level == ConnectionStatus.LEVEL_DISCONNECTING || level == ConnectionStatus.LEVEL_CONNECTED) {
                if (last_fragment != SET_CONNECTING_FRAGMENT) {
                    // The text is chosen only when this fragment is created; a DISCONNECTING level
                    // that arrives while it is already shown leaves it unchanged.
                    if (level == ConnectionStatus.LEVEL_DISCONNECTING) {
                        ft.replace(R.id.fragment_place, ConnectingFragment.newInstance(getString(R.string.state_disconnecting), "DISCONNECTING"));
                    } else {
                        ft.replace(R.id.fragment_place, ConnectingFragment.newInstance(getString(R.string.state_connecting), "CONNECTING"));
                    }
                    ft.commitAllowingStateLoss();
                    last_fragment = SET_CONNECTING_FRAGMENT;
                }
            } else if (level == ConnectionStatus.LEVEL_GETIPLIST_COMPLETED || level == ConnectionStatus.LEVEL_IP_APPLY_SUCCESS) {
                if (last_fragment != SET_CONNECTED_FRAGMENT) {
                    ft.replace(R.id.fragment_place, IpUseFragment.newInstance("", ""));
                    ft.commitAllowingStateLoss();
                    last_fragment = SET_CONNECTED_FRAGMENT;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration here is paired with removal in onStop, so state callbacks arrive only while
        // the activity is started.
        VpnStatus.addStateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VpnStatus.removeStateListener(this);
        // Resetting to 0 makes the first state callback after the next onStart replace the
        // fragment again.
        last_fragment = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Returns false once the activity is finishing; on releases older than JELLY_BEAN_MR1 a
     * destroyed activity also counts as unavailable.
     */
    public static boolean isActivityAvailable(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            } else {
                return true;
            }
        } else {
            return !activity.isFinishing();
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context_main = this;

        // Both maps are emptied first; each is then filled from the intent or, if still empty,
        // from ConfigManager.
        service_list.clear();
        dynamic_service_list.clear();
        if(getIntent().hasExtra("service_list")) {
            String[] str_services = getIntent().getStringArrayExtra("service_list");
            String[] tmp_value;

            // Each entry has the form id=name. Example: "a=B" maps a to B. Only the text before a
            // second '=' is kept as the name, and an entry with no '=' has no index 1 and throws.
            for(int i = 0; i < str_services.length; i++) {
                tmp_value = str_services[i].split("=");
                service_list.put(tmp_value[0], tmp_value[1]);
            }
        }

        if(getIntent().hasExtra("dynamic_service_list")) {
            // Replaces the map object with the one carried in the intent instead of merging into
            // it.
            dynamic_service_list = (HashMap) getIntent().getSerializableExtra("dynamic_service_list");
        }

        // A missing or empty extra falls back to the list stored in ConfigManager.
        if(service_list.size() == 0) {
            service_list = ConfigManager.getInstance(getApplicationContext()).getServiceList();
        }

        if(dynamic_service_list.size() == 0) {
            dynamic_service_list = ConfigManager.getInstance(getApplicationContext()).getDynamicServiceList();
        }

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle wires the toolbar's navigation icon to open and close the drawer; syncState
        // makes the icon match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The call button lives in the drawer's first header view.
        ImageButton call_btn = navigationView.getHeaderView(0).findViewById(R.id.call_btn);
        call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in but places no call,
                    // so no call permission is needed.
                    Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:01000000000"));
                    startActivity(call);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "전화앱이 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU), so
        // older releases skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Besides saving the two ids, this clears first_start, so getFirstStart returns false after
     * any state save.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ERROR_CONNECTION_ID, mErrorConnectionID);
        outState.putSerializable(KEY_DISMISSED_CONNECTION_ID, mDismissedConnectionID);
        first_start = false;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_logwindow) {
            startActivity(new Intent(this, LogWindow.class));
        } else if(id == R.id.nav_allow_app) {
            if (last_fragment != SET_LOGIN_FRAGMENT) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                startActivity(new Intent(this, AppAllowWindow.class));
            }
        } else if(id == R.id.nav_dns) {
            if (last_fragment != SET_LOGIN_FRAGMENT) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                startActivity(new Intent(this, DnsWindow.class));
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled.
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * VpnService.prepare returns an intent when the user must still grant VPN consent and null
     * when consent already exists. An IllegalStateException becomes the lockdown message and a
     * NullPointerException the generic not-supported message; both end here without starting
     * anything.
     */
    public void prepareVpnService(Bundle profileInfo) {
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException e) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException e) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            return;
        }

        // Stored before either path so that onActivityResult can read it, whether it comes from
        // the consent screen or from the direct call below.
        this.mProfileInfo = profileInfo;
        if (intent != null) {
            try {
                this.startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException e) {
                VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            }
        } else {
            // prepare() returned null, so no consent dialog is needed. The consent result is faked
            // as RESULT_OK, so both paths start the service the same way.
            this.onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        }

    }

    /**
     * Handles only the VPN consent request code; all others go to the superclass. If the consent
     * screen is cancelled, or no profile was stored, nothing starts.
     */
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != PREPARE_VPN_SERVICE) {
            super.onActivityResult(request, result, data);
        } else if (result == RESULT_OK && this.mProfileInfo != null) {
            Intent startVpn = new Intent(this, OpenVPNService.class);
            startVpn.putExtras(this.mProfileInfo);
            startService(startVpn);
        }

    }

    public void setConnectedVPN(String uuid) {
    }

    /**
     * Packs connection details into the dialog arguments. For the "dynamic" code, the value that
     * dynamic_service_list holds for view_product is appended after "::". Example: a service name
     * "X" and a dynamic value "Y" give "X::Y". A missing dynamic entry is null, and calling
     * toString on it throws.
     */
    public void view_info_dialog(long vpn_start, long vpn_elapse, String current_ip, String view_product_code, String view_product, long view_product_end) {

        InfoViewDialogFragment newFragment = new InfoViewDialogFragment();
        Bundle args = new Bundle();
        args.putLong( "vpn_start", vpn_start );
        args.putLong( "vpn_elapse", vpn_elapse );
        args.putString( "vpn_current_ip", current_ip );
        if(view_product_code.equalsIgnoreCase("dynamic")) {
            args.putString( "view_product", getServiceName(view_product_code) + "::" + dynamic_service_list.get(view_product).toString() );
        } else {
            args.putString( "view_product", getServiceName(view_product_code) );
        }
        // Seconds become milliseconds for SimpleDateFormat; example: 90 becomes 90000.
        args.putLong( "product_expire", view_product_end *1000 );

        newFragment.setArguments(args);
        newFragment.show( getSupportFragmentManager(), "InfoViewDialog" );
    }

    public void view_auto_change_dialog() {

        AutoChangeDialogFragment newFragment = new AutoChangeDialogFragment();
        newFragment.show( getSupportFragmentManager(), "AutoChangeDialog" );
    }

    /**
     * Sends a start or stop action to OpenVPNService; the minute count is attached only to the
     * start action.
     */
    public void auto_change_process(boolean status, int change_min) {
        Intent i = new Intent(getApplicationContext(), OpenVPNService.class);
        if(status) {
            i.setAction("net.raldelio.app.AUTOCHANGESTART");
            i.putExtra("change_min", change_min);
        } else {
            i.setAction("net.raldelio.app.AUTOCHANGESTOP");
        }
        getApplicationContext().startService(i);
    }

    public void setFirstStart(boolean first_start) {
        this.first_start = first_start;
    }

    public boolean getFirstStart() {
        return first_start;
    }

    /**
     * Returns an empty string for ids that are unknown or mapped to null.
     */
    public String getServiceName(String id) {
        if(service_list.get(id) != null) {
            return (String) service_list.get(id);
        }
        return "";
    }

    /**
     * Returns the field itself, so callers see and change the activity's own map.
     */
    public LinkedHashMap getService_list() {
        return service_list;
    }

    public HashMap getDynamic_service_list() {
        return dynamic_service_list;
    }

    /* 포커스된 뷰 바깥을 터치하면 키보드를 숨기고 포커스를 해제한다. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside the focused view's visible rectangle hides the keyboard and clears
        // focus; the event is still passed to super, so the touched view also receives it.
        View focusView = getCurrentFocus();
        if (focusView != null) {
            Rect rect = new Rect();
            focusView.getGlobalVisibleRect(rect);
            int x = (int) event.getX(), y = (int) event.getY();
            if (!rect.contains(x, y)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
                focusView.clearFocus();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Error dialog; its message resource id travels in the fragment arguments, so it is still
     * available when the fragment is recreated.
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment {
        static final String ERROR_MESSAGE_ID = "net.raldelio.app.VpnNotSupportedError.MessageId";

        public VpnNotSupportedError() {
        }

        public static void showWithMessage(AppCompatActivity parent, int resid) {
            Bundle args = new Bundle();
            args.putInt(ERROR_MESSAGE_ID, resid);
            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(args);
            dialog.show(parent.getSupportFragmentManager(), "");
        }

        public Dialog onCreateDialog(Bundle savedState) {
            int errormsg = this.getArguments().getInt(ERROR_MESSAGE_ID);
            // setCancelable(false) means only the OK button dismisses the dialog.
            return (new AlertDialog.Builder(this.getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)).setTitle(R.string.vpn_not_supported_title).setMessage(errormsg).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
        }
    }

    /**
     * Auto-change settings dialog: it loads the saved switch state and minute value from
     * ConfigManager, and on save stores both and forwards them to the host. The host activity must
     * implement mainActivityUtil, or the cast in onCreateDialog throws ClassCastException.
     */
    public static class AutoChangeDialogFragment extends AppCompatDialogFragment {

        public AutoChangeDialogFragment() {
        }


        public Dialog onCreateDialog(Bundle savedState) {
            mainActivityUtil main_act_util =  (mainActivityUtil)getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            LayoutInflater inflater = getActivity().getLayoutInflater();

            builder.setTitle("IP 자동변경");

            View v = inflater.inflate(R.layout.auto_change_fragment, null);
            builder.setView(v);

            Switch autochange_onoff = v.findViewById(R.id.auto_change_onoff);
            NumberPicker autochange_min = v.findViewById(R.id.auto_change_min);
            if(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChange()) {
                autochange_onoff.setChecked(true);
            } else {
                autochange_onoff.setChecked(false);
            }
            // The picker limits the interval to between 1 and 30 minutes.
            autochange_min.setMinValue(1);
            autochange_min.setMaxValue(30);
            autochange_min.setValue(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChangeMin());


            builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    // Settings are saved before the service is told, so the stored values match
                    // what the service receives.
                    if(autochange_onoff.isChecked()) {
                        ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(true);
                    } else {
                        ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(false);
                    }
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChangeMin(autochange_min.getValue());

                    if(autochange_onoff.isChecked()) {
                        main_act_util.auto_change_process(true, autochange_min.getValue());
                    } else {
                        // The minute value is passed even when stopping, but auto_change_process
                        // ignores it when the status is false.
                        main_act_util.auto_change_process(false, autochange_min.getValue() );
                    }

                }});

            // Cancel only closes the dialog; nothing is stored or sent.
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                }});

            return(builder.create());
        }
    }

    /**
     * Read-only dialog that shows start time, running elapsed time, current IP and product, and
     * the product end date only for names that contain the text 유동IP.
     */
    public static class InfoViewDialogFragment extends AppCompatDialogFragment {

        public InfoViewDialogFragment() {
        }


        public Dialog onCreateDialog(Bundle savedState) {

            Bundle extras= getArguments();
            long vpn_start = extras.getLong("vpn_start");
            long vpn_elapse = extras.getLong("vpn_elapse");
            String vpn_current_ip = extras.getString("vpn_current_ip");
            String view_product = extras.getString("view_product");
            long product_expire = extras.getLong("product_expire");
            Log.d("MainActivity", "InfoViewDialogFragment : "+ getArguments().toString());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            LayoutInflater inflater = getActivity().getLayoutInflater();

            builder.setTitle("사용정보");

            View v = inflater.inflate(R.layout.info_view_fragment, null);
            builder.setView(v);

            // The pattern formats millisecond timestamps in the device's default time zone.
            SimpleDateFormat netDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            TextView start = v.findViewById(R.id.view_vpn_start);
            Chronometer elapse = v.findViewById(R.id.view_vpn_elapse);
            TextView current_ip = v.findViewById(R.id.view_current_ip);
            TextView use_product = v.findViewById(R.id.view_product);
            TableRow view_product_end_row = v.findViewById(R.id.view_product_end_row);
            TextView view_product_end = v.findViewById(R.id.view_product_end);

            start.setText(netDate.format(vpn_start));
            // A Chronometer counts from a base on the SystemClock.elapsedRealtime clock, so
            // vpn_elapse must be on that clock.
            elapse.setBase(vpn_elapse);
            elapse.start();
            current_ip.setText(vpn_current_ip);
            // The end-date row is shown only for matching product names and hidden with GONE
            // otherwise, so it takes no space.
            if(view_product.indexOf("유동IP") > -1) {
                view_product_end_row.setVisibility(View.VISIBLE);
                use_product.setText(view_product);
                view_product_end.setText(netDate.format(product_expire));
            } else {
                view_product_end_row.setVisibility(View.GONE);
                use_product.setText(view_product);
            }

            builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // The chronometer is stopped only from the close button.
                    elapse.stop();
                }});

            return(builder.create());
        }
    }
}
