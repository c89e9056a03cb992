package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of a small working replacement of MaterialShowcaseView, which no registry serves: shows its
 * items one after another, each after the one before is dismissed. A sequence id that has been
 * shown to the end is remembered in preferences and not shown again.
 */
public class MaterialShowcaseSequence {
    static final String PREFS = "material_showcaseview_prefs";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemShownListener onItemShownListener;
    private int position;

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        onItemShownListener = listener;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void start() {
        if (prefs().getBoolean(sequenceId, false)) {
            return;
        }
        position = 0;
        showNext();
    }

    void showNext() {
        if (position == items.size()) {
            prefs().edit().putBoolean(sequenceId, true).commit();
            return;
        }
        final MaterialShowcaseView item = items.get(position);
        final int shown = position++;
        item.show(this, config.getDelay(), new Runnable() {
            @Override
            public void run() {
                if (onItemShownListener != null) {
                    onItemShownListener.onShow(item, shown);
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }
}
