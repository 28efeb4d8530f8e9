/*
 * Preference code written against PreferenceFragmentCompat runs in either host because each of its
 * methods forwards to an IPreferenceFragmentCompatHost. A subclass overrides onCreate and the
 * others and calls super, which reaches the host's super* method; FragmentHost passes that on to
 * the PreferenceFragment superclass, and InlineHost passes it to the PreferenceActivity. The host
 * in turn sends its own lifecycle calls into the compat object, so control goes host, then compat,
 * then back to the host's base behaviour. setHost must be called before any other method, since
 * each one uses mHost.
 */
package com.daltevo.twoplayer2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
 * Preference code written against this class can run either inside a
 * PreferenceFragment (FragmentHost) or directly in a
 * PreferenceActivity (InlineHost).
 */ 
public class PreferenceFragmentCompat
{
    /** Argument key for the title set by a FragmentHost */
    public static final String EXTRA_PREFERENCE_FRAGMENT_TITLE = "com.daltevo.twoplayer2.FRAGMENT_TITLE";
    
    // An interface to provide the service for FragmentHost or InlineHost! 
    public interface IPreferenceFragmentCompatHost 
    {
        /**
         * Each super* method gives the platform base behaviour; calling the host's overridden
         * onCreate or onDestroyView here instead would loop back into the compat object without
         * end.
         */
        void superOnCreate(Bundle savedInstanceState);
        void superAddPreferencesFromResource(int preferencesResId);
        PreferenceManager superGetPreferenceManager();
        View superOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
        Preference superFindPreference(String key);
        Activity superGetActivity();
        void superOnDestroyView();
    }
    
    /**
     * Set by the host's constructor and never replaced afterwards.
     */
    private IPreferenceFragmentCompatHost mHost;
    
    void setHost(IPreferenceFragmentCompatHost provider) {
        mHost = provider;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        mHost.superOnCreate(savedInstanceState);
    }
    
    public void addPreferencesFromResource(int preferencesResId) {
        mHost.superAddPreferencesFromResource(preferencesResId);
    }
    
    public PreferenceManager getPreferenceManager() {
        return mHost.superGetPreferenceManager();
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mHost.superOnCreateView(inflater, container, savedInstanceState);
    }
        
    public Preference findPreference(String key) {
        return mHost.superFindPreference(key);
    }
    
    public Activity getActivity() {
        return mHost.superGetActivity();
    }

    public void onDestroyView() {
        mHost.superOnDestroyView();
    }
    
    /*
     *  Hosts a PreferenceFragmentCompat inside a PreferenceFragment.
     */ 
    @TargetApi(11)
    public static abstract class FragmentHost extends PreferenceFragment
        implements IPreferenceFragmentCompatHost 
    {
        /**
         * This initializer runs during construction, before the subclass's own fields are
         * initialised, so createFragmentCompat must not depend on them.
         */
        private PreferenceFragmentCompat mFragmentCompat = createFragmentCompat();
        
        // Implemented in the subclass 
        public abstract PreferenceFragmentCompat createFragmentCompat();
        
        public FragmentHost() {
            // Runs after the field initializer, so the compat object exists before it is linked to
            // this host.
            mFragmentCompat.setHost(this);
        }
        
        @Override
        public void superOnCreate(Bundle savedInstanceState) { 
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The compat onCreate reaches the base onCreate through superOnCreate; the title from
            // the arguments is applied only after that.
            mFragmentCompat.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            if (arguments != null) {
                String title = arguments.getString(EXTRA_PREFERENCE_FRAGMENT_TITLE);
                if (title != null) {
                    getActivity().setTitle(title);
                }
            }
        }
        
        @Override
        public void superAddPreferencesFromResource(int preferencesResId) {
            super.addPreferencesFromResource(preferencesResId);
        }
        
        @Override
       public PreferenceManager superGetPreferenceManager() {
            return super.getPreferenceManager();   
        }

        @Override
        public View superOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
            // Lets the compat code supply the view; its default returns the base fragment view
            // through superOnCreateView.
            return mFragmentCompat.onCreateView(inflater, container, savedInstanceState);
        }
 
        @Override
       public Preference superFindPreference(String key) {
            return super.findPreference(key);   
        }

        @Override
        public Activity superGetActivity() {
             return super.getActivity();   
         }
        
        @Override
        public void superOnDestroyView() {
             super.onDestroyView();   
         }
        @Override
        public void onDestroyView() {
             // The base onDestroyView runs only if the compat code reaches superOnDestroyView.
             mFragmentCompat.onDestroyView();   
         }
    }
    
    /*
     * Hosts a PreferenceFragmentCompat directly in a PreferenceActivity.
     */
    public static abstract class InlineHost implements IPreferenceFragmentCompatHost {
        /**
         * Built in the constructor and linked to this host before any preference call is made.
         */
        private PreferenceFragmentCompat mFragmentCompat;
        PreferenceActivity mPreferenceActivity;
        
        // Implemented in the subclass 
        public abstract PreferenceFragmentCompat createFragmentCompat();
        
        public InlineHost(PreferenceActivity preferenceActivity) {
            mPreferenceActivity = preferenceActivity;
            // mPreferenceActivity is assigned first, so createFragmentCompat may already use it.
            mFragmentCompat = createFragmentCompat();
            mFragmentCompat.setHost(this);
        }
        
        @Override
        public void superOnCreate(Bundle savedInstanceState) { 
            // Not applicable;
        }

        /**
         * InlineHost is not a Fragment, so nothing calls this for it; the owner has to call
         * onCreate and onDestroyView itself at the right time.
         */
        public void onCreate(Bundle savedInstanceState) {
            mFragmentCompat.onCreate(savedInstanceState);
            LayoutInflater inflater = 
                    (LayoutInflater) mPreferenceActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Runs the compat view step with no container so its preference setup still happens;
            // the returned view is discarded, and the default returns null.
            mFragmentCompat.onCreateView(inflater, null, savedInstanceState);
        }
        
        @Override
        public void superAddPreferencesFromResource(int preferencesResId) {
            mPreferenceActivity.addPreferencesFromResource(preferencesResId);
        }
        
        @Override
        public PreferenceManager superGetPreferenceManager() {
             return mPreferenceActivity.getPreferenceManager();   
         }

        /**
         * The activity makes its own view, so no base view exists and null is returned.
         */
        @Override
        public View superOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
            // Not applicable;
            return null;
        }

        @Override
        public Preference superFindPreference(String key) {
             return mPreferenceActivity.findPreference(key);   
        }
        
        @Override
        public Activity superGetActivity() {
             // The activity is returned directly, so getActivity is never null for an inline host.
             return mPreferenceActivity;   
         }
        
        @Override
        public void superOnDestroyView() {
            // Not applicable;
         }
        
        public void onDestroyView() {
             mFragmentCompat.onDestroyView();   
         }
    }
}
