// Stand-in for Google Play services' Api (Play services aren't served): marks an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
