/*
 * Fixed layout values for a rim and the video inside it, picked by a crawl index and by whether
 * the content margin is clamped.
 */
package org.welvitec.androidtest;

final class PortraitLayout134 {
    static final int RIM_TOP = 824;
    static final int RIM_SIZE = 128;
    static final int VIDEO_WIDTH = 112;
    static final int VIDEO_HEIGHT = 120;

    private static final int[] RIM_LEFT = {828, 809, 818};

    private PortraitLayout134() {}

    static int videoHeight(boolean clampedContentMargin) {
        return clampedContentMargin ? VIDEO_WIDTH : VIDEO_HEIGHT;
    }

    static int videoTop() {
        return RIM_TOP + 4;
    }

    /**
     * When clamped the top is 824 + 8 = 832; otherwise it is the default 828.
     */
    static int videoTop(boolean clampedContentMargin) {
        return clampedContentMargin ? RIM_TOP + 8 : videoTop();
    }

    /**
     * crawl must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException.
     */
    static int rimLeft(int crawl) {
        return RIM_LEFT[crawl];
    }

    /**
     * The video sits 8 in from the rim's left edge, so crawl 1 gives 809 + 8 = 817.
     */
    static int videoLeft(int crawl) {
        return rimLeft(crawl) + 8;
    }

    static int rimLeft(int crawl, boolean clampedContentMargin) {
        return clampedContentMargin ? RIM_TOP : rimLeft(crawl);
    }

    static int videoLeft(int crawl, boolean clampedContentMargin) {
        return clampedContentMargin ? RIM_TOP + 16 : videoLeft(crawl);
    }
}
