package com.brimevel.tools;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{

	private static final String TAG = "BitmapUtils";

	/**
	 * Crée et retourne un objet Bitmap à partir d'une ressource
	 * 
	 * @param res
	 *            ressource de la bitmap
	 * @param width
	 *            largeur du bitmap
	 * @param height
	 *            hauteur du bitmap
	 * @return objet bitmap résultat
	 */
	public static Bitmap createBitmapFromResource(Resources res, int resId, int width, int height)
	{
		return createBitmap(res, resId, null, null, null, null, width, height);
	}

	/**
	 * Crée et retourne un objet Bitmap à partir d'un fichier
	 * 
	 * @param pathName
	 *            path du fichier de la bitmap
	 * @param width
	 *            largeur du bitmap
	 * @param height
	 *            hauteur du bitmap
	 * @return objet bitmap résultat
	 */
	public static Bitmap createBitmapFromFile(String pathName, int width, int height)
	{
		return createBitmap(null, 0, pathName, null, null, null, width, height);
	}

	/**
	 * Crée et retourne un objet Bitmap à partir d'un tableau de byte
	 * 
	 * @param tabByte
	 *            tableau de byte contenant les données de l'image
	 * @param width
	 *            largeur du bitmap
	 * @param height
	 *            hauteur du bitmap
	 * @return objet bitmap résultat
	 */
	public static Bitmap createBitmapFromByteArray(byte[] tabByte, int width, int height)
	{
		return createBitmap(null, 0, null, tabByte, null, null, width, height);
	}

	/**
	 * Permet le calcul du samplesize à partir des données de la bitmap
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return the sample size
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		Log.i(TAG, "calculateInSampleSize");
		// Raw height and width of image
		if (options == null)
		{
			// -1 is never produced by the callers here, since they always pass options.
			return -1;
		}

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ((height > reqHeight || width > reqWidth) && (reqWidth != 0 || reqHeight != 0))
		{

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = (int) ((float) height / (float) reqHeight);
			// Truncating division: a 1000x800 image requested at 300x300 gives ratios 3 and 2, so
			// the sample size is 2 and yields a 500x400 decode, at least as large as requested.
			final int widthRatio = (int) ((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio > widthRatio ? widthRatio : heightRatio;
		}

		return inSampleSize;
	}

	/**
	 * Méthode générique fournissant une bitmap selon le type de données choisies
	 * 
	 * @param res
	 *            : facultatif
	 * @param resId
	 *            : facultatif
	 * @param pathName
	 *            : facultatif
	 * @param byteArray
	 *            : facultatif
	 * @param assetsName
	 *            : facultatif
	 * @param v
	 *            : facultatif
	 * @param width
	 * @param height
	 * @return the decoded bitmap
	 */
	private static Bitmap createBitmap(Resources res, int resId, String pathName, byte[] byteArray, String assetsName, View v, int width, int height)
	{
		Log.i(TAG, "decodeBitmap");

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// First we parse header (inJustDecodeBounds=true) to compute
		// sampleSize
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set this returns no bitmap and only fills outWidth and
		// outHeight.
		createBitmapWithType(res, resId, pathName, byteArray, assetsName, v, options);

		// Calculate inSampleSize
		int sampleSize = calculateInSampleSize(options, width, height);
		Log.d(TAG, "decodeBitmap " + sampleSize);

		useOptimizedOptionParams(options, sampleSize);

		// Decode bitmap with inSampleSize set
		return createBitmapWithType(res, resId, pathName, byteArray, assetsName, v, options);
	}

	/**
	 * The source is chosen by the first non-null of res, pathName, byteArray, then assetsName with
	 * v; when none applies, null is returned.
	 */
	private static Bitmap createBitmapWithType(Resources res, int resId, String pathName, byte[] byteArray, String assetsName, View v, BitmapFactory.Options options)
	{
		Bitmap bitmap = null;
		try
		{
			if (res != null)
			{
				bitmap = BitmapFactory.decodeResource(res, resId, options);
			}
			else if (pathName != null)
			{
				bitmap = BitmapFactory.decodeFile(pathName, options);
			}
			else if (byteArray != null)
			{
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
			}
			else if (assetsName != null && v != null)
			{
				// The asset stream is opened on each of the two decode passes and closed after
				// each. The view's context must be an Activity.
				InputStream is = ((Activity) v.getContext()).getAssets().open(assetsName);
				bitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Return a bitmap resized to the given dimensions
	 * 
	 * @param bm
	 * @param newWidth
	 * @param newHeight
	 * @return the resized bitmap
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		Bitmap dstBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888); // This
																					// is
																					// the
																					// final
																					// bitmap
		float ratioX = newWidth / (float) width;
		float ratioY = newHeight / (float) height; // Calculate the new size of
													// the bitmap independently
		Matrix matrix = new Matrix();
		matrix.setScale(ratioX, ratioY, 0f, 0f); // Create a matrix for the
													// scaling and add the
													// scaling data
		Canvas canvas = new Canvas(dstBmp); // Create a canvas
		canvas.setMatrix(matrix); // Set the matrix. Now whatever you draw will
									// be resized in orig bitmap
		canvas.drawBitmap(bm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		return dstBmp;
	}

	/**
	 * Main entry for the loading of an image into a view
	 * 
	 * @param id
	 * @param v
	 */
	public static Bitmap loadToViewFromResource(Resources res, int id, View v)
	{
		return loadToView(res, id, null, null, v);
	}

	/**
	 * Main entry for the loading of an image into a view
	 * 
	 * @param path
	 */
	public static Bitmap loadToViewFromFile(String path, View v)
	{
		return loadToView(null, 0, path, null, v);
	}

	/**
	 * Main entry for the loading of an image into a view
	 * 
	 * @param assetsPath
	 */
	public static Bitmap loadToViewFromAssets(String assetsPath, View v)
	{
		return loadToView(null, 0, null, assetsPath, v);
	}

	private static Bitmap loadToView(Resources res, int id, String path, String assetsPath, View v)
	{
		Log.i(TAG, "loadToViewFromFile");
		Bitmap bitmap = null;

		if (v != null)
		{
			if (path != null)
			{
				Log.d(TAG, "file Path : " + path);
				File f = new File(path);
				if (!f.exists())
				{
					Log.e(TAG, "File don't exist");
					return null;
				}
			}
			else if (assetsPath != null)
			{
				try
				{
					System.out.println("------------------ 3) ImageLoader : " + assetsPath);
					((Activity) v.getContext()).getAssets().open(assetsPath).close();
				}
				catch (Exception e)
				{
					Log.e(TAG, "asset File don't exist");
					return null;
				}
			}
			else if (id == 0)
			{
				Log.i(TAG, "ressource don't exist");
				return null;
			}

			// Sizes stay 0 when the view has no layout params, and WRAP_CONTENT (-2) is passed
			// through as-is; calculateInSampleSize then keeps the full size (sample size 1 or less).
			int width = 0;
			int height = 0;

			if (v.getLayoutParams() != null)
			{

				height = v.getLayoutParams().height;
				width = v.getLayoutParams().width;
				Log.e(TAG, "test[reqWidth:" + width + ",reqHeight:" + height + "]");

				// MATCH_PARENT on either side replaces both sides with the full screen size in
				// pixels.
				if (height == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.MATCH_PARENT)
				{
					Log.e(TAG, "unknown view size, use screen size");
					DisplayMetrics metrics = new DisplayMetrics();
					((Activity) v.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
					width = metrics.widthPixels;
					height = metrics.heightPixels;
				}

			}


			bitmap = createBitmap(res, id, path, null, assetsPath, v, width, height);

			if (bitmap != null)
			{
				Log.i(TAG, "after[width:" + bitmap.getWidth() + ",height:" + bitmap.getHeight() + "]");
			}
			else
			{
				Log.i(TAG, "load image failed");
			}

		}

		return bitmap;
	}

	/**
	 * 
	 * @param source
	 * @param pixels
	 * @return a bitmap with rounded corner
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap source, int pixels)
	{
		if (source != null)
		{
			Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = pixels;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(source, rect, rect, paint);

			return output;
		}
		return null;
	}

	public static void useOptimizedOptionParams(BitmapFactory.Options option, int sampleSize)
	{
		option.inJustDecodeBounds = false;
		// recherche (ratio)
		option.inSampleSize = sampleSize;

		// on crée des Bitmap 16 bits pour limiter la mémoire utilisée
		option.inPreferredConfig = Bitmap.Config.RGB_565;

		// les bitmaps qu'on affiche à l'écran seront peurgeable
		option.inPurgeable = true;
		option.inInputShareable = true;

		// et on s'assure qu'elle ne seront pas scalées
		option.inScaled = false;
	}

}
