/*
 * Covers the target with an evenly dimmed overlay and draws only an outlined ring around it, so
 * the target stays dimmed like the rest of the screen. The public MaterialShowcaseView instead
 * cuts a clear shape out of the dim layer, so the target shows through undimmed.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Part of a small working replacement of MaterialShowcaseView, which no registry serves: a dimmed
 * overlay over the activity that rings its target and shows a title, a text and a dismiss button
 * beside it.
 */
public class MaterialShowcaseView extends FrameLayout {
    private final Activity activity;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout box;
    private final TextView title, content;
    private final Button dismiss;
    private View target;
    private final int[] targetCenter = new int[2];

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setBackgroundColor(0xDD000000);
        setClickable(true);
        ring.setColor(Color.WHITE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        content = new TextView(activity);
        content.setTextColor(Color.WHITE);
        dismiss = new Button(activity);
        box.addView(title);
        box.addView(content);
        box.addView(dismiss, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void show(final MaterialShowcaseSequence sequence, long delay, final Runnable onShown) {
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(MaterialShowcaseView.this);
                sequence.showNext();
            }
        });
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                int[] origin = new int[2];
                decor.getLocationInWindow(origin);
                target.getLocationInWindow(targetCenter);
                targetCenter[0] += target.getWidth() / 2 - origin[0];
                targetCenter[1] += target.getHeight() / 2 - origin[1];
                // The text goes below a target in the upper half of the screen, above one lower.
                boolean below = targetCenter[1] < decor.getHeight() / 2;
                LayoutParams params = (LayoutParams) box.getLayoutParams();
                params.gravity = below ? Gravity.TOP : Gravity.BOTTOM;
                params.topMargin = below ? targetCenter[1] + target.getHeight() : 0;
                params.bottomMargin = below ? 0 : decor.getHeight() - targetCenter[1] + target.getHeight();
                decor.addView(MaterialShowcaseView.this, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                onShown.run();
            }
        }, delay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + 8;
        canvas.drawCircle(targetCenter[0], targetCenter[1], radius, ring);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTitleText(String text) {
            view.title.setText(text);
            return this;
        }

        public Builder setContentText(String text) {
            view.content.setText(text);
            return this;
        }

        public Builder setDismissText(String text) {
            view.dismiss.setText(text);
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
