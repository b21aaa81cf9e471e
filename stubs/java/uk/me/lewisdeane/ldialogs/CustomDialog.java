// Stand-in for the ldialogs library's CustomDialog (the library is not served): a plain dialog
// with a title, its content and a confirm button that calls the listener's onConfirmClick.
package uk.me.lewisdeane.ldialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a vertical layout holding a title, the content and one button from the Builder's fields.
 * A zero size, colour resource or background, or a null typeface or colour string, leaves that
 * view's default. Unlike the ldialogs dialog, this stub never shows a negative or neutral button.
 */
public class CustomDialog extends BaseDialog {

    public interface ClickListener {
        void onConfirmClick();

        void onCancelClick();

        void onNeutralClick();
    }

    private ClickListener mListener;

    private CustomDialog(Builder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(b.context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                b.context.getResources().getDisplayMetrics());
        root.setPadding(pad, pad, pad, pad);
        if (b.rightToLeft) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        TextView title = new TextView(b.context);
        title.setText(b.title);
        TextView content = new TextView(b.context);
        content.setText(b.content);
        Button positive = new Button(b.context);
        positive.setText(b.positive);

        if (b.typeface != null) {
            title.setTypeface(b.typeface);
            content.setTypeface(b.typeface);
            positive.setTypeface(b.typeface);
        }
        if (b.titleTextSize > 0) title.setTextSize(b.titleTextSize);
        if (b.contentTextSize > 0) content.setTextSize(b.contentTextSize);
        if (b.buttonTextSize > 0) positive.setTextSize(b.buttonTextSize);
        if (b.titleAlignment == Alignment.CENTER) title.setGravity(Gravity.CENTER_HORIZONTAL);
        if (b.titleColor != null) title.setTextColor(Color.parseColor(b.titleColor));
        if (b.contentColor != 0) content.setTextColor(b.context.getResources().getColor(b.contentColor));
        if (b.positiveColor != null) positive.setTextColor(Color.parseColor(b.positiveColor));
        if (b.positiveBackground != 0) positive.setBackgroundResource(b.positiveBackground);

        // In this stub, this click is the only path to the listener, so onCancelClick and
        // onNeutralClick are never called.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onConfirmClick();
                }
            }
        });

        root.addView(title);
        root.addView(content);
        root.addView(positive);
        setContentView(root);
    }

    public void setClickListener(ClickListener listener) {
        mListener = listener;
    }

    public static class Builder {
        final Context context;
        final String title;
        final String positive;
        String content;
        boolean darkTheme;
        Typeface typeface;
        int titleTextSize;
        int contentTextSize;
        int buttonTextSize;
        Alignment titleAlignment;
        String titleColor;
        int contentColor;
        String positiveColor;
        String negativeColor; // stored: this dialog has no negative button
        int positiveBackground;
        boolean rightToLeft;

        public Builder(Context context, String title, String positive) {
            this.context = context;
            this.title = title;
            this.positive = positive;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        // stored: the dialog keeps the context's theme
        public Builder darkTheme(boolean darkTheme) {
            this.darkTheme = darkTheme;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder titleTextSize(int size) {
            this.titleTextSize = size;
            return this;
        }

        public Builder contentTextSize(int size) {
            this.contentTextSize = size;
            return this;
        }

        public Builder buttonTextSize(int size) {
            this.buttonTextSize = size;
            return this;
        }

        public Builder titleAlignment(Alignment alignment) {
            this.titleAlignment = alignment;
            return this;
        }

        public Builder titleColor(String color) {
            this.titleColor = color;
            return this;
        }

        public Builder contentColor(int colorRes) {
            this.contentColor = colorRes;
            return this;
        }

        public Builder positiveColor(String color) {
            this.positiveColor = color;
            return this;
        }

        public Builder negativeColor(String color) {
            this.negativeColor = color;
            return this;
        }

        public Builder positiveBackground(int drawableRes) {
            this.positiveBackground = drawableRes;
            return this;
        }

        public Builder rightToLeft(boolean rightToLeft) {
            this.rightToLeft = rightToLeft;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }
}
