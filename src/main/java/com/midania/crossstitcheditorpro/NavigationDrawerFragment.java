package com.midania.crossstitcheditorpro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private UriCallback listener;
    /**
     * Holds 112 from a granted storage permission until the next onResume, which opens the picker
     * and resets it to 0.
     */
    private int pendingPermissionRequest = 0;
    private TextView statusText;

    private void setupActionBar() {
        final ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        // Mode 0 is the standard mode, so no list or tab navigation shows while the drawer's menu
        // is up.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Needs statusText from onCreateView. The label switches between the protection and name
     * strings depending on whether the current design is protected.
     */
    private void updateStatusText() {
        final CrossStitchEditorApplication app = ((CrossStitchEditorApplication) (getActivity().getApplicationContext()));

        StringBuilder statusTextBuilder = new StringBuilder();
        statusTextBuilder.append(getString(app.getDesign().isProtected() ? R.string.design_protection : R.string.design_name))
                .append(": ")
                .append(app.getDesignDescription());

        statusText.setText(statusTextBuilder.toString());
    }

    /**
     * The host must be an AppCompatActivity, or this cast throws.
     */
    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Request code 112 is also matched in onActivityResult, so both must change together.
     */
    private void openFilePicker() {
        Intent intent;

        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            // Samsung devices: use the Samsung file picker action

            intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            intent.putExtra("CONTENT_TYPE", "*/*");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only files already on the device are offered.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }

        try {
            startActivityForResult(intent, 112);
        }
        catch (Exception e) {        // thrown if no suitable file picker exists
        }
    }
    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    private int currentSelectedPosition = 0;
    private boolean fromSavedInstanceState;
    private boolean userLearnedDrawer;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        // Cancelled picks and other request codes are ignored. A null result, or a listener
        // cleared by onDetach, also drops the pick.
        if (resultCode == Activity.RESULT_OK && requestCode == 112) {
            if (resultData != null && listener != null) {
                listener.onUriSelected(resultData.getData());
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A non-Activity context leaves callbacks and listener null, and selectItem then notifies
        // nobody.
        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        // The host must implement both interfaces. A missing one fails the attach with a
        // ClassCastException.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        try {
            listener = (UriCallback) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // This runs after onAttach but before onCreateView and setUp. The selectItem call below
        // therefore only reaches callbacks, and the list highlight is applied later in
        // onCreateView.
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the drawer.

        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        // A restored position replaces the default 0, and fromSavedInstanceState stops setUp from
        // opening the drawer again.
        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(currentSelectedPosition);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // drawerLayout is null until setUp. The details menu, title and status appear only while
        // the drawer is open, and the drawer callbacks invalidate the menu so this runs again.
        if (drawerLayout != null && isDrawerOpen()) {

            // Show details and action items for app in menu
            inflater.inflate(R.menu.app_details, menu);
            setupActionBar();
            updateStatusText();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View drawerView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        statusText = drawerView.findViewById(R.id.statusText);
        drawerListView = drawerView.findViewById(R.id.drawerListView);
        drawerListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        selectItem(position);
                    }
                });

        // Item order fixes the positions passed to onNavigationDrawerItemSelected: 0 new design, 1
        // open, 2 settings, 3 help.
        drawerListView.setAdapter(new ArrayAdapter<>(
                getActionBarCompat().getThemedContext(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                new String[]{
                        getString(R.string.new_design_title),
                        getString(R.string.open_title),
                        getString(R.string.settings),
                        getString(R.string.help),
                }));

        // Reapplies the highlight that selectItem could not set in onCreate, before the list
        // existed.
        drawerListView.setItemChecked(currentSelectedPosition, true);
        return drawerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Null these to avoid memory leakage
        callbacks = null;
        listener = null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // drawerToggle exists only after setUp, so setUp must run before any configuration change
        // arrives.
        super.onConfigurationChanged(newConfig);

        // Forward along the configuration changes to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle gets first look, so the home button opens and closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle open action
        if (item.getItemId() == R.id.action_open) {
            // Without read access the picker is not opened now. onRequestPermissionsResult and
            // onResume open it once access is granted.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, 112);

            } else {
                openFilePicker();
            }

            return true;
        }

        // Handle rate action
        if (item.getItemId() == R.id.action_rate) {
            final Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("market://details?id=com.midania.crossstitcheditorpro"));
            // If no app handles the market URI, the item is reported as unhandled instead of
            // throwing.
            try {
                startActivity(rateIntent);
            } catch (final Exception e) {
                return false;
            }

            return true;
        }

        // Handle settings
        if (item.getItemId() == R.id.action_settings) {
            final Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        }

        // Handle help
        if (item.getItemId() == R.id.action_help) {
            final Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
        }

        // Handle about
        if (item.getItemId() == R.id.action_about) {
            final Dialog dialog = new AboutDialog(getActivity());
            dialog.setTitle(R.string.about);
            dialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 112) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Initiate file picker after returning to Cross Stitch app
                pendingPermissionRequest = requestCode;
            }
            else {
                Toast.makeText(getContext(), R.string.file_access_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared on every resume, so one grant opens the picker at most once.
        if (pendingPermissionRequest == 112) {
            openFilePicker();
        }
        pendingPermissionRequest = 0;
    }

    /**
     * Select and highlight an item in the drawer.
     */
    public void selectItem(final int position) {
        // Each step is null-guarded because this also runs from onCreate, before the views and
        // layout exist, and callbacks is null after onDetach.
        currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId    The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(final int fragmentId, final DrawerLayout drawerLayout) {
        // Call this after the activity's content view is set, since the container is looked up in
        // the activity.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // Set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.shadows, Gravity.START);

        // Enable the home button as the drawer toggle
        final ActionBar actionBar = getActionBarCompat();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions between the navigation drawer and the action bar app icon.

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),          /* host Activity */
                this.drawerLayout,      /* DrawerLayout object */
                R.drawable.ic_drawer,   /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close) { /* "close drawer" description for accessibility */

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);

                // The drawer can report events after the fragment is removed, when getActivity
                // would return null.
                if (!isAdded()) {
                    return;
                }

                // The flag is written once, the first time the drawer finishes opening.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;       // The user has now learned, record that in SharedPreferences
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                // Refresh the action bar's menu
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // If the user hasn't 'learned' about the drawers, open it to introduce them to the drawer.

        if (!userLearnedDrawer && !fromSavedInstanceState) {
            // Skipped on recreation, so a restored screen keeps the drawer the way the user left
            // it.
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.

        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the layout has restored its drawer state, and the icon
                // then matches open or closed.
                drawerToggle.syncState();
            }
        });

        // Without this listener the toggle sees no open or close events, and the menu is never
        // refreshed.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }
}
