// Stand-in for Zendesk's ErrorResponse.
package com.zendesk.service;

public interface ErrorResponse {
    boolean isNetworkError();

    boolean isConversionError();

    boolean isHTTPError();

    int getStatus();

    String getResponseBody();

    String getResponseBodyType();
}
