/*
 * Holds one IP row's data for IpListAdapter. The four constructor fields are always set. remain,
 * computer and use_time start empty and are set afterwards, and only the ones the row type uses
 * are filled.
 */
package net.raldelio.app.activities;

/** One row of the IP list. */
public class IPListItem {
    private boolean checked;
    private String ip;
    /**
     * idnum is the number shown before the IP on static rows. For dynamic rows the adapter sets it
     * to the row's one-based place in the list.
     */
    private int idnum;
    private String status;
    private String remain = "";
    private String computer = "";
    private String use_time = "";

    public IPListItem(boolean checked, String ip, int idnum, String status) {
        this.checked = checked;
        this.ip = ip;
        this.idnum = idnum;
        this.status = status;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getIp() {
        return ip;
    }

    public int getIdnum() {
        return idnum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemain() {
        return remain;
    }

    public void setRemain(String remain) {
        this.remain = remain;
    }

    public String getComputer() {
        return computer;
    }

    public void setComputer(String computer) {
        this.computer = computer;
    }

    public String getUse_time() {
        return use_time;
    }

    public void setUse_time(String use_time) {
        this.use_time = use_time;
    }
}
