package jp.co.alvelor.booklog.app.bean;

/**
 * An account saved on this device (table "user"): account, password and whether it is the one
 * the app starts with.
 */
public class BooklogUser {

    private String account = null;

    private String password = null;

    private boolean isDefault = false;

    public BooklogUser() {
    }

    public BooklogUser(String account, String password, boolean isDefault) {
        this.account = account;
        this.password = password;
        this.isDefault = isDefault;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
