/*
 * Shows a plain error dialog with an OK button. Its title and message are string resource IDs kept
 * in the fragment's arguments, so they are read again whenever the dialog is rebuilt.
 */
package net.raltenix.fluidsynthmidi.ui.settings;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * Both ints must be string resource IDs. Keeping them in arguments rather than in fields lets
     * them survive re-creation of the fragment.
     */
    public static ErrorDialogFragment newInstance(int title, int content) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();

        Bundle args = new Bundle();

        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_CONTENT, content);

        dialog.setArguments(args);

        return dialog;
    }

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_CONTENT = "ARG_CONTENT";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // getArguments() is non-null only when the fragment was built through newInstance.
        return new MaterialDialog.Builder(requireActivity())
                .title(getArguments().getInt(ARG_TITLE))
                .content(getArguments().getInt(ARG_CONTENT))
                .positiveText(android.R.string.ok)
                .build();
    }
}
