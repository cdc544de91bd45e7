// Stand-in for Zopim's ZopimChat: account set-up, visitor info and the chat session config; the chat service is not rebuilt.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {
    private static String accountKey;
    private static VisitorInfo visitorInfo;

    /** init(accountKey): returns the config to build. */
    public static DefaultConfig init(String accountKey) {
        return new DefaultConfig(accountKey);
    }

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public static class DefaultConfig {
        private final String key;

        DefaultConfig(String key) {
            this.key = key;
        }

        /**
         * Only records the account key and opens no connection, unlike the Zopim SDK, which sets
         * up its chat service.
         */
        public void build() {
            accountKey = key;
        }
    }

    public static class SessionConfig {
        String department;

        public SessionConfig department(String department) {
            this.department = department;
            return this;
        }

        /** The chat department, for the chat screen. */
        public String getDepartment() {
            return department;
        }
    }
}
