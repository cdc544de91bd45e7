// Stand-in for Google+'s People (obfuscated com.google.android.gms.plus.b) with its LoadPeopleResult a_2.
package com.google.android.gms.plus;

public final class b_2 {
    /** People.LoadPeopleResult: a successful, empty result. */
    public static final class a_2 {
        /** getStatus() */
        public Status b() {
            return new Status();
        }

        /** getPersonBuffer() */
        public PersonBuffer c() {
            return new PersonBuffer();
        }
    }

    public static final class Status {
        /** getStatusCode(): 0 is success. */
        public int f() {
            return 0;
        }
    }

    /**
     * Holds no people and has no getCount or get, unlike Google+'s PersonBuffer.
     */
    public static final class PersonBuffer {
        /** close(): nothing is held. */
        public void c() {
        }
    }
}
