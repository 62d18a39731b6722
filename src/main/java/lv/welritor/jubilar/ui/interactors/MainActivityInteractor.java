package lv.welritor.jubilar.ui.interactors;

import android.content.Context;

import lv.welritor.jubilar.ui.contracts.MainActivityContract;

/**
 * Interactor whose loadData does nothing, so the listener passed in is never called back.
 */
public class MainActivityInteractor implements MainActivityContract.Interactor {

    @Override
    public void loadData(Context contextIn, String textIn, OnFinishedListener onFinishedListener) {
    }
}
