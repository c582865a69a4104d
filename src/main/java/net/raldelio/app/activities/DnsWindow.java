/*
 * Edits the DNS server address kept in ConfigManager. The field opens with the saved value. Saving
 * trims the input and accepts either an empty value or a dotted IPv4 address, then stores it and
 * closes the screen. A rejected value shows a toast and leaves the screen open with nothing
 * stored.
 */
package net.raldelio.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.raldelio.app.R;
import net.raldelio.app.core.ConfigManager;

/** The DNS server given to the tunnel at connect; empty for none. */
public class DnsWindow extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dns_window);
        final ConfigManager config_manager = ConfigManager.getInstance(getApplicationContext());
        final EditText dns_address = findViewById(R.id.dns_address);
        Button dns_save_btn = findViewById(R.id.dns_save_btn);
        dns_address.setText(config_manager.getDns());

        dns_save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dns = dns_address.getText().toString().trim();
                // An empty value passes this check, so saving a blank field clears the DNS
                // setting.
                if (!dns.isEmpty() && !isIPv4(dns)) {
                    Toast.makeText(getApplicationContext(), "IPv4 주소를 넣어주십시오.", Toast.LENGTH_SHORT).show();
                    return;
                }
                config_manager.setDns(dns);
                Toast.makeText(getApplicationContext(), "저장하였습니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /* VpnService.Builder throws on anything else */
    private static boolean isIPv4(String address) {
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        for (String part : address.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
