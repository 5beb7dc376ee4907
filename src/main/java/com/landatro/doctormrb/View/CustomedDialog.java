/*
 * Builds the app's styled dialogs through a single Builder. The static factories set a mode and
 * content, call create, and show the dialog, except the wait factory, which returns it unshown.
 * create chooses the layout by mode. MODE_NATION wraps a view the caller supplies; WARNING and
 * ALERT inflate an alert layout with a title, a message and two buttons; WAIT inflates a progress
 * layout with optional text. Every dialog uses the R.style.Dialog theme and is sized by the
 * builder's width and height, which default to WRAP_CONTENT.
 */
package com.landatro.doctormrb.View;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.utils.AppUtils;

public class CustomedDialog extends Dialog {

    /**
     * These mode values are what Builder.create switches on to pick the layout.
     */
    public static final int MODE_NATION = 1;
    public static final int MODE_WARNING = 2;
    public static final int MODE_ALERT = 3;
    public static final int MODE_WAIT = 4;

    public CustomedDialog(Context context) {
        // Passing theme 0 makes the Dialog superclass fall back to its default theme.
        this(context, 0);
    }

    public CustomedDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * 普通提示框弹出
     */
    public static CustomedDialog getInstance(Context context, String message, String positiveText,
                                             final android.content.DialogInterface.OnClickListener positiveClickListener) {
        CustomedDialog dialog;
        // No title is set here, so create hides the title view. The negative button gets no text
        // and no listener.
        Builder customBuilder = new Builder(context);
        customBuilder.setMode(MODE_WARNING).setMessage(message).setPositiveButton(positiveText, positiveClickListener);
        dialog = customBuilder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 带标题的弹框
     */
    public static CustomedDialog getInstance(Context context, int mode,String title, String message,
                                             String positiveText, final android.content.DialogInterface.OnClickListener positiveClickListener,
                                             String negativeText, final android.content.DialogInterface.OnClickListener negativeClickListener) {
        CustomedDialog dialog;
        // The caller picks the mode. Only MODE_WARNING and MODE_ALERT use the title, message and
        // button arguments; the view in MODE_NATION has no use for them.
        Builder customBuilder = new Builder(context);
        customBuilder.setMode(mode).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, positiveClickListener)
                .setNegativeButton(negativeText, negativeClickListener);
        dialog = customBuilder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 传递view运用
     */
    public static CustomedDialog getInstance(Context context, int mode, View view) {
        CustomedDialog dialog;
        Builder customBuilder = new Builder(context);
        // In MODE_NATION the given view becomes the entire dialog content. In the other modes
        // create ignores it.
        customBuilder.setMode(mode).setContentView(view);
        dialog = customBuilder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 等待框
     */
    public static CustomedDialog getWaitInstance(Context context, String message) {
        // The dialog is returned without being shown, so the caller must call show() and later
        // dismiss() itself.
        Builder customBuilder = new Builder(context);
        customBuilder.setMode(MODE_WAIT);
        customBuilder.setMessage(message);
        return customBuilder.create();
    }

    public static class Builder {

        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private String negativeButtonText;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        /**
         * Set by setMode and read only by create's switch statement.
         */
        private int mode = 0;
        /**
         * Used as the layout params for the content view in every mode. They may be pixel sizes or
         * ViewGroup constants such as MATCH_PARENT.
         */
        private int dialogW = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int dialogH = ViewGroup.LayoutParams.WRAP_CONTENT;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setDialogW(int dialogW) {
            this.dialogW = dialogW;
            return this;
        }

        public Builder setDialogH(int dialogH) {
            this.dialogH = dialogH;
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog, shown in MODE_NATION.
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button text and it's listener
         */
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomedDialog create() {
            // The dialog is created before the switch, so the button click listeners below can
            // capture it and dismiss it.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomedDialog dialog = new CustomedDialog(context, R.style.Dialog);
            View layout = null;
            switch (mode) {
                case MODE_NATION:
                    // MODE_NATION returns early, skipping the inflation, the button setup and the
                    // shared addContentView at the end.
                    dialog.addContentView(contentView, new ViewGroup.LayoutParams(dialogW, dialogH));
                    return dialog;
                case MODE_WARNING:
                case MODE_ALERT:
                    layout = inflater.inflate(R.layout.common_alert_dialog, null);
                    TextView titleView = (TextView) layout.findViewById(R.id.title);
                    // A title that is null or "" hides the title view completely. A null message
                    // is shown as empty text.
                    if (title == null || "".equals(title)) {
                        titleView.setVisibility(View.GONE);
                    }
                    titleView.setText(title != null ? title : "");
                    TextView msgTxt = (TextView) layout.findViewById(R.id.message);
                    msgTxt.setText(message != null ? message : "");
                    TextView positiveBtn = (TextView) layout.findViewById(R.id.positive);
                    positiveBtn.setText(positiveButtonText);
                    // Each button dismisses the dialog first and then calls its listener, if there
                    // is one, with the dialog and BUTTON_POSITIVE. A null listener makes the
                    // button close the dialog and do nothing else.
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (positiveButtonClickListener != null) {
                                positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            }
                        }
                    });
                    TextView negativeBtn = (TextView) layout.findViewById(R.id.negative);
                    negativeBtn.setText(negativeButtonText);
                    // Works like the positive button but reports BUTTON_NEGATIVE. Its text is null
                    // when setNegativeButton was never called.
                    negativeBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (negativeButtonClickListener != null) {
                                negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            }
                        }
                    });
                    break;
                case MODE_WAIT:
                    layout = inflater.inflate(R.layout.common_wait_dialog, null);
                    // The text view is only updated when AppUtils.isBlank reports the message as
                    // not blank. Otherwise the layout's own default text stays.
                    if (!AppUtils.isBlank(message)) {
                        TextView loadTxt = (TextView) layout.findViewById(R.id.load_txt);
                        loadTxt.setText(message);
                    }
                    break;
            }
            // Shared by the alert and wait modes. It attaches whichever layout the switch
            // inflated.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(dialogW, dialogH));
            return dialog;
        }
    }
}
