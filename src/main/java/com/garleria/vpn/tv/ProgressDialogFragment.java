/*
 * Dialog fragment that inflates a progress layout, shows a caller-supplied label in it, and drops
 * the title bar in favour of a custom theme. Callers set the label with setText before the view is
 * created, because onCreateView reads the stored text only once.
 */
package com.garleria.vpn.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garleria.vpn.R;

public class ProgressDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG_NAME = "progress_dialog_fragment";

    private String mText;

    public ProgressDialogFragment() {
        super();
    }

    public void setText(String text) {
        // Null or empty input falls back to the literal "Loading", so the label is never blank
        // once setText has run.
        mText = (text==null || text.isEmpty()) ? "Loading" : text;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_dialog_fragment, container, false);
        TextView progressText = view.findViewById(R.id.progress_text);
        progressText.setText(mText);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make this dialog fragment use the custom progress dialog theme without a title
        setStyle(STYLE_NO_TITLE, R.style.progress_dialog);
    }
}
