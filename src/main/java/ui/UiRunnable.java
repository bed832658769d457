package ui;

import android.webkit.PermissionRequest;

/**
 * Runs one UI-thread step for the WebView. Kind 8 grants the held request its audio capture.
 */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public UiRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 8) {
            ((PermissionRequest) target).grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        }
    }
}
