/*
 * Lets fragments and dialogs reach MainActivity's service name lookup, first-start flag, service
 * lists, and its auto-change and info dialogs without depending on the activity class itself.
 */
package net.raldelio.app.activities;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** What the fragments and dialogs call on MainActivity. */
public interface mainActivityUtil {
    String getServiceName(String id);

    void view_auto_change_dialog();

    void view_info_dialog(long vpn_start, long vpn_elapse, String current_ip, String view_product_code, String view_product, long view_product_end);

    void auto_change_process(boolean status, int change_min);

    void setFirstStart(boolean first_start);

    boolean getFirstStart();

    LinkedHashMap getService_list();

    HashMap getDynamic_service_list();
}
