/*
 * Lets the user pick the grid size, colour count, palette, dithering and image adjustments for a
 * new design, and previews the seed image named by the "image_uri" argument. onCreateView loads a
 * downsampled copy of that image, restores the last choices from the app preferences and wires
 * listeners that share the fields sourceBitmap, transform, previewScale, cropRect and keepAspect.
 * Rotate, flip, slider and crop changes all re-render the preview from sourceBitmap, and with the
 * aspect lock on each one recomputes the height field from the width. Confirm stores the sizes in
 * global app state and starts a MakeDesignTask, whose completion is reported to the host activity
 * as a URI. onPause writes the fields back to the preferences.
 */
package com.midania.crossstitcheditorpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image source and size selection.
 */
public class ImageSizeFragment extends android.support.v4.app.Fragment implements View.OnClickListener, MakeDesignTask.OnTaskFinishedListener
{
    /**
     * Default width.
     */
    private int defaultWidth = 0;

    /**
     * Default height.
     */
    private int defaultHeight = 0;

    /**
     * Image that will be fit into the grid.
     */
    private Bitmap sourceBitmap = null;

    /**
     * Adjustment factor applied to the source image, set by the slider.
     */
    private float previewScale = 1.0f;

    /**
     * Optional image adjustments.
     */
    private Matrix transform = null;

    /**
     * Keep seed aspect ratio while resizing.
     */
    private boolean keepAspect = true;

    /**
     * Crop bounds.
     */
    private Rect cropRect = new Rect();

    /**
     * Receives the confirm button result.
     */
    private UriCallback listener = null;

    /**
     * Compute correct sample size for bitmap decoding.
     *
     * @param ratio the ratio between the source and resultant images.
     *
     * @return a power of two, at least 1
     */
    private static int computeSampleSize(final double ratio)
    {
        // floor() then highestOneBit rounds the ratio down to a power of two, e.g. 5.7 -> 5 -> 4.
        // A ratio below 1 gives 0, which is replaced by 1 so the image is not downsampled.
        int sampleSize = Integer.highestOneBit((int) Math.floor(ratio));
        return (sampleSize == 0) ? 1 : sampleSize;
    }

    /**
     * Rotate the image by the specified angle.
     *
     * @param angle angle in degrees
     */
    private void rotateImage(float angle)
    {
        if (sourceBitmap == null)
            return;

        // postRotate appends to the existing matrix, so rotations and flips accumulate, e.g. two
        // 90 degree clicks give 180 degrees in total.
        transform.postRotate(angle);

        final ImageViewSelectable preview = getView().findViewById(R.id.imagePreview);
        renderPreview(preview);
        // The selection rectangle was drawn against the previous orientation, so it is cleared
        // once the rotated image is shown.
        preview.resetSelection();

        if (keepAspect)
        {
            EditText widthView = getView().findViewById(R.id.width);
            try
            {
                // With a crop, the crop's pixel width is the basis for the aspect calculation.
                // Without one, the typed width is used, and an empty field throws and is ignored
                // below.
                int width = cropRect.isEmpty() ? Integer.parseInt(String.valueOf(widthView.getText())) : cropRect.width();
                updateOtherDimension(width);
            }
            catch (NumberFormatException ex)
            {
            }
        }
    }

    /**
     * Scale the image with each dimension multiplied by the corresponding parameter.
     *
     * @param sx scale factor in x dimension
     * @param sy scale factor in y dimension
     */
    private void scaleImage(float sx, float sy)
    {
        if (sourceBitmap == null)
            return;

        transform.postScale(sx, sy);

        final ImageViewSelectable preview = getView().findViewById(R.id.imagePreview);
        renderPreview(preview);
    }

    /**
     * Set up the fragment.
     *
     * @param sectionNumber section number of this fragment
     * @param imageUri seed image uri
     */
    public static ImageSizeFragment newInstance(int sectionNumber, Uri imageUri)
    {
        ImageSizeFragment fragment = new ImageSizeFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("image_uri", imageUri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Update the label showing physical dimensions.
     *
     * @param editText field holding the dimension value
     * @param label label to be updated
     */
    private void updateUnitLabel(final EditText editText, final TextView label)
    {
        try
        {
            Unit unit = Unit.getDefault();
            // An empty or non-numeric field throws here, and the catch clears the label.
            final int length = Integer.parseInt(editText.getText().toString());

            // The label shows the value from calcCellCount for this length, the stored fabric
            // count and the default unit, followed by the unit's label.
            label.setText(CrossStitchEditorApplication.calcCellCount(length, CrossStitchEditorApplication.getFabricCount(), unit) + " " + unit.label);
        }
        catch (NumberFormatException ex)
        {
            label.setText("");
        }
    }

    /**
     * Seed dimension changed, adjust the other one to match
     * the image aspect ratio.
     *
     * @param width new value
     */
    private void updateOtherDimension(int width)
    {
        // The view is null before onCreateView returns and after the view is destroyed, so
        // watchers firing then do nothing.
        if (getView() == null)
            return;

        final ImageView preview = getView().findViewById(R.id.imagePreview);
        final EditText heightView = getView().findViewById(R.id.height);
        if (preview != null && heightView != null)
        {
            float newPhysicalHeight;
            Drawable sourceDrawable = preview.getDrawable();

            if (sourceDrawable != null)
            {
                // Without a crop, the height follows the shown image's proportions, e.g. width 100
                // on a 400x300 drawable gives 100 / 400 * 300 = 75.
                if (cropRect.isEmpty())
                {
                    final float widthRatio = (float)width / sourceDrawable.getBounds().width();
                    newPhysicalHeight = widthRatio * sourceDrawable.getBounds().height();
                }
                else
                {
                    // Here width is the crop width and the field holds the grid width. With a
                    // 200x100 crop and a field of 50, the ratio is 200 / 50 = 4 and the height is
                    // 100 / 4 = 25. An empty field throws NumberFormatException to the caller.
                    final EditText widthView = getView().findViewById(R.id.width);
                    final float widthRatio = (float)width  / Integer.parseInt(widthView.getText().toString());
                    newPhysicalHeight = cropRect.height() / widthRatio;
                }
            }
            else
            {
                // With no image, the height keeps the ratio of the stored default sizes.
                final float widthRatio = (float)width / defaultWidth;
                newPhysicalHeight =  defaultHeight * widthRatio;
            }

            // The height is rounded to whole cells, and this setText fires the height field's
            // watchers.
            heightView.setText(String.valueOf(Math.round(newPhysicalHeight)));
        }
    }

    /**
     * Render the image to the preview view.
     *
     * @param preview instance to be updated
     */
    private void renderPreview(final ImageViewSelectable preview)
    {
        // The slider factor is applied to the untouched source first, then the accumulated rotate
        // and flip matrix. Each render therefore starts from sourceBitmap, and adjustments are not
        // compounded.
        Bitmap adjusted = ImageFilters.adjustSaturation(sourceBitmap, previewScale);
        // The last argument turns on bilinear filtering when the matrix is applied.
        adjusted = Bitmap.createBitmap(adjusted, 0, 0, adjusted.getWidth(), adjusted.getHeight(), transform, true);

        preview.setImageBitmap(adjusted);
    }

    /**
     * Enable or disable the confirm button, depending on whether the fields
     * have valid values.
     */
    private void updateConfirmButton()
    {
        try
        {
            final EditText heightView = getView().findViewById(R.id.height);
            final EditText widthView = getView().findViewById(R.id.width);
            Button confirmButton = getView().findViewById(R.id.confirm_size_button);
            // If either field is empty the parse throws, the catch swallows it, and the button
            // keeps its previous enabled state.
            final int width = Integer.parseInt(widthView.getText().toString());
            final int height = Integer.parseInt(heightView.getText().toString());

            boolean valid = CrossStitchEditorApplication.isValidGridSize(width, height);
            if ( !valid )
            {
                // This runs on every keystroke through ValidationWatcher, so each invalid
                // intermediate value shows the toast again.
                CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.invalid_grid_size));
            }
            confirmButton.setEnabled(valid);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Read the specified image, and load it into memory, sampled at a resolution
     * high enough for lossless cropping and
     * tuned to a reasonable size based on seed image size.
     *
     * @param imageUri seed image uri
     *
     * @return Bitmap
     */
    public final Bitmap loadSampledBitmap(final Uri imageUri) throws IOException
    {
        // The first pass sets only inJustDecodeBounds, so it reads the dimensions without
        // allocating pixels.
        InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        boundsOptions.inDither = true;
        boundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(imageStream, null, boundsOptions);
        imageStream.close();

        // BitmapFactory reports -1 dimensions when the stream could not be decoded, and the caller
        // then receives null.
        if (boundsOptions.outWidth == -1 || boundsOptions.outHeight == -1)
            return null;

        final int originalSize = boundsOptions.outHeight > boundsOptions.outWidth ? boundsOptions.outHeight : boundsOptions.outWidth;

        // Both operands are ints, so the division truncates: a 2000 pixel long side gives 3,
        // computeSampleSize turns that into 2, and the decoded side is about 1000.
        double ratio = (originalSize > 600) ? (originalSize / 600) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = computeSampleSize(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The first stream was consumed by the bounds pass, so the image is reopened for the real
        // decode.
        imageStream = getActivity().getContentResolver().openInputStream(imageUri);
        Bitmap result = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
        imageStream.close();

        return result;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Only an Activity host can supply the title update and the callback, so other contexts
        // skip both.
        if (!(context instanceof Activity))
            return;

        final Activity activity = (Activity) context;

        ((MainActivity) activity).updateTitle(getArguments().getInt("section_number"));

        try
        {
            // The host must implement UriCallback. Otherwise the cast fails and is rethrown with
            // an explanatory message.
            listener = (UriCallback) activity;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onTaskFinished()
    {
        // The host receives a URI of the form "button_pressed:<confirm button id>".
        Uri result = Uri.parse("button_pressed" + ":" + R.id.confirm_size_button);

        // The listener is cleared in onDetach, so a task that finishes after that sends nothing.
        if (null != listener)
            listener.onUriSelected(result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View startView = inflater.inflate(R.layout.design_size_layout, container, false);

        Context context = getActivity().getApplicationContext();
        CrossStitchEditorApplication app = (CrossStitchEditorApplication)context;
        final SharedPreferences prefs = app.getAppPreferences();

        // A new identity matrix is created each time the view is created, so rotations and flips
        // are not kept when the view is rebuilt.
        transform = new Matrix();

        defaultHeight = prefs.getInt("height", 100);
        defaultWidth = prefs.getInt("width", 100);
        keepAspect = prefs.getBoolean("aspect", true);

        // Clamp the stored sizes to the largest allowed grid size.
        defaultHeight = Math.min(defaultHeight, 9999);
        defaultWidth = Math.min(defaultWidth, 9999);

        final Button confirmButton = startView.findViewById(R.id.confirm_size_button);
        confirmButton.setOnClickListener(this);

        final EditText widthView = startView.findViewById(R.id.width);
        // Width and height input is limited to 1 to 9999 by IntRangeFilter.
        widthView.setFilters(new InputFilter[] { new IntRangeFilter(1, 9999) });
        widthView.addTextChangedListener(new ValidationWatcher());

        final EditText heightView = startView.findViewById(R.id.height);
        heightView.setFilters(new InputFilter[] { new IntRangeFilter(1, 9999) });
        heightView.addTextChangedListener(new ValidationWatcher());

        final EditText cellSizeView = startView.findViewById(R.id.colors);
        cellSizeView.setEnabled(true);
        cellSizeView.setFilters(new InputFilter[] { new IntRangeFilter(1, 256) });
        // The stored colour count is capped at 256 to match the field's filter.
        cellSizeView.setText(String.valueOf(Math.min(prefs.getInt("colorCount", 50), 256)));

        final CheckedTextView ditherView = startView.findViewById(R.id.use_dithering);
        ditherView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A CheckedTextView does not change its checked state on click by itself, so the
                // listener toggles it.
                final CheckedTextView tv = (CheckedTextView) view;
                tv.toggle();
            }
        });
        ditherView.setChecked(prefs.getBoolean("useDithering", false));

        SeekBar contrastSlider = startView.findViewById(R.id.brightnessSeekBar);
        // The slider starts at the centre, where previewScale stays 1.0.
        float midpoint = 0.5f * contrastSlider.getMax();
        contrastSlider.setProgress((int)midpoint);
        contrastSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (sourceBitmap == null)
                    return;

                if (fromUser && progress >= 0 && progress <= seekBar.getMax())
                {
                    float deltaFromMidpoint = (float)progress - midpoint;
                    // Steps below the centre are ten times finer than steps above it. With a max
                    // of 100 the midpoint is 50, so progress 40 gives 1 + 0.05 * -10 = 0.5 and
                    // progress 60 gives 1 + 0.5 * 10 = 6.0.
                    float scale = (progress <= midpoint) ? 0.05f : 0.5f;
                    previewScale = 1.0f + (scale * deltaFromMidpoint);

                    final ImageViewSelectable preview = getView().findViewById(R.id.imagePreview);
                    renderPreview(preview);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        Spinner colorsSpinner = startView.findViewById(R.id.palettes_spinner);
        colorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // The palette is stored on each selection, and again in onPause.
                prefs.edit().putInt("colorPalette", position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });
        // Restoring the saved position can fire onItemSelected, which commits the same value
        // again.
        colorsSpinner.setSelection(prefs.getInt("colorPalette", 0));

        final ImageViewSelectable preview = startView.findViewById(R.id.imagePreview);

        preview.setOnUpCallback(new ImageViewSelectable.SelectionListener()
        {
            @Override
            public void onSelected(Rect crop)
            {
                // The crop rectangle is in preview view coordinates. The confirm handler
                // normalizes it against the image bounds.
                cropRect = crop;

                final EditText widthView = getView().findViewById(R.id.width);
                if (widthView == null || preview.getDrawable() == null)
                    return;

                if (keepAspect)
                {
                    try
                    {
                        int width = cropRect.isEmpty() ? Integer.parseInt(String.valueOf(widthView.getText())) : cropRect.width();
                        updateOtherDimension(width);
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }
            }
        });

        final CheckedTextView ar = startView.findViewById(R.id.lockAspectRatio);

        ar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // isChecked still holds the old state here, so negating it gives the new lock
                // state.
                keepAspect = !ar.isChecked();

                ar.setChecked(keepAspect);
                heightView.setEnabled(!keepAspect);

                // While locked, the height is computed and written by code, so its range filter is
                // removed and the computed value is written unchanged. Unlocking restores the 1 to
                // 9999 filter for typed input.
                heightView.setFilters(keepAspect ? new InputFilter[0] : new InputFilter[] { (new IntRangeFilter(1, 9999)) });

                if (keepAspect && preview.getDrawable() != null)
                {
                    try
                    {
                        int width = cropRect.isEmpty() ? Integer.parseInt(String.valueOf(widthView.getText())) : cropRect.width();
                        updateOtherDimension(width);
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }

                updateConfirmButton();
            }
        });

        ar.setEnabled(true);
        ar.setChecked(keepAspect);
        heightView.setEnabled(!keepAspect);

        Button rotateCW90 = startView.findViewById(R.id.rotateCW90);
        rotateCW90.setOnClickListener(this);

        Button rotateCCW90 = startView.findViewById(R.id.rotateCCW90);
        rotateCCW90.setOnClickListener(this);

        Button flipX = startView.findViewById(R.id.flipX);
        flipX.setOnClickListener(this);

        Button flipY = startView.findViewById(R.id.flipY);
        flipY.setOnClickListener(this);

        Bundle args = getArguments();
        if (args != null)
        {
            String str = args.getString("image_uri");
            final Uri imageUri = Uri.parse(str);
            // With an empty URI there is no image to follow, so the colour field, aspect lock and
            // dithering are disabled and the height becomes freely editable.
            if (preview == null || imageUri.compareTo(Uri.EMPTY) == 0)
            {
                cellSizeView.setEnabled(false);

                // keepAspect is forced off so that the code at the end fills the height from the
                // stored default.
                keepAspect = false;
                ar.setChecked(false);
                ar.setEnabled(false);

                ditherView.setEnabled(false);
                ditherView.setChecked(false);

                heightView.setEnabled(true);

                startView.findViewById(R.id.metadata_hint).setVisibility(View.INVISIBLE);
            }
            else
            {
                try
                {
                    // A load that fails, including a null bitmap from undecodable data, ends in
                    // the catch below with a toast, and sourceBitmap stays null.
                    Bitmap loaded = loadSampledBitmap(imageUri);
                    sourceBitmap = ImageFilters.autoLevels(loaded);

                    preview.setImageBitmap(sourceBitmap);
                    ditherView.setEnabled(true);

                    if (keepAspect)
                    {
                        heightView.setFilters(new InputFilter[0]);
                        // The initial height scales the image to the default width, e.g. default
                        // 100 on a 600x400 bitmap gives 67.
                        float p = (float)defaultWidth / sourceBitmap.getWidth();
                        heightView.setText(String.valueOf(Math.round(p * sourceBitmap.getHeight())));
                    }
                }
                catch (Exception ex)
                {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.image_load_fail));
                }
            }
        }

        final TextView widthLabel =  startView.findViewById(R.id.width_units_label);
        // These unit-label watchers are attached after the image is loaded and before the default
        // width is written, so the setText below already updates the labels and the locked height.
        widthView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable editable)
            {
                updateUnitLabel(widthView, widthLabel);

                if (keepAspect && preview.getDrawable() != null)
                {
                    try
                    {
                        // The editable holds the new width, but with a crop the crop width is
                        // passed instead, and updateOtherDimension divides it by this field's
                        // value.
                        int width = cropRect.isEmpty() ? Integer.parseInt(String.valueOf(editable)) : cropRect.width();
                        updateOtherDimension(width);
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }
            }
        });

        final TextView heightLabel =  startView.findViewById(R.id.height_units_label);
        heightView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable editable)
            {
                updateUnitLabel(heightView, heightLabel);
            }
        });

        // Writing the width runs ValidationWatcher, the unit label update and, if locked, the
        // height computation.
        widthView.setText(String.valueOf(defaultWidth));

        // With the lock on, the height came from the image or from the width watcher. Only an
        // unlocked height takes the stored default.
        if (!keepAspect)
            heightView.setText(String.valueOf(defaultHeight));

        updateConfirmButton();

        return startView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the callback here stops onTaskFinished from notifying an activity this fragment
        // has left.
        listener = null;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.confirm_size_button :
            {
                CrossStitchEditorApplication app = (CrossStitchEditorApplication)getActivity().getApplication();

                try
                {
                    EditText widthView = getView().findViewById(R.id.width);
                    EditText heightView = getView().findViewById(R.id.height);
                    EditText colorsView = getView().findViewById(R.id.colors);
                    CheckedTextView dither = getView().findViewById(R.id.use_dithering);

                    // Set global app state.
                    CrossStitchEditorApplication.setDesignHeight(Integer.parseInt(String.valueOf(heightView.getText())));
                    // Global state is written before the zero check, so a rejected value stays
                    // stored in the app.
                    CrossStitchEditorApplication.setDesignWidth(Integer.parseInt(String.valueOf(widthView.getText())));
                    CrossStitchEditorApplication.setCellSize(Integer.parseInt(String.valueOf(colorsView.getText())));
                    CrossStitchEditorApplication.setDitherKernel(dither.isChecked() ? Dither.DitherKernel.JarvisJudiceNinke : Dither.DitherKernel.None);

                    // A zero size is sent through the same NumberFormatException path as an
                    // unparsable field, so both show the invalid-size toast.
                    if (CrossStitchEditorApplication.getDesignWidth() == 0 || CrossStitchEditorApplication.getDesignHeight() == 0)
                        throw new NumberFormatException();

                    app.resetDesignName();

                    // Extract normalized float crop parameters from ImageView state.
                    ImageView image = getView().findViewById(R.id.imagePreview);
                    Rect bounds = ImageViewSelectable.getImageBounds(image);
                    // The crop is expressed as fractions of the displayed image. With bounds left
                    // 10 and width 200, a crop from 60 to 160 gives x1 = 0.25 and a right edge of
                    // 0.75.
                    float x1 = (float)(cropRect.left - bounds.left) / (float)bounds.width();
                    float y1 = (float)(cropRect.top - bounds.top) / (float)bounds.height();
                    float x2 = (float)cropRect.width() / (float)bounds.width();
                    float y2 = (float)cropRect.height() / (float)bounds.height();
                    RectF crop = new RectF(x1, y1, x1 + x2, y1 + y2);

                    // Process on a background thread to keep the UI responsive.
                    MakeDesignTask task = new MakeDesignTask(this, transform, previewScale, crop);
                    // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks
                    // rather than waiting in the default serial queue. onTaskFinished is called
                    // back when it completes.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (NumberFormatException numberFormatException)
                {
                    // This toast covers unparsable fields and zero sizes from the check above.
                    Toast invalidSize = Toast.makeText(getContext(), R.string.invalid_size, Toast.LENGTH_SHORT);
                    invalidSize.show();
                }
                break;
            }
            case R.id.rotateCW90:
            {
                rotateImage(90.0f);
                break;
            }
            case R.id.rotateCCW90:
            {
                rotateImage(-90.0f);
                break;
            }
            case R.id.flipX:
            {
                // A scale of -1 on x mirrors the image left to right, and flipY mirrors it top to
                // bottom. Both compose with earlier rotations in transform.
                scaleImage(-1.0f, 1.0f);
                break;
            }
            case R.id.flipY:
            {
                scaleImage(1.0f, -1.0f);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Context context = getActivity().getApplicationContext();
        SharedPreferences prefs = ((CrossStitchEditorApplication)context).getAppPreferences();

        View view = getView();

        try
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The soft keyboard is hidden before leaving. Any failure, such as a null view, is
            // ignored.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception ex)
        {
        }

        Spinner colorsSpinner = view.findViewById(R.id.palettes_spinner);
        // The palette is saved even if the size fields below fail to parse.
        prefs.edit().putInt("colorPalette", colorsSpinner.getSelectedItemPosition()).commit();

        // Each value is committed separately, so a parse failure on the width skips the height and
        // colour count but keeps what was already written.
        try
        {
            EditText widthView = view.findViewById(R.id.width);
            prefs.edit().putInt("width", Integer.parseInt(widthView.getText().toString())).commit();
            EditText heightView = view.findViewById(R.id.height);
            prefs.edit().putInt("height", Integer.parseInt(heightView.getText().toString())).commit();
            EditText colorsView = view.findViewById(R.id.colors);
            prefs.edit().putInt("colorCount", Integer.parseInt(colorsView.getText().toString())).commit();
        }
        catch (NumberFormatException ex)
        {
        }

        ImageView imageView = view.findViewById(R.id.imagePreview);
        // Aspect and dithering are saved only when an image is shown, because without one both are
        // forced off and disabled.
        if (imageView.getDrawable() != null)
        {
            CheckedTextView aspectView = view.findViewById(R.id.lockAspectRatio);
            prefs.edit().putBoolean("aspect", aspectView.isChecked()).commit();

            CheckedTextView ditheringView = view.findViewById(R.id.use_dithering);
            prefs.edit().putBoolean("useDithering", ditheringView.isChecked()).commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Unit.getDefault() is read on each call, so redoing the labels here reflects the unit
        // currently in effect.
        EditText heightView = getView().findViewById(R.id.height);
        TextView label = getView().findViewById(R.id.height_units_label);
        updateUnitLabel(heightView, label);

        EditText widthView = getView().findViewById(R.id.width);
        label = getView().findViewById(R.id.width_units_label);
        updateUnitLabel(widthView, label);

        updateConfirmButton();
    }

    /**
     * Revalidates the grid size on every text change. It is attached to both the width and the
     * height fields.
     */
    class ValidationWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
            updateConfirmButton();
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
        }
    }
}
