// Stand-in for the CafeBar library (com.danimahardhika.cafebar), which no registry serves: the text
// is shown in a served Material Snackbar on the activity's content view, with the theme's colour as
// background.
package com.danimahardhika.cafebar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class CafeBar {

    private CafeBar() {
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private CafeBarTheme theme;
        private String content;

        Builder(Context context) {
            this.context = context;
        }

        public Builder theme(CafeBarTheme theme) {
            this.theme = theme;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * Shows a short Snackbar on android.R.id.content of the activity behind the context.
         * A context with no activity behind it (such as the application) gets a Toast instead.
         */
        public void show() {
            Activity activity = findActivity(context);
            View contentView = activity != null ? activity.findViewById(android.R.id.content) : null;
            if (contentView == null) {
                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                return;
            }
            Snackbar snackbar = Snackbar.make(contentView, content == null ? "" : content, Snackbar.LENGTH_SHORT);
            if (theme != null) {
                snackbar.setBackgroundTint(theme.color);
            }
            snackbar.show();
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }
}
