package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;
import com.dalmeria.studio.FlushedInputStream;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ImageRecord extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	// debugging
	private static final boolean DEBUG = false;

	// Urls
	public static final String URL_MANICURE = "http://thumbs.example/";
	/**
	 * Shared by all instances and keyed by URL, so a second record for the same URL does not
	 * register its task again.
	 */
	private static final Record mTasks = new Record(); 

	// Modes
	public static final String MODE_MATCH = "match";
	public static final String MODE_CLIP = "clip";
	public static final String MODE_WRAP = "wrap";
	public static final String MODE_NONE = null;

	// Variables
	private final int MAX_TRIES = 3;
	/**
	 * When false, getCacheStorage returns null. Every load then downloads again and nothing is
	 * saved.
	 */
	private boolean useCache = true;
	private int mAnimation = android.R.anim.fade_in;
	private String mCacheName = null;
	private AsyncTask<Object, File, BitmapDrawable> mTask = null;
	private TaskListener<Drawable> mOnLoadingCompleteListener;
	private Float mMaxDensity;
	private Animation.AnimationListener mAnimationListener;
	private Listener mListener;
	private AsyncListener mAsyncListener;
	private BeforeSaveBitmapListener mBeforeSaveBitmapListener;
	private final LabmdaBuffer mLambdaCache;
	private Bitmap.CompressFormat mFormat = null;
	protected boolean mLocal;

	// Parameters
	public int mWidth, mHeight;
	protected Integer mQuality = null;
	
	// Manicure parameters
	private Integer mPreloader;
	protected Integer mResourceDrawable;
	protected String mURL, mBackgoundColor;
	private Boolean mAdjustPreloaderToImage = false;
	
	// Density
	protected final float mDensity;
	private final String mUniqueId;
	private final boolean mUseDensity;

	// Mode
	protected final String mMode;

	// Listener interface
	private abstract class ImageDownloaderListener {
		/**
		 * The default forwards to the completion listener. Subclasses that override it must call
		 * that listener themselves, as the ones in this class do.
		 */
		public void onComplete(BitmapDrawable bitmapDrawable, boolean iSynchronized) {
			if (mOnLoadingCompleteListener != null)
				mOnLoadingCompleteListener.onSuccess(bitmapDrawable);
		}

		/** A load that failed; the default tells the completion listener. */
		public void onError() {
			logError();
		}
	}
	
	// Listener interface
	public static interface Listener {
		public Drawable onImageLoad(ImageView imageView, Drawable iDrawable);
	}
	
	// Listener interface
	public static interface AsyncListener {
		public Bitmap onBitmapLoad(Bitmap iBitmap);
	}
	
	// Listener interface
	public static interface BeforeSaveBitmapListener {
		public Bitmap BeforeBitmapSaving(Bitmap iBitmap);
	}

	/*
	 * Constructors
	 */

	public ImageRecord(String iURL, Integer iWidth, Integer iHeight, Boolean iDensity, String iMode) {
		setURL(iURL);
		mWidth = (iWidth != null) ? iWidth : 0;
		mHeight = (iHeight != null) ? iHeight : 0;
		mDensity = iDensity ? Global.getDensity() : 1;
		mUseDensity = iDensity;
		// Mode only applies when both dimensions are set. If either one is 0, the record behaves
		// as MODE_NONE everywhere.
		mMode = ((mWidth == 0 || mHeight == 0) ? MODE_NONE : iMode);
		mLambdaCache = LabmdaBuffer.getInstance();
		mUniqueId = toString();
	}
	
	/*
	 * Public methods
	 */

	public void setMaximumDensity(Float iMaxDensity) { mMaxDensity = iMaxDensity; }
	public Float getMaximumDensity() { return mMaxDensity; }

	/** Set URL to define image, with or without resource **/
	private void setURL(String iURL) {

		try {
			// A numeric string is treated as an Android resource id. A null or empty string fails
			// parsing, returns early and leaves mURL null.
			mResourceDrawable = Integer.parseInt(iURL);
		} catch (Exception e) {
			// ok, so it is not a resource
			if (iURL == null || iURL.equals("")) return;
			// A leading '/' marks a local file path. Such paths skip Global.validURL and never go
			// through the resize service.
			mLocal = iURL.length() > 0 && iURL.charAt(0) == '/';
			iURL = (mLocal) ? iURL : Global.validURL(iURL);
			mURL = iURL.replaceAll("#.*", "");
		}
	}

	/** Define preloader image before real image is shown **/
	public ImageRecord setPreloader(int iDrawable) {
		return setPreloader(iDrawable, false);
	}

	/** Define preloader image and if it should be resized to object size
	 * @param iDrawable to be shown
	 * @param useRealRecordImageSize whether to scale the preloader to the view size
	 * @return ImageRecord instance
	 */
	public ImageRecord setPreloader(int iDrawable, Boolean useRealRecordImageSize) {
		mAdjustPreloaderToImage = useRealRecordImageSize;
		mPreloader = iDrawable;
		return this;
	}

	/** Get width for URL, rounded if any density **/
	public int getWidth() {
		// The result is truncated, not rounded: 33 * 1.5 gives 49.
		return (int) (mWidth * getDensity());
	}

	/** Get height for URL, rounded if any density **/
	public int getHeight() {
		return (int) (mHeight * getDensity());
	}

	/** Get density value considering max size if defined **/
	public float getDensity() {

		if (mMaxDensity != null) {
			// With density disabled (mDensity 1) and a max below the screen density, the result is
			// scaled down below 1. For example, screen 3.0 and max 2.0 give 0.666. With density
			// enabled, the same values give min(3.0, 2.0) = 2.0.
			if (!mUseDensity && mMaxDensity < Global.getDensity())
				return mMaxDensity / Global.getDensity();
			else
				return Math.min(mDensity, mMaxDensity);
		} else {
			return mDensity;
		}
	}
	
	/** Apply image to custom CropImageView view
	 * @param iImageView to apply the image to
	 */
	public boolean showImage(final CropImageView iImageView) {
		return showImage(iImageView, 0);
	}

	/** Apply image to custom CropImageView view
	 * @param iImageView to apply the image to
	 * @param iLevel iterative level in case of error
	 */
	private boolean showImage(final CropImageView iImageView, int iLevel) {
		if ((mMode != MODE_NONE && mMode != MODE_CLIP) && mWidth != 0 && mHeight != 0) {
			// View size uses mDensity, not getDensity(), so a maximum density does not shrink the
			// view.
			iImageView.getLayoutParams().width = (int) (mWidth * mDensity);
			iImageView.getLayoutParams().height = (int) (mHeight * mDensity);
		}
		
		// Only an empty string stops here. A null URL still proceeds, and getDrawable then reports
		// null at once.
		if (mURL != null && mURL.equals("")) return false;
		else {
			iImageView.setContentDescription(mURL);
			try {
				getDrawable(iImageView.getContext(), new ImageDownloaderListener() {
					@Override
					public void onComplete(BitmapDrawable bitmapDrawable, boolean iSynchronized) {
						applyImage(iImageView, bitmapDrawable, false);
						if (mOnLoadingCompleteListener != null) mOnLoadingCompleteListener.onSuccess(bitmapDrawable);
					}
				}, 0);
			} catch (Exception e) {
				LogCat.warning("Image record could not apply the image");
				e.printStackTrace();
			}
			return true;
		}
	}

	/** Apply image to ImageView view
	 * @param imageView to apply the image to
	 */
	public boolean showImage(final ImageView imageView) {
		return showImage(imageView, 0);
	}

	/** Apply image to ImageView view
	 * @param imageView to apply the image to
	 * @param iLevel iterative level in case of error
	 */
	private boolean showImage(final ImageView imageView, int iLevel) {
		
		// Set size
		if ((mMode != MODE_NONE && mMode != MODE_CLIP) && mWidth != 0 && mHeight != 0) {
			imageView.getLayoutParams().width = (int) (mWidth * mDensity);
			imageView.getLayoutParams().height = (int) (mHeight * mDensity);
		}
		
		// Set preloader
		if (mPreloader != null && mPreloader > 0) {
			if (mAdjustPreloaderToImage) {
				Bitmap mPreloaderBitmap = BitmapFactory.decodeResource(imageView.getContext().getResources(), mPreloader);
				
				// The view's layout width and height must be positive pixel sizes here;
				// createScaledBitmap rejects values <= 0, such as MATCH_PARENT.
				mPreloaderBitmap = Bitmap.createScaledBitmap(mPreloaderBitmap,
						imageView.getLayoutParams().width,
						imageView.getLayoutParams().height, false);
				imageView.setImageBitmap(mPreloaderBitmap);
			} else {
				imageView.setImageResource(mPreloader);
			}
		} else imageView.setImageDrawable(null);

		// Apply image
		if ((mURL != null && !mURL.equals("")) || mResourceDrawable != null) {
			
			// Apply Android resource image
			if (mResourceDrawable != null) {
				// Resource images are applied synchronously, with no memory cache and no
				// animation.
				applyImage(imageView, imageView.getResources().getDrawable(mResourceDrawable), false);
				return true;
			} else {
				imageView.setContentDescription(mURL);
				// The memory cache is checked by unique id before any file or network work.
				Drawable bitmapDrawable = tryCache();
				if (bitmapDrawable != null) {
					applyImage(imageView, bitmapDrawable, false);
					return true;
				} else {
					try {
						getDrawable(imageView.getContext(), new ImageDownloaderListener() {
							@Override
							public void onComplete(BitmapDrawable bitmapDrawable, boolean iSynchronized) {
								applyImage(imageView, bitmapDrawable, false);
								if (mOnLoadingCompleteListener != null) mOnLoadingCompleteListener.onSuccess(bitmapDrawable);
							}
						}, 0);
					} catch (Exception e) {
						LogCat.warning("Image record could not apply the image");
						e.printStackTrace();
					}
					return true;
				}
			}
		}

		// No image to apply, do nothing !
		return false;
	}
	
	/**
	 * This method converts drawable to Bitmap.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {

		Bitmap bitmap;
		
		if (drawable instanceof BitmapDrawable) {
		  bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
		  // Non-bitmap drawables are drawn at their intrinsic size, which must be positive for
		  // createBitmap.
		  bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
		    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		  Canvas canvas = new Canvas(bitmap);
		  drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		  drawable.draw(canvas);
		}
		
		return bitmap;
	}
	
	/** Apply image to custom CropImageView view
	 * @param imageView to apply the image to
	 * @param drawable to apply
	 */
	public void applyImage(final CropImageView imageView, Drawable drawable, boolean animate) {
		if (drawable == null) return;
		
		if (mListener != null) drawable = mListener.onImageLoad(imageView.getmImageView(), drawable);
		
		if (imageView.getmImageView().getContentDescription() == null ||
			imageView.getmImageView().getContentDescription().equals(mURL)) {
			
			// Storing the drawable lets the next showImage for this id hit tryCache.
			Bitmap bitmap = drawableToBitmap(putDrawable(drawable));
			
			imageView.setImageBitmap(bitmap);
			imageView.invalidate();
			
			if (mMode == MODE_CLIP) {
				// Adjust the view size to the image
				imageView.getLayoutParams().width = bitmap.getWidth();
				imageView.getLayoutParams().height = bitmap.getHeight();
			}
			
			if (animate && mAnimation != 0) {
				Animation animation = AnimationUtils.loadAnimation(
						imageView.getContext(), mAnimation);
				
				if (mAnimationListener != null) {
					animation.setAnimationListener(mAnimationListener);
				}
				
				animation.setFillAfter(true);
				imageView.startAnimation(animation);
			}

		}
	}
	
	
	
	/** Apply image to ImageView view
	 * @param imageView to apply the image to
	 * @param drawable to apply
	 */
	public void applyImage(final ImageView imageView, Drawable drawable, boolean animate) {
		try {

			if (imageView == null || imageView.getLayoutParams() == null) {
				return;
			} else {

				if (drawable == null) return;

				if (mListener != null) drawable = mListener.onImageLoad(imageView, drawable);

				// The image is applied only while the view's description still equals this URL. A
				// view given another record before loading ends keeps the newer image.
				if (imageView.getContentDescription() == null ||
					imageView.getContentDescription().equals(mURL)) {

					Bitmap bitmap = drawableToBitmap(putDrawable(drawable));

					if (bitmap != null) {

						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);

						if (mMode == MODE_CLIP) {
							// Adjust the view size to the image
							imageView.getLayoutParams().width = bitmap .getWidth();
							imageView.getLayoutParams().height = bitmap.getHeight();
						}

						if (animate && mAnimation != 0) {
							Animation animation = AnimationUtils.loadAnimation(imageView.getContext(), mAnimation);

							if (mAnimationListener != null) {
								animation.setAnimationListener(mAnimationListener);
							}

							animation.setFillAfter(true);
							imageView.startAnimation(animation);
						}
					}
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void setImage(Record iRecord, String iKey, ImageRecord iImageRecord) {
		// The template is cloned using the URL currently stored under iKey. A missing key falls
		// back to the template's URL, and the value must be a String.
		iRecord.put(iKey, iImageRecord.clone(iRecord.get(iKey)));
	}
	
	public static void setImage(RecordSet iRecords, String iKey, ImageRecord iImageRecord) {
		for (Record record : iRecords) {
			setImage(record, iKey, iImageRecord);
		}
	}
	public ImageRecord clone(String iURL) {

		// Density is recovered from mDensity != 1. Preloader, quality, colour, format and
		// listeners are not carried over.
		return new ImageRecord(
			((iURL != null) ? iURL : mURL),
			mWidth, mHeight, (mDensity != 1), mMode);
	}
	
	public File getCacheStorage(Context c) {
	
		File storage = null;

		if (useCache && mURL != null) {

			// Cache name or custom name
			String cachePathLocal = mCacheName;

			if (cachePathLocal == null) {
				cachePathLocal = mURL.subSequence(mURL.indexOf("://") + 3, mURL.length()).toString();

				// Size and mode parameters
				String connector = getConnector(mMode);

				// If density is set, add it just before image name
				String densityString = (mMaxDensity != null) ?
					mMaxDensity + "-" : "";
				
				// Change cache name accordingly
				String imageName = cachePathLocal.split("/")[cachePathLocal.split("/").length - 1];
				cachePathLocal = cachePathLocal.replace(imageName, densityString +
								mWidth + connector + mHeight + "_" + imageName);
								
				// Replace characters unsafe in file names
				cachePathLocal = cachePathLocal.replaceAll("[|<>]", "_");
			}
			String path = null;
	
			// Allow external cache directory user space
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
					c.getExternalCacheDir() != null) {
				path = c.getExternalCacheDir().getPath();
			} else {
				// Fall back to internal cache path if external is not applied for any reason
				path = c.getCacheDir().getPath();
			}
	
			// Temp folder
			path += File.separator + ".thumbs" + File.separator;
			String pathBase = path;
	
			// Finally got it
			path += cachePathLocal;
	
			// Paths longer than 127 characters use a hash of the name instead
			if (path.length() > 127) {
				path = pathBase + Global.md5(cachePathLocal);
	
				// Append file extension if one found
				ArrayList<String> extensions = Global.match("\\.(jpe?g|bmp|png|gif)\\b", cachePathLocal, 2);
	
				// If found, use the first matched extension
				if (extensions != null && extensions.size() > 0)
					path += extensions.get(0);
			}
	
			try {
				// The path is URL-decoded after the length check, so "a%20b.png" is stored as "a
				// b.png" and the limit is measured on the encoded form.
				storage = new File(URLDecoder.decode(path, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
	
				storage = null;
	
				/*
				 * This code impossible to run, just avoiding
				 * try - catch clause for compilation
				 */
			}
		}
		return storage;
	}

	public String getManicureUrl() throws IllegalArgumentException {

		String urlRequest = null;

		// Local files have no resize URL.
		if (mLocal) urlRequest = null;
		else {

			// With no size, the original URL is requested unchanged.
			if (mWidth == 0 && mHeight == 0) urlRequest = mURL;
			else {

				int width = getWidth();
				int height = getHeight();

				// A missing dimension is left blank. For example, width 200 with height 0 gives
				// "?size=200x". Only '&' is escaped in src.
				urlRequest = URL_MANICURE + "?size=" + (width != 0 ? width : "") + "x"
					+ (height != 0 ? height : "");

				if (this.mMode != MODE_NONE) urlRequest += "&mode=" + mMode;
				if (this.mBackgoundColor != null) urlRequest += "&bg=" + mBackgoundColor;
				if (this.mQuality != null) urlRequest += "&q=" + mQuality;
				urlRequest += "&src=" + mURL.replace("&", "%26");
			}
		}

		return urlRequest;
	}

	public Bitmap readBitmapFromFile(File iFile) throws IOException {

		Bitmap bitmap = null;

		FileInputStream fis = new FileInputStream(iFile);

		FlushedInputStream fInputStream = new FlushedInputStream(fis);

		// Load bitmap
		bitmap = BitmapFactory.decodeStream(fInputStream);

		// close input stream
		if (fis != null) fis.close();

		return bitmap;
	}
	
	protected void saveBitmap(Bitmap iBitmap, File iFile) {

		String filename = iFile.getAbsolutePath();
		Bitmap.CompressFormat mCompressFormat = mFormat;
		FileOutputStream fileOutputStream;

		try {

			// Define destination folder and make one if not exist
			iFile.getParentFile().mkdirs();

			if (mCompressFormat == null) {
				
				// Format order is: explicit mFormat, then wrap mode or ".png" gives PNG, and
				// jpg/jpeg/gif/bmp give JPEG. Gif and bmp sources are therefore re-encoded as JPEG
				// without alpha.
				String extension = filename.substring(filename.lastIndexOf('.') + 1);
				if (mMode == MODE_WRAP || extension.equals("png")) mCompressFormat = Bitmap.CompressFormat.PNG;

				// If not transparent for sure, check
				else if (extension.equals("jpg") || extension.equals("jpeg") ||
						 extension.equals("gif")  || extension.equals("bmp")) {
					mCompressFormat = Bitmap.CompressFormat.JPEG;
				} else if (Global.match("\\.jpe?g\\b", filename, 2) != null) {
					mCompressFormat = Bitmap.CompressFormat.JPEG;
				} else if (Global.match("\\.png\\b", filename, 2) != null) {
					mCompressFormat = Bitmap.CompressFormat.PNG;
				}
			}
			
			// With no known format, nothing is written. The IOException is only logged.
			if (mCompressFormat == null) {
				throw new IOException("Uknown filetype for file: " + filename);
			} else {
				new File(filename).getParentFile().mkdirs();
				fileOutputStream = new FileOutputStream(filename);
				// Quality is always 80 here; mQuality only affects the request URL.
				iBitmap.compress(mCompressFormat, 80, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();
			}

		} catch (Exception e1) {
			LogCat.warning("Error saving image to: " + filename);
			e1.printStackTrace();
		}
	}
	public static Bitmap decodeScaledFile(String path, int width, int height) {
		
		BitmapFactory.Options options = getImageOriginalDimension(path);
		 
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
	 
		if ((width > 0 || height > 0) && (imageWidth>width || imageHeight>height)) {
			// A size of 0 leaves its side out, and with neither side the file is decoded whole.
			// Ratios are rounded. BitmapFactory lowers a non-power-of-two sample size to a power
			// of two, so 3 decodes as 2.
			final int widthRatio = Math.round(((float)imageWidth) / ((float)width));
			final int heightRatio = Math.round(((float)imageHeight) / ((float)height));

			// Use the smaller of the two ratios as sample size
			options.inSampleSize = (widthRatio < heightRatio) ? widthRatio : heightRatio;
		}
	 
		options.inJustDecodeBounds = false;
	 
		return BitmapFactory.decodeFile(path, options);
	}
	
	public static BitmapFactory.Options getImageOriginalDimension(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Only the bounds are read. The returned options carry outWidth/outHeight, which are -1 if
		// the file cannot be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	/**
	 * This clears only this record's task. The shared URL map is left untouched.
	 */
	public boolean cancelLoading() {
		if (mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
			mTask = null;
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("NewApi")
	public void getDrawable(final Context context, final ImageDownloaderListener imageDownloadListener, final int iteration) throws IOException {
	
		// An empty or null URL is reported synchronously as a null drawable.
		if (mURL == null || mURL.equals("")) imageDownloadListener.onComplete(null, false);
		else {

			// Get cache parameters
			final File cache = getCacheStorage(context);

			// Check if network is available, if not, use only cache
			if (!Global.hasNetworkConnection(context)) {
				// The cache-only task is built here but started below. If the file cannot be read
				// or the cache is disabled, it still returns a BitmapDrawable wrapping a null
				// bitmap, so onComplete never gets null from this path.
				mTask = new AsyncTask<Object, File, BitmapDrawable>() {

					@Override
					protected BitmapDrawable doInBackground(Object... iFile) {

						// This turns off the fade for this record from the worker thread, so
						// images shown while offline appear without animation.
						setAnimation(0);
						Bitmap bitmap = null;
						try {
							if (cache != null) bitmap = readBitmapFromFile(cache);
						} catch (IOException e) {
							e.printStackTrace();
						}

						return new BitmapDrawable(context.getResources(), bitmap);
					}

					@Override
					protected void onCancelled() {
						mTasks.remove(mURL);
						cancelLoading();
					}

					@Override
					protected void onPostExecute(BitmapDrawable result) {
						mTasks.remove(mURL);
						imageDownloadListener.onComplete(result, true);
						cancelLoading();
					}
				};
			} else if (Global.hasNetworkConnection(context)) {
				mTask = new AsyncTask<Object, File, BitmapDrawable>() {

					@Override
					protected BitmapDrawable doInBackground(Object... iParams) {
						BitmapDrawable bitmap = null;

						try {
							// A missing download surfaces as FileNotFoundException and is dropped
							// silently. The null result then triggers the retry logic.
							bitmap = syncLoad(context);
						} catch (FileNotFoundException e) { }
						catch (Exception e) {
							e.printStackTrace();
						}

						return bitmap;
					}

					@Override
					protected void onCancelled() {
						mTasks.remove(mURL);
						mTask = null;
					}

					@Override
					protected void onPostExecute(BitmapDrawable bitmap) {
						// This removes the URL entry even if another record with the same URL
						// registered it.
						mTasks.remove(mURL);

						// stop task
						if (mTask != null) {
							mTask.cancel(true);
							mTask = null;
						}

						// There are at most MAX_TRIES (3) attempts: iterations 0, 1 and 2. Each
						// retry checks the network again, so a later attempt may fall back to the
						// cache-only path. After the last one, listeners get onError(-1).
						if (bitmap != null) {
							imageDownloadListener.onComplete(bitmap, false);
						} else if (iteration + 1 < MAX_TRIES) {
							try {
								getDrawable(context, imageDownloadListener, iteration + 1);
							} catch (IOException e) {
								e.printStackTrace();
								imageDownloadListener.onError();
							}
						} else {
							LogCat.warning("Image record could not apply bitmap after " + (iteration + 1) + " tries: " + mURL);
							imageDownloadListener.onError();
						}
					}
				};

				// executeOnExecutor is available from API 11
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                   mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                   mTask.execute();
                }
			}

			// Register the task unless one is already registered for this URL. Only the cache-only
			// task is started here; the network task above is running already.
			if (!mTasks.containsKey(mURL))  {
				try { if (mTask.getStatus() == AsyncTask.Status.PENDING) mTask.execute(); mTasks.put(mURL, mTask); }
				catch (Exception e) { }
			}
		}
	}

	/**
	 * This call blocks on file and network I/O, so it must run off the main thread. An existing
	 * cache file always wins over the network. The before-save filter only touches freshly loaded
	 * bitmaps, while mAsyncListener runs on every load after saving, so its output is never
	 * cached.
	 */
	public BitmapDrawable syncLoad(Context context) throws IOException, FileNotFoundException {

		BitmapDrawable mBitmapDrawable = null;
		Bitmap bitmap = null;
		
		// Load bitmap
		final File cache = getCacheStorage(context);
		String manicureURL = getManicureUrl();
		
		// Check if file exists
		if (cache != null && cache.exists() && !cache.isDirectory())
			bitmap = readBitmapFromFile(cache);
		else {
			
			// Download bitmap to cache
			if (!mLocal) {
				// A null download is turned into FileNotFoundException so callers treat it as a
				// failed attempt.
				bitmap = RemoteContent.readImage(manicureURL);
				if (bitmap == null) throw new FileNotFoundException();
			} else {
				// Local files are downsampled toward the view size in pixels instead of going
				// through the resize service.
				bitmap = decodeScaledFile(mURL, (int) (mWidth * mDensity), (int) (mHeight * mDensity));
			}
				
			// Save bitmap
			if (cache != null && bitmap != null) {
				
				// If filter applied
				if (mBeforeSaveBitmapListener != null)
					bitmap = mBeforeSaveBitmapListener.BeforeBitmapSaving(bitmap);
				
				// Save it
				saveBitmap(bitmap, cache);
			} else {
				LogCat.verbose("Cache file could not be determined.");
			}
		}

		// If filter applied
		if (bitmap != null && mAsyncListener != null)
			bitmap = mAsyncListener.onBitmapLoad(bitmap);
		mBitmapDrawable = new BitmapDrawable( context.getResources(), bitmap);

		return mBitmapDrawable;
	}

	/**
	 * The connector goes into cache names and toString, so one URL in different modes maps to
	 * separate cache files and ids.
	 */
	private String getConnector(String iMode) {
		String connector;

		if (iMode != null && iMode.equals("wrap")) connector = "w";
		else if (iMode != null && iMode.equals("clip")) connector = "c";
		else connector = "x";

		return connector;
	}

	private void logError() {
		if (mOnLoadingCompleteListener != null)
			mOnLoadingCompleteListener.onError(-1);
	}

	/**
	 * Example: a 4000x3000 image with a 500x500 request gives halves of 2000x1500. Doubling stops
	 * at 4, since 2000/4 = 500 is not > 500, and the decoded size is 1000x750.
	 */
	public static BitmapFactory.Options calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

		    // Calculate ratios of height and width to requested height and width
		    final int halfHeight = height / 2;
		    final int halfWidth = width / 2;

		    // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
		    while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
		        inSampleSize *= 2;
		    }
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return options;
	}
	
	/**
	 * API 13 and above use Display.getSize. Older releases use the deprecated getters.
	 */
	public static int getScreenWidth(Context iContext) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) ? getScreenDimension(iContext).x : 
		((WindowManager) iContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context iContext) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) ? getScreenDimension(iContext).y : 
		((WindowManager) iContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	@SuppressLint("NewApi")
	private static Point getScreenDimension(Context iContext) {
		Point size = new Point();
		((WindowManager) iContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}
	
	/**
	 * Sets the listener notified when loading completes or fails.
	 *
	 * @param onLoadingCompleteListener
     */
	public void setOnLoadingCompleteListener(TaskListener<Drawable> onLoadingCompleteListener) {
		this.mOnLoadingCompleteListener = onLoadingCompleteListener;
	}

	private Drawable putDrawable(Drawable iDrawable) {
		mLambdaCache.addDrawable(mUniqueId, iDrawable);
		return iDrawable;
	}
	
	private Drawable tryCache () {
		return mLambdaCache.get(mUniqueId);
	}

	public String getBackgoundColor() {
		return mBackgoundColor;
	}

	public void setBackgoundColor(String iBackgoundColor) {
		this.mBackgoundColor = iBackgoundColor;
	}

	public void setQuality(Integer iQuality) {
		this.mQuality = iQuality;
	}

	public Integer getQuality() {
		return mQuality;
	}
	
	public void setFormat(Bitmap.CompressFormat iFormat) {
		this.mFormat = iFormat;
	}

	public Bitmap.CompressFormat getFormat() {
		return mFormat;
	}

	public void setAnimation(Animation iAnimation) {
		if (iAnimation == null) setAnimation(0);
	}

	public void setAnimation(int iAnimation) {
		mAnimation = iAnimation;
	}

	public void setAnimationListener(Animation.AnimationListener iAnimationListener) {
		mAnimationListener = iAnimationListener;
	}

	public ImageRecord setListener(Listener iListener) {
		mListener = iListener;
		return this;
	}
	
	public ImageRecord setAsyncListener(AsyncListener iAsyncListener) {
		mAsyncListener = iAsyncListener;
		return this;
	}
	
	public ImageRecord setOnSaveBitmapListener(BeforeSaveBitmapListener iBeforeSaveBitmapListener) {
		mBeforeSaveBitmapListener = iBeforeSaveBitmapListener;
		return this;
	}
	
	public void setWidth(int iWidth) {
		mWidth = iWidth;
	}

	public void setHeight(int iHeight) {
		mHeight = iHeight;
	}
	
	public void disableCache () { this.useCache = false; }
	
	public void setForcedCacheFilename(String iName) {
		// An empty name falls back to the generated cache name.
		this.mCacheName = (iName == null || iName.equals("")) ? null : iName;
	}

	public void setForcedExtension (Bitmap.CompressFormat iExtension) { this.mFormat = iExtension; }
	
	public String getURL () { return mURL; }
	
	public String getUniqueIdentifier() { return mUniqueId; }
	
	@Override
	public String toString () {
		return (mURL != null && !mURL.equals("")) ? 
			mURL + "#ImageRecord " + mWidth + getConnector(mMode) + mHeight : "";
	}
	
	@Override
	public boolean isEmpty() { return  mURL == null || mURL.equals("") ; }
	
	/**
	 * This removes the entry first, then cancels only a running task. A pending or finished task
	 * still counts as success (true).
	 */
	public static boolean cancelLoading(String iURL) {
		try {
			@SuppressWarnings("unchecked")
			AsyncTask<Object, File, Drawable> task = (AsyncTask<Object, File, Drawable>)
				mTasks.getObject(iURL);
			if (task != null) {
				mTasks.remove(iURL);
				return (task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled()) ? task.cancel(true) : true;
			}
		} catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	public void getDrawable (final Context iContext, final TaskListener<BitmapDrawable> iTaskListener) {
		try {
			getDrawable(iContext, new ImageDownloaderListener() {
				@Override
				public void onComplete(BitmapDrawable iDrawable, boolean iSynchronized) {
					if (iTaskListener != null) iTaskListener.onSuccess(iDrawable);
				}

				@Override
				public void onError() {
					if (iTaskListener != null) iTaskListener.onError(-1);
				}
			}, 0);
		} catch (IOException e) {
			e.printStackTrace();
			iTaskListener.onError(-1);
		}
	}
	public static void stopAllThreads() {
		
		// Entries are cancelled but left in mTasks.
		if (mTasks == null || mTasks.size() <= 0) return;
		else {
			for (Object task : mTasks.values()) {
				if (task != null) { ((AsyncTask<Object, File, BitmapDrawable>) task).cancel(true); }
			}
		}
	}

	// circular image
	public static Bitmap getCroppedBitmap(BitmapDrawable bmdpi24) {
		
		if (bmdpi24 == null || bmdpi24.getBitmap() == null) return null;
		else {

			Bitmap bitmap = bmdpi24.getBitmap();
			int widht = bitmap.getWidth();
			int height = bitmap.getHeight();
			// The circle is centred with radius width/2. Height should be at least the width,
			// otherwise the circle is clipped at the top and bottom.
			Bitmap output = Bitmap.createBitmap(widht, height,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(output);

			// Paint color;
			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, widht, height);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawCircle(widht / 2, height / 2, widht / 2, paint);
			// SRC_IN keeps source pixels only where the circle was drawn, so only the paint's
			// alpha matters and the rest stays transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		}
	}
}
