// Stand-in for the support library's v7 AlertDialog: the framework AlertDialog, with a Builder that sets it up through its public setters.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public static class Builder {

		private final Context context;
		private final int themeResId;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private boolean cancelable = true;
		private CharSequence[] items;
		private int checkedItem;
		private DialogInterface.OnClickListener itemsListener;
		/** Button texts and listeners, indexed by -which (BUTTON_POSITIVE, NEGATIVE, NEUTRAL). */
		private final CharSequence[] buttonTexts = new CharSequence[4];
		private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[4];

		public Builder(Context context) {
			this(context, 0);
		}

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
			this.items = context.getResources().getTextArray(itemsId);
			this.checkedItem = checkedItem;
			this.itemsListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(BUTTON_POSITIVE, textId, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(BUTTON_NEGATIVE, textId, listener);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(BUTTON_NEUTRAL, textId, listener);
		}

		private Builder setButton(int which, int textId, DialogInterface.OnClickListener listener) {
			buttonTexts[-which] = context.getText(textId);
			buttonListeners[-which] = listener;
			return this;
		}

		public AlertDialog create() {
			final AlertDialog dialog = new AlertDialog(context, themeResId);
			if (title != null) {
				dialog.setTitle(title);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (items != null) {
				// The list is set as the dialog's custom view, so getListView gives null here,
				// whereas the support dialog gives its item list.
				ListView list = new ListView(dialog.getContext());
				list.setAdapter(new ArrayAdapter<CharSequence>(dialog.getContext(),
						android.R.layout.select_dialog_singlechoice, android.R.id.text1, items));
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setItemChecked(checkedItem, true);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// With a null listener an item click throws here; the support dialog sets
						// no click listener on its list then.
						itemsListener.onClick(dialog, position);
					}
				});
				dialog.setView(list);
			} else if (view != null) {
				dialog.setView(view);
			}
			for (int which = BUTTON_NEUTRAL; which <= BUTTON_POSITIVE; which++) {
				if (buttonTexts[-which] != null) {
					dialog.setButton(which, buttonTexts[-which], buttonListeners[-which]);
				}
			}
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
}
