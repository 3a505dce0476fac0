// Stand-in for the Parse Android SDK (com.parse.ParseRole): a named role with a users relation.
package com.parse;

@ParseClassName("_Role")
public class ParseRole extends ParseObject {
    public ParseRole() {
    }

    public ParseRelation<ParseUser> getUsers() {
        return getRelation("users");
    }
}
