/*
 * Keeps the app's settings in the private SharedPreferences file named config, with one getter and
 * one setter per key. A getter returns a default when its key was never written. One instance is
 * shared through getInstance and is rebuilt if a different application context is passed. The two
 * service lists are read from string-array resources instead, with each entry split at = into an
 * id and a name.
 */
package net.raldelio.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import net.raldelio.app.R;

/** The app's settings, kept in SharedPreferences. */
public class ConfigManager {
    private static ConfigManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    private ConfigManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigManager getInstance(Context context) {
        // The instance holds the application context rather than an activity, so it does not keep
        // a screen alive. The comparison rebuilds the instance when the application context it
        // holds differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getIdpassSave() {
        return prefs.getBoolean("idpass_save", false);
    }

    public void setIdpassSave(boolean save) {
        // apply writes in the background but updates the in-memory values at once, so a get right
        // after a set already sees the new value.
        prefs.edit().putBoolean("idpass_save", save).apply();
    }

    public String getUserid() {
        return prefs.getString("userid", "");
    }

    public void setUserid(String userid) {
        prefs.edit().putString("userid", userid).apply();
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setPassword(String password) {
        prefs.edit().putString("password", password).apply();
    }

    public boolean getAutoLogin() {
        return prefs.getBoolean("auto_login", false);
    }

    public void setAutologin(boolean auto_login) {
        prefs.edit().putBoolean("auto_login", auto_login).apply();
    }

    public String getServiceType() {
        return prefs.getString("service_type", "");
    }

    public void setServiceType(String service_type) {
        prefs.edit().putString("service_type", service_type).apply();
    }

    public String getDynamicProduct() {
        return prefs.getString("dynamic_product", "");
    }

    public void setDynamicProduct(String dynamic_product) {
        prefs.edit().putString("dynamic_product", dynamic_product).apply();
    }

    public boolean getAutoChange() {
        return prefs.getBoolean("auto_change", false);
    }

    public void setAutoChange(boolean auto_change) {
        prefs.edit().putBoolean("auto_change", auto_change).apply();
    }

    public int getAutoChangeMin() {
        // Defaults to 1 minute when never set.
        return prefs.getInt("auto_change_min", 1);
    }

    public void setAutoChangeMin(int min) {
        prefs.edit().putInt("auto_change_min", min).apply();
    }

    /** DNS server given to the tunnel; empty for none. */
    public String getDns() {
        return prefs.getString("dns", "");
    }

    public void setDns(String dns) {
        prefs.edit().putString("dns", dns).apply();
    }

    /** Packages let through the tunnel; empty for all. */
    public Set<String> getAllowedApps() {
        // The copy can be changed freely. The set SharedPreferences returns must not be modified,
        // and putting back that same instance may not be saved.
        return new HashSet<>(prefs.getStringSet("allowed_apps", new HashSet<String>()));
    }

    public void setAllowedApps(Set<String> packages) {
        prefs.edit().putStringSet("allowed_apps", packages).apply();
    }

    public LinkedHashMap getServiceList() {
        // Raw LinkedHashMap, so the ids keep the order in which the resource lists them.
        return readList(R.array.service_list);
    }

    public HashMap getDynamicServiceList() {
        return readList(R.array.dynamic_service_list);
    }

    /* "id=name" entries, in resource order */
    private LinkedHashMap<String, String> readList(int res_id) {
        LinkedHashMap<String, String> list = new LinkedHashMap<>();
        for (String entry : context.getResources().getStringArray(res_id)) {
            String[] kv = entry.split("=");
            // An entry such as a=b gives key a and value b. A repeated id keeps its first place in
            // the order but takes the later name.
            list.put(kv[0], kv[1]);
        }
        return list;
    }
}
