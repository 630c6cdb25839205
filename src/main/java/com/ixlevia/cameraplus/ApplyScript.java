/*
 * Wraps a RenderScript kernel loaded from a raw resource id. setInput, setOutput and setScript
 * write script globals 0, 1 and 2 under a lock on this object, and the three bind methods attach
 * auxiliary allocations to slots 3, 4 and 5. runForEach checks that both allocations use four
 * unsigned-byte channels and have matching shapes before it launches kernel 0. It throws
 * RSRuntimeException when either check fails.
 */
package com.ixlevia.cameraplus;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

/**
 * Wrapper for the apply RenderScript kernel with its bound allocations.
 */
public class ApplyScript extends ScriptC {

	private Element allocationElement;
	private Allocation ain;
	private Element scriptElement;
	private Allocation aout;
	private Element pixelElement;
	public ApplyScript(RenderScript rs, Resources resources, int id) {
		super(rs, resources, id);
		allocationElement = Element.ALLOCATION(rs);
		scriptElement = Element.SCRIPT(rs);
		pixelElement = Element.U8_4(rs);
	}
	
	public void setInput(Allocation ain) {
		synchronized (this) {
			setVar(0, ain);
			this.ain = ain;
		}
	}

	public void runForEach(Allocation ain, Allocation aout) {
		runForEach(ain, aout, null);
	}

	public void runForEach(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
		// Both sides must be compatible with the U8_4 element made in the constructor.
		if (!ain.getType().getElement().isCompatible(pixelElement)) {
			throw new RSRuntimeException("Type mismatch with U8_4!");
		}
		if (!aout.getType().getElement().isCompatible(pixelElement)) {
			throw new RSRuntimeException("Type mismatch with U8_4!");
		}
		Type ty = ain.getType();
		Type tyo = aout.getType();
		// Shapes must agree in count, each axis, faces and mipmaps, so a 640x480 input with a
		// 480x640 output throws even though the counts match.
		if ((ty.getCount() != tyo.getCount()) ||
			(ty.getX() != tyo.getX()) || (ty.getY() != tyo.getY()) ||
            (ty.getZ() != tyo.getZ()) || (ty.hasFaces() != tyo.hasFaces()) ||
			(ty.hasMipmaps() != tyo.hasMipmaps())) {
		throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
		}
		// Launches kernel slot 0 with no extra globals, passing the launch options through; the
		// two-argument overload passes null.
		forEach(0, ain, aout, null, sc);
	}

	public void setScript(Script scriptRef) {
		synchronized (this) {
			setVar(2, scriptRef);
			this.scriptRef = scriptRef;
		}
	}

	public void setOutput(Allocation aout) {
		synchronized (this) {
			setVar(1, aout);
			this.aout = aout;
		}
	}
	
	private Script scriptRef;

	private Allocation bindingA;
	/**
	 * The first, second and third auxiliary allocations go to slots 3, 4 and 5, with the Java
	 * field keeping the last one bound.
	 */
	public void bindFirstAux(Allocation lut) {
		bindingA = lut;  
		bindAllocation(lut == null ? null : lut, 3);
	}
	private Allocation bindingB;
	public void bindSecondAux(Allocation lut) {
		bindingB = lut;  
		bindAllocation(lut == null ? null : lut, 4);
	}
	private Allocation bindingC;
	public void bindThirdAux(Allocation lut) {
		bindingC = lut;  
		bindAllocation(lut == null ? null : lut, 5);
	}

}
