// Stand-in for the CFAlertDialog library (com.crowdfire.cfalertdialog), which no registry serves:
// the builder shows a platform android.app.AlertDialog with the given title, message and buttons.
package com.crowdfire.cfalertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class CFAlertDialog {

    private CFAlertDialog() {
    }

    /**
     * Only the alert style exists here; it is the platform dialog.
     */
    public enum CFAlertStyle {
        ALERT
    }

    public enum CFAlertActionStyle {
        POSITIVE
    }

    /**
     * The platform dialog lays its buttons out itself; the alignment is accepted and not used.
     */
    public enum CFAlertActionAlignment {
        END
    }

    public static class Builder {

        // The platform dialog has three button slots; buttons fill them in the order they are
        // added, and any beyond the third are dropped.
        private static final int[] BUTTON_SLOTS = {
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private final List<ActionButton> buttons = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDialogStyle(CFAlertStyle style) {
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder addButton(String text, int textColor, int backgroundColor, CFAlertActionStyle style,
                                 CFAlertActionAlignment alignment, DialogInterface.OnClickListener onClickListener) {
            buttons.add(new ActionButton(text, textColor, backgroundColor, onClickListener));
            return this;
        }

        public AlertDialog show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message);
            AlertDialog dialog = builder.create();
            int count = Math.min(buttons.size(), BUTTON_SLOTS.length);
            for (int i = 0; i < count; i++) {
                ActionButton button = buttons.get(i);
                dialog.setButton(BUTTON_SLOTS[i], button.text, button.onClickListener);
            }
            dialog.show();
            // The colours apply once show() has made the button views.
            for (int i = 0; i < count; i++) {
                Button view = dialog.getButton(BUTTON_SLOTS[i]);
                if (view != null) {
                    view.setTextColor(buttons.get(i).textColor);
                    view.setBackgroundColor(buttons.get(i).backgroundColor);
                }
            }
            return dialog;
        }

        private static class ActionButton {
            final String text;
            final int textColor;
            final int backgroundColor;
            final DialogInterface.OnClickListener onClickListener;

            ActionButton(String text, int textColor, int backgroundColor, DialogInterface.OnClickListener onClickListener) {
                this.text = text;
                this.textColor = textColor;
                this.backgroundColor = backgroundColor;
                this.onClickListener = onClickListener;
            }
        }
    }
}
