/*
 * Adapts a list of IPListItem rows to a ListView, drawing each row as static or dynamic according
 * to the service type fixed at construction. Callers fill it with addStaticItem or addDynamicItem
 * after clearItem, find rows by IP with searchPosition, and flip checks with setCheckItem. A row's
 * use button reports its position to the ListBtnClickListener.
 */
package net.raldelio.app.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.raldelio.app.R;

/**
 * The IP list. Static rows show status, days left and computer; dynamic rows show status and the
 * last use time. The row's checkbox click is passed on to the ListView's item click.
 */
public class IpListAdapter extends BaseAdapter {
    public interface ListBtnClickListener {
        void onListBtnClick(int position);
    }

    private final Context context;
    /**
     * Compared case-insensitively against dynamic; any other value gives static rows.
     */
    private final String service_type;
    private final ListBtnClickListener listBtnClickListener;
    private final ArrayList<IPListItem> items = new ArrayList<>();

    public IpListAdapter(Context context, String service_type, ListBtnClickListener listener) {
        this.context = context;
        this.service_type = service_type;
        this.listBtnClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** null for a position outside the list, such as searchPosition's -1. */
    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public Object getItem(String ip) {
        // Returns null when no row has this IP.
        return getItem(searchPosition(ip));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row is reused when one is given. Every field and listener is set again below,
        // so nothing from the row's previous position stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ip_list_item, parent, false);
        }
        final View row = convertView;
        IPListItem item = items.get(position);
        CheckBox ip_chk = row.findViewById(R.id.ip_chk);
        TextView ip_text = row.findViewById(R.id.ip_text);
        TextView status_text = row.findViewById(R.id.status_text);
        TextView time_text = row.findViewById(R.id.time_text);
        TextView computer_text = row.findViewById(R.id.computer_text);
        Button use_btn = row.findViewById(R.id.use_btn);

        ip_chk.setChecked(item.isChecked());
        status_text.setText(item.getStatus());
        if (service_type.equalsIgnoreCase("dynamic")) {
            ip_text.setText(item.getIp());
            time_text.setText(item.getUse_time());
            // service_type is fixed for the adapter, so every row takes the same branch, and a row
            // hidden here is never needed as a static row.
            computer_text.setVisibility(View.GONE);
        } else {
            ip_text.setText(item.getIdnum() + ". " + item.getIp());
            time_text.setText(item.getRemain());
            computer_text.setText(item.getComputer());
        }

        // Listeners are set anew on each bind so they capture this call's position, not the one a
        // recycled row was first built for.
        ip_chk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).performItemClick(row, position, position);
            }
        });
        use_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listBtnClickListener.onListBtnClick(position);
            }
        });
        return row;
    }

    public void clearItem() {
        items.clear();
    }

    public void addDynamicItem(boolean checked, String ip, String status, String use_time) {
        // idnum is the count before adding plus one, so dynamic rows number 1, 2, 3 in the order
        // they are added.
        IPListItem item = new IPListItem(checked, ip, items.size() + 1, status);
        item.setUse_time(use_time);
        items.add(item);
    }

    public void addStaticItem(boolean checked, String ip, int idnum, String status, String remain, String computer) {
        IPListItem item = new IPListItem(checked, ip, idnum, status);
        item.setRemain(remain);
        item.setComputer(computer);
        items.add(item);
    }

    /** -1 when the IP is not in the list. */
    public int searchPosition(String ip) {
        for (int i = 0; i < items.size(); i++) {
            // Matches case-insensitively and returns the first match, so a duplicate IP further
            // down is never found.
            if (items.get(i).getIp().equalsIgnoreCase(ip)) {
                return i;
            }
        }
        return -1;
    }

    public void setCheckItem(int position, boolean checked) {
        // Changes only the data. The row shows the new check after the ListView redraws, for
        // example after notifyDataSetChanged. A position outside the list throws.
        items.get(position).setChecked(checked);
    }
}
