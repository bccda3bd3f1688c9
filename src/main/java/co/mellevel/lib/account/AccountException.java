/*
 * Checked exception that carries only a message; AccountManager2.getAccountInfo always throws it.
 */
package co.mellevel.lib.account;

public class AccountException extends Exception {
    public AccountException(String message) {
        super(message);
    }
}
