// Stand-in for Fyber's RequestError (obfuscated com.fyber.h.d); this stand-in raises none.
package com.fyber.h;

public final class d {
    private d() {
    }
}
