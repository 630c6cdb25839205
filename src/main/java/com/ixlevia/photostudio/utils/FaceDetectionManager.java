/*
 * Finds faces in a bitmap on one background thread and tells registered listeners where they sit,
 * as fractions of the bitmap's width and height. detectFaces queues work on a single-thread
 * executor, so requests run one at a time in submission order, and the FaceDetector is built
 * lazily on that thread. Listeners are held through weak references in a list guarded by the
 * instance monitor. The worker copies that list under the lock and then calls out without it.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.ixlevia.photostudio.app.AppContextProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FaceDetectionManager {
	public interface FaceDetectionListener {
		void onFaceDetected(float centerX, float centerY, SparseArray<Face> faces);
	}

	private static FaceDetectionManager instance;

	private ThreadPoolExecutor executor;
	private FaceDetector faceDetector;

	private List<WeakReference<FaceDetectionListener>> listeners = new ArrayList<WeakReference<FaceDetectionListener>>();
	private HashMap<String, PointF> facePoints = new HashMap<String, PointF>();

	public static FaceDetectionManager getInstance() {
		if (instance == null) {
			instance = new FaceDetectionManager();
		}

		return instance;
	}

	private FaceDetectionManager() {
		listeners = new ArrayList<WeakReference<FaceDetectionListener>>();
		// One thread with an unbounded queue means detections never overlap, and faceDetector is
		// only read and written inside these tasks.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public void detectFaces(final Bitmap bitmap) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (faceDetector == null) {
						faceDetector = new FaceDetector.Builder(AppContextProvider.getContext()).setTrackingEnabled(false).setMode(1).build();
					}

					// A null or recycled bitmap ends the task quietly, and no listener is called.
					if (bitmap == null)
						return;

					if (bitmap.isRecycled())
						return;

					Frame frame = new Frame.Builder().setBitmap(bitmap).build();
					SparseArray<Face> faces = faceDetector.detect(frame);
					PointF average;
					// With no faces the reported point is (-1, -1).
					if (faces.size() == 0) {
						average = new PointF(-1, -1);
					} else if (faces.size() == 1) {
						Face face = faces.valueAt(0);
						float centerX = face.getPosition().x + face.getWidth() / 2f;
						float centerY = face.getPosition().y + face.getHeight() / 2f;
						// A face at (100, 50) sized 200x100 in a 1000x500 bitmap has centre (200,
						// 100) and reports (0.2, 0.2).
						average = new PointF(centerX / bitmap.getWidth(), centerY / bitmap.getHeight());
					} else {
						// centre of the box spanning all face centres
						float minX = bitmap.getWidth(), minY = bitmap.getHeight(), maxX = 0, maxY = 0;
						// The min bounds start at the bitmap size and the max bounds at zero, so
						// any centre inside the bitmap replaces them.
						for (int index = 0; index < faces.size(); index++) {
							Face face = faces.valueAt(index);
							float centerX = face.getPosition().x + face.getWidth() / 2f;
							float centerY = face.getPosition().y + face.getHeight() / 2f;

							if (centerX < minX)
								minX = centerX;
							if (centerX > maxX)
								maxX = centerX;

							if (centerY < minY)
								minY = centerY;
							if (centerY > maxY)
								maxY = centerY;
						}

						// Centres at (100, 100) and (300, 200) in a 400x400 bitmap give the
						// midpoint (200, 150), reported as (0.5, 0.375).
						average = new PointF(((minX + maxX) / 2f) / bitmap.getWidth(), ((minY + maxY) / 2f)
								/ bitmap.getHeight());
					}

					List<WeakReference<FaceDetectionListener>> snapshot;
					synchronized (FaceDetectionManager.this) {
						// Copying under the lock lets a listener add or remove itself during its
						// callback without a ConcurrentModificationException, and keeps the lock
						// out of listener code.
						snapshot = new ArrayList<WeakReference<FaceDetectionListener>>(listeners);
					}
					for (WeakReference<FaceDetectionListener> ref : snapshot) {
						// Every live listener gets the same point and the raw face array, on the
						// worker thread.
						if (ref != null && ref.get() != null)
							ref.get().onFaceDetected(average.x, average.y, faces);
					}
				} catch (Exception e) {
					// An exception ends only this request. It is printed when debug output is on,
					// and the executor keeps running later requests.
					if (EditorConstants.debugEnabled) System.out.println("::::Error detecting face: " + e);
				}
			}
		});
	}

	/**
	 * Registration is by identity and ignores a listener already present. Cleared references met
	 * before a match are pruned on the way.
	 */
	public synchronized void addListener(FaceDetectionListener listener) {
		for (Iterator<WeakReference<FaceDetectionListener>> iterator = listeners.iterator(); iterator.hasNext();) {
			WeakReference<FaceDetectionListener> ref = iterator.next();
			if (ref == null || ref.get() == null)
				iterator.remove();
			else if (ref.get() == listener)
				return;
		}

		listeners.add(new WeakReference<FaceDetectionManager.FaceDetectionListener>(listener));
	}

	public synchronized void removeListener(FaceDetectionListener listener) {
		for (Iterator<WeakReference<FaceDetectionListener>> iterator = listeners.iterator(); iterator.hasNext();) {
			WeakReference<FaceDetectionListener> ref = iterator.next();
			// Drops every reference to this listener, and any already-cleared reference as well.
			if (ref == null || ref.get() == null || ref.get() == listener)
				iterator.remove();
		}
	}
}
