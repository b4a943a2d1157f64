/*
 * Builds an about screen with three panes from raw resources: plain license text, an HTML about
 * page whose "[VERSION]" placeholder is replaced by the installed version name, and HTML help with
 * clickable blue links.
 */
package com.midania.crossstitcheditorpro;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

public class AboutDialog extends Dialog {
    public AboutDialog(Context context) {
        super(context);
    }

    /**
     * Renders HTML into the view, using the two-argument fromHtml with the legacy mode flag from
     * Android N and the older one-argument form below it.
     */
    private void setHtmlText(TextView element, String text) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            element.setText(Html.fromHtml(text,Html.FROM_HTML_MODE_LEGACY));
        } else {
            element.setText(Html.fromHtml(text));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.about);

        TextView licenseText = findViewById(R.id.licensePane);
        licenseText.setText(MainActivity.readRawResource(this.getContext(), R.raw.gpl30));

        String text = MainActivity.readRawResource(this.getContext(), R.raw.about);
        String version;
        try {
            // If the package can't be looked up, the placeholder becomes "1.0" instead.
            version = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "1.0";
        }
        text = text.replace("[VERSION]", version);
        TextView view = findViewById(R.id.aboutPane);
        setHtmlText(view, text);

        text = MainActivity.readRawResource(this.getContext(), R.raw.help);
        TextView helpText = findViewById(R.id.helpPane);
        setHtmlText(helpText, text);

        helpText.setLinkTextColor(Color.BLUE);
        Linkify.addLinks(helpText,15);
    }
}
