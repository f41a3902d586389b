/*
 * Shows a confirmation dialog built from a custom layout with a message and two buttons. Each
 * button runs its caller-supplied listener and then closes the dialog. An instance made by the
 * no-argument constructor has a null confirm listener, so onCreate dismisses it as soon as it is
 * created.
 */
package ir.welrenex.code.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ir.welrenex.code.R;

public class CustomConfirmDialog extends DialogFragment {
    private final String message;
    private final View.OnClickListener confirmListener;
    private final View.OnClickListener cancelListener;

    public CustomConfirmDialog(String message, View.OnClickListener confirmListener,
                               View.OnClickListener cancelListener) {
        this.message = message;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    /**
     * Used only when the system recreates the dialog, whose message and listeners are then lost:
     * such a dialog closes itself.
     */
    public CustomConfirmDialog() {
        this(null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the confirm listener is tested as the sign of a recreated instance.
        if (confirmListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The view is inflated with no parent because the AlertDialog supplies its own container
        // when the view is passed to setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_confirm_dialog, null);

        TextView messageView = view.findViewById(R.id.dialog_message);
        Button positiveButton = view.findViewById(R.id.btn_positive);
        Button negativeButton = view.findViewById(R.id.btn_negative);

        messageView.setText(message);

        // The caller's listener runs before dismiss, so the dialog is still showing while the
        // listener runs.
        positiveButton.setOnClickListener(v -> {
            confirmListener.onClick(v);
            dismiss();
        });

        negativeButton.setOnClickListener(v -> {
            cancelListener.onClick(v);
            dismiss();
        });

        builder.setView(view);
        return builder.create();
    }
}
