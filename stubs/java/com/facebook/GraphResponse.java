// Stand-in for the Facebook SDK's GraphResponse: here it only carries the error of a request no server answered.
package com.facebook;

public class GraphResponse {

    private final FacebookException mError;

    GraphResponse(FacebookException error) {
        mError = error;
    }

    public FacebookException getError() {
        return mError;
    }
}
