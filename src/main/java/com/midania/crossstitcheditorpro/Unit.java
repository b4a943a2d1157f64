package com.midania.crossstitcheditorpro;

import java.util.Locale;

/**
 * Unit describes the measurement units used for a design image.
 *
 */
public class Unit {
    /**
     * Labels are resolved once when the class loads. The app context must therefore exist before
     * first use, and a later language change does not update them.
     */
    public static final Unit metric = new Unit(CrossStitchEditorApplication.getAppContext().getString(2131689663));
    public static final Unit imperial = new Unit(CrossStitchEditorApplication.getAppContext().getString(2131689664));

    public final String label;

    public Unit(String label) {
        this.label = label;
    }

    public static Unit getDefault() {
        final Locale locale =  Locale.getDefault();

        return forLocale(locale);
    }

    /**
     * @param locale The desired locale.
     * @return The expected units to use for the locale.
     */
    public static Unit forLocale(Locale locale) {
        // Only these three country codes map to imperial; every other country gets metric.
        final String country = locale.getCountry();
        if ("US".equals(country)) {
            return Unit.imperial;
        }

        if ("LR".equals(country)) {
            return Unit.imperial;
        }

        if ("MM".equals(country)) {
            return Unit.imperial;
        }

        return Unit.metric;
    }

}
