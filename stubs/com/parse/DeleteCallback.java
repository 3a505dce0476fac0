// Stand-in for the Parse Android SDK (com.parse.DeleteCallback).
package com.parse;

public interface DeleteCallback {
    void done(ParseException e);
}
