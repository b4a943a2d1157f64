package com.midania.crossstitcheditorpro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test only: the help page begins behind its signing check.
 */
@Implements(HelpActivity.class)
public class ShadowHelpActivity extends ShadowActivity {
    @Implementation
    protected void verifySignature() {
    }
}
