// Stand-in for Digits' DigitsSession: the verified user's Digits id (this stand-in makes it from the number).
package com.digits.sdk.android;

public class DigitsSession extends av {
    private final long id;

    public DigitsSession(long id) {
        this.id = id;
    }

    @Override
    public long e() {
        return id;
    }
}
