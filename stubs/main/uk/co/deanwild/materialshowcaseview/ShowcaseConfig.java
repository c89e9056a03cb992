package uk.co.deanwild.materialshowcaseview;

/**
 * Part of a small working replacement of MaterialShowcaseView, which no registry serves: the
 * settings a sequence applies to its items.
 */
public class ShowcaseConfig {
    private long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
