/*
 * Shows one chat user's profile by binding to STService, asking it for that user's info once
 * connected, and filling the screen from two local broadcasts. The user id comes from the fragment
 * arguments. onCreateView binds the service and hides the main content behind a progress bar.
 * onStart and onStop register and remove the two receivers. UserInfoReceiver fills the name, photo
 * and status, merging in the local Users row, and builds the business-card section.
 * LocationReceiver builds the location section. Both sections go into one UserInfoAdapter, whose
 * rows may carry callbacks that run when tapped.
 */
package com.syvetia.gomel.andy.chat.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.component.UserInfoAdapter;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.UserInfo;
import com.syvetia.gomel.andy.chat.domain.UserLocation;
import com.syvetia.gomel.andy.chat.service.ISTService;
import com.syvetia.gomel.andy.chat.service.STService;
import com.syvetia.gomel.andy.chat.util.DrawableBackgroudDownloader;
import com.syvetia.gomel.andy.chat.util.UserIconHelper;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.util.ArrayList;
import java.util.List;

public class PersonInfoFragment extends Fragment {

    private static final String TAG = PersonInfoFragment.class.getSimpleName();

    private ImageView photo;
    private TextView name;
    private TextView status;
    private UserInfoAdapter adapter;

    private View main;

    private BroadcastReceiver userInfoReceiver;
    private BroadcastReceiver locationReceiver;

    /**
     * Id of the shown user, read from the arguments. UserInfoReceiver compares it with the id
     * inside each broadcast to ignore info about other users.
     */
    private String user;
    /**
     * Last location received. The location dial callback reads this field when tapped, so it dials
     * the phone of the most recent location, not the one present when the row was built.
     */
    private UserLocation location;
    private ProgressBar progressBar;

    /**
     * Bound service, set on connect and cleared to null on disconnect.
     */
    private ISTService service;

    /**
     * Final, so the same instance is passed to bindService and unbindService, as unbinding
     * requires.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service has been disconnected from " + getActivity().getLocalClassName());
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            Log.d(TAG, "Service has been connected to " + getActivity().getLocalClassName());
            service = (ISTService) boundService;
            // request user info
            service.requestUserInfo(new STUser(new STId(user, ""), null, null));
        }
    };


    /**
     * Stores the user id under the same key that onCreate and onCreateView read back; the three
     * keys must stay identical.
     */
    public static PersonInfoFragment newInstance(String user) {
        PersonInfoFragment piFragment = new PersonInfoFragment();

        Bundle args = new Bundle();
        args.putString("com.syvetia.gomel.andy.chat.util.EXTRA_USER", user);
        piFragment.setArguments(args);

        return piFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, user stays null and the equals call in UserInfoReceiver would throw
        // on the first broadcast.
        Bundle args = getArguments();
        if (args != null) {
            user = getArguments().getString("com.syvetia.gomel.andy.chat.util.EXTRA_USER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            user = getArguments().getString("com.syvetia.gomel.andy.chat.util.EXTRA_USER");
        }

        // bind service
        Intent i = new Intent(getActivity(), STService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding lasts until onDestroy unbinds
        // it.
        getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        
        View view = inflater.inflate(R.layout.fragment_person_info, container, false);

        name = (TextView) view.findViewById(R.id.name);
        status = (TextView) view.findViewById(R.id.status_message);
        ListView locationView = (ListView) view.findViewById(R.id.location);

        // set adapter
        locationView.setAdapter(adapter = new UserInfoAdapter(getActivity(), new ArrayList<>()));
        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row is cast to ChildItem. Rows without a callback, such as company or
                // city, do nothing when tapped.
                UserInfoAdapter.ChildItem item = (UserInfoAdapter.ChildItem) parent.getItemAtPosition(position);
                if (item.getCallback() != null) {
                    item.getCallback().perform();
                }
            }
        });

        photo = (ImageView) view.findViewById(R.id.photo);
        main = view.findViewById(R.id.main);
        // Main content stays hidden behind the progress bar until the first user-info broadcast
        // with the extra arrives.
        main.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
        }
    }

    @Override
    public void onStart() {
        // Receivers live only between onStart and onStop, so broadcasts sent while stopped are
        // lost. A new instance is made on each start and kept in a field so onStop can remove that
        // same object.
        super.onStart();
        // register listeners
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                userInfoReceiver = new UserInfoReceiver(), new IntentFilter("com.syvetia.gomel.andy.chat.util.USER_INFO_RETRIEVED")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                locationReceiver = new LocationReceiver(), new IntentFilter("com.syvetia.gomel.andy.chat.util.USER_LOCATION_RETRIEVED")
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregister listeners
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
    }

    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Intents without this extra are ignored entirely, and the progress bar keeps
            // spinning.
            if (intent.hasExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER_INFO")) {
                final UserInfo info = (UserInfo) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER_INFO");
                Log.d(TAG, "User..." + info.toString());

                // Info for a different user leaves the fields untouched, but the progress bar is
                // still hidden below because those two lines sit outside this check.
                if (user.equals(info.getUser().getId().getId())) {
                    name.setText(info.getName());
                    if (info.getPhoto() != null) {
                        // The photo is either raw image bytes, decoded at once, or a URL string
                        // loaded in the background with the contact placeholder. Any other type
                        // leaves the current image but still makes it visible.
                        if (info.getPhoto() instanceof byte[]) {
                            byte[] data = (byte[]) info.getPhoto();
                            photo.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                        } else if (info.getPhoto() instanceof String) {// URL
                            DrawableBackgroudDownloader downloader = new DrawableBackgroudDownloader();
                            downloader.loadDrawable((String) info.getPhoto(), photo, ContextCompat.getDrawable(getActivity(), R.drawable.ic_contact_picture));
                        }
                        photo.setVisibility(View.VISIBLE);
                    } else {
                        photo.setVisibility(View.GONE);
                    }

                    // business card data
                    List<UserInfoAdapter.CategoryItem> businessCardData = new ArrayList<>();

                    // Each business-card row is added only when its value is non-empty. The order
                    // is company, title, mail, phone, then address.
                    if (!TextUtils.isEmpty(info.getCompany())) {
                        businessCardData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_company), info.getCompany()));
                    }

                    if (!TextUtils.isEmpty(info.getTitle())) {
                        businessCardData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_title), info.getTitle()));
                    }

                    if (!TextUtils.isEmpty(info.getMail())) {
                        businessCardData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_mail),
                                info.getMail(), android.R.drawable.sym_action_email, new UserInfoAdapter.Callback() {
                            @Override
                            public void perform() {
                                // The mailto URI carries the address as recipient, and the chooser
                                // lets the user pick any mail app.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", info.getMail(), null));
                                startActivity(Intent.createChooser(emailIntent, null));
                            }
                        }));
                    }

                    // local data
                    String[] prj = new String[]{
                            "name", "phone_contact_id", "status", "message"
                    };
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    // Reads the stored name, status and status message for this user from the
                    // local Users table through the content provider.
                    Cursor phoneContact = contentResolver.query(AndyContract.Users.buildUserUri(user), prj, null, null, null);
                    Log.d(TAG, "Cursor " + phoneContact.getCount());
                    // A user without a row in the local Users table shows the server info alone.
                    String statusMessage = null;
                    // The server name wins; the local name is used only when the server sent none.
                    // The status icon always comes from the local status code.
                    if (phoneContact.moveToFirst()) {
                        phoneContact.getColumnIndex("phone_contact_id");
                        if (TextUtils.isEmpty(name.getText())) {
                            name.setText(phoneContact.getString(phoneContact.getColumnIndex("name")));
                        }
                        name.setCompoundDrawablesWithIntrinsicBounds(null, null, UserIconHelper.getStatusIcon(phoneContact.getInt(phoneContact.getColumnIndex("status")), context), null);
                        statusMessage = phoneContact.getString(phoneContact.getColumnIndex("message"));
                    }
                    phoneContact.close();
                    // INVISIBLE instead of GONE keeps the status line's space in the layout when
                    // there is no message.
                    if (!TextUtils.isEmpty(statusMessage)) {
                        status.setText(statusMessage);
                        status.setVisibility(View.VISIBLE);
                    } else {
                        status.setVisibility(View.INVISIBLE);
                    }

                    if (!TextUtils.isEmpty(info.getTelephone())) {
                        businessCardData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_phone),
                                info.getTelephone(), android.R.drawable.sym_action_call, new UserInfoAdapter.Callback() {
                            @Override
                            public void perform() {
                                try {
                                    // ACTION_DIAL opens the dialer with the number filled in but
                                    // does not place the call. If no dialer exists, the failure is
                                    // only logged.
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                    callIntent.setData(Uri.parse("tel:" + info.getTelephone()));
                                    startActivity(callIntent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, "Call failed", e);
                                }
                            }
                        }));
                    }

                    if (!TextUtils.isEmpty(info.getLocation())) {
                        businessCardData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_address), info.getLocation()));
                    }

                    // The header goes in at index 0 only when at least one row exists. For
                    // example, company and mail give [header, company, mail]. With no rows, the
                    // adapter keeps whatever section it had before.
                    if (!businessCardData.isEmpty()) {
                        // add business card header
                        businessCardData.add(0, new UserInfoAdapter.CategoryItem(getString(R.string.person_info_business_card)));
                        adapter.setBusinessCardData(businessCardData);
                    }

                }
                // Runs for any intent carrying the extra, matching user or not.
                progressBar.setVisibility(View.GONE);
                main.setVisibility(View.VISIBLE);
            }
        }
    }

    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The location is read from the same extra key as user info but cast to UserLocation.
            // The adapter keeps the two sections apart, so the order in which the broadcasts
            // arrive does not matter.
            if (intent.hasExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER_INFO")) {
                location = (UserLocation) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER_INFO");

                // location data
                List<UserInfoAdapter.CategoryItem> locationData = new ArrayList<>();

                // Location rows follow a fixed order: name, country, state, city, zip, time zone,
                // then phone. Empty values are skipped.
                if (!TextUtils.isEmpty(location.getName())) {
                    locationData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_location_name), location.getName()));
                }

                if (!TextUtils.isEmpty(location.getCountry())) {
                    locationData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_location_country), location.getCountry()));
                }

                if (!TextUtils.isEmpty(location.getState())) {
                    locationData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_location_state), location.getState()));
                }

                if (!TextUtils.isEmpty(location.getCity())) {
                    locationData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_location_city), location.getCity()));
                }

                if (!TextUtils.isEmpty(location.getZipCode())) {
                    locationData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_location_zip), location.getZipCode()));
                }

                if (!TextUtils.isEmpty(location.getTimeZoneId())) {
                    locationData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_location_time_zone), location.getTimeZoneId()));
                }

                // phone call
                if (!TextUtils.isEmpty(location.getPhone())) {
                    locationData.add(new UserInfoAdapter.ChildItem(getString(R.string.person_info_location_phone), location.getPhone(),
                            android.R.drawable.sym_action_call, new UserInfoAdapter.Callback() {
                        @Override
                        public void perform() {
                            try {
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + location.getPhone()));
                                startActivity(callIntent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "Call failed", e);
                            }
                        }
                    }));
                }

                // As with the business card, a header is added only above at least one row. For
                // example, only a city gives [location header, city].
                if (!locationData.isEmpty()) {
                    // add location data header
                    locationData.add(0, new UserInfoAdapter.CategoryItem(getString(R.string.person_info_location)));
                    adapter.setLocationData(locationData);
                }
            }
        }
    }

}
