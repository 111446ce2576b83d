import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.plugin.filter.PlugInFilter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.StackConverter;

public class Temporal_Background_Reduction implements PlugInFilter, Measurements {
	
	private String header = "Temporal Background Reduction";
	private String tail = "_TBR";
	private Roi roi;
	private String[] modes = { "Subtract", "Divide" };
	protected ImagePlus img;
	protected ImageStack stack;
	private boolean new_window = true;
	private String operation_mode;
	private boolean debug = false;
	
	public int setup(String argv, ImagePlus imp) {
		img = imp;
		
		if (!isSelection()) {
			IJ.showMessage(header, "Image selection required.");
			return PlugInFilter.DONE;
		}
		try {
			stack	= imp.getStack();
		}
		catch (Exception e) {
			IJ.showMessage("A stack must be opened.");
			return PlugInFilter.DONE;
		}
		
		GenericDialog gd = new GenericDialog(header, IJ.getInstance());
		gd.addChoice("Operation", modes, modes[0]);
		gd.addCheckbox("Create New Window", true);
		gd.showDialog();

		if (gd.wasCanceled()) {
			return PlugInFilter.DONE;
		}
		operation_mode = modes[gd.getNextChoiceIndex()];
		new_window = gd.getNextBoolean();
		
		// Checked after the dialog, so a single image still shows the dialog before the message.
		if (img.getStackSize() < 2) {
			IJ.showMessage(header, "This command requires a stack with more than 2 slices.");
			return PlugInFilter.DONE;
		}
		return DOES_ALL+NO_UNDO+STACK_REQUIRED;
	}

	@Override
	public void run(ImageProcessor imp) {
		int width = img.getWidth();
		int height = img.getHeight();
		int size = img.getStackSize();
		double[] bg = new double[size];
		ImageStatistics stats = null;
		Calibration cal = img.getCalibration();
		
		// Get average intensity within the selection for each slice
		for(int i = 0; i < size; i++) {
			ImageProcessor ip = stack.getProcessor(i+1);
			ip.setRoi(roi);
			// The mean is calibrated; the output slices below are taken in the same units.
			stats = ImageStatistics.getStatistics(ip, MEAN, cal);
			bg[i] = stats.mean;
		}
		
		// Create stack to output, saving to new window as desired.
		stack = img.getImageStack();
		ImageStack stack_out;
		if (new_window) {
			stack_out = new ImageStack(width, height);
			for(int i = 0; i < size; i++) {
				// Converting each slice to float (calibrated, brightness for RGB) lets results go
				// negative or fractional, e.g. 10 - 12.5 = -2.5.
				FloatProcessor fp = stack.getProcessor(i+1).convertToFloatProcessor();
				stack_out.addSlice(stack.getSliceLabel(i+1), fp);
			}
		}
		else {
			// Working in place overwrites the source pixels, and setup returns NO_UNDO, so this
			// cannot be undone.
			// The source is first converted to 32-bit, in calibrated units.
			new StackConverter(img).convertToGray32();
			stack_out = img.getStack();
		}
		
		// Create array mapping input
		float[][] input_array = new float[size][];
		for (int k = 0; k < size; k++) {
			// The slices are 32-bit float in both modes, so the cast holds.
			input_array[k]	= (float[]) stack_out.getProcessor(k+1).getPixels(); // Returns a reference to the pixel array of the (k+1)'th slice of the output stack
		}

		// Assign pixel values to the subtract stack
		if (operation_mode.equals("Subtract")) {
			for (int k = 0; k < size; k++) {
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						// Index i*height+j visits every pixel exactly once because width*height
						// equals the array length, though not in row order.
						input_array[k][i*height+j]	= (float) (input_array[k][i*height+j] - bg[k]);
					}
				}
			}
		}
		// Assign pixel values to the divide stack. Check for bg[k] = 0.
		else if (operation_mode.equals("Divide")) {
			for (int k = 0; k < size; k++) {
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						// A slice whose selection mean is exactly zero is left unchanged rather
						// than filled with infinities or NaN.
						if (bg[k] == 0) {
							continue;
						}
						else {
							input_array[k][i*height+j]	= (float) (input_array[k][i*height+j] / bg[k]);
						}
					}
				}
			}			
		}
		// Create and show results output window; in place, the source window is refreshed instead.
		String title = img.getShortTitle()+tail;		
		ImagePlus img_out = new_window ? new ImagePlus(title,stack_out) : img;
		if (new_window) img_out.show();
		// Rescaling is needed because subtraction or division moves values far from the original
		// display range.
		img_out.resetDisplayRange();
		img_out.updateAndDraw();
		
	}
	
	/** Checks for a selection.  If the ROI is null, that means
    there isn't a selection.  Then it will test for that ROI types supported. */
	private boolean isSelection() {
		if (img == null) return false;
			if (img.getRoi() == null) return false;
				if (checkRoi(img.getRoi())) {
					roi = img.getRoi();
					return true;
				}
				else
					return false;
	}
	
	/** Returns true if roi is an ROI that the plugin can analyse. */
	private boolean checkRoi(Roi roi) {
		if (roi == null) return false;
		int roiType = roi.getType();
		// Area and line types, composite and point selections pass; angles are refused.
		if (roiType <= Roi.FREELINE) 
			return true;
		if (roiType == Roi.POINT)
			return true;
		if (roiType == Roi.COMPOSITE)
			return true;
		else
			return false;
	}
}
