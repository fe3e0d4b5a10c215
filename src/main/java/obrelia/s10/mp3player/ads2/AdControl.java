/*
 * Holds one placement's ad settings: an enable flag, an interval and a show time. AdConfig builds
 * these objects for its defaults, and Gson fills them from JSON. After construction only enable
 * can change. The two-argument constructor leaves showTime at 0.
 */
package obrelia.s10.mp3player.ads2;

public class AdControl {
    private boolean enable;
    private long interval;
    private long showTime;

    public AdControl(boolean enable, long interval, long showTime) {
        this.enable = enable;
        this.interval = interval;
        this.showTime = showTime;
    }

    public AdControl(boolean enable, long interval) {
        this.enable = enable;
        this.interval = interval;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public long getInterval() {
        return interval;
    }

    public long getShowTime() {
        return showTime;
    }

    @Override
    public String toString() {
        return "AdControl{" +
                "enable=" + enable +
                ", interval=" + interval +
                ", showTime=" + showTime +
                '}';
    }
}
