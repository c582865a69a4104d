/*
 * Lists every app that has a launcher activity as a multiple-choice row and keeps ConfigManager's
 * allowed-app set in step with the checks. The rows are built once in onCreate. packages and the
 * adapter's labels are filled side by side, so a list position maps straight to a package name.
 * Each click re-reads the stored set, applies that one change and writes the set back.
 */
package net.raldelio.app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Set;

import net.raldelio.app.R;
import net.raldelio.app.core.ConfigManager;

/** The launchable apps; the checked ones alone go through the tunnel (all when none is checked). */
public class AppAllowWindow extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_allow_window);
        final ConfigManager config_manager = ConfigManager.getInstance(getApplicationContext());
        final ListView app_list = findViewById(R.id.app_list);

        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ArrayList<String> packages = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String package_name = info.activityInfo.packageName;
            // An app with several launcher activities resolves more than once. Keeping only its
            // first entry keeps packages and labels the same length, so their indexes stay
            // aligned.
            if (!packages.contains(package_name)) {
                packages.add(package_name);
                labels.add(info.loadLabel(pm) + "\n" + package_name);
            }
        }
        app_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));

        Set<String> allowed = config_manager.getAllowedApps();
        // Checks are restored by index, which holds only because the rows were added in packages
        // order.
        for (int i = 0; i < packages.size(); i++) {
            app_list.setItemChecked(i, allowed.contains(packages.get(i)));
        }
        app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The set is read fresh on each click so that earlier toggles on this screen are
                // kept. It is a copy, so changing it stores nothing until setAllowedApps runs.
                Set<String> allowed = config_manager.getAllowedApps();
                if (app_list.isItemChecked(position)) {
                    allowed.add(packages.get(position));
                } else {
                    allowed.remove(packages.get(position));
                }
                config_manager.setAllowedApps(allowed);
            }
        });
    }
}
