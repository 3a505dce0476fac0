// Stand-in for the Parse LiveQuery Android client (com.parse.livequery.LiveQueryException).
package com.parse.livequery;

// The in-process backend raises none; the type is what error handlers receive.
public class LiveQueryException extends Exception {
}
