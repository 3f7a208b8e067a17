/*
 * The library draws its own dialog view, while this one wraps a framework AlertDialog; with an
 * input callback set, this one calls it on every text change, which the library does only when the
 * positive button is pressed unless alwaysCallInputCallback is set.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Stand-in for material-dialogs' MaterialDialog (the library is built on the old support library,
 * not AndroidX): an AlertDialog with a title, content, an optional text input and up to two
 * buttons.
 */
public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final AlertDialog dialog;
    private final EditText input;

    private MaterialDialog(Builder builder) {
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setMessage(builder.content)
                .setCancelable(builder.cancelable);
        if (builder.inputCallback != null) {
            input = new EditText(alert.getContext());
            input.setHint(builder.inputHint);
            input.setText(builder.inputPrefill);
            if (builder.inputType != 0) {
                input.setInputType(builder.inputType);
            }
            alert.setView(input);
        } else {
            input = null;
        }
        if (builder.positiveText != null) {
            alert.setPositiveButton(builder.positiveText, (d, which) -> {
                if (builder.onPositive != null) {
                    builder.onPositive.onClick(this, DialogAction.POSITIVE);
                }
            });
        }
        if (builder.negativeText != null) {
            alert.setNegativeButton(builder.negativeText, null);
        }
        dialog = alert.create();
        if (input != null) {
            dialog.setOnShowListener(d -> {
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (positive != null) {
                            positive.setEnabled(s.length() >= builder.inputMin && s.length() <= builder.inputMax);
                        }
                        builder.inputCallback.onInput(MaterialDialog.this, s);
                    }
                });
                if (positive != null) {
                    int length = input.getText().length();
                    positive.setEnabled(length >= builder.inputMin && length <= builder.inputMax);
                }
            });
        }
    }

    public EditText getInputEditText() {
        return input;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private boolean cancelable = true;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private InputCallback inputCallback;
        private int inputType;
        private int inputMin;
        private int inputMax = Integer.MAX_VALUE;
        private SingleButtonCallback onPositive;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        /** Only touch screens and remotes focus buttons differently; an AlertDialog focuses the first. */
        public Builder positiveFocus(boolean focus) {
            // The flag is ignored in this stub, whereas the library's builder gives the positive
            // button focus when it is true.
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder inputRange(int min, int max) {
            this.inputMin = min;
            this.inputMax = max;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
