/*
 * Shows a login form for a service account, restoring the saved id, password, auto-login flag and
 * product selections from the ConfigManager singleton, and fills two spinners from maps the host
 * activity supplies. Pressing the login button sends an availability check to a remote endpoint
 * through AQuery. On success it saves the chosen options, asks the same endpoint for a server,
 * then starts LaunchVPN with the credentials, selections and lists as intent extras. Other result
 * codes lead to toasts, or to confirm dialogs that open a browser page or post a session-kill
 * request. The host activity must implement mainActivityUtil, and init runs only once that
 * activity exists, from onActivityCreated.
 */
package net.raldelio.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.raldelio.app.LaunchVPN;
import net.raldelio.app.R;
import net.raldelio.app.core.ConfigManager;
import net.raldelio.app.core.CustomSpinnerItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment implements getFragmentInfo{
    /**
     * Bundle keys shared by newInstance, which writes the two arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Cleared in onDetach; onButtonPressed forwards events only while this is non-null.
     */
    private OnFragmentInteractionListener mListener;

    private EditText userid;
    private EditText password;
    private Button login_btn;
    private CheckBox idpw_save_chk;
    private CheckBox autologin_chk;
    private Spinner service_type;
    private ArrayAdapter<CustomSpinnerItem> service_type_adapter;
    private Spinner dynamic_product;
    private ArrayAdapter<CustomSpinnerItem> dynamic_product_adapter;
    /**
     * Container for the dynamic-product controls. set_all_clickable enables its descendants only
     * while the selected service type id is "dynamic", both at startup and whenever the service
     * spinner changes.
     */
    ConstraintLayout dynamic_product_form;
    /**
     * Host activity, cast in onActivityCreated. It supplies the two service maps and the
     * first-start flag that gates auto-login.
     */
    mainActivityUtil main_act_util;

    private TextView conn_state;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        // Values travel through setArguments rather than a constructor, so they survive the
        // framework recreating the fragment through the required empty constructor.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Only inflates the layout. Views are looked up later in init, once onActivityCreated has the
     * host activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    /**
     * Does nothing while mListener is null.
     */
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
     * Callback for interaction events coming from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast must come before init, which reads the service lists and the first-start flag
        // from main_act_util. A host that does not implement mainActivityUtil throws
        // ClassCastException here.
        main_act_util=(mainActivityUtil) getActivity();
        init(getView());
    }

    /**
     * Walks the tree depth-first, setting the enabled state on every descendant and recursing into
     * nested groups. The group passed in keeps its own state. For a form holding a label plus a
     * nested layout with a spinner, the label, the layout and the spinner all change, while the
     * form itself does not.
     */
    private void set_all_clickable(ViewGroup viewgroup, boolean state)
    {
        for(int i = 0; i < viewgroup.getChildCount(); i++) {
            View child = viewgroup.getChildAt(i);
            child.setEnabled(state);
            if(child instanceof ViewGroup) set_all_clickable((ViewGroup)child, state);
        }
    }

    /**
     * Single-button message dialog; its button only dismisses it.
     */
    public void alert_msg(String str){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert.setMessage(str);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * On "yes", appends params to url as a query string and opens the result with an ACTION_VIEW
     * intent. The first key gets "?" and later keys get "&". Values are URL-encoded as UTF-8, but
     * keys are not. For url "u" and params {a="x y", b="1"}, the result is "u?a=x+y&b=1", with key
     * order following the HashMap's iteration order. Every value must be non-null, because
     * toString is called on it.
     */
    public void alert_confirm_open_url(String msg, final String url, final HashMap params){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert.setMessage(msg);
        alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int i = 0;
                try {
                    String target_url = url;
                    for(Iterator iter = params.keySet().iterator(); iter.hasNext();) {
                        String key = iter.next().toString();
                        if(i>0) target_url =  target_url + "&";
                        else target_url =  target_url + "?";
                        target_url =  target_url + key + "=" + URLEncoder.encode(params.get(key).toString(),"UTF-8");
                        i++;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target_url));
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        alert.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * On "yes", sends params to url through the given AQuery and reports the plain-text reply as a
     * toast. Only a body equal to "SUCCESS", ignoring case, counts as done. Anything else,
     * including a null body from a failed request, shows the failure message.
     */
    public void alert_confirm_aquery(final AQuery aq, String msg, final String url, final HashMap params){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert.setMessage(msg);
        alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                /* ajax 요청 후 결과 표시 */
                aq.ajax(url, params, String.class, new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String html, AjaxStatus status) {
                        // Putting the constant first keeps a null html from throwing.
                        if("SUCCESS".equalsIgnoreCase(html)) {
                            Toast.makeText(getContext(),"완료하였습니다.",Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(),"실패하였습니다.",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        alert.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Wires up the whole form in a fixed order. Views are found first, then saved values are
     * restored, adapters are filled and selections made, and listeners are attached. Auto-login
     * comes last, so performClick sees populated fields and spinners.
     */
    private void init(View v)
    {
        AQuery aq = new AQuery(getActivity());
            /* singleton instance of configuration */
        ConfigManager config_manager=ConfigManager.getInstance(getActivity().getApplicationContext());

        userid = v.findViewById(R.id.userid);
        password = v.findViewById(R.id.password);
        login_btn = v.findViewById(R.id.login_btn);
        idpw_save_chk = v.findViewById(R.id.idpw_save_chk);
        autologin_chk = v.findViewById(R.id.autologin_chk);
        service_type = v.findViewById(R.id.service_type);
        dynamic_product = v.findViewById(R.id.dynamic_product);
        dynamic_product_form = v.findViewById(R.id.dynamic_product_form);

        // The saved id and password are put into the fields only when saving was enabled;
        // otherwise the fields start empty.
        idpw_save_chk.setChecked(config_manager.getIdpassSave());
        if(idpw_save_chk.isChecked()) {
            userid.setText(config_manager.getUserid());
            password.setText(config_manager.getPassword());
        }

        autologin_chk.setChecked(config_manager.getAutoLogin());

        CustomSpinnerItem curr_service_type= null;
        CustomSpinnerItem curr_dynamic_product = null;

        // Iterating through all the entries
        final LinkedHashMap service_list = main_act_util.getService_list();
        final HashMap dynamic_service_list = main_act_util.getDynamic_service_list();
        service_type_adapter = new ArrayAdapter<CustomSpinnerItem>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        // Service entries keep the activity's LinkedHashMap insertion order in the spinner, with
        // each key as the item id and its value as the item text. The item whose key matches the
        // saved service type, ignoring case, is remembered for selection below. If several keys
        // match, differing only in case, the last one wins.
        for (Iterator iter = service_list.keySet().iterator(); iter.hasNext(); ) {
            String key = iter.next().toString();
            CustomSpinnerItem item = new CustomSpinnerItem(key, service_list.get(key).toString());
            if(config_manager.getServiceType().equalsIgnoreCase(key))
                curr_service_type = item;
            service_type_adapter.add(item);
        }
        service_type.setAdapter(service_type_adapter);

        // Iterating through all the entries
        dynamic_product_adapter = new ArrayAdapter<CustomSpinnerItem>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        // Uses the same pattern for dynamic products. The source here is a plain HashMap, so
        // spinner order follows hash iteration order rather than insertion order.
        for(Iterator iter = dynamic_service_list.keySet().iterator(); iter.hasNext();){
            String key = iter.next().toString();
            String value = dynamic_service_list.get(key).toString();
            CustomSpinnerItem item = new CustomSpinnerItem(key, value);
            if(config_manager.getDynamicProduct().equalsIgnoreCase(key))
                curr_dynamic_product = item;
            dynamic_product_adapter.add(item);
        }
        dynamic_product.setAdapter(dynamic_product_adapter);

        // With a saved type, the spinner jumps to the remembered item via the adapter's position
        // lookup; with none, it shows the first entry. The false argument skips the selection
        // animation.
        if(config_manager.getServiceType() != null && !config_manager.getServiceType().isEmpty()) {
            service_type.setSelection(((ArrayAdapter) service_type.getAdapter()).getPosition(curr_service_type), false);
        } else {
            service_type.setSelection(0, false);
        }

        // The form's initial enabled state comes from the saved type directly, not from the
        // spinner listener registered below. The saved dynamic product is reselected only when the
        // saved type is "dynamic"; other types leave that spinner on its first item.
        if(config_manager.getServiceType().equalsIgnoreCase("dynamic"))
        {
            set_all_clickable(dynamic_product_form, true);
            if(config_manager.getDynamicProduct() != null && !config_manager.getDynamicProduct().isEmpty()) {
                dynamic_product.setSelection(((ArrayAdapter) dynamic_product.getAdapter()).getPosition(curr_dynamic_product), false);
            }
        }
        else
        {
            set_all_clickable(dynamic_product_form, false);
        }

        // Keeps the dynamic-product form in step with the service type. Any item whose id equals
        // "dynamic", ignoring case, enables the form's controls, and any other disables them. The
        // dynamic selection itself is kept, and it is still read at login.
        service_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CustomSpinnerItem c = (CustomSpinnerItem)service_type.getSelectedItem();
                if(c.get_id().equalsIgnoreCase("dynamic"))
                    set_all_clickable(dynamic_product_form, true);
                else
                    set_all_clickable(dynamic_product_form, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Unchecking clears the stored id and password at once, not just at the next login.
        // Checking only sets the flag; the values themselves are written after a successful login.
        idpw_save_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(true);
                }else {
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(false);
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setUserid("");
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setPassword("");
                }
            }
        });

        // Persists the auto-login flag on every toggle, so the choice holds even if no login
        // follows.
        autologin_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setAutologin(true);
                }else {
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setAutologin(false);
                }
            }
        });

        // Login runs as a chain of callbacks. The fields are validated, then "available_chk" is
        // requested. On an OK result, settings are saved and "goodserver" is requested, and the
        // returned server finally goes to LaunchVPN. Each step runs only from the previous
        // response.
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before validation, so once the button has been pressed, even by
                // auto-login that then fails a check, later init calls skip auto-login while the
                // activity reports the flag as false.
                main_act_util.setFirstStart(false);
                // Both checks trim only for the emptiness test. A whitespace-only id or password
                // is refused, and focus moves to that field.
                if(userid.getText().toString().trim().isEmpty()){
                    Toast.makeText(getContext(), "아이디를 넣어주십시오.", Toast.LENGTH_SHORT).show();
                    userid.requestFocus();
                    return;
                }

                if(password.getText().toString().trim().isEmpty()){
                    Toast.makeText(getContext(), "패스워드를 넣어주십시오.", Toast.LENGTH_SHORT).show();
                    password.requestFocus();
                    return;
                }

                CustomSpinnerItem service_type_info = (CustomSpinnerItem)service_type.getSelectedItem();
                final String service_type_key = service_type_info.get_id();

                // Read whatever the service type is. The key is sent only for "dynamic", but it is
                // saved on success for every type.
                CustomSpinnerItem dynamic_product_info = (CustomSpinnerItem)dynamic_product.getSelectedItem();

                final String dynamic_product_key = dynamic_product_info.get_id();

                HashMap params = new HashMap();
                // The id is sent trimmed and the password as typed, so spaces inside or around a
                // password are kept.
                params.put("myip_id", userid.getText().toString().trim());
                params.put("myip_password", password.getText().toString());
                params.put("content", "available_chk");
                params.put("product", service_type_key);
                if(service_type_key.equalsIgnoreCase("dynamic")) {
                    params.put("dynamic_product", dynamic_product_key);
                }

                // AQuery parses the reply as JSON. json is null when the request or the parsing
                // failed, which leads to the generic network-error toast at the end.
                aq.ajax("https://www.ip-service.example/service/myip/myip_cs_contents_new.php", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {

                        if(json != null){
                            //successful ajax call, evaluate the result code
                            try {
                                // This is a substring test, so any result string containing "OK"
                                // anywhere counts as success. The later codes are matched whole,
                                // ignoring case. A result matching no branch shows nothing at all.
                                if(json.get("result").toString().indexOf("OK") > -1) {
                                    // Credentials are stored or wiped according to the checkbox
                                    // state at the moment the reply arrives, not when the button
                                    // was pressed.
                                    if(idpw_save_chk.isChecked()) {
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(true);
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setUserid(userid.getText().toString());
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setPassword(password.getText().toString());
                                    } else {
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setIdpassSave(false);
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setUserid("");
                                        ConfigManager.getInstance(getActivity().getApplicationContext()).setPassword("");
                                    }
                                    /* 서비스 타입 저장 */
                                    CustomSpinnerItem c = (CustomSpinnerItem)service_type.getSelectedItem();
                                    // The service type is re-read from the spinner here. The
                                    // dynamic product key captured at click time is saved even for
                                    // non-dynamic types, so the spinner can restore it on the next
                                    // start.
                                    ConfigManager.getInstance(getActivity().getApplicationContext()).setServiceType(c.get_id());
                                    /* 유동IP 아이템 저장 */
                                    ConfigManager.getInstance(getActivity().getApplicationContext()).setDynamicProduct(dynamic_product_key);
                                    HashMap params = new HashMap();
                                    params.put("myip_id", userid.getText().toString());
                                    params.put("myip_password", password.getText().toString());
                                    params.put("content", "goodserver");
                                    params.put("product", service_type_key);
                                    if(service_type_key.equalsIgnoreCase("dynamic")) {
                                        params.put("dynamic_product", dynamic_product_key);
                                    }
                                    // Sends a second request to the same endpoint with content
                                    // "goodserver". A non-empty result is either NO_EXIST_ID or,
                                    // when anything else, the server string passed to LaunchVPN.
                                    // An empty result shows the raw JSON as a toast.
                                    aq.ajax("https://www.ip-service.example/service/myip/myip_cs_contents_new.php", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                        @Override
                                        public void callback(String url, JSONObject goodserver_json, AjaxStatus status) {
                                            if (goodserver_json == null) {
                                                Toast.makeText(getContext(), "HTTPS 통신에 문제가 있습니다.", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            try {
                                                if (!goodserver_json.get("result").toString().isEmpty()) {
                                                    // Compared ignoring case, and shows the same message
                                                    // as the rejected-login cases of the first response.
                                                    if(goodserver_json.get("result").toString().equalsIgnoreCase("NO_EXIST_ID")) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(getActivity().getApplicationContext(), "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }else{
                                                        String goodServer = goodserver_json.get("result").toString();

                                                        Intent intent = new Intent(getContext(), LaunchVPN.class);
                                                        intent.putExtra("myip_id", userid.getText().toString());
                                                        intent.putExtra("password", password.getText().toString());
                                                        intent.putExtra("service_type", service_type_key);
                                                        // A non-dynamic type still gets a "dynamic_product"
                                                        // extra, as an empty string, so the receiver always
                                                        // finds the key.
                                                        if(service_type_key.equalsIgnoreCase("dynamic"))
                                                            intent.putExtra("dynamic_product", dynamic_product_key);
                                                        else
                                                            intent.putExtra("dynamic_product", "");

                                                        intent.putExtra("server", goodServer);

                                                        /* service_list 를 string array 로 변환 후에 담아보냄 */
                                                        if(service_list != null) {
                                                            // Flattens the ordered service map into "key=value"
                                                            // strings in insertion order. For entries {static=A,
                                                            // dynamic=B}, the extra is ["static=A",
                                                            // "dynamic=B"]. When the map is null, the extra is
                                                            // omitted.
                                                            String[] serv_list_arr = new String[service_list.size()];
                                                            // Iterating through all the entries
                                                            int count = 0;
                                                            for (Iterator iter = service_list.keySet().iterator(); iter.hasNext(); ) {
                                                                String key = iter.next().toString();
                                                                serv_list_arr[count++] = key + "=" + service_list.get(key).toString();
                                                            }
                                                            intent.putExtra("service_list", serv_list_arr);
                                                        }
                                                        /* 동적 서비스상품 아이템 목록 담기 */
                                                        intent.putExtra("dynamic_service_list", dynamic_service_list);

                                                        /* IP자동변경 옵션 전달 */
                                                        intent.putExtra("auto_change", ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChange());
                                                        // Both auto-change settings, the flag above and the
                                                        // minutes here, come from ConfigManager rather than
                                                        // from this form.
                                                        intent.putExtra("auto_change_min", ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChangeMin());

                                                        // This is the only place LaunchVPN is started, and
                                                        // it runs only after both requests have succeeded.
                                                        startActivity(intent);
                                                    }
                                                }else{
                                                    Toast.makeText(getContext(), goodserver_json.toString(), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                // Reached when the reply has no "result" entry; the
                                                // raw reply is then shown as a toast.
                                                e.printStackTrace();
                                                Toast.makeText(getContext(), goodserver_json.toString(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else if(json.get("result").toString().equalsIgnoreCase("NO_EXIST_ID")) {
                                    // Unknown id and wrong password, this branch and the next,
                                    // show the same message.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else if(json.get("result").toString().equalsIgnoreCase("NOT_CORRECT_PASSWORD")) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else if(json.get("result").toString().equalsIgnoreCase("NO_IP")) {
                                    // For NO_IP, the browser opens the endpoint with content
                                    // "login" plus a "url" parameter naming a follow-up page,
                                    // which differs for "static" and "dynamic". For any other
                                    // type, msg stays empty and no url is added, yet the dialog is
                                    // still shown.
                                    String msg = "";
                                    String open_url = "";
                                    HashMap params = new HashMap();
                                    params.put("myip_id", userid.getText().toString());
                                    params.put("myip_password", password.getText().toString());
                                    params.put("content", "login");
                                    if(service_type_key.equalsIgnoreCase("static")) {
                                        msg = "고정IP 서비스 사용기간이 만료되었습니다. 연장하시겠습니까?";
                                        open_url = "https://www.ip-service.example/service/myip/myip_buy.php";
                                        params.put("url", open_url);
                                    } else if(service_type_key.equalsIgnoreCase("dynamic")) {
                                        // The product label comes from the selected item's
                                        // toString, so its text depends on CustomSpinnerItem.
                                        msg = "유동IP " + dynamic_product.getSelectedItem().toString() + " 의 사용기간이 만료되었습니다.\n구매하신 상품으로 선택했는지 확인해 주십시오.\n유동IP 구매상태를 보시겠습니까?";
                                        open_url = "https://www.ip-service.example/service/myip/myip_myinfo.php";
                                        params.put("url", open_url);
                                    }
                                    alert_confirm_open_url(msg, "https://www.ip-service.example/service/myip/myip_cs_contents_new.php", params);
                                } else if(json.get("result").toString().equalsIgnoreCase("ALEADY_LOGGED_IN")) {
                                    // The code "ALEADY_LOGGED_IN" is matched exactly as spelled,
                                    // ignoring case. The four session fields from the reply are
                                    // copied into the kill request. If any of them is missing, the
                                    // JSONException path shows the network-error toast and no
                                    // dialog appears.
                                    final HashMap killsession_params = new HashMap();
                                    killsession_params.put("myip_id", userid.getText().toString());
                                    killsession_params.put("myip_password", password.getText().toString());
                                    killsession_params.put("radacctid", json.get("radacctid").toString());
                                    killsession_params.put("server_ip", json.get("server_ip").toString());
                                    killsession_params.put("tunnel_ip", json.get("tunnel_ip").toString());
                                    killsession_params.put("username", json.get("username").toString());
                                    String msg = "기존 연결이 종료되지 않았습니다. 연결을 강제종료 하시겠습니까?";
                                    String kill_url = "https://www.ip-service.example/service/myip/kill_loggedin.php";
                                    alert_confirm_aquery(aq, msg, kill_url, killsession_params);
                                }
                            } catch (JSONException e) {
                                // Also covers a first reply that lacks "result", since every
                                // branch above reads it.
                                e.printStackTrace();
                                Toast.makeText(getContext(), "HTTPS 통신에 문제가 있습니다.", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            //ajax error
                            Toast.makeText(getContext(), "HTTPS 통신에 문제가 있습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        /* fragment 가 다시 로그인 버튼을 눌러야 하는 상황이 아닌 경우 자동로그인 처리 */
        if(main_act_util.getFirstStart() && autologin_chk.isChecked()) {
            // Auto-login needs the first-start flag, the checked box and a non-empty id and
            // password. These can only come from saved values, because the user has not typed
            // anything yet. Clicking the button programmatically, and only when both spinners have
            // a selection, sends the attempt through the normal login path and its checks.
            if(!userid.getText().toString().isEmpty() && !password.getText().toString().isEmpty())  {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(service_type.getSelectedItem() != null && dynamic_product.getSelectedItem() != null) {
                            login_btn.performClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Implements getFragmentInfo by returning the raw field text, untrimmed, unlike the trimmed id
     * sent in the first request.
     */
    @Override
    public String getUserid(){
        return userid.getText().toString();
    }

    /**
     * Returns the password field exactly as typed, so the value reflects whatever the view
     * currently holds.
     */
    @Override
    public String getPassword(){
        return password.getText().toString();
    }
}
