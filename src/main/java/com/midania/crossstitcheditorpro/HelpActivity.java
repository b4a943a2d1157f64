/*
 * Checks the app's signing certificate, then shows the help page in a web view loaded from a URL
 * string resource. The check runs before super.onCreate, so a mismatch ends the process or throws
 * before any layout is set.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity {
    
    /*
     * Verify that the app is properly signed
     */
    private void verifySignature() {
        try {
            // Only the first signature is checked, comparing its hashCode with a fixed constant.
            Signature[] sig =  this.getPackageManager().getPackageInfo(this.getPackageName(),
                               PackageManager.GET_SIGNATURES).signatures;
            
            if (!(sig[0].hashCode()==1961694519)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                // If the process is still running after the kill request, the division throws
                // ArithmeticException, which the catch below rethrows unchanged.
                int x = 1/0;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	verifySignature();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(this.getResources().getString(R.string.help_url));
    }

    /* Rethrows any throwable, checked or not, without wrapping it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
