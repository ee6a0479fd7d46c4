/*
 * Stand-in (see README.md) for the sound player of the native engine libwelvitec behind
 * NativeCampaign.playCapturedEffect197, which is not rebuilt: this Robolectric shadow plays nothing.
 */
package org.welvitec.androidtest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.welvitec.androidtest.NativeCampaign", isInAndroidSdk = false)
public class ShadowNativeCampaign {
    @Implementation protected static void playCapturedEffect197(int sound, byte[] path) {}
}
