/*
 * Contract for the main screen, its presenter and its interactor. The presenter reacts to screen
 * creation, permission results and ads events. The view answers with paired show/hide and
 * enable/disable calls for the content, the permission prompt and the bottom buttons.
 */
package lv.welritor.jubilar.ui.contracts;

import android.content.Context;

import java.util.List;

import lv.welritor.jubilar.model.MainPageTab;

public interface MainActivityContract {

    interface View {
        void hideAds();

        void initTabLayout(List<MainPageTab> tabs);

        void startBackgroundService();

        void showContentLayout();

        void hideContentLayout();

        void showPermissionsGrantLayout();

        void hidePermissionsGrantLayout();

        void enableBottomButtons();

        void disableBottomButtons();

        void restartActivity();

        void showCalendarSelectionDialog();
    }

    interface Presenter {
        void onCreateView();

        void onPermissionsGranted();

        void onPermissionsNotGranted();

        void onAdsBlocked();

        void onAdsAllowed();

        void onAdsRemovalBought();
    }

    interface Interactor {

        /**
         * OnFinishedListener declares no methods, so loadData has no callback through which to
         * hand back a result.
         */
        interface OnFinishedListener {
        }

        void loadData(Context context, String text, OnFinishedListener onFinishedListener);
    }
}
