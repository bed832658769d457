package com.google.firebase.messaging;

import android.webkit.WebView;

public final class a_2 {
    private a_2() {}

    // The files give this call no behaviour, so it has none.
    public static void k(WebView webView) {
    }
}
