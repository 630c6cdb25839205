package com.ixlevia.cameraplus.algorithms;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Element;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.util.Log;

import com.ixlevia.cameraplus.AdjustableFilter;
import com.ixlevia.cameraplus.ApplyScript;
import com.ixlevia.gv.R;

/**
 * Filter to process yuv data. It is able to use RenderScript also.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class YuvFilter extends RenderScriptFilter {

	private ApplyScript applyScript;
	private ScriptIntrinsicYuvToRGB yuvConverter;

	/**
	 * Filter constructor.
	 * @param filterId Filter id.
	 * @param intensities Intensities of each effect.
	 * @param bitmap Bitmap to be modified.
	 * @param context Application context.
	 * @param type Filter type.
	 */
	YuvFilter(int filterId, int[] intensities, Bitmap bitmap, Context context, int type) {
		super(filterId, intensities, bitmap, context, type);
	}

	@Override
	public void processImage() {
		applyToBitmap(bitmap);
	}

	@Override
	public void applyToBitmap(Bitmap bitmap) {
		// RenderScript is used when a context exists; otherwise the native bridge works with the
		// three per-channel tables.
		if (renderScript != null) {
			
			// Scripts are built once and reused; transferTo and release free them and the next
			// call rebuilds them. If allocateIo fails nothing is drawn and applyScript stays null,
			// so the next call retries.
			if (yuvConverter != null) {
				yuvConverter.destroy();
				yuvConverter = null;
				applyScript.destroy();
				applyScript = null;
				destroyIo();
			}
			if (applyScript == null) {
				try {
					allocateIo();
				} catch (FilterFailedException e) {
					Log.e(YuvFilter.class.getSimpleName(), e.toString());
					return;
				}

				applyScript = new ApplyScript(renderScript, context.getResources(), R.raw.apply);
				applyScript.setInput(yuvInput);
			    applyScript.setOutput(rgbaOutput);
			    applyScript.setScript(applyScript);
			    applyFilter();
			    
			    applyScript.bindFirstAux(redLut);
			    applyScript.bindSecondAux(greenLut);
			    applyScript.bindThirdAux(blueLut);
			}

			// Input always comes from the filter's own bitmap; the result goes to the bitmap
			// argument, which must have the same size.
			yuvInput.copyFrom(this.bitmap);
			applyScript.runForEach(yuvInput, rgbaOutput);
			rgbaOutput.copyTo(bitmap);
		} else {
			// params doubles as the pixel buffer of width * height ints, made once; applyFilter
			// runs when it is first made.
			if (params == null) {
				params = new int[width * height];
				applyFilter();
			}
            this.bitmap.getPixels(params, 0, width, 0, 0, width, height);
			bridge.mapChannels(params, redTable, greenTable, blueTable, width, height);
			bitmap.setPixels(params, 0, width, 0, 0, width, height);
		}
	}
	

	@Override
	public void transferTo(AdjustableFilter filter) {
		super.transferTo(filter);
		if (applyScript != null) {
			applyScript.destroy();
			applyScript = null;
		}
		if (yuvConverter != null) {
			yuvConverter.destroy();
			yuvConverter = null;
		}
	}

	@Override
	public void applyToYuv(byte[] yuvData) {
		if (renderScript != null) {
			if (yuvConverter == null) {
				if (applyScript != null) {
					applyScript.destroy();
					// allocateIo made them RGBA; initAllocations makes them again for YUV input
					destroyIo();
				}
				// Here the intrinsic converts YUV to RGBA and the kernel then runs in place on
				// rgbaOutput.
				initAllocations(true);
			    
				yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
			    yuvConverter.setInput(yuvInput);

			    
			    applyScript = new ApplyScript(renderScript, context.getResources(), R.raw.apply);
				applyScript.setInput(rgbaOutput);
			    applyScript.setOutput(rgbaOutput);
			    applyFilter();
			    
			    applyScript.bindFirstAux(redLut);
			    applyScript.bindSecondAux(greenLut);
			    applyScript.bindThirdAux(blueLut);
			}

			// Frames with fewer bytes than pixels are skipped: 640x480 needs at least 307200
			// bytes. The bitmap keeps its previous content.
			if (bitmap.getWidth() * bitmap.getHeight() > yuvData.length) {
                 new IllegalArgumentException("Wrong filter arguments!");
				return;
			}
			yuvInput.copyFrom(yuvData);
			yuvConverter.forEach(rgbaOutput);
			applyScript.runForEach(rgbaOutput, rgbaOutput);
			rgbaOutput.copyTo(bitmap);
		} else { 
			if (params == null) {
				params = new int[width * height];
				applyFilter();
			}
			bridge.mapNv21Channels(yuvData, params, width, height, redTable, greenTable, blueTable);
			bitmap.setPixels(params, 0, width, 0, 0, width, height);
		}
	}

	@Override
	public void release() {
		// Same teardown before super.release(), so a later apply call rebuilds both scripts.
		if (applyScript != null) {
			applyScript.destroy();
			applyScript = null;
		}
		if (yuvConverter != null) {
			yuvConverter.destroy();
			yuvConverter = null;
		}
		super.release();
	}

}
