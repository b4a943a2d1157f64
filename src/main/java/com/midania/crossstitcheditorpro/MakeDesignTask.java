/*
 * Runs off the main thread to turn the image at the application's URI into a map from palette
 * color to the stitches of that color, then installs that map as the current design. The steps run
 * in this order: level correction, an optional saturation change, the matrix transform, cropping
 * to region, resampling to the design size, whitening of transparent areas, palette choice,
 * optional dithering and per-pixel color matching. A cancelable progress dialog opened in
 * onPreExecute shows the publishProgress messages. On success the fragment passed to the
 * constructor is notified; an empty or failed result shows a toast instead.
 */
package com.midania.crossstitcheditorpro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MakeDesignTask builds a new Design from an image.
 *
 */
public class MakeDesignTask extends AsyncTask<Void,String,Map<Integer,ArrayList<Stitch>>> {
    private ProgressDialog progressDialog = null;
    private Context context = null;
    private float scale = 1.0f;
    private Matrix matrix = null;
    private RectF region = null;
    private boolean fastCalculation;
    private boolean fastResampler;

    public interface OnTaskFinishedListener {
        public void onTaskFinished();
    }

    private OnTaskFinishedListener listener = null;

    /**
     * Reads the two speed preferences once, so changes made while the task runs have no effect on
     * it. The fragment must implement OnTaskFinishedListener, or a ClassCastException is thrown.
     */
    public MakeDesignTask(ImageSizeFragment imageSizeFragment, Matrix matrix, float scale, RectF region) {
        context = imageSizeFragment.getActivity();
        this.scale = scale;
        this.matrix = matrix;
        this.region = region;

        CrossStitchEditorApplication application = (CrossStitchEditorApplication) context.getApplicationContext();
        final SharedPreferences preferences = application.getAppPreferences();
        fastCalculation = preferences.getBoolean("fastCalculation", false);
        fastResampler = preferences.getBoolean("fastResampler", false);

        try {
            this.listener = (OnTaskFinishedListener) imageSizeFragment;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(imageSizeFragment.toString() + " must implement OnTaskFinishedListener");
        }
    }

    /**
     * Returns null when the URI cannot be opened or decoded, because every exception is swallowed;
     * doInBackground then falls back to a blank white design.
     */
    private Bitmap loadBitmap(Uri uri) {
        Bitmap imageBitmap = null;
        try
        {
            final ParcelFileDescriptor parcelFD = context.getContentResolver().openFileDescriptor(uri, "r");
            final FileDescriptor fileDescriptor = parcelFD.getFileDescriptor();
            imageBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFD.close();
        }
        catch(Exception e) {
        }

        return imageBitmap;
    }

    public final void dismissProgress() {
        // Dismissing a dialog whose window is already gone throws IllegalArgumentException.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Map<Integer, ArrayList<Stitch>> doInBackground(Void... voids) {
        publishProgress(context.getString(2131689608) + ": 1%");

        CrossStitchEditorApplication application = (CrossStitchEditorApplication) context.getApplicationContext();
        final SharedPreferences preferences = application.getAppPreferences();
        final int defaultValue = 0;
        final int paletteIndex = preferences.getInt("colorPalette", defaultValue);
        application.setThemeFromIndex(paletteIndex);

        Bitmap inputBitmap = loadBitmap(CrossStitchEditorApplication.getUri());

        try {
            Bitmap originalBitmap = inputBitmap;
            Bitmap outputBitmap;
            // A missing image yields an all-white bitmap at the design size, so the rest of the
            // pipeline still produces a design.
            if (originalBitmap == null) {
                outputBitmap = Bitmap.createBitmap(CrossStitchEditorApplication.getDesignWidth(), CrossStitchEditorApplication.getDesignHeight(), Bitmap.Config.ARGB_4444);
                new Canvas(outputBitmap).drawColor(Color.WHITE);
            }
            else {
                // The level and saturation filters draw into new bitmaps, so outputBitmap is
                // reassigned and originalBitmap is left as it was.
                outputBitmap = ImageFilters.autoLevels(originalBitmap);

                if (scale != 1.0f) {
                    outputBitmap = ImageFilters.adjustSaturation(outputBitmap, scale);
                }


                if (matrix != null) {
                    outputBitmap = Bitmap.createBitmap(outputBitmap, 0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), matrix, true);
                }

                // region holds fractions of the transformed bitmap's size. For a 400 px wide
                // bitmap with left 0.25 and right 0.75, x is 100 and width is 200; an empty region
                // keeps the whole image.
                if (!region.isEmpty()) {
                    final int x = Math.round(region.left * outputBitmap.getWidth());
                    final int y = Math.round(region.top * outputBitmap.getHeight());
                    final int width = Math.round(region.right * outputBitmap.getWidth()) - x;
                    final int height =  Math.round(region.bottom * outputBitmap.getHeight()) - y;
                    outputBitmap = Bitmap.createBitmap(outputBitmap, x, y, width, height);
                }

                if (fastResampler) {
                    outputBitmap = Bitmap.createScaledBitmap(outputBitmap, CrossStitchEditorApplication.getDesignWidth(), CrossStitchEditorApplication.getDesignHeight(), false);
                }
                else {
                    outputBitmap = ImageResampler.resample(outputBitmap, CrossStitchEditorApplication.getDesignWidth(), CrossStitchEditorApplication.getDesignHeight());
                }
            }

            publishProgress(context.getString(2131689609) + ": 5%");

            ColorQuantizer.whiteOutTransparent(outputBitmap);

            publishProgress(context.getString(2131689610) + ": 10%");

            List<Integer> paletteColors = new ArrayList<>();
            // Two colors means a plain black and white design.
            if (CrossStitchEditorApplication.getCellSize() == 2) {
                paletteColors.add(Color.BLACK);
                paletteColors.add(Color.WHITE);
            }
            else {
                ColorQuantizer matcher = new ColorQuantizer(outputBitmap);
                final List<Integer> colors = new ArrayList<Integer>(application.getColorKeys());
                // In fast mode the quantizer is capped at getCellSize() colors in a single pass.
                // Otherwise the first pass allows every palette color, and the loop below narrows
                // the result only when it comes back with too many.
                Set<Integer> calculatedColors = matcher.mapToPalette(colors, fastCalculation? CrossStitchEditorApplication.getCellSize() : colors.size());
                if (!fastCalculation && (calculatedColors.size() > CrossStitchEditorApplication.getCellSize())) {
                    float progress = 20f;
                    publishProgress(context.getString(2131689611) + ": 20%");
                    int remaining = CrossStitchEditorApplication.getCellSize();
                    int colorsLimit = 0;
                    Set<Integer> colorCounts = new HashSet<>();
                    // Raises colorsLimit by the shortfall until the result has exactly
                    // getCellSize() colors, and remaining can go negative to lower the limit
                    // again. For example, with getCellSize() of 20, a limit of 20 that gives 12
                    // colors leaves 8, so the next limit is 28; if that gives 21, remaining is -1
                    // and the limit drops to 27. The loop also stops once a limit is tried a
                    // second time while remaining is 2 or less.
                    while (remaining != 0) {
                        colorsLimit += remaining;
                        calculatedColors = matcher.mapToPalette(colors, colorsLimit);
                        remaining = CrossStitchEditorApplication.getCellSize() - calculatedColors.size();
                        if (!colorCounts.add(colorsLimit) && (remaining <= 2)) {
                            break;
                        }

                        // Progress rises one percent per pass and stops at 45, the value the next
                        // stage starts from.
                        progress = Math.min(45f, progress + 1);
                        publishProgress(context.getString(2131689611) + ": " + (int) progress + "%");
                   }

                   Log.i("MakeDesignTask", "Precise color calculation, iterations: " + colorCounts.size());
                }

                paletteColors = new ArrayList<>(calculatedColors);
            }

            CrossStitchEditorApplication.runGarbageCollection();

            // The dithered bitmap replaces outputBitmap for the matching below.
            if (CrossStitchEditorApplication.getDitherKernel() != Dither.DitherKernel.None) {
                publishProgress(context.getString(2131689614) + ": 45%");
                Dither dither = new Dither(outputBitmap, paletteColors);
                outputBitmap = dither.dither(CrossStitchEditorApplication.getDitherKernel());
            }

            publishProgress(context.getString(2131689612) + ": 50%");

            // Keys are palette colors, and each stitch records its column i and row j. Pixels are
            // visited column by column, so each list is ordered by column, then by row.
            final Map<Integer, ArrayList<Stitch> > datamap  = new HashMap<>();
            final float range = 50f;
            float progress = range;
            // Progress climbs from 50 to 100 over the columns; for example, a width of 100 gives
            // steps of 0.5.
            final float step = range / CrossStitchEditorApplication.getDesignWidth();
            for (int i = 0; i < CrossStitchEditorApplication.getDesignWidth(); i++) {
                for (int j = 0; j < CrossStitchEditorApplication.getDesignHeight(); j++) {
                    int pixel = outputBitmap.getPixel(i, j);
                    // In the two-color case each pixel is thresholded instead of being matched
                    // against paletteColors.
                    Integer rgb = CrossStitchEditorApplication.getCellSize() == 2 ? ColorQuantizer.thresholdColor(pixel, 0.35f) : ColorQuantizer.nearestColor(pixel, paletteColors);
                    ArrayList<Stitch> localStitches = datamap.get(rgb);
                    if (localStitches == null) {
                        localStitches = new ArrayList<Stitch>();
                    }
                    localStitches.add(new Stitch(i, j));
                    datamap.put(rgb, localStitches);
                }

                progress = Math.min(100f, progress + step);
                publishProgress(context.getString(2131689612) + ": " + (int) progress + "%");
            }

            // Only the map is returned, so the bitmap's pixels are released before the task
            // returns.
            outputBitmap.recycle();
            CrossStitchEditorApplication.runGarbageCollection();

            return datamap;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Any exception in the pipeline ends up here and yields null, which onPostExecute reports
        // with a toast.
        return null;
    }

    @Override
    protected void onPostExecute(Map<Integer, ArrayList<Stitch>> datamap) {
        CrossStitchEditorApplication application = (CrossStitchEditorApplication) context.getApplicationContext();

        // An empty map is treated like a failure, so the listener is notified only when a design
        // was installed.
        if ((datamap == null) || datamap.keySet().isEmpty()) {
            CrossStitchEditorApplication.showToast(Gravity.CENTER, context.getString(2131689571));
        }
        else {
            ChartData design = new ChartData(datamap);
            application.setDesign(design);
            listener.onTaskFinished();
        }

        // Runs on both paths, so the progress dialog does not outlive the task.
        dismissProgress();
        CrossStitchEditorApplication.runGarbageCollection();
    }

    @Override
    protected void onProgressUpdate(String... update) {
        progressDialog.setMessage(update[0]);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the dialog is dismissed
     * here.
     */
    @Override
    protected void onCancelled() {
        dismissProgress();
        CrossStitchEditorApplication.runGarbageCollection();
    }

    @Override
    protected void onPreExecute() {
        CrossStitchEditorApplication.runGarbageCollection();
        if (context == null) {
            Log.e("mContext", "mContext is null!");
            return;
        }

       progressDialog = ProgressDialog.show(context, context.getString(2131689615),
               context.getString(2131689607), true, true);
       // Cancelling the dialog calls cancel(true), which sends the result to onCancelled instead
       // of onPostExecute.
       progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(DialogInterface dialog) {
               MakeDesignTask.this.cancel(true);
           }
       });
    }

}
