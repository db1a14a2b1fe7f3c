package net.dalritec.circular.item;

/**
 * One row of ListViewAdapter: logo and link icon resource ids, a title and an on/off state. A link
 * icon id of 0 means no link icon.
 */
public class ListViewItem {
    /**
     * Until the setters run, the fields keep Java's defaults: ids 0, title null, off.
     */
    private int logoIconId;
    private int linkIconId;
    private String title;
    private boolean isOn;

    public int getLogoIconId() {
        return logoIconId;
    }

    public void setLogoIconId(int logoIconId) {
        this.logoIconId = logoIconId;
    }

    public int getLinkIconId() {
        return linkIconId;
    }

    public void setLinkIconId(int linkIconId) {
        this.linkIconId = linkIconId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getIsOn() {
        return isOn;
    }

    /**
     * Only stores the flag; nothing here reacts to the change.
     */
    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
    }
}
