/*
 * Shows the VPN's current IP and, when the service type calls for it, a list of IPs that the user
 * can tick, switch to and manage. Each onStart binds to OpenVPNService, and each onStop unbinds
 * from it. On connect the fragment registers mCallback, whose binder-thread methods rebuild or
 * patch the list adapter through runOnUiThread. Button and row handlers send requests to the same
 * service through mService. onCreateView must run before isUseSingleIP, because it loads the
 * static credentials and service_type. The fragment state shared by both directions is
 * current_use_ip and checked_ip_list.
 */
package net.raldelio.app.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.raldelio.app.R;
import net.raldelio.app.core.ConfigManager;
import net.raldelio.app.core.IOpenVPNServiceInternal;
import net.raldelio.app.core.IOpenVPNServiceInternalCallback;
import net.raldelio.app.core.OpenVPNService;
import net.raldelio.app.core.Util;

/**
 * Fragment showing the current VPN IP and the list of usable IPs.
 * Use the {@link IpUseFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IpUseFragment extends Fragment implements getFragmentInfo, IpListAdapter.ListBtnClickListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Read only by onButtonPressed, which does nothing while it is null; onDetach resets it to
     * null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * These are static, so every instance of this fragment shares them. onCreateView reloads all
     * four from ConfigManager each time a view is built. isUseSingleIP reads service_type and
     * userid, so it must not run before the first onCreateView.
     */
    private static String userid;
    private static String password;
    private static String service_type;
    private static String dynamic_product;

    /**
     * Bound in onViewCreated from whichever layout onCreateView inflated.
     */
    private Button logout_btn;
    private Button info_view_btn;
    private Button ip_change_btn;
    private Button auto_change_set_btn;
    private ToggleButton all_select_btn;
    private Button random_select_btn;
    private Button use_time_init_btn;
    private TextView current_ip_view;
    private Chronometer connected_time_view;

    /**
     * IP strings the user has ticked. Every change sends the whole list to the service through
     * setCheckedIPList, and onServiceConnected replaces it with the service's copy.
     */
    private ArrayList<String> checked_ip_list = new ArrayList<>();
    private  IpListAdapter ip_list_adapter = null;
    private TextView current_service_type = null;
    private TextView current_vpn_start_time = null;
    /**
     * IP the VPN is using now, where an empty string means none. It is set on connect and by
     * use_ip_success, and manageClosed clears it. Rows are matched against it case-insensitively
     * to label them "in use" and to pick the scroll position.
     */
    private String current_use_ip = "";
    /**
     * Stays null in the single-IP layout, as ip_list_adapter does.
     */
    private ListView ip_list = null;

    /**
     * Binder proxy to the service: null until onServiceConnected and again after
     * onServiceDisconnected, so most call sites check it first.
     */
    private IOpenVPNServiceInternal mService;

    /**
     * The host activity, cast in onViewCreated; used for service names and the info and
     * auto-change dialogs.
     */
    mainActivityUtil main_act_util;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the typed interface that all later calls use.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
            try {
                // Registered before any state is read, so the list pushed later by
                // requestSetIPList reaches mCallback.
                mService.registerCallback(mCallback);
                if(mService != null) {
                    // Only a connected VPN fills the header; otherwise the views keep their layout
                    // defaults.
                    if (mService.isVPNConnected()) {
                        current_use_ip = mService.getCurrentUseIP();
                        if (current_use_ip != null && !current_use_ip.isEmpty()) {
                            // The single-IP layout shows the bare address, while the list layout
                            // adds the "current IP" label in front.
                            if(isUseSingleIP()) {
                                current_ip_view.setText(current_use_ip);
                            }else{
                                current_ip_view.setText("현재 IP : " + current_use_ip);
                            }
                        }
                        // A Chronometer displays SystemClock.elapsedRealtime minus its base, so
                        // the service's value is used as that base and the timer counts up from
                        // it.
                        connected_time_view.setBase(mService.getVpnElapseTime());
                        connected_time_view.start();
                        // findViewById returns null when the inflated layout lacks the id, so
                        // these two header views are filled only where they exist.
                        if(current_service_type != null) {
                            String current_service = main_act_util.getServiceName(mService.getServiceType());
                            current_service_type.setText(current_service);
                        }
                        if(current_vpn_start_time != null) {
                            // Formats the epoch-millisecond start time in the device's default
                            // time zone.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            current_vpn_start_time.setText(format.format(mService.getVpnStartTime()));
                        }
                        // The service's checked list replaces the local one, so ticks survive this
                        // fragment being rebuilt.
                        checked_ip_list = (ArrayList<String>) mService.getCheckedIPList();
                        // The list is not returned here; the service answers by calling
                        // mCallback.setIPList.
                        mService.requestSetIPList();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mService = null;
        }
    };
    /**
     * Remote callbacks from the service run on binder threads, so any view work is posted with
     * runOnUiThread. Each method first returns when the fragment has no activity. The list methods
     * also return when ip_list_adapter is null, which is the case in the single-IP layout.
     */
    IOpenVPNServiceInternalCallback mCallback = new IOpenVPNServiceInternalCallback.Stub() {

        @Override
        public void setIPList(List list) throws RemoteException {
            if (getActivity() == null) {
                return;
            }
            if (ip_list_adapter == null) {
                return;
            }
            final ArrayList<HashMap> l = (ArrayList<HashMap>)list;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The old rows are dropped first, so the list always mirrors the latest push
                    // with no duplicates.
                    ip_list_adapter.clearItem();
                    for(HashMap item:l){
                        String list_ip = Util.long2ip(Long.parseLong(item.get("ip").toString()));
                        boolean is_checked = false;
                        if(item.get("checked") != null) {
                            // A missing "checked" key or a value of 0 or less leaves the row
                            // unticked; for example "1" ticks it and "0" does not.
                            int r = Integer.parseInt(item.get("checked").toString());
                            if (r > 0) {
                                is_checked = true;
                            }
                        }
                        // Dynamic rows show a last-use time; a missing or zero use_time shows
                        // blank. The row matching current_use_ip is marked "in use" and every
                        // other row "waiting".
                        if(service_type.equalsIgnoreCase("dynamic")){
                            long use_time = 0;
                            if(item.get("use_time") != null) {
                                use_time = Long.parseLong(item.get("use_time").toString());
                            }
                            String format_time = "";
                            if(use_time > 0) {
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                format_time = format.format(use_time);
                            }
                            if(list_ip.equalsIgnoreCase(current_use_ip)) {
                                ip_list_adapter.addDynamicItem(is_checked, list_ip, "사용중", format_time);
                            }else{
                                ip_list_adapter.addDynamicItem(is_checked, list_ip, "대기", format_time);
                            }
                        }else {
                            // Static rows read idnum, status and remain_day without a presence
                            // check, while computer is optional and defaults to blank.
                            int idnum = Integer.parseInt(item.get("idnum").toString());
                            int status_int = Integer.parseInt(item.get("status").toString());
                            String status = "";
                            // Status codes 0, 1 and 2 map to unavailable, waiting and in use; any
                            // other code leaves the label empty.
                            switch (status_int) {
                                case 0:
                                    status = "불가";
                                    break;
                                case 2:
                                    status = "사용중";
                                    break;
                                case 1:
                                    status = "대기";
                                    break;
                            }
                            String remainStr = "";
                            long remain_day = Long.parseLong(item.get("remain_day").toString());
                            // A remain_day of 0 is treated as the last day, so the row shows hours
                            // left until midnight instead of a day count.
                            if (remain_day == 0) {
                                // hours left until midnight
                                Calendar calendar = Calendar.getInstance();
                                long now = calendar.getTimeInMillis();
                                // Calendar is lenient by default, so DATE + 1 on the month's last
                                // day rolls over to the first of the next month.
                                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) + 1, 0, 0, 0);
                                long passTime = calendar.getTime().getTime() - now;
                                // Integer division truncates the hours. For example, 2 h 59 min
                                // until midnight shows as 2, and 40 min shows as 0.
                                passTime = passTime / 1000 / 60 / 60;
                                remainStr = passTime + " 시간";
                            } else {
                                remainStr = remain_day + " 일";
                            }
                            String computer = "";
                            if(item.get("computer") != null){
                                computer = item.get("computer").toString();
                            }
                            ip_list_adapter.addStaticItem(is_checked, list_ip, idnum, status, remainStr, computer);
                        }
                    }
                    // After the rebuild the list scrolls to the current IP. The pos > -1 check
                    // skips scrolling when searchPosition finds no matching row.
                    ip_list_adapter.notifyDataSetChanged();
                    if(current_use_ip != null && !current_use_ip.isEmpty()) {
                        int pos = ip_list_adapter.searchPosition(current_use_ip);
                        if (pos > -1) {
                            ip_list.setSelection(pos);
                        }
                    }
                }
            });
        }

        @Override
        public void manageClosed() throws RemoteException {
            if (getActivity() == null) {
                return;
            }
            if (ip_list_adapter == null) {
                return;
            }
            current_use_ip = "";
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ip_list_adapter.clearItem();
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void view_message(final String msg) throws RemoteException {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void another_use(final String str_ip, final String str_com) throws RemoteException {
            if (getActivity() == null) {
                return;
            }
            if (ip_list_adapter == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int n = ip_list_adapter.searchPosition(str_ip);
                    IPListItem item = (IPListItem) ip_list_adapter.getItem(n);
                    // A row is updated only when getItem yields one for the searched position.
                    if(item != null) {
                        item.setStatus("불가");
                        item.setComputer(str_com);
                    }
                    ip_list_adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity().getApplicationContext(), str_ip + "는 다른 PC에서 사용중입니다.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void ip_disable(final String str_ip, final String str_com) throws RemoteException {
            if (getActivity() == null) {
                return;
            }
            if (ip_list_adapter == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int n = ip_list_adapter.searchPosition(str_ip);
                    IPListItem item = (IPListItem) ip_list_adapter.getItem(n);
                    if(item != null) {
                        item.setStatus("불가");
                        item.setComputer(str_com);
                    }
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void ip_enable(final String str_ip) throws RemoteException {
            if (getActivity() == null) {
                return;
            }
            if (ip_list_adapter == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int n = ip_list_adapter.searchPosition(str_ip);
                    IPListItem item = (IPListItem) ip_list_adapter.getItem(n);
                    if(item != null) {
                        item.setStatus("대기");
                        item.setComputer("");
                    }
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void use_ip_success(final String str_ip, final long use_time) throws RemoteException {
            if (getActivity() == null) {
                return;
            }
            final String msg = str_ip + "로 변경 하였습니다.";
            // The previous IP is captured before current_use_ip is overwritten, because the posted
            // runnable needs it to reset the row being left.
            final String old_current_use_ip = current_use_ip;
            if(!str_ip.isEmpty()) {
                current_use_ip = str_ip;
                // Rows are patched only in the list layout; the header and the toast below update
                // in both layouts.
                if(ip_list_adapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // In dynamic mode the row being left gets use_time, formatted as its
                            // last-use time. In static mode the new row instead records this
                            // device's model, or "android" when Build.MODEL is empty.
                            if (service_type.equalsIgnoreCase("dynamic")) {
                                // Looks the row up by IP string rather than by position.
                                IPListItem item = (IPListItem) ip_list_adapter.getItem(str_ip);
                                if(item != null) {
                                    item.setStatus("사용중");
                                }
                                // When the same IP is chosen again, the old-row reset is skipped,
                                // so that row keeps its "in use" status.
                                if(!str_ip.equalsIgnoreCase(old_current_use_ip)) {
                                    IPListItem item_old = (IPListItem) ip_list_adapter.getItem(old_current_use_ip);
                                    if(item_old != null) {
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String date_str = format.format(use_time);
                                        item_old.setStatus("대기");
                                        item_old.setUse_time(date_str);
                                    }
                                }
                            } else{
                                IPListItem item = (IPListItem) ip_list_adapter.getItem(str_ip);
                                if(item != null) {
                                    item.setStatus("사용중");
                                    if (Build.MODEL != null && !Build.MODEL.isEmpty() ) {
                                        item.setComputer(Build.MODEL);
                                    }else{
                                        item.setComputer("android");
                                    }
                                }
                                if(!str_ip.equalsIgnoreCase(old_current_use_ip)) {
                                    IPListItem item_old = (IPListItem) ip_list_adapter.getItem(old_current_use_ip);
                                    if(item_old != null) {
                                        item_old.setStatus("대기");
                                        item_old.setComputer("");
                                    }
                                }
                            }
                            ip_list_adapter.notifyDataSetChanged();
                            int pos = ip_list_adapter.searchPosition(current_use_ip);
                            if(pos > -1){
                                ip_list.setSelection(pos);
                            }
                        }
                    });
                }
                // Posted after the list runnable, so the UI thread updates the list first and then
                // the header and toast.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isUseSingleIP()){
                            current_ip_view.setText(current_use_ip);
                        }else{
                            current_ip_view.setText("현재 IP : " + current_use_ip);
                        }
                        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    public IpUseFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment IpUseFragment.
     */
    public static IpUseFragment newInstance(String param1, String param2) {
        IpUseFragment fragment = new IpUseFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // The service is bound with the START_SERVICE action. BIND_AUTO_CREATE starts the service
        // if it is not running. The binding lasts from onStart to the matching unbind in onStop.
        Intent intent = new Intent(getActivity().getApplicationContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The callback is unregistered explicitly, because unbinding does not trigger
        // onServiceDisconnected.
        if(mService != null) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The four static config values are loaded before isUseSingleIP runs, because it reads
     * service_type and userid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        userid = ConfigManager.getInstance(getActivity().getApplicationContext()).getUserid();
        password = ConfigManager.getInstance(getActivity().getApplicationContext()).getPassword();
        service_type = ConfigManager.getInstance(getActivity().getApplicationContext()).getServiceType();
        dynamic_product = ConfigManager.getInstance(getActivity().getApplicationContext()).getDynamicProduct();
        // The single-IP layout has no list. The other layout has the list and its management
        // buttons.
        if(isUseSingleIP()){
            return inflater.inflate(R.layout.fragment_single_ip_use, container, false);
        }else {
            return inflater.inflate(R.layout.fragment_ip_use, container, false);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Finds every view id both layouts may share. All list-related wiring sits behind
     * isUseSingleIP, while logout is wired in both layouts.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must implement mainActivityUtil; otherwise this cast throws
        // ClassCastException.
        main_act_util = (mainActivityUtil)getActivity();
        logout_btn = view.findViewById(R.id.logout_btn);
        info_view_btn = view.findViewById(R.id.info_view_btn);
        ip_change_btn = view.findViewById(R.id.ip_change_btn);
        auto_change_set_btn = view.findViewById(R.id.auto_change_set_btn);
        all_select_btn = view.findViewById(R.id.all_select_btn);
        random_select_btn = view.findViewById(R.id.random_select_btn);
        use_time_init_btn = view.findViewById(R.id.use_time_init_btn);
        current_ip_view = view.findViewById(R.id.current_ip_view);
        connected_time_view = view.findViewById(R.id.connected_time_view);
        current_service_type = view.findViewById(R.id.service_type);
        current_vpn_start_time = view.findViewById(R.id.connected_start_time);

        // In the single-IP layout ip_list_adapter stays null, and the callbacks rely on that to
        // skip their list updates.
        if(!isUseSingleIP()) {
            ip_list = view.findViewById(R.id.ip_list);
            ip_list_adapter = new IpListAdapter(getContext(), service_type, this);

		    // Multiple-choice mode lets several rows be ticked at once, matching the
		    // checked_ip_list model.
		    ip_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            ip_list.setAdapter(ip_list_adapter);
            ip_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }

            });
		    ip_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			    @Override
			    public void onItemClick(AdapterView<?> adapterView, View view1, final int i, long l) {
                    // The tapped row's checkbox decides the result. Ticked adds the IP, and the
                    // contains check keeps it from appearing twice; unticked removes it.
                    CheckBox c = view1.findViewById(R.id.ip_chk);
                    String ip;
                    if (c.isChecked()) {
                        ip_list_adapter.setCheckItem(i, true);
                        ip = ((IPListItem) ip_list_adapter.getItem(i)).getIp();
                        if(!checked_ip_list.contains(ip)) {
                            checked_ip_list.add(ip);
                        }
                    } else {
                        ip_list_adapter.setCheckItem(i, false);
                        ip = ((IPListItem) ip_list_adapter.getItem(i)).getIp();
                        checked_ip_list.remove(ip);
                    }
				    // The whole list is sent on every tap, so the service always holds the
				    // complete set rather than a delta.
				    if(mService != null) {
					    try {
						    mService.setCheckedIPList(checked_ip_list);
					    } catch (RemoteException e) {
						    e.printStackTrace();
					    }
				    }
			    }
		    });

            all_select_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When toggled on, the handler rebuilds checked_ip_list from every row in list
                    // order and ticks each row. When toggled off, it empties the list and unticks
                    // every row.
                    if (all_select_btn.isChecked()) {
                        checked_ip_list.clear();
                        for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                            IPListItem item = (IPListItem) ip_list_adapter.getItem(i);
                            String ip_str = item.getIp();
                            checked_ip_list.add(ip_str);
                            ip_list_adapter.setCheckItem(i, true);
                        }
                    } else {
                        checked_ip_list.clear();
                        for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                            ip_list_adapter.setCheckItem(i, false);
                        }
                    }
                    // The adapter refresh is posted to the UI thread queue; the checked list is
                    // sent to the service right away.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ip_list_adapter.notifyDataSetChanged();
                        }
                    });
                    if (mService != null) {
                        try {
                            mService.setCheckedIPList(checked_ip_list);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            ip_change_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    // The change request is sent only when the list has more than one row; with a
                    // single row there is nothing to switch to, so a tap does nothing.
                    if (ip_list_adapter.getCount() > 1) {
                        if (mService != null) {
                            try {
                                mService.checked_ip_change_request();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            // The random-select and clear-history buttons exist only for the dynamic service type;
            // they are hidden but still take up space otherwise.
            if (!service_type.equalsIgnoreCase("dynamic")) {
                random_select_btn.setVisibility(View.INVISIBLE);
                use_time_init_btn.setVisibility(View.INVISIBLE);
            } else {
                random_select_btn.setVisibility(View.VISIBLE);
                use_time_init_btn.setVisibility(View.VISIBLE);
                random_select_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (mService != null) {
                                mService.request_random_SetIPList();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                use_time_init_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        if (mService != null) {
                            try {
                                // After asking the service to clear its history, every row's
                                // last-use time is blanked locally, even when mService is null or
                                // the call fails.
                                mService.setClearUseHistory();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                            IPListItem item = (IPListItem) ip_list_adapter.getItem(i);
                            item.setUse_time("");
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ip_list_adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }

            // Opens the auto-change settings dialog owned by the host activity.
            auto_change_set_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    main_act_util.view_auto_change_dialog();
                }
            });

            info_view_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    // These defaults reach the dialog when the service is unbound. If a call
                    // throws, the fields read before it keep their values and the later ones stay
                    // at their defaults. This local dynamic_product hides the static field of the
                    // same name.
                    String service_type_code = "";
                    long vpn_connected_time = 0;
                    long elapseTime = 0;
                    long dynamic_expire_time = 0;
                    String connected_ip = "";
                    String dynamic_product = "";
                    if (mService != null) {
                        try {
                            vpn_connected_time = mService.getVpnStartTime();
                            elapseTime = mService.getVpnElapseTime();
                            connected_ip = mService.getCurrentUseIP();
                            dynamic_product = mService.getDynamicProduct();
                            dynamic_expire_time = mService.getVpnDynamicExpireTime();
                            service_type_code = mService.getServiceType();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    main_act_util.view_info_dialog(vpn_connected_time, elapseTime, connected_ip, service_type_code, dynamic_product, dynamic_expire_time);
                }
            });

        }
        // Logout is wired in both layouts and asks the service to stop the VPN with
        // stopVPN(false).
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                if (mService != null) {
                    try {
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onListBtnClick(final int position) {
     final String ip = ((IPListItem) ip_list_adapter.getItem(position)).getIp();
        Thread t = new Thread(){
            @Override
            public void run() {
                if(mService != null) {
                    try {
                        mService.manage_requestUseIP(Util.ip2long(ip));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Returns false, selecting the list layout, for the dynamic type, or for the static type when
     * userid has no "@". Any other case returns true. For example, "static" with "user@x" gives
     * the single-IP layout, while "static" with "user" gives the list.
     */
    public boolean isUseSingleIP(){
        if(service_type.equalsIgnoreCase("dynamic")){
            return false;
        }
        else if(service_type.equalsIgnoreCase("static") && userid.indexOf("@") == -1){
            return false;
        }
        return true;
    }

    @Override
    public String getUserid(){
        return userid;
    }

    @Override
    public String getPassword(){
        return password;
    }
}
