package org.welvitec.androidtest;

final class EudPause104 {
    private boolean menuOpen;

    // Returns 0x10 when the menu opens and 0x11 when it closes, else 0.
    int update(boolean paused, boolean menuActive) {
        // Leaving pause clears the state, so the next menu opening reports 0x10 again.
        if (!paused) {
            menuOpen = false;
            return 0;
        }
        if (menuOpen == menuActive) return 0;
        menuOpen = menuActive;
        return menuActive ? 0x10 : 0x11;
    }
}
