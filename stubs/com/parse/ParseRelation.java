// Stand-in for the Parse Android SDK (com.parse.ParseRelation): the objects a field of its owner
// relates to, kept by the backend; read through getQuery().
package com.parse;

public class ParseRelation<T extends ParseObject> {
    private final ParseObject parent;
    private final String key;
    private final String targetClass;

    ParseRelation(ParseObject parent, String key, String targetClass) {
        this.parent = parent;
        this.key = key;
        this.targetClass = targetClass;
    }

    String getTargetClass() {
        return targetClass;
    }

    public ParseQuery<T> getQuery() {
        // No object of the owner's class holds this field, so nothing is related: the owner's class
        // stands in, and $relatedTo matches nothing.
        return new ParseQuery<T>(targetClass != null ? targetClass : parent.getClassName()).whereRelatedTo(parent, key);
    }
}
