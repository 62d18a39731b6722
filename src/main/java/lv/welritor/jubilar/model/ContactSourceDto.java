package lv.welritor.jubilar.model;

/**
 * A contacts account. Its code is the account type, which the contacts filter compares.
 */
public class ContactSourceDto {

    private String accountName;
    private String accountType;

    public ContactSourceDto(String accountName, String accountType) {
        this.accountName = accountName;
        this.accountType = accountType;
    }

    public String getCode() {
        return accountType;
    }
}
