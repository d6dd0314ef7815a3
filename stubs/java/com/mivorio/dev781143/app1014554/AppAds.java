package com.mivorio.dev781143.app1014554;

/**
 * STAND-IN: the app's ad service. This build has no ad network, so loading and resuming ads do
 * nothing; a real ad service takes this class's place.
 */
public final class AppAds {

    private AppAds() {
    }

    /**
     * Loads the screen's ads.
     */
    public static void load() {
    }

    /**
     * Resumes the ads after the screen comes back.
     */
    public static void resume() {
    }
}
