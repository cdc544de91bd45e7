// Stand-in for Google+'s Plus entry point (obfuscated com.google.android.gms.plus.c): the API token, options and PeopleApi; the current person is the signed-in Google account (its name; no circle count), and the visible people are an empty list.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.g;

public final class c_2 {
    /** Plus.API */
    public static final Object c = new Object();

    /** Plus.PeopleApi */
    public static final People f = new People();

    /** Plus.PlusOptions */
    public static final class a_2 {
        /** builder() */
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            /** build() */
            public a_2 a() {
                return new a_2();
            }
        }
    }

    /** People API. */
    public static final class People {
        /** getCurrentPerson(client): the signed-in account, or null while not connected. */
        public com.google.android.gms.plus.a.a.a_2 a(com.google.android.gms.common.api.c_2 client) {
            final String name = client.accountName();
            return name == null ? null : new com.google.android.gms.plus.a.a.a_2() {
                @Override
                public int e() {
                    return 0;
                }

                @Override
                public String f() {
                    return name;
                }
            };
        }

        /** loadVisible(client, pageToken): an empty list of people. */
        public Pending a(com.google.android.gms.common.api.c_2 client, String pageToken) {
            // pageToken is ignored and no request is made, unlike Google+'s paged loadVisible.
            return new Pending();
        }
    }

    /** PendingResult of loadVisible. */
    public static final class Pending {
        /** setResultCallback */
        public void a(g<b_2.a_2> callback) {
            callback.a(new b_2.a_2());
        }
    }
}
