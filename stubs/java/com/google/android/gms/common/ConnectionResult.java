// Stand-in for Google Play services' ConnectionResult (Play services aren't served): the stand-in client never fails to connect, so it carries nothing.
package com.google.android.gms.common;

public final class ConnectionResult {
}
