package lv.welritor.jubilar.ui.contracts;

import java.util.List;

import lv.welritor.jubilar.model.ContactDto;

public interface BirthdaysListActivityContract {

    interface View {
        void showProgress();

        void hideProgress();

        void showMessage(String message);

        void hideMessage();

        void updateAdapter(List<ContactDto> contacts);
    }
}
