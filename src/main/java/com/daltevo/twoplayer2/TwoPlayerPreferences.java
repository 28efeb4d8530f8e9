/*
 * Hosts the app's settings screens and keeps the bound background service in step with them. On
 * creation the activity binds to the service and picks a screen from the launching intent's
 * action. On newer platforms it relaunches itself showing one nested fragment and finishes. On
 * older ones it shows that fragment inline or falls back to a legacy preference list. Each screen
 * is a fragment built by a matching host class. The activity shares the service interface, the
 * media server started/stopped state and the network state with the media server fragment through
 * a listener. Preference changes made before the service connects are held by a pending flag and
 * pushed once the connection arrives.
 */
package com.daltevo.twoplayer2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.twoplayerservice.CopyService;
import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.IUpnpService;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.twoplayerservice.SyncAlarmReceiver;
import com.daltevo.twoplayerservice.TwoPlayerService;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Lifecycle order matters: onCreate binds the service and registers the preference listener, and
 * onDestroy undoes both, after first tearing down any inline fragment adapter.
 */
public class TwoPlayerPreferences extends PreferenceActivity {

    /**
     * Intent action that opens the media server screen directly; onCreate compares the launching
     * intent's action against it.
     */
    public static final String ACTION_MEDIA_SERVER_PREFS = "com.daltevo.twoplayer2.MEDIA_SERVER_PREFS";
    private static final int SELECT_IMAGE_RESULT = 99;
    private SharedPreferences sharedPrefs;
    private boolean usingHeaders;
    /**
     * Set when a preference changed while the service or preferences were not yet available;
     * onServiceConnected then calls updateServicePreferences(null) to push the whole set once.
     */
    private boolean servicePreferenceUdpatePending;
    /**
     * Listens on the default shared preferences for the activity's lifetime; every key is
     * forwarded to updateServicePreferences, which decides whether the service needs it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
            {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
                {
                    // findPreference searches the activity's own preference list, so it can return
                    // null when the delay setting lives in a fragment instead;
                    // updateListPreferenceSummary ignores a null preference.
                    if ( key.equals("imagePlayerDelay")) {
                        updateListPreferenceSummary(sharedPrefs, (ListPreference) findPreference("imagePlayerDelay"));
                    }
                    updateServicePreferences(key);
                }
            };

    /**
     * Handle returned by addNetworkStatusObserver; zero means no observer is registered, which
     * disconnectFromTwoPlayerService checks before trying to remove one.
     */
    private int mNetworkStatusObserverHandle;
    /**
     * Last known media server state as reported by the service or chosen by the user;
     * setMediaServerEnabledListener replays it to a newly attached listener.
     */
    private boolean mMediaServerStarted;
    private MediaServerEnabledListener mediaServerEnabledListener;
    private CheckBoxPreference enableMediaServerPreference;
    PreferenceFragmentCompat.InlineHost mFragmentAdapter;

    /**
     * Lets the media server fragment follow the activity's server and network state without the
     * activity holding a typed fragment reference.
     */
    private interface MediaServerEnabledListener {
        void onMediaServerStateChanged(boolean started);
        void onNetworkConnectionChanged(boolean connected);
    }

    /**
     * Shows the human-readable entry for the stored value as the summary. The stored string is
     * matched against the entry values, and the entry at the same index is used. For example,
     * values {"10","30"} with entries {"Ten","Thirty"} and stored "30" give index 1 and summary
     * "Thirty". A null preference, a missing value or no match leaves the summary unchanged.
     */
    private static void updateListPreferenceSummary(SharedPreferences sharedPrefs, ListPreference p) {
        if (p != null) {
            String key = p.getKey();
            String s = sharedPrefs.getString(key, null);
            CharSequence[] entries = p.getEntries();
            CharSequence[] entryValues = p.getEntryValues();
            int ix = -1;
            for ( int i = 0; i < entryValues.length; i++) {
                if ( entryValues[i].equals(s)) {
                    ix = i;
                    break;
                }
            }
            if (ix >= 0) {
                CharSequence title = entries[ix];
                p.setSummary(title);
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts only nested classes of this activity. For example
        // "com.daltevo.twoplayer2.TwoPlayerPreferences$SlideshowSettingsFragment" passes, and any
        // fragment class outside this class is refused.
        return fragmentName.startsWith(TwoPlayerPreferences.class.getName() + "$");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        usingHeaders = true;
        // Header layout comes from a resource; it is used when the platform shows the header list
        // instead of a single fragment.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts before any screen is built. The connection arrives asynchronously, and
        // changes made in the meantime are queued through the pending flag.
        connectToTwoPlayerService();

        // This is kind of tricky.  We have several different entry actions that can get us here.
        String action = getIntent().getAction();
        // An intent without an action is treated as the empty string, so the comparisons below
        // fall through to the default branches.
        if ( action == null)
            action = "";

        // On HONEYCOMB and later, PreferenceActivity can show a fragment itself, so each known
        // action relaunches with that fragment; older platforms host the same fragment inline
        // through an adapter.
        boolean singlePaneAutoDispatch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        if ( action.equals(ACTION_MEDIA_SERVER_PREFS)) {
            if ( singlePaneAutoDispatch) {
                // startWithFragment opens a new instance showing only this nested fragment, and
                // the finish call closes the current one so the back stack holds just the fragment
                // screen.
                startWithFragment("com.daltevo.twoplayer2.TwoPlayerPreferences$MediaServerSettingsFragment",
                                  R.string.media_server_preference_screen_title);
                finish();
            }
            else {
                setTitle(getString(R.string.media_server_preference_screen_title));
                // On older platforms the adapter is created with this activity and given the saved
                // state; onDestroy calls its onDestroyView.
                mFragmentAdapter = new MediaServerSettingsInlineHost(this);
                mFragmentAdapter.onCreate(savedInstanceState);
            }
        }
        else if ( action.equals("com.daltevo.twoplayer2.SLIDESHOW_PREFS")) {
            if ( singlePaneAutoDispatch) {
                startWithFragment("com.daltevo.twoplayer2.TwoPlayerPreferences$SlideshowSettingsFragment",
                                   R.string.image_player_preference_screen_title);
                finish();
            }
            else {
                setTitle(getString(R.string.image_player_preference_screen_title));
                mFragmentAdapter = new SlideshowSettingsInlineHost(this);
                mFragmentAdapter.onCreate(savedInstanceState);
            }
        }
        else if ( action.equals("com.daltevo.twoplayer2.DISPLAY_PREFS")) {
            if ( singlePaneAutoDispatch) {
                startWithFragment("com.daltevo.twoplayer2.TwoPlayerPreferences$DisplayOptionsFragment",
                                    R.string.display_options_preference_screen_title);
                finish();
            }
            else {
                setTitle(getString(R.string.display_options_preference_screen_title));
                mFragmentAdapter = new DisplayOptionsInlineHost(this);
                mFragmentAdapter.onCreate(savedInstanceState);
            }
        }
        else if ( action.equals("com.daltevo.twoplayer2.SYNC_PREFS")) {
            if ( singlePaneAutoDispatch) {
                startWithFragment("com.daltevo.twoplayer2.TwoPlayerPreferences$DownloadAndSyncSettingsFragment",
                                    R.string.download_and_sync_preference_screen_title);
                finish();
            }
            else {
                setTitle(getString(R.string.download_and_sync_preference_screen_title));
                mFragmentAdapter = new DownloadAndSyncSettingsInlineHost(this);
                mFragmentAdapter.onCreate(savedInstanceState);
            }
        }
        else if ( !singlePaneAutoDispatch)
            addPreferencesFromResource(R.xml.preference_headers_legacy);
        else {
            // Default branch on newer platforms: a string title passed in the extras, when
            // present, becomes the activity title.
            String title = getIntent().getStringExtra(":android:show_fragment_title");
            if ( title != null)
                setTitle(title);
        }

        // Registration happens in every branch, including those that call finish, and onDestroy
        // unregisters it whenever sharedPrefs was set.
        sharedPrefs = Utility.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(sharedPrefChangeListener);
    }

    /**
     * Inline host for older platforms; it only supplies the slideshow fragment, and the base class
     * given the activity does the hosting.
     */
    public static class SlideshowSettingsInlineHost extends PreferenceFragmentCompat.InlineHost {
        public SlideshowSettingsInlineHost(PreferenceActivity p) {
            super(p);
        }

        @Override
        public PreferenceFragmentCompat createFragmentCompat() {
            return new SlideshowSettingsFragmentCompat();
        }
    }

    /**
     * Slideshow settings screen; it keeps the image delay list summary matched to the stored
     * value.
     */
    public static class SlideshowSettingsFragmentCompat extends PreferenceFragmentCompat
                                    implements SharedPreferences.OnSharedPreferenceChangeListener {

        private SharedPreferences sharedPrefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.slideshow_preferences);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Registration is paired with the unregister call in onDestroyView, so the listener is
            // only active while the view exists.
            sharedPrefs = Utility.getDefaultSharedPreferences(getActivity());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
            // Sets the summary once on creation, because the change listener only fires on later
            // edits.
            updateListPreferenceSummary(sharedPrefs,(ListPreference) findPreference("imagePlayerDelay"));
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("imagePlayerDelay"))
                updateListPreferenceSummary(sharedPrefs, (ListPreference) findPreference("imagePlayerDelay"));
        }

        @Override
        public void onDestroyView() {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
        }
    }

    /**
     * Fragment host used by startWithFragment on newer platforms; it wraps the same compat
     * fragment as the inline host.
     */
    public static class SlideshowSettingsFragment extends PreferenceFragmentCompat.FragmentHost {

        @Override
        public PreferenceFragmentCompat createFragmentCompat() {
            return new SlideshowSettingsFragmentCompat();
        }
    }

    public static class DisplayOptionsInlineHost extends PreferenceFragmentCompat.InlineHost {
        public DisplayOptionsInlineHost(PreferenceActivity p) {
            super(p);
        }

        @Override
        public PreferenceFragmentCompat createFragmentCompat() {
            return new DisplayOptionsFragmentCompat();
        }
    }

    public static class DisplayOptionsFragment extends PreferenceFragmentCompat.FragmentHost {

        @Override
        public PreferenceFragmentCompat createFragmentCompat() {
            return new DisplayOptionsFragmentCompat();
        }
    }

    /**
     * Display settings screen; its only active behaviour is the background picker.
     */
    public static class DisplayOptionsFragmentCompat extends PreferenceFragmentCompat
                                        implements SharedPreferences.OnSharedPreferenceChangeListener {

        private SharedPreferences sharedPrefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.display_preferences);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            sharedPrefs = Utility.getDefaultSharedPreferences(getActivity());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);

            // Assumes the display preferences resource declares "selectBackground"; the click is
            // consumed by returning true.
            Preference selectPref = findPreference("selectBackground");
            selectPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onSelectBackgroundClicked();
                    return true;
                }
            });

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Request code for the background picker. The activity, not the fragment, starts the
         * picker, so the result is delivered to the activity's onActivityResult.
         */
        static final int SELECT_ACTIVITY_ID = 99;
        final void onSelectBackgroundClicked() {
            Intent intent = new Intent(getActivity(), BackgroundImageActivity.class);
            getActivity().startActivityForResult(intent, SELECT_ACTIVITY_ID);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // not used...
        }

        @Override
        public void onDestroyView() {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Sends the server-related settings to the service as one call. Without a service or
     * preferences it only raises the pending flag. A null key, the pending flag, or one of the
     * listed keys triggers a push, so unrelated keys such as sync settings never reach the
     * service.
     */
    private void updateServicePreferences(String key) {
        if ( twoPlayerService == null)
            servicePreferenceUdpatePending = true;
        else if ( sharedPrefs == null)
            servicePreferenceUdpatePending = true;
        else {
            if ( servicePreferenceUdpatePending
              || key == null
              || key.equals("AllowRemoteUpnpControl")
              || key.equals("EnableServerWhenConnected")
              || key.equals("EnableServerWhenPluggedIn")
              || key.equals("MediaServerName")
              || key.equals("imagePlayerDelay") ) {

                // The flag is cleared before the remote call, so a failing call is logged and not
                // retried on the next connection.
                servicePreferenceUdpatePending = false;
                // Defaults used when a key was never saved: remote control on, both auto-starts
                // off, no name, and a delay of "30".
                boolean allowRemoteUpnpControl = sharedPrefs.getBoolean("AllowRemoteUpnpControl", true);
                boolean enableServerWhenConnected = sharedPrefs.getBoolean("EnableServerWhenConnected", false);
                boolean enableServerWhenPluggedIn = sharedPrefs.getBoolean("EnableServerWhenPluggedIn", false);
                String mediaServerName = sharedPrefs.getString("MediaServerName", null);
                String imagePlayerDelay = sharedPrefs.getString("imagePlayerDelay", "30");
                try {
                    twoPlayerService.updatePreferences(allowRemoteUpnpControl,
                                                       enableServerWhenConnected,
                                                       enableServerWhenPluggedIn,
                                                       mediaServerName,
                                                       imagePlayerDelay);
                } catch (RemoteException e) {
                    Log.error("Failed to udpate service preferences.");
                }

                // Not coupled to the server preferences really,
                // but fine here...
                if (mediaServerName != null && mediaServerName.equals("19601112a"))
                    Log.setCapture(this, true, true);
                else
                    Log.setCapture(this, true, false);
            }
        }
    }

    /**
     * Same index lookup as updateListPreferenceSummary, but it sets the title, and it expects the
     * key to exist as a ListPreference in the activity's own list.
     */
    private void updateListPreferenceTitle(String key) {
        String s = sharedPrefs.getString(key, null);
        ListPreference pref = (ListPreference) findPreference(key);
        CharSequence[] entries = pref.getEntries();
        CharSequence[] entryValues = pref.getEntryValues();
        int ix = -1;
        for ( int i = 0; i < entryValues.length; i++) {
            if ( entryValues[i].equals(s)) {
                ix = i;
                break;
            }
        }
        if (ix >= 0) {
            CharSequence value = entries[ix];
            pref.setTitle(value);
        }
    }

    @Override
    protected void onDestroy() {
        // The inline fragment's view is torn down first so it unregisters its own listener before
        // the activity releases its listener and the service.
        if ( mFragmentAdapter != null)
            mFragmentAdapter.onDestroyView();
        if ( sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(sharedPrefChangeListener);
        disconnectFromTwoPlayerService();
        super.onDestroy();
    }


    /**
     * If the service process dies, the observer handle is zeroed so disconnect does not call into
     * a dead binder, and the activity closes.
     */
    private IBinder.DeathRecipient binderDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            mNetworkStatusObserverHandle = 0;
            finish();
        }
    };

    Handler handler = new Handler();
    /**
     * Observer passed to the service. Its callbacks arrive on a binder thread, so each is posted
     * to the handler and runs on the thread that created this activity.
     */
    private INetworkStatusObserver mNetworkStatusObserver = new INetworkStatusObserver.Stub() {
        @Override
        public void onNetworkStatusChanged(String networkID, final int networkStatus) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any of NetworkWatcher.CONNECTED_FLAGS set in the status counts as connected.
                    boolean connected = (NetworkWatcher.CONNECTED_FLAGS & (networkStatus)) != 0;
                    setNetworkConnected(connected);
                }
            });
        }

        @Override
        public void onWebServerAddressChanged(String[] webServerAddresses, int portNumber) throws RemoteException {
        }

        @Override
        public void onMediaServerStarted(final boolean started) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // updateService is false because this state came from the service; sending it
                    // back as a start or stop request would echo it.
                    TwoPlayerPreferences.this.setMediaServerStarted(started, false);
                }
            });
        }
    };

    /**
     * A new listener is sent the current server and network state at once, so a freshly created
     * screen shows correct values without waiting for a change; null detaches it.
     */
    private void setMediaServerEnabledListener(MediaServerEnabledListener l) {
        mediaServerEnabledListener = l;
        if ( mediaServerEnabledListener != null) {
            mediaServerEnabledListener.onMediaServerStateChanged(mMediaServerStarted);
            mediaServerEnabledListener.onNetworkConnectionChanged(mConnected);
        }
    }

    boolean mConnected;
    /**
     * Listeners are told only on a real change, so repeated identical network reports cause no UI
     * work.
     */
    protected void setNetworkConnected(boolean connected) {
        if ( mConnected != connected) {
            mConnected = connected;
            if (mediaServerEnabledListener != null)
                mediaServerEnabledListener.onNetworkConnectionChanged(connected);
        }
    }

    /**
     * Entry point for a user-initiated change, which must also start or stop the server in the
     * service.
     */
    private void setMediaServerStarted(boolean started) {
        setMediaServerStarted(started, true);
    }

    /**
     * Nothing happens when the state is unchanged. Otherwise the listener is updated, and only
     * when updateService is true is the service told. For example, a user tick with state false
     * calls startMediaServer, while a service report of true only updates the UI.
     */
    private void setMediaServerStarted(boolean started, boolean updateService) {
        if ( mMediaServerStarted != started) {
            mMediaServerStarted = started;
            if (mediaServerEnabledListener != null)
                mediaServerEnabledListener.onMediaServerStateChanged(mMediaServerStarted);
            if ( updateService) {
                // Reads the field into a local for the null check, since onServiceDisconnected can
                // clear the field.
                IUpnpService twoPlayerService = this.twoPlayerService;
                try {
                    if (twoPlayerService != null) {
                        if (started)
                            this.twoPlayerService.startMediaServer();
                        else
                            this.twoPlayerService.stopMediaServer();
                    }
                }
                catch (RemoteException e) {
                }
            }
        }
    }

    private boolean getMediaServerStarted() {
        return mMediaServerStarted;
    }

    /**
     * Runs on the main thread after bindService. It links for death notification, wraps the
     * binder, registers the network observer, reads the server state and flushes any queued
     * preferences.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            try {
                // If linking fails the binder is already dead, so the activity closes without
                // storing anything.
                binder.linkToDeath(binderDeathRecipient, 0);
                twoPlayerServiceBinder = binder;
            } catch (RemoteException e) {
                finish();
                return;
            }
            twoPlayerService = IUpnpService.Stub.asInterface(binder);
            try {
                mNetworkStatusObserverHandle = twoPlayerService.addNetworkStatusObserver(mNetworkStatusObserver);

                boolean mediaServerEnabled = twoPlayerService.getMediaServerStarted();
                // Adopts the service's current state without sending it back to the service.
                setMediaServerStarted(mediaServerEnabled, false);
            }
            catch (RemoteException e) {
            }
            // Covers preference edits made before the connection arrived.
            if (servicePreferenceUdpatePending) {
                updateServicePreferences(null);
            }
        }
        // Clearing the references makes later preference changes set the pending flag instead of
        // calling a gone service.
        public void onServiceDisconnected(ComponentName className)
        {
            mNetworkStatusObserverHandle = 0;
            twoPlayerServiceBinder = null;
            twoPlayerService = null;
        }
    };

    protected IUpnpService twoPlayerService;
    private IBinder twoPlayerServiceBinder;
    private void connectToTwoPlayerService() {
        Intent intent = new Intent(this, TwoPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed; the matching unbind is in
        // disconnectFromTwoPlayerService.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * Called from onDestroy. It removes the observer and the death link only while a binder is
     * held, but unbinds unconditionally, matching the bind made in onCreate.
     */
    private void disconnectFromTwoPlayerService() {
        if ( twoPlayerServiceBinder != null) {
            if ( mNetworkStatusObserverHandle != 0) {
                try {
                    twoPlayerService.removeNetworkStatusObserver(mNetworkStatusObserverHandle);
                    mNetworkStatusObserverHandle = 0;
                } catch (Exception e) {
                }
            }

            try {
                twoPlayerServiceBinder.unlinkToDeath(binderDeathRecipient, 0);
            } catch (Throwable t) {
            }
            twoPlayerServiceBinder = null;
        }
        unbindService(serviceConnection);

    }

    /**
     * Reads the minimum space setting as a string, keeps 100 if parsing fails, then scales by one
     * million. For example "250" gives 250000000 and "abc" gives 100000000.
     */
    public static long getMinimumDriveSpace(Context context) {
        SharedPreferences sharedPrefs = Utility.getDefaultSharedPreferences(context);
        String strValue = sharedPrefs.getString("MinimumDiskSpace", "100");
        long value = 100L;
        try {
            value = Long.parseLong(strValue);
        }
        catch (Exception e) {
        }
        value *= 1000000L;
        return value;
    }

    public static class DownloadAndSyncSettingsFragment extends PreferenceFragmentCompat.FragmentHost {

        @Override
        public PreferenceFragmentCompat createFragmentCompat() {
            return new DownloadAndSyncSettingsFragmentCompat();
        }
    }

    public static class DownloadAndSyncSettingsInlineHost extends PreferenceFragmentCompat.InlineHost {
        public DownloadAndSyncSettingsInlineHost(PreferenceActivity p) {
            super(p);
        }

        @Override
        public PreferenceFragmentCompat createFragmentCompat() {
            return new DownloadAndSyncSettingsFragmentCompat();
        }
    }


    /**
     * Download and sync settings. It builds the download location list from the available drives,
     * seeds defaults for first use, and reschedules the daily sync alarm whenever a sync setting
     * changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DownloadAndSyncSettingsFragmentCompat extends PreferenceFragmentCompat
                             implements SharedPreferences.OnSharedPreferenceChangeListener {

        private SharedPreferences sharedPrefs;

        private ListPreference downloadLocation;
        private ListPreference minimumDiskSpace;
        /**
         * Request code shared by makeSyncIntent, so cancel and set operate on the same
         * PendingIntent.
         */
        private static int SYNC_ALARM_ID = 219;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.download_and_sync_preferences);

            // Assumes the resource declares "SyncNow" and "SyncLogFiles"; both clicks are
            // consumed.
            Preference syncNowPref = findPreference("SyncNow");
            syncNowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    syncNow();
                    return true;
                }
            });
            Preference showSyncLog = findPreference("SyncLogFiles");
            showSyncLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSyncLog();
                    return true;
                }
            });
        }


        /**
         * sharedPrefs is assigned only in onCreateView, so a click before the view exists, or
         * after the activity is gone, does nothing.
         */
        final void showSyncLog() {
            if ( getActivity() != null && sharedPrefs != null) {
                Intent intent = new Intent(getActivity(), SyncLogFilesActivity.class);
                getActivity().startActivity(intent);
            }
        }

        final void syncNow() {
            if ( getActivity() != null && sharedPrefs != null) {
                CopyService.startSync(getActivity(), false);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            sharedPrefs = Utility.getDefaultSharedPreferences(getActivity());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);

            downloadLocation = (ListPreference) findPreference("DownloadLocation");

            // Seeds the default of "100" so the list shows a selection and getMinimumDriveSpace
            // reads a stored value.
            if ( sharedPrefs.getString("MinimumDiskSpace", null) == null)
                sharedPrefs.edit().putString("MinimumDiskSpace", "100").commit();
            minimumDiskSpace = (ListPreference) findPreference("MinimumDiskSpace");

            // Entry values are drive identifiers and entries are display names, kept at matching
            // indexes as updateListPreferenceSummary requires.
            StorageHelper storageHelper = new StorageHelper(getActivity());
            List<StorageHelper.DriveEntry> l = storageHelper.getDriveEntries();
            String[] driveEntryValues = new String[l.size()];
            String[] driveEntries = new String[l.size()];
            for(int i = 0; i < l.size(); i++) {
                StorageHelper.DriveEntry driveEntry = l.get(i);
                driveEntryValues[i] = driveEntry.getIdentifier();
                driveEntries[i] = driveEntry.getDisplayName();
            }
            downloadLocation.setEntryValues(driveEntryValues);
            downloadLocation.setEntries(driveEntries);

            // The list is rebound to a different key depending on whether external storage is
            // mounted, so each storage state keeps its own saved choice.
            if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                downloadLocation.setKey("ExternalDownloadLocation");
                String storageLocation = sharedPrefs.getString("ExternalDownloadLocation", null);
                // getBestDriveEntry may return a different drive than the one stored; the stored
                // identifier is replaced so the saved value matches a listed entry.
                StorageHelper.DriveEntry entry = storageHelper.getBestDriveEntry(storageLocation);
                if ( entry != null && !entry.getIdentifier().equals(storageLocation))
                    sharedPrefs.edit().putString("ExternalDownloadLocation", entry.getIdentifier()).commit();
            }
            else {
                downloadLocation.setKey("InternalDownloadLocation");
                String value = sharedPrefs.getString("InternalDownloadLocation", null);
                StorageHelper.DriveEntry entry = storageHelper.getBestDriveEntry(value);
                if ( entry != null && !entry.getIdentifier().equals(value))
                    sharedPrefs.edit().putString("InternalDownloadLocation", entry.getIdentifier()).commit();
            }

            downloadLocation.setEntryValues(driveEntryValues);
            downloadLocation.setEntries(driveEntries);

            // Default sync time in milliseconds after midnight: 10800000 is 3 hours, which
            // setSyncAlarm turns into 03:00.
            if ( sharedPrefs.getLong("SyncTime", -1L) == -1L) {
                sharedPrefs.edit().putLong("SyncTime", 10800000L).commit();
            }

            // Seeds SyncSchedule with 1 when it has never been stored.
            if ( sharedPrefs.getInt("SyncSchedule", -1) == -1)
                sharedPrefs.edit().putInt("SyncSchedule", 1).commit();

            updateListPreferenceSummary(sharedPrefs, downloadLocation);
            updateListPreferenceSummary(sharedPrefs, minimumDiskSpace);

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Cancels any alarm whose PendingIntent matches makeSyncIntent, that is the same receiver
         * and request code.
         */
        private void cancelSyncAlarm(Context context) {
            PendingIntent sender = makeSyncIntent(context);
            AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }

        private PendingIntent makeSyncIntent(Context context) {
            Intent intent = new Intent(context, SyncAlarmReceiver.class);
            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with a fresh one for the
            // same receiver and request code.
            return PendingIntent.getBroadcast(context, SYNC_ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        /**
         * Always cancels first, so turning EnableSync off, or having no SyncTime, leaves no alarm
         * scheduled.
         */
        private void setSyncAlarm(Context context) {
            cancelSyncAlarm(context);

            Calendar updateTime = Calendar.getInstance();

            updateTime.setLenient(true);
            updateTime.setTimeZone(TimeZone.getDefault());
            boolean syncOn = sharedPrefs.getBoolean("EnableSync", false);
            if ( syncOn) {

                long syncTime = sharedPrefs.getLong("SyncTime", -1L);
                if ( syncTime != -1L) {
                    // Splits milliseconds after midnight into hour and minute. For example 5400000
                    // gives 5400000/3600000 = 1 hour and 5400000/60000 = 90, and 90 % 60 = 30, so
                    // 01:30.
                    int hour = (int) ((syncTime / (60*60*1000)) % 24);
                    int minute = (int) ((syncTime / (60*1000)) % 60);
                    updateTime.set(Calendar.HOUR_OF_DAY, hour);
                    updateTime.set(Calendar.MINUTE, minute);

                    // The two minute margin means a time less than two minutes away is also pushed
                    // to tomorrow. For example, with target 03:00 and now 02:59, now+2 is 03:01,
                    // which is after the target, so the alarm moves to the next day.
                    Calendar now = Calendar.getInstance();
                    now.setLenient(true);
                    now.add(Calendar.MINUTE, 2);
                    if (now.after(updateTime))   // set for the next day if the time has passed!
                        updateTime.add(Calendar.DATE, 1);

                    PendingIntent sender = makeSyncIntent(context);
                    AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
                    // Repeats about daily from the first trigger and wakes the device; inexact
                    // means the system may shift the trigger.
                    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(),
                            AlarmManager.INTERVAL_DAY, sender);
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Both download location keys refresh the same list, since onCreateView binds it to
            // one of them.
            if (key.equals("InternalDownloadLocation") || key.equals("ExternalDownloadLocation"))
                updateListPreferenceSummary(sharedPrefs, downloadLocation);
            else if (key.equals("MinimumDiskSpace")) {
                updateListPreferenceSummary(sharedPrefs, minimumDiskSpace);
            }
            else if (key.equals("SyncSchedule") || key.equals("SyncTime") || key.equals("EnableSync")) {
                setSyncAlarm(getActivity());
            }
        }

        @Override
        public void onDestroyView() {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
        }
    }

    /**
     * Sets this activity's title and passes the title in the fragment arguments. On API 14 and
     * later it also passes the title resource to the platform overload; older platforms use the
     * shorter overload.
     */
    @SuppressLint("NewApi")
    private void startWithFragment(String fragmentName, int ridTitle) {
        String title = getString(ridTitle);
        setTitle(title);
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("com.daltevo.twoplayer2.FRAGMENT_TITLE", getString(ridTitle));
        if ( Build.VERSION.SDK_INT >= 14) {
            super.startWithFragment(fragmentName, fragmentArgs, null, 0, ridTitle, ridTitle);
        }
        else {
            super.startWithFragment(fragmentName, fragmentArgs, null, 0);
        }
    }

    public static class MediaServerSettingsInlineHost extends PreferenceFragmentCompat.InlineHost {
        public MediaServerSettingsInlineHost(PreferenceActivity p) {
            super(p);
        }

        @Override
        public PreferenceFragmentCompat createFragmentCompat() {
            return new MediaServerSettingsFragmentCompat();
        }
    }

    public static class MediaServerSettingsFragment extends PreferenceFragmentCompat.FragmentHost {

        @Override
        public PreferenceFragmentCompat createFragmentCompat() {
            return new MediaServerSettingsFragmentCompat();
        }
    }

    /**
     * Media server settings. It keeps the server checkbox in step with the activity's state,
     * cleans up the server name, and keeps the two auto-start options from both being on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MediaServerSettingsFragmentCompat extends PreferenceFragmentCompat
                                    implements MediaServerEnabledListener {

        private CheckBoxPreference enableMediaServerPreference;
        SharedPreferences sharedPrefs;
        /**
         * True while the checkbox is being set from the service's state; during that window the
         * change listener does not send a start or stop request.
         */
        boolean mUpdatingMediaServerEnabled;
        /**
         * Created when the fragment is constructed; it defers the auto-start unchecking until the
         * current change handling has returned.
         */
        Handler handler = new Handler();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.server_preferences);
        }

        @SuppressLint("NewApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Multi-process mode is set before the preferences are read so values written by
            // another process are reloaded.
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
            sharedPrefs = Utility.getDefaultSharedPreferences(getActivity());
            final String device = android.os.Build.DEVICE;
            final String mediaServerName = sharedPrefs.getString("MediaServerName", null);
            String serverName = mediaServerName;
            // With no saved name, the device name is stored, so the service and the screen start
            // from the same value.
            if ( serverName == null) {
                serverName = device;
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putString("MediaServerName", serverName);
                edit.commit();
            }

            final EditTextPreference pref =
                    (EditTextPreference) super.findPreference("MediaServerName");
            pref.setTitle(serverName);
            // Trims the entered name and falls back to the model name when it is empty. If the
            // cleaned text differs from the input, it saves the cleaned text itself and returns
            // false so the raw input is not saved. For example "  Den " saves "Den" and returns
            // false, while "Den" returns true and is saved normally.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                // This is for the media server name.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String s = (String)newValue;
                    s = s.trim();
                    if ( s.length() == 0)
                        s = Build.MODEL;
                    pref.setTitle(s);
                    boolean result = true;
                    if (!newValue.equals(s)) {
                        SharedPreferences.Editor edit = sharedPrefs.edit();
                        edit.putString("MediaServerName", s);
                        edit.commit();
                        pref.setDefaultValue(s);
                        result = false;
                    }
                    return result;
                }
            });

            // Attaching the listener immediately replays the current state into this checkbox
            // through setMediaServerEnabledListener.
            enableMediaServerPreference = (CheckBoxPreference)findPreference("EnableMediaServerIndicator");

            activity = (TwoPlayerPreferences)getActivity();
            activity.setMediaServerEnabledListener(this);

            enableMediaServerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A user toggle goes through the activity with updateService true, so the
                    // service is asked to start or stop.
                    if ( !mUpdatingMediaServerEnabled)
                        setMediaServerStarted((Boolean)newValue);
                    return true;
                }});

            // Auto-start preferences...
            final CheckBoxPreference wifiAutoStartPref =
                    (CheckBoxPreference) super.findPreference("EnableServerWhenConnected");
            final CheckBoxPreference powerAutoStartPref =
                    (CheckBoxPreference) super.findPreference("EnableServerWhenPluggedIn");
            // Turning one auto-start option on unchecks the other, so at most one stays enabled.
            // The uncheck is posted because the new value is only saved after this listener
            // returns true.
            wifiAutoStartPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean)newValue;
                    if ( value) {
                        if ( powerAutoStartPref.isChecked()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    powerAutoStartPref.setChecked(false);
                                }
                            });
                        }
                    }
                    return true;
                }
            });
            powerAutoStartPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean)newValue;
                    if ( value) {
                        if ( wifiAutoStartPref.isChecked()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    wifiAutoStartPref.setChecked(false);
                                }
                            });
                        }
                    }
                    return true;
                }
            });

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Ignored once onDestroyView has cleared the activity reference.
         */
        final void setMediaServerStarted(boolean started) {
            if ( activity != null) {
                activity.setMediaServerStarted(started);
            }
        }

        TwoPlayerPreferences activity;

        @Override
        public void onDestroyView() {
            // Detaching stops the activity from calling into a fragment whose view is gone; the
            // reference is cleared after the base class finishes.
            activity.setMediaServerEnabledListener(null);
            if ( enableMediaServerPreference != null) {
                enableMediaServerPreference.setOnPreferenceChangeListener(null);
            }
            super.onDestroyView();
            activity = null;
        }

        /**
         * Only a real difference touches the checkbox, and the guard flag around setChecked keeps
         * that programmatic change from being treated as a user request.
         */
        @Override
        public void onMediaServerStateChanged(boolean enabled) {
            if ( enableMediaServerPreference != null) {
                if (enabled != enableMediaServerPreference.isChecked()) {
                    mUpdatingMediaServerEnabled = true;
                    enableMediaServerPreference.setChecked(enabled);
                    mUpdatingMediaServerEnabled = false;
                }
            }
        }

        /**
         * Without a network the checkbox is disabled and shows the no-connection summary; when
         * connected it is enabled with the normal summary.
         */
        @Override
        public void onNetworkConnectionChanged(boolean connected) {
            if ( enableMediaServerPreference != null) {
                if ( connected) {
                    enableMediaServerPreference.setSummary(
                                            getActivity().getString(R.string.server_pref_enable_cb_summary));
                    enableMediaServerPreference.setEnabled(true);
                }
                else {
                    enableMediaServerPreference.setSummary(
                                            getActivity().getString(
                                                  R.string.server_pref_enable_but_no_network_connection_cb_summary));
                    enableMediaServerPreference.setEnabled(false);
                }
            }
        }
    }
}
