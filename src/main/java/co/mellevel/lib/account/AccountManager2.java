package co.mellevel.lib.account;

public class AccountManager2 {

    /**
     * The activated account. The app signs in nowhere, so there is none and this always throws.
     */
    public static AccountInfo getAccountInfo() throws AccountException {
        // Callers end up in their catch branch on every call.
        throw new AccountException("No account");
    }
}
