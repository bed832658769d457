package com.capacitorjs.plugins.localnotifications;

public final class a_2 {
    private a_2() {}

    // Called with nothing and its result unused; the files give it no behaviour, so it has none.
    public static void s() {
    }
}
