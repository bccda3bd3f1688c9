package co.mellevel.lib.user;

/**
 * The signed-in user. Nothing in the app signs in, so currentUser stays null.
 */
public class UserManager {
    public static User currentUser;

    public static class User {
        public long userId;
        public long uid;
        public String token;
    }
}
