// Stand-in for Zendesk's ZendeskConfig; the Zendesk service is not rebuilt, so init reports a network error.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public enum ZendeskConfig {
    INSTANCE;

    private Identity identity;
    private BaseZendeskFeedbackConfiguration contactConfiguration;

    /**
     * Always reports a network error at once, with status -1 and empty bodies, and contacts no
     * server, unlike the Zendesk SDK, which fetches its settings over the network before calling
     * back.
     */
    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId,
            ZendeskCallback<String> callback) {
        callback.onError(new ErrorResponse() {
            public boolean isNetworkError() {
                return true;
            }

            public boolean isConversionError() {
                return false;
            }

            public boolean isHTTPError() {
                return false;
            }

            public int getStatus() {
                return -1;
            }

            public String getResponseBody() {
                return "";
            }

            public String getResponseBodyType() {
                return "";
            }
        });
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
        this.contactConfiguration = configuration;
    }

    /** The user the stand-in screens name. */
    public Identity getIdentity() {
        return identity;
    }

    public BaseZendeskFeedbackConfiguration getContactConfiguration() {
        return contactConfiguration;
    }
}
