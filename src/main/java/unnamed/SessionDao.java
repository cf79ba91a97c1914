/*
 * Declares session and account state: login and remember flags, stored token, email and user id,
 * validity checks, and the current ParseUser with its type and level.
 */
package unnamed;

import com.parse.ParseUser;

public interface SessionDao {
    void clearSession();

    void setLoggedIn(boolean loggedIn) throws Exception;

    void setRemember(boolean rememberMe) throws Exception;

    boolean isLoggedIn();

    void saveToken(String token) throws Exception;

    boolean isSessionValid() throws Exception;

    void saveEmail(String email) throws Exception;

    void refresh();

    void clearUser();

    void resetState();

    void saveUserId(long userId);

    int getUserType(ParseUser user);

    void saveUser(ParseUser user);

    int getUserLevel();

    ParseUser getCurrentUser();

    boolean hasDevice(String deviceId) throws Exception;

    boolean isPasswordValid(String password);

    boolean isVerified();

    boolean isEmailValid(String email);
}
