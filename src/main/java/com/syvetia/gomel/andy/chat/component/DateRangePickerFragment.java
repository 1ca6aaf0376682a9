/*
 * Shows a dialog with two date pickers and turns the chosen days into a half-open time range. It
 * then queries that chat's messages in the range through the content resolver, exports them with
 * ExportHelper and offers the file through a share chooser. The interval and chat id travel in the
 * fragment arguments set by newInstance, and onCreateDialog reads them back before it builds the
 * view. The export runs only when OK is pressed and the range holds at least one day.
 */
package com.syvetia.gomel.andy.chat.component;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.Interval;
import com.syvetia.gomel.andy.chat.service.ExportHelper;
import com.syvetia.gomel.andy.chat.util.TimestampHelper;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateRangePickerFragment extends DialogFragment {
    private static final String TAG = "DateRangePickerFragment";
    /**
     * Both fields are filled from the arguments in onCreateDialog; the interval may be null, and
     * then the pickers keep their own default dates.
     */
    private String chatId;
    private Interval interval;

    /**
     * Use this instead of the constructor so the values are kept as fragment arguments when the
     * fragment is recreated.
     */
    public static DateRangePickerFragment newInstance(Interval interval, String chatId) {
        DateRangePickerFragment frag = new DateRangePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("interval", interval);
        args.putString("chatId", chatId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Uses the same keys as the arguments bundle.
        bundle.putSerializable("interval", interval);
        bundle.putString("chatId", chatId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        interval = (Interval) getArguments().getSerializable("interval");
        chatId = getArguments().getString("chatId");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_daterange, (ViewGroup) getActivity().findViewById(android.R.id.content), false);
        final DatePicker fromPicker = (DatePicker) view.findViewById(R.id.from);
        final DatePicker tillPicker = (DatePicker) view.findViewById(R.id.till);

        // Only a supplied interval presets the pickers; Calendar.MONTH is zero-based, which is the
        // month form DatePicker.init takes.
        if (interval != null) {
            fromPicker.init(interval.getFrom().get(Calendar.YEAR), interval.getFrom().get(Calendar.MONTH), interval.getFrom().get(Calendar.DAY_OF_MONTH), null);
            tillPicker.init(interval.getTill().get(Calendar.YEAR), interval.getTill().get(Calendar.MONTH), interval.getTill().get(Calendar.DAY_OF_MONTH), null);
        }

        builder.setView(view).setTitle(R.string.interval_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Calendar from = new GregorianCalendar(fromPicker.getYear(), fromPicker.getMonth(), fromPicker.getDayOfMonth());
                        Calendar till = new GregorianCalendar(tillPicker.getYear(), tillPicker.getMonth(), tillPicker.getDayOfMonth());
                        // exclusive upper bound, so the selected end day is included
                        till.add(Calendar.DATE, 1);
                        // Example: from the 5th till the 5th gives from = 5th 00:00 and till = 6th
                        // 00:00, so one whole day is valid; from the 7th till the 5th gives till =
                        // 6th, which is not after from, so only the error toast appears.
                        if (!from.before(till)) {
                            Toast.makeText(getActivity(), getString(R.string.interval_invalid), Toast.LENGTH_LONG).show();
                        } else {
                            onDatesChanged(from, till);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DateRangePickerFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    private void onDatesChanged(Calendar from, Calendar till) {
        try {
            // Selects the chat's messages whose time lies in [from, till), with both sides passed
            // through Datetime so they are compared in one form; the three arguments bind in order
            // to chat_id and the two bounds, and rows come oldest first.
            final Cursor messages = getActivity().getContentResolver().query(AndyContract.Messages.CONTENT_URI,
                    new String[]{"_id", "author_user_name", "time", "text", "type", "action"},
                    "chat_id=? AND Datetime(time)>=Datetime(?) AND Datetime(time)<Datetime(?)",
                    new String[]{chatId, TimestampHelper.getString(from.getTime().getTime()), TimestampHelper.getString(till.getTime().getTime())}, "time ASC");


            File file = ExportHelper.export(messages, chatId, getActivity());

            // The file is shared as HTML with the chat id as subject, and the receiving app is
            // granted read access to its URI.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(file);

            shareIntent.setType("text/html");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, chatId);

            startActivity(Intent.createChooser(shareIntent, getString(R.string.history_menu_export)));
        } catch (Exception e) {
            Log.e(TAG, "The selected file can't be shared", e);
            Toast.makeText(getActivity(), "Unable to export file", Toast.LENGTH_LONG).show();
        }
    }
}
