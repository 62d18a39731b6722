/*
 * Drives the main screen. On view creation it handles first-run preferences, hides ads, builds the
 * tab list from a preference and then shows either the content or the permission screen, depending
 * on whether permissions are granted. The ad callbacks store a shared preference flag, and buying
 * ad removal restarts the activity so this setup runs again. Every view call is skipped when no
 * view is attached.
 */
package lv.welritor.jubilar.ui.presenters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.PermissionsManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.MainPageTab;
import lv.welritor.jubilar.ui.contracts.MainActivityContract;
import lv.welritor.jubilar.ui.fragments.NearestBirthdaysFragment;
import lv.welritor.jubilar.ui.fragments.NearestEventsFragment;
import lv.welritor.jubilar.ui.fragments.NearestNamedaysFragment;
import lv.welritor.jubilar.ui.fragments.PhotoGalleryFragment;

public class MainActivityPresenter implements MainActivityContract.Presenter {

    private MainActivityContract.View view;
    private MainActivityContract.Interactor interactor;
    /**
     * Used only to resolve tab titles from string resources.
     */
    private Context context;

    public MainActivityPresenter(Context contextIn, MainActivityContract.View viewIn,
                                 MainActivityContract.Interactor interactorIn) {
        this.view = viewIn;
        this.interactor = interactorIn;
        this.context = contextIn;
    }

    @Override
    public void onCreateView() {
        PrefManager.getInstance().getBooleanPreferenceByName("ADS_BLOCKED_FLAG", false);

        // Runs before the tabs are built, so the calendar selection dialog is requested on the
        // first launch ahead of the rest of the setup.
        initPreferencesForFirstTime();

        if (view != null) {
            // With a view attached, every creation stores the flag as true and hides ads, which
            // replaces a false value written by onAdsAllowed.
            PrefManager.getInstance().setBooleanPreference("ADS_BLOCKED_FLAG", true);
            view.hideAds();
        }
        // Prepare sliding tab layout
        onTabLayoutInit();

        // Exactly one of the two layouts is set up here; onPermissionsGranted can also be called
        // later by the view once access has been given.
        if (PermissionsManager.getInstance().isPermissionsGranted()) {
            onPermissionsGranted();
        } else {
            // app is not granted to access all required
            // permissions so display permissions screen
            onPermissionsNotGranted();
        }
    }

    private void onTabLayoutInit() {
        List<MainPageTab> tabs = new ArrayList<>();

        // The preference defaults to true, so a fresh install gets four tabs, numbered 1 to 4.
        // Turning it off drops the namedays tab and renumbers the others 1 to 3.
        if (PrefManager.getInstance().
                getBooleanPreferenceByName(
                        PrefManager.SHOW_NAMEDAYS_TAB_IN_HOMESCREEN,
                        true)) {
            // This is for users who need namedays also
            tabs.add(new MainPageTab(1,
                    context.getResources().getString(R.string.nearest_birthdays), R.drawable.tab1,
                    new NearestBirthdaysFragment()));
            tabs.add(new MainPageTab(2,
                    context.getResources().getString(R.string.nearest_namedays), R.drawable.tab2,
                    new NearestNamedaysFragment()));
            tabs.add(new MainPageTab(3,
                    context.getResources().getString(R.string.nearest_events), R.drawable.tab3,
                    new NearestEventsFragment()));
            tabs.add(new MainPageTab(4,
                    context.getResources().getString(R.string.web_page), R.drawable.tab5,
                    new PhotoGalleryFragment()));
        } else {
            // This is for users who don't need namedays
            tabs.add(new MainPageTab(1,
                    context.getResources().getString(R.string.nearest_birthdays), R.drawable.tab1,
                    new NearestBirthdaysFragment()));
            tabs.add(new MainPageTab(2,
                    context.getResources().getString(R.string.nearest_events), R.drawable.tab3,
                    new NearestEventsFragment()));
            tabs.add(new MainPageTab(3,
                    context.getResources().getString(R.string.web_page), R.drawable.tab5,
                    new PhotoGalleryFragment()));
        }

        if (view != null) {
            view.initTabLayout(tabs);
        }
    }

    @Override
    public void onPermissionsGranted() {
        if (view != null) {
            // start service that runs in background
            view.startBackgroundService();
            view.showContentLayout();
            view.hidePermissionsGrantLayout();
            view.enableBottomButtons();
        }
    }

    @Override
    public void onPermissionsNotGranted() {
        if (view != null) {
            view.hideContentLayout();
            view.showPermissionsGrantLayout();
            view.disableBottomButtons();
        }
    }

    @Override
    public void onAdsBlocked() {
        PrefManager.getInstance().setBooleanPreference("ADS_BLOCKED_FLAG", true);
    }

    @Override
    public void onAdsAllowed() {
        PrefManager.getInstance().setBooleanPreference("ADS_BLOCKED_FLAG", false);
    }

    @Override
    public void onAdsRemovalBought() {
        PrefManager.getInstance().setBooleanPreference("ADS_BLOCKED_FLAG", true);
        if (view != null) {
            // Restarting reruns onCreateView, which rebuilds the screen.
            view.restartActivity();
        }
    }

    private void initPreferencesForFirstTime() {
        // The flag defaults to true and is cleared before the dialog is requested, so the dialog
        // is asked for at most once, even when no view is attached at that moment.
        if (PrefManager.getInstance().getBooleanPreferenceByName(
                PrefManager.FIRST_INSTALLATION, true)) {
            // This code is executed only after first installation of application
            PrefManager.getInstance().setBooleanPreference(PrefManager.FIRST_INSTALLATION, false);
            if (view != null) {
                view.showCalendarSelectionDialog();
            }
        }
    }
}
