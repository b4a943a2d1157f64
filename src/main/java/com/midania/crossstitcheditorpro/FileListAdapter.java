/*
 * Fills a list of entries whose text starts with a path, optionally followed by ": " and a
 * summary. Tapping a row records its path as the selection and highlights it. On the first
 * successful tap it also decodes a thumbnail that is cached by position. In DESIGN mode that first
 * tap also appends a design summary to the entry text. When the app targets an SDK above Q, design
 * rows whose file cannot be written are drawn in red. getView installs the click handler, and
 * bindView is the shared painting step used both when a row is shown and after a thumbnail loads.
 */
package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<String> {

    public enum ListType {
        DESIGN, FILE
    }

    private final Context context;
    private final List<String> items;
    /**
     * Read once from the application info and compared with Build.VERSION_CODES.Q in bindView.
     */
    private final int targetSdk;

    /**
     * Keyed by list position, so a bitmap belongs to whatever entry sits at that index. A failed
     * decode stores null, which hasThumbnail treats as absent, so the next click tries again.
     */
    private HashMap<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();
    private ListType mode;
    private String selectedPath = null;

    public FileListAdapter(Context context, ListType listType, List<String> items) {
        super(context, R.layout.filelistitem_row, items);
        this.context = context;
        this.items = items;
        this.mode = listType;
        this.targetSdk = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
    }

    private String getItemPath(int position) {
        // Takes the text before the first ": ". For example, "a.xsd: 40x40" gives "a.xsd", and
        // text without the separator comes back unchanged.
        return items.get(position).split(": ")[0];
    } 

    private boolean hasThumbnail(int position) {
    	return this.thumbnails.get(position) != null;
    }
    
    private void bindView(View rowView, int position) {
        // Recycled rows may still carry the gray selection highlight, so every bind starts from
        // white.
        rowView.setBackgroundColor(Color.WHITE);
        TextView textView = rowView.findViewById(R.id.label);
        String label = items.get(position);
        textView.setText(label);
        if (this.mode == ListType.DESIGN && targetSdk > Build.VERSION_CODES.Q) {
            String path = CrossStitchEditorApplication.getDesignFilePath(getItemPath(position));
            boolean writeable = new File(path).canWrite();
            textView.setTextColor(writeable ? Color.DKGRAY : Color.RED);
        }

        ImageView imageView = rowView.findViewById(R.id.icon);
        if (hasThumbnail(position)) {
            imageView.setImageBitmap(thumbnails.get(position));
        }
        else {
            // A generic gallery icon stands in until the row has been tapped and a thumbnail
            // decoded.
            imageView.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_gallery));
        }
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Assumes the adapter is attached to a ListView, since the click handler walks its
        // children.
        final ListView listView = (ListView)parent;
        View rowView;

        if (convertView == null) {
            rowView = inflater.inflate(R.layout.filelistitem_row, parent, false);
        }
        else {
            rowView = convertView;
        }
        
        rowView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View rowView) {
                // getCount is the total number of entries, while getChildAt only covers rows
                // currently on screen, hence the null check.
                for(int i = 0; i < listView.getCount(); i++) {
                    View childView = listView.getChildAt(i);
                    if (childView != null) {
                        childView.setBackgroundColor(Color.WHITE);
                    }
                }
                
                selectedPath = getItemPath(position);

                if (!hasThumbnail(position)) {

                    // Stays null for design previews, which are decoded at full size.
                    BitmapFactory.Options options = null;

                    if (mode == ListType.DESIGN) {
                        String[] parsed = items.get(position).split(": ");
                        // Appends the summary only once. "a.xsd" splits into one part and becomes
                        // "a.xsd: summary", and later taps then find two parts.
                        if (parsed.length != 2) {
                            String path = CrossStitchEditorApplication.getDesignFilePath(selectedPath);
                            items.set(position, items.get(position) + ": " + CrossStitchEditorApplication.parseDesignSummary(path));
                        }
                    }
                    else {
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // BitmapFactory rounds this down to a power of two, so a 1000x800 image
                        // decodes at about 125x100, which keeps the memory cost low.
                        options.inSampleSize = 10;
                        options.inPurgeable = true;
                    }

                    String fileName = mode == ListType.DESIGN ? CrossStitchEditorApplication.getPreviewPath(selectedPath) : CrossStitchEditorApplication.findDesignFile(selectedPath);

                    File imgFile = new File(fileName);
                    thumbnails.put(position, BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options));
                    // Repaints the row so it shows the new thumbnail and any summary just
                    // appended.
                    bindView(rowView, position);
                }
                
                // Done after bindView because bindView resets the background to white.
                rowView.setBackgroundColor(Color.LTGRAY);
            }
        });
        
        bindView(rowView, position);

        return rowView;
    }
    
    public String getSelectedPath() {
    	return selectedPath;
    }
}
