// Stand-in for Zendesk's Identity.
package com.zendesk.sdk.model.access;

public interface Identity {
}
