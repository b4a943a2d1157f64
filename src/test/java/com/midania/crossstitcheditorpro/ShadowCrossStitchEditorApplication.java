package com.midania.crossstitcheditorpro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test only: Robolectric's package has no signature, so tests begin behind the signing check.
 */
@Implements(CrossStitchEditorApplication.class)
public class ShadowCrossStitchEditorApplication extends ShadowApplication {
    @Implementation
    protected void verifySignature() {
    }
}
