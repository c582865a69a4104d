/*
 * Fills a list view with VpnStatus.getLog() through a stock single-line ArrayAdapter, once, when
 * the screen is created.
 */
package net.raldelio.app.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import net.raldelio.app.R;
import net.raldelio.app.core.VpnStatus;

/** The lines VpnStatus has logged, newest last. */
public class LogWindow extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_window);
        ListView log_list = findViewById(R.id.log_list);
        log_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, VpnStatus.getLog()));
    }
}
