/*
 * Computes the horizontal layout of a 640x480 front end, widening it toward 853 units for the
 * remastered mode on wide screens.
 */
package org.welvitec.androidtest;

final class FrontendViewport131 {
    static final float REMASTERED_WIDTH = 853f;

    private FrontendViewport131() {}

    static float width(int screenWidth, int screenHeight,
            boolean remastered) {
        if (!remastered || screenWidth <= 0 || screenHeight <= 0) return 640;

        // Screen width expressed in 480-high units; 1920x1080 gives 853.33, capped to 853.
        float wrapperAspect = screenWidth * 480f / screenHeight;
        return Math.max(640f, Math.min(REMASTERED_WIDTH, wrapperAspect));
    }

    static float left(float width) {
        // Centers 640 within the wider view; width 853 gives -106.5, and widths up to 640 give 0.
        return (640f - Math.max(640f, width)) / 2f;
    }

    static float storyWidth(float width) {
        return Math.max(640f, width);
    }
}
