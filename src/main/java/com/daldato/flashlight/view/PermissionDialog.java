/*
 * Shows a title-less dialog with cancel and confirm buttons and routes both taps to one handler.
 * With no listener the dialog just closes. With a listener the choice is passed on, and closing
 * the dialog is then left to the listener.
 */
package com.daldato.flashlight.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.flashlight.power.shin.R;

/**
 * Asks the user to open the system settings and allow the camera permission.
 */
public class PermissionDialog extends Dialog implements View.OnClickListener {

    public interface PermissionDialogListener {
        void onCancel();

        void onConfirm();
    }

    private PermissionDialogListener listener;

    public PermissionDialog(Context context) {
        super(context);
        // The window feature has to be requested before setContentView, as the framework rejects
        // it once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permission_dialog);
        findViewById(R.id.permission_dialog_cancel).setOnClickListener(this);
        findViewById(R.id.permission_dialog_confirm).setOnClickListener(this);
    }

    public void setPermissionListener(PermissionDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, either button simply dismisses the dialog; with one, the dialog
        // stays open unless the listener closes it.
        if (listener == null) {
            dismiss();
        } else if (v.getId() == R.id.permission_dialog_confirm) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }
}
