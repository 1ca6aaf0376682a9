/*
 * Edits one AlertProperties object that it gets from the host activity. The host must implement
 * OnFragmentInteractionListener. In onActivityCreated the fragment takes the alert id and the
 * alert from the listener or from saved state, fills the checkboxes and note text, and wires
 * clicks on each row. Two dialogs write back into the same object: AlertWhenDialogFragment sets
 * its alert-when index, and NoteDialogFragment changes the note text view. OK copies the view
 * state into the alert, inserts or updates it through the listener, then pops the back stack;
 * Cancel only pops it.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.activity.AndyActivity;
import com.syvetia.gomel.andy.chat.xml.AlertProperties;

public class AlertEditorFragment extends Fragment {

    private final static String TAG = AlertEditorFragment.class.getSimpleName();

    private final static String ALERT_PROPERTIES_KEY = "alertProperties";
    private final static String ALERT_ID_KEY = "alertId";
    private final static String ALERT_NOTE_DLG_MSG_KEY = "alertNoteDlgMsgKey";

    private OnFragmentInteractionListener mListener;

    private AlertProperties currentlyEditableAlert;

    /**
     * -2 means no id has been decided yet. After onActivityCreated both -2 and -1 still mean a new
     * alert to insert.
     */
    private int alertId = -2;

    /**
     * Copy of the note text, taken just before the note dialog opens. The dialog reads it from its
     * target fragment to fill its edit box.
     */
    private String noteDlgMsg = "";

    private NoteDialogFragment noteDlg;

    public AlertEditorFragment() {
        // Required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.alert_editor, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // All three values are written every time, so the containsKey checks on restore only fail
        // for a bundle from some other source.
        outState.putSerializable(ALERT_PROPERTIES_KEY, currentlyEditableAlert);
        outState.putInt(ALERT_ID_KEY, alertId);
        outState.putString(ALERT_NOTE_DLG_MSG_KEY, noteDlgMsg);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps these fields across configuration changes. The saved bundle
        // still covers the case where the fragment is recreated from scratch.
        setRetainInstance(true);
        // Throws ClassCastException if the host activity does not implement the listener.
        mListener = (OnFragmentInteractionListener)getActivity();

        if (savedInstanceState != null) {
            Log.v(TAG, "savedInstanceState != null");

            if (savedInstanceState.containsKey(ALERT_ID_KEY)) {
                Log.v(TAG, "savedInstanceState.containsKey(ALERT_ID_KEY)");
                alertId = savedInstanceState.getInt(ALERT_ID_KEY);
            }

            if (savedInstanceState.containsKey(ALERT_PROPERTIES_KEY)) {
                Log.v(TAG, "savedInstanceState.containsKey(ALERT_PROPERTIES_KEY)");
                currentlyEditableAlert = (AlertProperties)savedInstanceState.getSerializable(ALERT_PROPERTIES_KEY);
            }

            if (savedInstanceState.containsKey(ALERT_NOTE_DLG_MSG_KEY)) {
                noteDlgMsg = savedInstanceState.getString(ALERT_NOTE_DLG_MSG_KEY);
            }
        }

        // A restored id wins; the listener is asked only while the id is still -2. For example, a
        // restored 5 stays 5, and an unset -2 becomes whatever getAlertId returns.
        alertId = alertId == -2 ? mListener.getAlertId() : alertId;
        // A non-null alert from the listener takes priority over the restored one. One of the two
        // must be non-null, because the view setup below dereferences it.
        currentlyEditableAlert = mListener.getCurrentlyEditableAlert() == null ? currentlyEditableAlert : mListener.getCurrentlyEditableAlert();

        // Views are looked up through the activity, so the inflated layout must already be
        // attached when onActivityCreated runs.
        Button ok = (Button)getActivity().findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The alert stores each checkbox state as 1 for checked and 0 for unchecked. The
                // getters are compared with 1 when the boxes are filled in.
                currentlyEditableAlert.setRecurring(((CheckBox)getActivity().findViewById(R.id.recurring_checkbox)).isChecked() ? 1 : 0);
                // The note is taken from the text view that NoteDialogFragment fills, so note
                // edits reach the alert only here.
                currentlyEditableAlert.setNote(((TextView)getActivity().findViewById(R.id.note_message)).getText().toString());
                currentlyEditableAlert.setDisplayNotification(((CheckBox)getActivity().findViewById(R.id.display_notification_checkbox)).isChecked() ? 1 : 0);
                currentlyEditableAlert.setPlaySoundVibrate(((CheckBox)getActivity().findViewById(R.id.play_sound_and_vibrate_checkbox)).isChecked() ? 1 : 0);

                // Ids -2 and -1 both mean a new alert to insert; any other id updates the existing
                // entry.
                if ((alertId == -2) || (alertId == -1))
                    mListener.insertAlert(currentlyEditableAlert);
                else
                    mListener.updateAlert(alertId, currentlyEditableAlert);

                ((AndyActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // Cancel does not undo an alert-when choice, because AlertWhenDialogFragment has already
        // written it into the shared alert object.
        Button cancel = (Button)getActivity().findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AndyActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        getActivity().findViewById(R.id.alert_when_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment newFragment = new AlertWhenDialogFragment();
                // The target fragment is how the dialog reaches this fragment's
                // currentlyEditableAlert.
                newFragment.setTargetFragment(AlertEditorFragment.this, 0);
                newFragment.show(getFragmentManager(), "alert_when");
            }
        });

        ((CheckBox)getActivity().findViewById(R.id.recurring_checkbox)).setChecked(currentlyEditableAlert.getRecurring() == 1);
        // Tapping anywhere on the row toggles the checkbox, just as tapping the box itself does.
        getActivity().findViewById(R.id.recurring_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((CheckBox)getActivity().findViewById(R.id.recurring_checkbox)).toggle();
            }
        });

        ((TextView)getActivity().findViewById(R.id.note_message)).setText(currentlyEditableAlert.getNote());
        getActivity().findViewById(R.id.note_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The current text is captured before the dialog is created, because
                // NoteDialogFragment reads noteDlgMsg in onCreateDialog.
                noteDlgMsg = ((TextView) getActivity().findViewById(R.id.note_message)).getText().toString();
                noteDlg = new NoteDialogFragment();
                noteDlg.setTargetFragment(AlertEditorFragment.this, 0);
                noteDlg.show(getFragmentManager(), "note");
            }
        });

        ((CheckBox)getActivity().findViewById(R.id.display_notification_checkbox)).setChecked(currentlyEditableAlert.getDisplayNotification() == 1);
        getActivity().findViewById(R.id.display_notification_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((CheckBox)getActivity().findViewById(R.id.display_notification_checkbox)).toggle();
            }
        });

        ((CheckBox)getActivity().findViewById(R.id.play_sound_and_vibrate_checkbox)).setChecked(currentlyEditableAlert.getPlaySoundVibrate() == 1);
        getActivity().findViewById(R.id.play_sound_and_vibrate_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((CheckBox)getActivity().findViewById(R.id.play_sound_and_vibrate_checkbox)).toggle();
            }
        });
    }

    /**
     * Contract the host activity must fulfil. getAlertId returns -1 or -2 for a new alert, and
     * getCurrentlyEditableAlert may return null only when a restored alert exists.
     */
    public interface OnFragmentInteractionListener {
        int getAlertId();
        AlertProperties getCurrentlyEditableAlert();

        void updateAlert(int id, AlertProperties alertProperties);
        void insertAlert(AlertProperties alertProperties);
    }

    /**
     * Dialog that reads and writes the alert of its target, the editor; choosing an item stores its
     * index and closes the dialog.
     */
    public static class AlertWhenDialogFragment extends DialogFragment {

        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public AlertWhenDialogFragment() {}

        @Override
        public void onDestroyView() {
            // With a retained instance, the dismiss listener is cleared before the view is torn
            // down. This keeps the dialog's dismissal during a configuration change from removing
            // the retained fragment.
            if (getDialog() != null && getRetainInstance())
                getDialog().setOnDismissListener(null);

            super.onDestroyView();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setRetainInstance(true);

            // The target must be an AlertEditorFragment. The dialog edits that fragment's own
            // alert object in place, not a copy.
            final AlertProperties currentlyEditableAlert = ((AlertEditorFragment) getTargetFragment()).currentlyEditableAlert;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);

            builder.setTitle("Alert when")
                    .setSingleChoiceItems(R.array.alert_when, currentlyEditableAlert.getAlertWhen(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            currentlyEditableAlert.setAlertWhen(which);
                            AlertWhenDialogFragment.this.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // The button only closes the dialog; the alert is left unchanged.
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class NoteDialogFragment extends DialogFragment {

        @Override
        public void onDestroyView() {
            if (getDialog() != null && getRetainInstance())
                getDialog().setOnDismissListener(null);

            super.onDestroyView();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setRetainInstance(true);

            // The manager may be null, so every call through it below is guarded.
            final InputMethodManager im = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.dialog_alert_note, null);
            ((EditText)view.findViewById(R.id.note_edit)).setText(((AlertEditorFragment) getTargetFragment()).noteDlgMsg);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setTitle("Note")
                    .setView(view)
                    // Add action buttons
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((TextView)getActivity().findViewById(R.id.note_message)).setText(((EditText)view.findViewById(R.id.note_edit)).getText());

                            // Hides the soft keyboard that was shown when the dialog was built.
                            if (im != null)
                                im.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (im != null)
                                im.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    });

            // Forces the soft keyboard to appear so the note can be typed at once. Both buttons
            // hide it again.
            if (im != null)
                im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            return builder.create();
        }
    }
}
