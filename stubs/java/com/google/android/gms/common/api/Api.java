// Stand-in for Google Play services' com.google.android.gms.common.api.Api: an API that a GoogleApiClient can add.
package com.google.android.gms.common.api;

public final class Api<O> {
}
