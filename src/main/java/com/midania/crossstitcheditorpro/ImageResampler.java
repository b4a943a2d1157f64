/*
 * Resizes an RGB bitmap with a separable windowed-sinc filter, then sharpens the result. resample
 * splits the image into three float channels and filters rows with resampleRows. It then
 * transposes, so the same routine filters columns, transposes back and packs each channel into the
 * output. The sharpening strength comes from comparing brightnessSum edge totals for a
 * nearest-neighbour scaling and for the filtered result.
 */
package com.midania.crossstitcheditorpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

/**
 * Filtro de reescalado de imagen
 *
 */
public class ImageResampler {
	
	/**
	 * Reescala una imagen a un tamaño dado
	 * @param sourceImage Imagen de entrada
	 * @param destinationWidth Anchura de la salida
	 * @param destinationHeight Altura de la salida
	 * @return la imagen reescalada
	 */
	public static Bitmap resample(Bitmap sourceImage, int destinationWidth, int destinationHeight) {
	    int sourceHeight = sourceImage.getHeight();
	    int sourceWidth = sourceImage.getWidth();
	    
	    // Downscaling widens the kernel in proportion to the ratio, while upscaling keeps it at 4
	    // source samples.
	    double resampleFilterLengthX = filterLength(sourceWidth, destinationWidth);
	    double resampleFilterLengthY = filterLength(sourceHeight, destinationHeight);
	    Log.i("ImageResampler", "Filter length: " + resampleFilterLengthX + ", " + resampleFilterLengthY);
	    
	    Bitmap output = Bitmap.createBitmap(destinationWidth, destinationHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// Opaque black has zero color bits, so ORing each channel into its byte builds the pixel
		// and keeps alpha at 255.
		canvas.drawColor(Color.BLACK);
	    for (int channel = 0; channel < 3; channel++) {
	    	float[][] channelColor = new float[sourceHeight][sourceWidth];
	        for (int i = 0; i < sourceHeight; i++) {
	            for (int j = 0; j < sourceWidth; j++) {
	            	// Channel 0 reads bits 0-7 (blue), channel 1 green and channel 2 red.
	            	channelColor[i][j] = (sourceImage.getPixel(j, i) >>> (channel * 8)) & 0xFF;
	            }
	        }
	        
	        float[][] interpolated = resampleRows(channelColor, destinationWidth, resampleFilterLengthX);
	        
	        float[][] transposed = transpose(interpolated);
	        interpolated = resampleRows(transposed, destinationHeight, resampleFilterLengthY);
	        
	        transposed = transpose(interpolated);
	        for (int i = 0; i < destinationHeight; i++) {
	            for (int j = 0; j < destinationWidth; j++) {
	            	float value = ImageFilters.clampColor(transposed[i][j]);
	            	int processedPixel = output.getPixel(j, i) | (Math.round(value) << channel * 8);
					output.setPixel(j, i, processedPixel);
	            }
	        }
	    }
	    
	    int originalSum = brightnessSum(Bitmap.createScaledBitmap(sourceImage, destinationWidth, destinationHeight, false));
	    int processedSum = brightnessSum(output);
	    // When filtering has softened edges relative to the plain scaling, this ratio exceeds 1
	    // and the sharpen amount grows.
	    float sharpnessCorrection = (float) originalSum / processedSum;
	    Log.i("ImageResampler", "Sharpness loss: " + sharpnessCorrection);
	    // Sharpening is skipped when the filtered image has no edge total, where the ratio would
	    // be infinite or NaN.
	    if (processedSum > 0) output = ImageFilters.sharpen(output, 0.1f * sharpnessCorrection);
	    return output;
	}
	
	private static double filterLength(int sourceVector, int targetVector) {
		// For example, 1000 to 250 gives 16 source samples and 250 to 1000 gives 4.
		return (targetVector <= sourceVector) ? (double) sourceVector * 4.0 / targetVector : 4.0;
	}
	
	private static Bitmap toGrayscale(Bitmap input) {
		Bitmap grayscale = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grayscale);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(input, 0, 0, paint);
		return grayscale;
	}
	
	private static double lanczosWeight(double x, double distance) {
		double sinc = (x != 0) ? Math.sin(Math.PI * x) / (Math.PI * x) : 1.0;
		// Sinc times a Hann window that is zero when distance, the relative position in the kernel
		// span, lies outside 0..1.
		double window = (0 <= distance && distance <= 1) ? 0.5 * (1 - Math.cos(2 * Math.PI * distance)) : 0;
		return sinc * window;
	}
	
	private static float[][] resampleRows(float[][] input, int targetVector, double filterLength) {
		int sourceVector = input[0].length;
		int normalVector = input.length;
		// When downscaling, a cutoff below 1 stretches the sinc across the wider kernel so it acts
		// as a low-pass filter.
		double cutoff = Math.min((double) targetVector / sourceVector, 1);
		float[][] output = new float[normalVector][targetVector];
	    for (int i = 0; i < normalVector; i++) {
	        for (int j = 0; j < targetVector; j++) {
	            // For 1000 to 250 with length 16, j = 0 gives center 2, m_0 -6 and h -6, so m runs
	            // from -6 to 10.
	            double center = (j + 0.5) * sourceVector / targetVector; 
	            double m_0 = center - filterLength / 2;
	            int h = (int) Math.ceil(m_0 - 0.5);
	            double divisor = 0;
	            double sum = 0;
	            for (int m = h; m <= h + filterLength; m++) {
	                double weight = lanczosWeight((m + 0.5 - center) * cutoff, 
	                		(m + 0.5 - m_0) / filterLength);
	                // Indices outside the row are clamped to the edge sample, which repeats border
	                // values.
	                sum += input[i][Math.min(Math.max(m, 0), sourceVector - 1)] * weight;
	                divisor += weight;
	            }
	            // Dividing by the weight total normalises the kernel so flat areas keep their
	            // level.
	            output[i][j] = (float) (sum / divisor);
	        }
	    }
	    return output;
	}
	
	private static int brightnessSum(Bitmap bitmap) {
	    int height = bitmap.getHeight();
	    int width = bitmap.getWidth();
	    bitmap = toGrayscale(bitmap);
	    // Summing the low byte of each edge-map pixel gives a total edge strength.
	    bitmap = ImageFilters.detectEdges(bitmap);
	    int sharpness = 0;
	    for (int i = 0; i < height; i++) {
	        for (int j = 0; j < width; j++) {
	        	int pixel = bitmap.getPixel(j, i);
	        	sharpness += pixel & 0xff;
	        }
	    }
	    return sharpness;
	}
	
	// Intercambia filas por columnas
	private static float[][] transpose(float[][] input) {
		// Assumes at least one row; a rows by cols array becomes cols by rows.
		int columns = input[0].length;
		int rows = input.length;
		float[][] output = new float[columns][rows];
		for (int i = 0; i < output.length; i++) {
			for (int j = 0; j < output[i].length; j++) {
				output[i][j] = input[j][i];
			}
		}
		return output;
	}
}
