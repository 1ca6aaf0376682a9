/*
 * Wraps contacts-provider access for one Context: it queries the phone rows that belong to a
 * contact and turns a Phone.TYPE_ integer into a label from the app's string resources. The
 * resolver is taken once in the constructor and reused by each query.
 */
package com.syvetia.gomel.andy.chat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.syvetia.gomel.andy.chat.R;

public class ContactsProviderHelper {

	private static final String TAG = ContactsProviderHelper.class.getSimpleName();

	private final Context mContext;
	private final ContentResolver mContentResolver;

	public ContactsProviderHelper(Context context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}

	/**
	 * The selection is built by concatenating the int id, e.g. id 42 gives "contact_id = 42", with
	 * no selection arguments; the null projection returns every column. The caller owns the
	 * returned Cursor, must close it and must allow for query returning null.
	 */
	public Cursor getPhonesByContactId(int id) {
		return mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
	}

	/**
	 * TYPE_CUSTOM and any unlisted value both fall through to phone_unknown, so a custom type's
	 * own label is never returned here.
	 */
	public String getPhoneType(final int phoneType) {
		switch (phoneType) {
		case Phone.TYPE_HOME:
			return mContext.getString(R.string.phone_home);
		case Phone.TYPE_MOBILE:
			return mContext.getString(R.string.phone_mobile);
		case Phone.TYPE_WORK:
			return mContext.getString(R.string.phone_work);
		case Phone.TYPE_FAX_WORK:
			return mContext.getString(R.string.phone_fax_work);
		case Phone.TYPE_FAX_HOME:
			return mContext.getString(R.string.phone_fax_home);
		case Phone.TYPE_PAGER:
			return mContext.getString(R.string.phone_pager);
		case Phone.TYPE_OTHER:
			return mContext.getString(R.string.phone_other);
		case Phone.TYPE_CALLBACK:
			return mContext.getString(R.string.phone_callback);
		case Phone.TYPE_CAR:
			return mContext.getString(R.string.phone_car);
		case Phone.TYPE_COMPANY_MAIN:
			return mContext.getString(R.string.phone_company);
		case Phone.TYPE_MAIN:
			return mContext.getString(R.string.phone_main);
		case Phone.TYPE_OTHER_FAX:
			return mContext.getString(R.string.phone_other_fax);
		case Phone.TYPE_RADIO:
			return mContext.getString(R.string.phone_radio);
		case Phone.TYPE_WORK_MOBILE:
			return mContext.getString(R.string.phone_work_mobile);
		case Phone.TYPE_WORK_PAGER:
			return mContext.getString(R.string.phone_work_pager);
		case Phone.TYPE_ASSISTANT:
			return mContext.getString(R.string.phone_assistant);
		case Phone.TYPE_MMS:
			return mContext.getString(R.string.phone_mms);
		case Phone.TYPE_CUSTOM:
		default:
			return mContext.getString(R.string.phone_unknown);
		}
	}
}
