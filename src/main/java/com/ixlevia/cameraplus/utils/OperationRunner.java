/*
 * Runs an ordered chain of image operations over the pixels of the cached photo on a worker
 * thread, and reports the outcome through a ProcessCallback. processOperations adds a default
 * orientation step for some file types, copies the operations out of the bundle cache sorted by
 * priority, and loads the largest bitmap that memory allows. It then starts the first task with
 * this runner as its PixelCallback. Each finished task triggers onAlgorithmFinished, which starts
 * the next operation on the same pixel array, so control hops from task to task through
 * operationIndex and currentAlgorithm. Out-of-memory failures make the runner shrink the target
 * size and retry; when that is not possible, it falls back to handing back the plain cached
 * bitmap.
 */
package com.ixlevia.cameraplus.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.algorithm.OrientationTask;
import com.ixlevia.photostudio.algorithm.PixelCallback;
import com.ixlevia.photostudio.algorithm.PixelTask;
import com.ixlevia.photostudio.algorithm.ResizeTask;
import com.ixlevia.photostudio.algorithm.SvgDrawTask;
import com.ixlevia.photostudio.algorithm.TextRenderTask;
import com.ixlevia.photostudio.app.AppContextProvider;
import com.ixlevia.photostudio.data.BitmapFiles;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.OrientationCookie;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BundleCacheBase;
import com.ixlevia.photostudio.utils.IntArrayPool;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class OperationRunner implements PixelCallback {

	/**
	 * Receives the run's result: onStart comes before any work, then exactly one of onPixelsReady
	 * with the final pixels or onBitmapReady with the plain cached bitmap when processing had to
	 * give up.
	 */
	public interface ProcessCallback {

		public void onStart();
		
		public void onBitmapReady(Bitmap bitmap);
		public void onPixelsReady(int[] data);
		
	}
	/**
	 * Non-null while a run is in progress; start ignores calls until a finishing or failing path
	 * sets it back to null.
	 */
	private Thread worker;
	private ProcessCallback callback;
	/**
	 * The task now running; onError takes its pixel array from here, and onAlgorithmFinished
	 * releases it before starting the next one.
	 */
	private PixelTask currentAlgorithm;
	/**
	 * Position in the current BitmapFiles operation list; it is reset by processOperations and
	 * advanced by onAlgorithmFinished.
	 */
	private int operationIndex;
	
	/**
	 * Sorts higher priorities first. Equal priorities compare as 0, and Collections.sort is
	 * stable, so they keep their order from the bundle cache.
	 */
	private Comparator<Operation> operationComparator = new Comparator<Operation>() {
		
		public int compare(Operation lhs, Operation rhs) {
			int result = 0;
			
			if (lhs.getPriority() > rhs.getPriority()) {
				result = -1;
			} else if (lhs.getPriority() < rhs.getPriority()) {
				result = 1;
			}
			
			return result;
		}
	};

	public OperationRunner(ProcessCallback callback) {
		this.callback = callback;
	}
	
	public static Bitmap createScaledBitmap(BitmapFiles files) {
		Bitmap result = null;
		int width = files.getWidth();
		int height = files.getHeight();
		
		// Shrinks the target by 100 pixels of width per attempt, scaling height by the same
		// factor, until a load succeeds or the target is no wider than the bitmap already loaded;
		// a result of null means no larger bitmap could be made.
		while (result == null && width > files.getBitmap().getWidth()) {
			try {
				if (hasEnoughMemory(width, height)) {
					result = files.loadBitmap(width, height);
				} else {
					// Example: a 1000x750 target gives relation 0.9, so the next attempt is
					// 900x675.
					float relation = (width - 100f) / width;
					width *= relation;
					height *= relation;
				}
			} catch (OutOfMemoryError e) {
				float relation = (width - 100f) / width;
				width *= relation;
				height *= relation;
			} catch (Exception e) {
				break;
			}
		}
		
		return result;
	}
	
	public static boolean hasEnoughMemory(int width, int height) {
		// Counts 4 bytes per ARGB pixel times a 3.6 safety factor and compares it with the
		// large-heap limit in bytes. Example: 2000x1500 needs 2000*1500*4*3.6 = 43,200,000 bytes.
		int requiredMemory = (int) (width * height * 4 * 3.6f);
		int largeHeapMemory = ((ActivityManager) CameraApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass() * 1024 * 1024;
		return requiredMemory < largeHeapMemory;
	}
	
	/**
	 * The operation type picks the task: 7 resize, 8 orientation, 25 sticker drawing, 16 text. The
	 * resize task is given the BitmapFiles and its target sizes from an int[] cookie rather than
	 * pixels; any other type yields null, which makes execute in startAlgorithm throw and the step
	 * counts as done with the pixels unchanged.
	 */
	private PixelTask createAlgorithm(Operation operation, int[] pixels, PixelCallback callback, int width, int height) {
		BitmapFiles bitmapFiles = BitmapCache.getInstance().getBitmapFiles(false);
		
		if (operation.getType() == 7) {
			int[] sizes = (int[]) operation.getCookie();
			return new ResizeTask(null, bitmapFiles, callback, width, height, sizes[0], sizes[1]);
			
		} else if (operation.getType() == 8) {
			OrientationCookie param = (OrientationCookie) operation.getCookie();
			return new OrientationTask(pixels, bitmapFiles, callback, param.getValues());
			
		} else if (operation.getType() == 25) {
			StickerOperationCookie svgCookie = (StickerOperationCookie) operation.getCookie();
			return new SvgDrawTask(pixels, callback, width, height, svgCookie.getCookies());

		} else if (operation.getType() == 16) {
			return new TextRenderTask(pixels, width, height, callback, (TextCookie) operation.getCookie());
		}
		
		return null;
	}
	
	private void clearWorker() {
		worker = null;
	}
	
	private void processOperations() {
		Bitmap bitmap = null;
		Operation operation;
		BitmapFiles bitmapFiles = BitmapCache.getInstance().getBitmapFiles(false);
		
		// Must run before sortOperations, because sorting copies the bundle cache list, which is
		// where the default orientation step is added.
		addDefaultOperations();
		sortOperations();
		IntArrayPool.clearBuffer();
		operationIndex = 0;
		if (callback != null) {
			callback.onStart();
		}
		operation = bitmapFiles.getOperations().get(operationIndex);
		// A resize as the first step gets no pixels or sizes; it is handed the BitmapFiles and
		// target sizes in createAlgorithm instead, so no large bitmap is decoded here.
		if (operation.getType() == 7) {
			currentAlgorithm = startAlgorithm(operation, null, this, 0, 0);
			return;
		}
		
		while (true) {
			try {
				try {
					bitmap = createScaledBitmap(bitmapFiles);
					
					// When no larger bitmap fits, every orientation step is dropped and the run
					// continues on the freshly reloaded cached bitmap; with no steps left it falls
					// through to the fallback below.
					if (bitmap == null) {
						Iterator<Operation> iterator = bitmapFiles.getOperations().iterator();
						while (iterator.hasNext()) {
							if (iterator.next().getType() == 8) {
								iterator.remove();
							}
						}
						if (bitmapFiles.getOperations().isEmpty()) {
							break;
						}
						operation = bitmapFiles.getOperations().get(operationIndex);
						if (bitmapFiles.getBitmap() != null) {
							bitmapFiles.getBitmap().recycle();
						}
						bitmapFiles = BitmapCache.getInstance().loadBitmapFiles();
						bitmap = bitmapFiles.getBitmap();
					}
					
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					
					bitmapFiles.setWidth(width);
					bitmapFiles.setHeight(height);
					
					// A null array from the pool ends the loop and leads to the fallback of
					// returning the cached bitmap.
					int[] pixels = IntArrayPool.allocateIntArray(width * height);
					if (pixels == null) {
						break;
					}
					bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					// The pixels are now in the array, so the bitmap is recycled at once to free
					// memory before the task runs.
					bitmap.recycle();
					bitmap = null;
					
					currentAlgorithm = startAlgorithm(operation, pixels, this, width, height);
					return;
					
				} catch (OutOfMemoryError e) {
					// retry a quarter smaller while still larger than the loaded bitmap
					int width = bitmapFiles.getWidth();
					int height = bitmapFiles.getHeight();
					// Example: a 4000-wide target retries at 3000x(height minus a quarter), but
					// only while that stays wider than the bitmap already loaded.
					if (width - width / 4 <= bitmapFiles.getBitmap().getWidth()) {
						break;
					}
					bitmapFiles.setWidth(width - width / 4);
					bitmapFiles.setHeight(height - height / 4);
				}
			} finally {
				// Frees a partly used scaled bitmap after a failed attempt; the bitmap owned by
				// BitmapFiles is never recycled here.
				if (bitmap != null && bitmap != bitmapFiles.getBitmap()) {
					bitmap.recycle();
				}
			}
		}
		
		// Reached only when the loop gave up: the caller gets the cached bitmap without any
		// operations applied.
		if (callback != null) {
			clearWorker();
			BitmapFiles files = BitmapCache.getInstance().loadBitmapFiles();
			callback.onBitmapReady(files.getBitmap());
		}
	}

	/**
	 * Sorts a copy, so the bundle cache keeps its original order while BitmapFiles gets the
	 * priority-ordered list the runner walks through.
	 */
	private void sortOperations() {
		Vector<Operation> newOperations = new Vector<Operation>();
		BitmapFiles bitmapFiles = BitmapCache.getInstance().getBitmapFiles(false);
		
		Vector<Operation> operations = AppContextProvider.getBundleCache().getOperations();
		
		for (int i = 0; i < operations.size(); i++) {
			newOperations.addElement(operations.elementAt(i));
		}
		
		Collections.sort(newOperations, operationComparator);
		
		bitmapFiles.setOperations(newOperations);
	}
	
	private void addDefaultOperations() {
		BitmapFiles bitmapFiles = BitmapCache.getInstance().getBitmapFiles(false);
		Vector<Integer> comparisonOperations;
		BundleCacheBase bundleCache;
		Operation operation;
		
		// File types 6, 8 and 3 each add one orientation step with the single values 1, 0 and 10;
		// any other type adds nothing and skips onOperationAdded.
		if (bitmapFiles.getType() == 6) {
			comparisonOperations = new Vector<Integer>();
			comparisonOperations.addElement(1);
			
			bundleCache = AppContextProvider.getBundleCache();
			operation = new Operation(8, new OrientationCookie(comparisonOperations, true));
			bundleCache.addOperation(operation);
			
		} else if (bitmapFiles.getType() == 8) {
			comparisonOperations = new Vector<Integer>();
			comparisonOperations.addElement(0);
			
			bundleCache = AppContextProvider.getBundleCache();
			bundleCache.addOperation(new Operation(8, new OrientationCookie(comparisonOperations, true)));
			
		} else if (bitmapFiles.getType() == 3) {
			comparisonOperations = new Vector<Integer>();
			comparisonOperations.addElement(10);
			
			bundleCache = AppContextProvider.getBundleCache();
			operation = new Operation(8, new OrientationCookie(comparisonOperations, true));
			bundleCache.addOperation(operation);
		} else {
			return;
		}
		
		bitmapFiles.onOperationAdded();
	}

	/**
	 * If creating or executing the task throws, the worker is cleared and the unchanged pixels are
	 * reported as finished to the given callback. That makes the runner move on to the next
	 * operation. The return value is then null or the task that failed, or, when the runner itself
	 * is the callback, the task that the runner started next.
	 */
	public PixelTask startAlgorithm(Operation operation, int[] pixels, PixelCallback callback, int width, int height) {
		PixelTask algorithm = null;
		try {
			algorithm = createAlgorithm(operation, pixels, callback, width, height);
			algorithm.execute();
		} catch (Exception e) {
			clearWorker();
			callback.onAlgorithmFinished(pixels, width, height);
			// The call above already started the following operation, which set currentAlgorithm;
			// returning it keeps the caller's assignment from replacing it with the failed task.
			if (callback == this) {
				return currentAlgorithm;
			}
		}
		return algorithm;
	}
	
	public void start() {
		if (worker != null) {
			return;
		}
		
		// processOperations runs on this thread only up to the first task's start; the chain after
		// that continues from the tasks' callbacks.
		worker = new Thread() {
			
			@Override
			public void run() {
				processOperations();
			}
		};
		
		worker.start();
	}

	@Override
	public void onError(Throwable e) {
		if (callback != null) {
			// Any other error, or a target that can't shrink further, goes straight to the bitmap
			// fallback below.
			if (e instanceof OutOfMemoryError) {
				BitmapFiles files = BitmapCache.getInstance().getBitmapFiles(false);
				int[] pixels = currentAlgorithm.getPixels();
				currentAlgorithm.cancel();
				currentAlgorithm.release();
				currentAlgorithm = null;
				
				int candidateWidth = files.getWidth();
				int candidateHeight = files.getHeight();
				// Example: a 4000x3000 target becomes 3000x2250; this is tried only while 3000 is
				// wider than the loaded bitmap.
				int delta = candidateWidth / 4;
				
				if ((candidateWidth - delta) > files.getBitmap().getWidth()) {
					try {
						ResizeTask
							.resizePixels(pixels, candidateWidth, candidateHeight, candidateWidth - delta, candidateHeight - candidateHeight / 4);
						files.setWidth(candidateWidth - delta);
						files.setHeight(candidateHeight - candidateHeight / 4);
					} catch (Throwable e1) {
						clearWorker();
						callback.onBitmapReady(BitmapCache.getInstance().loadBitmapFiles().getBitmap());
						return;
					}
					// operationIndex is unchanged, so the same operation that ran out of memory is
					// retried at the smaller size.
					currentAlgorithm = startAlgorithm(files.getOperations().get(operationIndex), pixels, this, files.getWidth(), files.getHeight());
					return;
				}
			}
			
			clearWorker();
			callback.onBitmapReady(BitmapCache.getInstance().loadBitmapFiles().getBitmap());
		}
	}

	@Override
	public void onAlgorithmFinished(int[] pixels, int width, int height) {
		if (callback == null) {
			return;
			
		} else {
			BitmapFiles files = BitmapCache.getInstance().getBitmapFiles(false);
			List<Operation> operations = files.getOperations();
			
			if (currentAlgorithm != null) {

				currentAlgorithm.release();
				currentAlgorithm = null;
			}
			
			// Each finished step passes its pixel array to the next one, using the current width
			// and height stored in BitmapFiles.
			if (++operationIndex < operations.size()) {
				currentAlgorithm = startAlgorithm(operations.get(operationIndex), pixels, this, files.getWidth(), files.getHeight());
				
			} else {
				clearWorker();
				
				if (callback != null) {
					callback.onPixelsReady(pixels);
				}
			}
		}
	}
}
