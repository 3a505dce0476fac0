// Stand-in for the Parse Android SDK (com.parse.SaveCallback).
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
