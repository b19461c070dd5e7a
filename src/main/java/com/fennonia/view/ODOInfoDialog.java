/*
 * Packs the title, message and finish flag into the fragment's arguments in newInstance and reads
 * them back in onCreateDialog. Keeping them in arguments rather than fields lets the framework
 * rebuild the dialog with the same content after it recreates the fragment.
 */
package com.fennonia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with one OK button. Kind 0 has an info title, kind 1 an alert title. When
 * finishOnOk is set, OK also finishes the activity.
 */
public class ODOInfoDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_FINISH_ON_OK = "finish_on_ok";

    public static ODOInfoDialog newInstance(Context context, int kind, String message,
            boolean finishOnOk) {
        ODOInfoDialog dialog = new ODOInfoDialog();
        Bundle args = new Bundle();
        // Any kind other than 0 gets the alert title, not only 1.
        args.putString(ARG_TITLE,
                context.getString(kind == 0 ? R.string.info_title : R.string.alert_title));
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_FINISH_ON_OK, finishOnOk);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the OK listener can read the finish flag when the button is tapped.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (args.getBoolean(ARG_FINISH_ON_OK)) {
                            // getActivity is read at tap time, so the activity finished is the one
                            // the fragment is attached to then.
                            getActivity().finish();
                        }
                    }
                }).create();
    }
}
