// Stand-in for Zendesk's AnonymousIdentity with its Builder.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    private final String email;
    private final String externalId;

    AnonymousIdentity(String email, String externalId) {
        this.email = email;
        this.externalId = externalId;
    }

    public String getEmail() {
        return email;
    }

    public String getExternalId() {
        return externalId;
    }

    public static class Builder {
        private String email;
        private String externalId;

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Builder withExternalIdentifier(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(email, externalId);
        }
    }
}
