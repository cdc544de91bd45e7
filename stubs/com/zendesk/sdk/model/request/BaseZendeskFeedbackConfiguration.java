// Stand-in for Zendesk's BaseZendeskFeedbackConfiguration: what a new ticket from the contact screen carries.
package com.zendesk.sdk.model.request;

public abstract class BaseZendeskFeedbackConfiguration {
    public abstract String getRequestSubject();
}
