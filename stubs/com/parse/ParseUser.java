// Stand-in for the Parse Android SDK (com.parse.ParseUser): log in / log out against the
// in-process LocalBackend, which checks the stored user name and password and issues a session.
package com.parse;

import com.parse.boltsinternal.Task;

@ParseClassName("_User")
public class ParseUser extends ParseObject {
    private static volatile ParseUser currentUser;

    private String sessionToken;

    public ParseUser() {
    }

    static void setCurrentUser(ParseUser user) {
        currentUser = user;
    }

    static String getCurrentSessionToken() {
        ParseUser user = currentUser;
        return user != null ? user.sessionToken : null;
    }

    void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public static ParseUser getCurrentUser() {
        return currentUser;
    }

    public String getUsername() {
        return getString("username");
    }

    public String getEmail() {
        return getString("email");
    }

    public boolean isAuthenticated() {
        return sessionToken != null && currentUser == this;
    }

    public static Task<ParseUser> logInInBackground(String username, String password) {
        return Task.callInBackground(() -> {
            ParseUser user = (ParseUser) fromJson("_User", LocalBackend.get().logIn(username, password), true);
            setCurrentUser(user);
            return user;
        });
    }

    /**
     * The local user is dropped even when the backend no longer knows the session.
     */
    public static Task<Void> logOutInBackground() {
        final String token = getCurrentSessionToken();
        setCurrentUser(null);
        return Task.callInBackground(() -> {
            LocalBackend.get().logOut(token);
            return null;
        });
    }
}
