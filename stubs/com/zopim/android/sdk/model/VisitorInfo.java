// Stand-in for Zopim's VisitorInfo with its Builder.
package com.zopim.android.sdk.model;

public class VisitorInfo {
    private final String email;
    private final String name;
    private final String phoneNumber;

    VisitorInfo(String email, String name, String phoneNumber) {
        this.email = email;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public static class Builder {
        private String email;
        private String name;
        private String phoneNumber;

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(email, name, phoneNumber);
        }
    }
}
