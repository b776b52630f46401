// Stand-in for the GuideView showcase library (smartdevelop.ir.eram.showcaseviewlib), which no
// registry serves: a PopupWindow anchored below the target view shows the title and content; a
// touch outside dismisses it and calls the GuideListener with the target.
package smartdevelop.ir.eram.showcaseviewlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView {

    private final Context context;
    private final String title;
    private final String contentText;
    private final View targetView;
    private final GuideListener guideListener;

    private GuideView(Builder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.contentText = builder.contentText;
        this.targetView = builder.targetView;
        this.guideListener = builder.guideListener;
    }

    /**
     * Shows the guide below the target. Without a target, or with a target not yet attached to a
     * window, nothing is shown.
     */
    public void show() {
        if (targetView == null || targetView.getWindowToken() == null) {
            return;
        }
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(titleView);

        TextView contentView = new TextView(context);
        contentView.setText(contentText);
        contentView.setTextColor(Color.DKGRAY);
        layout.addView(contentView);

        PopupWindow popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background and outside-touchable make a touch outside dismiss the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(() -> {
            if (guideListener != null) {
                guideListener.onDismiss(targetView);
            }
        });
        popupWindow.showAsDropDown(targetView);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String contentText;
        private View targetView;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        /**
         * Only DismissType.outside exists, and it is how every guide here is dismissed.
         */
        public Builder setDismissType(DismissType dismissType) {
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            return new GuideView(this);
        }
    }
}
