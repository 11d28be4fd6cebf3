// Stand-in for an unidentified, obfuscated analytics SDK (com.a.a), which no registry serves: only
// the member this app calls. It records the user id and sends nothing.
package com.a.a;

public final class a_2 {
    private static volatile String userId;

    private a_2() {
    }

    public static void a(String id) {
        userId = id;
    }
}
