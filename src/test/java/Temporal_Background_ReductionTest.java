/*
 * Checks the Temporal Background Reduction command by running it through IJ.run with macro options
 * on three-slice ramp stacks that carry a selection. Each test builds its input with stack, runs
 * the command, then measures each slice's mean inside the selection with mean. With "create", the
 * tests expect a 32-bit window titled with the image's name (minus ".tif") plus "_TBR"; without
 * it, the image itself is expected to become 32-bit.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.macro.Interpreter;
import ij.process.ImageProcessor;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the plugin as a macro does, with no ImageJ window, so its messages don't block. */
public class Temporal_Background_ReductionTest {

	@BeforeClass
	public static void batchMode() {
		Interpreter.batchMode = true;
	}

	private static ImagePlus stack(String title, String type, Roi roi) {
		// Slice k holds the ramp scaled by k, so each frame has its own level for the command to
		// remove.
		ImagePlus imp = IJ.createImage(title, type+" ramp", 64, 48, 3);
		for (int k = 1; k <= 3; k++)
			imp.getStack().getProcessor(k).multiply(k);
		imp.setRoi(roi);
		return imp;
	}

	private static double mean(ImagePlus imp, int slice, Roi roi) {
		ImageProcessor ip = imp.getStack().getProcessor(slice);
		// The mean covers only the selection, which is where the tests expect the reduced values
		// to be 0 or 1.
		ip.setRoi(roi);
		return ip.getStats().mean;
	}

	@Test
	public void subtractsIntoNewWindow() {
		Roi roi = new Roi(10, 10, 20, 20);
		ImagePlus imp = stack("sub.tif", "8-bit", roi);
		int before = imp.getStack().getProcessor(2).get(40, 5);
		IJ.run(imp, "Temporal Background Reduction", "operation=Subtract create");
		ImagePlus out = WindowManager.getImage("sub_TBR");
		assertEquals(32, out.getBitDepth());
		assertEquals(3, out.getStackSize());
		for (int k = 1; k <= 3; k++)
			assertEquals(0, mean(out, k, roi), 1e-3);
		assertEquals(8, imp.getBitDepth());
		assertEquals(before, imp.getStack().getProcessor(2).get(40, 5));
	}

	@Test
	public void dividesIntoNewWindowAndLeavesZeroMeanSlice() {
		Roi roi = new OvalRoi(0, 0, 30, 30);
		ImagePlus imp = stack("div", "RGB", roi);
		ImageProcessor third = imp.getStack().getProcessor(3);
		third.setColor(0);
		third.fill(roi);
		IJ.run(imp, "Temporal Background Reduction", "operation=Divide create");
		ImagePlus out = WindowManager.getImage("div_TBR");
		for (int k = 1; k <= 2; k++)
			assertEquals(1, mean(out, k, roi), 1e-3);
		assertArrayEquals((float[]) third.convertToFloatProcessor().getPixels(), (float[]) out.getStack().getPixels(3), 0);
	}

	@Test
	public void subtractsInPlace() {
		Roi roi = new Roi(10, 10, 20, 20);
		ImagePlus imp = stack("inplace", "8-bit", roi);
		IJ.run(imp, "Temporal Background Reduction", "operation=Subtract");
		assertEquals(32, imp.getBitDepth());
		for (int k = 1; k <= 3; k++)
			assertEquals(0, mean(imp, k, roi), 1e-3);
		assertNull(WindowManager.getImage("inplace_TBR"));
	}

	@Test
	public void refusesWithoutUsableSelectionOrStack() {
		ImagePlus none = stack("none", "8-bit", null);
		// An angle selection encloses no area, and the single image is not a stack; neither should
		// produce a "_TBR" window.
		ImagePlus angle = stack("angle", "8-bit", new PolygonRoi(new float[] {5, 20, 30}, new float[] {20, 5, 20}, Roi.ANGLE));
		ImagePlus single = IJ.createImage("single", "8-bit ramp", 64, 48, 1);
		single.setRoi(new Roi(10, 10, 20, 20));
		for (ImagePlus imp : new ImagePlus[] {none, angle, single}) {
			IJ.run(imp, "Temporal Background Reduction", "operation=Subtract create");
			assertNull(WindowManager.getImage(imp.getTitle()+"_TBR"));
		}
	}
}
