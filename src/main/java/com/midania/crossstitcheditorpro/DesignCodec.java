/*
 * Converts pattern data read by PatternReader into the editor's stitch and line objects, and maps
 * the pattern's flosses onto a palette. findBestPalette picks one palette resource for the whole
 * pattern, and the application parses it into a color-to-name map. findMatchingKey then resolves
 * each floss to a color key of that map. No state is kept between calls.
 */
package com.midania.crossstitcheditorpro;

import android.graphics.Point;

import app.pattern.PatternReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DesignCodec
{
    public static Stitch toStitchSymbol(PatternReader.Tile tile)
    {
        Stitch symbol = new Stitch(tile.column, tile.row);
        // HalfTop becomes HalfLeft and HalfBottom becomes HalfRight; every other tile kind becomes
        // a full cross.
        switch (tile.kind)
        {
            case HalfTop : symbol.type = Stitch.StitchType.HalfLeft;  break;
            case HalfBottom : symbol.type = Stitch.StitchType.HalfRight; break;
            default : symbol.type = Stitch.StitchType.Cross; break;
        }
        return symbol;
    }

    public static LineSegment toStitchLine(PatternReader.Line line)
    {
        // Columns become x and rows become y, and every line gets the fixed width argument 0.3F.
        return new LineSegment(new Point(line.startColumn, line.startRow),
                new Point(line.endColumn, line.endRow), 0.3F);
    }

    // picks the palette xml whose entries match the most flosses, stopping at the first full match
    public static int findBestPalette(PatternReader.Floss [] flosses)
    {
        CrossStitchEditorApplication context = (CrossStitchEditorApplication) CrossStitchEditorApplication.getAppContext();
        // Without an application context no palette can be parsed, so the all-colors palette is
        // returned.
        if (context == null)
            return R.xml.all_colors;

        final int [] palettes = {R.xml.all_colors,
                R.xml.color_dmc,
                R.xml.color_anchor,
                R.xml.color_ariadna,
                R.xml.color_balloon_beads,
                R.xml.color_burmilana_angora_luna,
                R.xml.color_cosmo,
                R.xml.color_iris,
                R.xml.color_kreinik,
                R.xml.color_madeira,
        };

        int bestCount = 0;
        int bestPalette = R.xml.all_colors;
        for (int i = 0; i < palettes.length; i++)
        {
            HashMap<Integer, String> paletteColors = context.parseColorXml(palettes[i]);
            String joinedNames = "";
            for (Map.Entry<Integer, String> color : paletteColors.entrySet())
                joinedNames += " " + color.getValue();
            int count = 0;
            for (int floss = 0; floss < flosses.length; ++floss)
            {
                if (joinedNames.contains(" " + flosses[floss].name + " ") || joinedNames.contains(flosses[floss].brand))
                    count++;
            }

            // A palette matching every floss ends the search at once. Otherwise only a strictly
            // higher count replaces the best, so ties keep the earlier palette: with 4 flosses,
            // counts of 2, 3 and 3 keep the second palette. An empty floss array matches
            // all_colors at once, and if nothing matches at all the result is still all_colors.
            if (count == flosses.length)
            {
                bestPalette = palettes[i];
                break;
            }
            else if (count > bestCount)
            {
                bestPalette = palettes[i];
                bestCount = count;
            }
        }
        return bestPalette;
    }

    // falls back to the nearest color when no palette entry matches by name
    public static Integer findMatchingKey(PatternReader.Floss floss, HashMap<Integer, String> paletteColors)
    {
        // Returns the first entry, in HashMap iteration order, whose name starts with the floss
        // name plus a space or contains its brand.
        for (Map.Entry<Integer, String> color : paletteColors.entrySet())
        {
            String value = color.getValue();
            if (value.startsWith(floss.name + " ") || value.contains(floss.brand))
                return color.getKey();
        }

        // With no name or brand match, ColorQuantizer.nearestColor picks among all palette keys
        // using floss.count.
        return ColorQuantizer.nearestColor(floss.count, new ArrayList<>(paletteColors.keySet()));
    }
}
