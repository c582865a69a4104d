package net.raldelio.app;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import net.raldelio.app.activities.ConnectingFragment;
import net.raldelio.app.core.ConnectionStatus;
import net.raldelio.app.core.VpnStatus;

public class ServiceTest extends AppTest {
    @Test
    public void connectGoesThroughTheStatesToTheIpList() throws Exception {
        List<ConnectionStatus> levels = new ArrayList<>();
        VpnStatus.StateListener recorder = new VpnStatus.StateListener() {
            public void updateState(String state, String msg, int resid, ConnectionStatus level) {
                levels.add(level);
            }

            public void setConnectedVPN(String uuid) {
            }
        };
        VpnStatus.addStateListener(recorder);
        connect("static_user", "static_pw", "static", "basic");
        VpnStatus.removeStateListener(recorder);
        System.out.println(levels);
        ListView list = activity.findViewById(R.id.ip_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("현재 IP : 203.0.113.11", ((TextView) activity.findViewById(R.id.current_ip_view)).getText().toString());
    }
}
