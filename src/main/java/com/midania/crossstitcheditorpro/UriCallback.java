/*
 * Callback that receives one selected Uri per call.
 */
package com.midania.crossstitcheditorpro;

import android.net.Uri;

public interface UriCallback {
    void onUriSelected(Uri uri);
}
