/*
 * Builds a small color palette from a bitmap with k-means over sampled pixel colors, and maps
 * colors to their nearest palette entry by a weighted RGB distance. extractPalette runs
 * samplePixels, then pickSeeds, then refine, which alternates assignToClusters and
 * updateCentroids. All of these read or rebuild the shared palette field, with seeds keeping one
 * member list per palette entry. The returned palette is that same field, so the next extraction
 * clears and refills it.
 */
package com.midania.crossstitcheditorpro;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ColorQuantizer {
	private Bitmap bitmap = null;
	private List<Integer> palette = null;

	public ColorQuantizer(Bitmap bitmap) {
		palette = new ArrayList<Integer>();
		this.bitmap = bitmap;
	}

	public static Integer thresholdColor(int pixel, float threshold) {
		float[] hsv = new float[3];
		Color.colorToHSV(pixel, hsv);
		// The HSV value runs from 0 to 1, so pixels brighter than threshold become white and all
		// others black.
		return hsv[2] > threshold ? Color.WHITE : Color.BLACK;
	}

	// Diez iteraciones de k-medias sobre los colores muestreados
	private void refine(List<Integer> items, List<List<Integer>> seeds) {
		// Each generation assigns items, replaces the palette with new centroids, then resets
		// seeds to one empty list per centroid so both sizes match for the next assignment.
		for (int generation = 0; generation < 10; generation++) {
			assignToClusters(items, seeds);
			palette.clear();
			updateCentroids(items, seeds);
			seeds.clear();
			for (int i = 0; i < palette.size(); i++) {
				seeds.add(new ArrayList<Integer>());
			}
		}
	}

	private static double colorDistance(int color1, int color2) {
		// Distancia RGB ponderada; el verde pesa el doble que el rojo y el azul
		int redMean = (Color.red(color1) + Color.red(color2)) / 2;
		int redDistance = Color.red(color1) - Color.red(color2);
		int greenDistance = Color.green(color1) - Color.green(color2);
		int blueDistance = Color.blue(color1) - Color.blue(color2);
		// Integer division makes both redMean terms 0 for channel values 0 to 255, so the weights
		// are 2, 4 and 2, and the largest distance is 255 times sqrt(8), about 721.
		return Math.sqrt((redMean / 256 + 2) * redDistance * redDistance
				+ greenDistance * 4 * greenDistance
				+ ((255 - redMean) / 256 + 2) * blueDistance * blueDistance);
	}
	
	public static Integer nearestColor(int pixel, List<Integer> palette) {
		if (palette.isEmpty()) return Color.WHITE;
		return palette.get(nearestIndex(pixel, palette));
	}

	public static int nearestIndex(int pixel, List<Integer> palette) {
		// Starting at 1000, above any possible distance, means the first entry is always accepted;
		// a match under 10 stops the scan even if a closer entry follows.
		double tolerance = 10.0, distance, shortest = 1000;
		int nearest = 0;
		for (int i = 0; i < palette.size(); i++) {
			distance = colorDistance(pixel, palette.get(i));
			if (distance < shortest) {
				nearest = i;
				shortest = distance;
			}
			if (distance < tolerance) break;
		}
		return nearest;
	}

	private List<List<Integer>> pickSeeds(List<Integer> colors, int colorCount) {
		palette.clear();
		List<List<Integer>> seeds = new ArrayList<List<Integer>>();
		if (!colors.isEmpty()) {
			Random generator = new Random();
			Integer color;
			// Seeds are drawn with replacement, so duplicates can occur; each seed list holds its
			// own color. With no colors, palette and seeds stay empty.
			for (int i = 0; i < colorCount; i++) {
				color = colors.get(generator.nextInt(colors.size()));
				palette.add(color);
				List<Integer> seed = new ArrayList<Integer>();
				seed.add(color);
				seeds.add(seed);
			}
		}
		return seeds;
	}

	private List<Integer> samplePixels(Bitmap bitmap, int colorCount) {
		List<Integer> input = new ArrayList<Integer>();
		int color;
		Random generator = new Random();
		// Above 9 million pixels, 9 million random samples with replacement replace the full scan,
		// bounding the list size.
		if (bitmap.getWidth() * bitmap.getHeight() > 9e6) { // 3000 x 3000
			for (int iteration = 0; iteration < 9e6; iteration++) {
				int i = generator.nextInt(bitmap.getWidth());
				int j = generator.nextInt(bitmap.getHeight());
				color = bitmap.getPixel(i, j);
				if (colorCount > 16) color = ColorQuantizer.jitterColor(color);
				input.add(color);
			}
		}
		else {
			for (int i = 0; i < bitmap.getWidth(); i++) {
				for (int j = 0; j < bitmap.getHeight(); j++) {
					color = bitmap.getPixel(i, j);
					if (colorCount > 16) color = ColorQuantizer.jitterColor(color);
					input.add(color);
				}
			}
		}
		return input;
	}
	
	private static int jitterColor(int colorOld) {
		Random generator = new Random();
		// dR is in -2..2; for example, dR = 2 on red 200 gives red +3 (3.46 truncated), blue +2
		// (2.83) and green +4, each clamped to 0..255.
		int dR = generator.nextInt(5) - 2;
		boolean strongRed = Color.red(colorOld) > 128;
		double relR = strongRed ? Math.sqrt(3) : Math.sqrt(2);
		double relB = strongRed ? Math.sqrt(2) : Math.sqrt(3);
		int red = DesignView.clampInt(Color.red(colorOld) + (int) (relR * dR), 0, 255);
		int blue = DesignView.clampInt(Color.blue(colorOld) + (int) (relB * dR), 0, 255);
		int green = DesignView.clampInt(Color.green(colorOld) + 2 * dR, 0, 255);
		return Color.rgb(red, green, blue);
	}

	public static Bitmap whiteOutTransparent(Bitmap bitmap) {
		// Changes the bitmap in place and returns the same instance.
		if (!bitmap.hasAlpha()) return bitmap;
		for (int i = 0; i < bitmap.getWidth(); i++) {
			for (int j = 0; j < bitmap.getHeight(); j++) {
				if (Color.alpha(bitmap.getPixel(i, j)) == 0) {
					bitmap.setPixel(i, j, Color.WHITE);
				}
			}
		}
		return bitmap;
	}

	private void updateCentroids(List<Integer> items, List<List<Integer>> seeds) {
		if (items.isEmpty()) return;
		Random generator = new Random();
		int color = 0;
		for (int i = 0; i < seeds.size(); i++) {
			int population = seeds.get(i).size();
			// Clusters under 5 members add no centroid, so the palette can shrink below the
			// requested count.
			if (population < 5) continue;
			if (population != 0) {
				long red = 0, green = 0, blue = 0;
				for (int j = 0; j < population; j++) {
					red += Color.red(seeds.get(i).get(j));
					green += Color.green(seeds.get(i).get(j));
					blue += Color.blue(seeds.get(i).get(j));
				}
				color = Color.rgb((int) (red / population), (int) (green / population), (int) (blue / population));
			}
			else color = items.get(generator.nextInt(items.size()));
			palette.add(color);
		}
	}

	private List<List<Integer>> assignToClusters(List<Integer> items, List<List<Integer>> seeds) {
		// An empty or mismatched seed list leaves clusters untouched, which stops progress once
		// the palette empties.
		if (palette.size() != seeds.size() || seeds.isEmpty()) return seeds;
		double tolerance = 500.0, distance, shortest;
		int color;
		for (int i = 0; i < items.size(); i++) {
			// Starting from 500 sends colors farther than 500 from every entry into cluster 0.
			shortest = tolerance;
			color = items.get(i);
			int nearest = 0;
			for (int j = 0; j < palette.size(); j++) {
				distance = colorDistance(color, palette.get(j));
				if (distance < shortest) {
					nearest = j;
					shortest = distance;
				}
			}
			List<Integer> seed = seeds.get(nearest);
			seed.add(color);
			seeds.set(nearest, seed);
		}
		return seeds;
	}

	public List<Integer> extractPalette(int colorCount) {
		if (bitmap == null) return null;
		List<Integer> items = samplePixels(bitmap, colorCount);
		List<List<Integer>> seeds = pickSeeds(items, colorCount);
		refine(items, seeds);
		return palette;
	}
	
	public Set<Integer> mapToPalette(List<Integer> design, int swatch) {
		Set<Integer> mapped = new HashSet<Integer>();
		// Maps each extracted color to its nearest design color; the set drops duplicates, so it
		// may hold fewer than swatch entries.
		for (Integer pixel : extractPalette(swatch)) {
			mapped.add(nearestColor(pixel, design));
		}
		return mapped;
	}
}
