/*
 * ImageJ filter plugin entry point: setup stores the source image and declares that only RGB
 * images are accepted and left unchanged, then run opens a hue histogram window for that image.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.event.TextEvent;

public class Hue_Histogram implements PlugInFilter {

  ImagePlus imp;

  public int setup(String arg, ImagePlus imp) {
    this.imp = imp;
    if (arg.equals("about")) {
      showAbout();
      return DONE;
    }
    // Returning DONE on older ImageJ releases means run is never called; otherwise the flags also
    // tell ImageJ to keep no undo copy.
    if (IJ.versionLessThan("1.32c"))
      return DONE;
    else
      return DOES_RGB + NO_CHANGES + NO_UNDO;
  }

  public void run(ImageProcessor ip) {
    new Hue_HistogramWindow(imp);
  }

  public void showAbout() {
    IJ.showMessage("About Hue Histogram...",
        "Version 1.1 by Sam Rowe (sam.rowe@mail.example), April, 2005\n"
            + "Hue Histogram needs an RGB image.  It calculates a histogram of the hues within an\n"
            + "area selection.  Hues are calculated in degrees.  Place the pointer in the histogram\n"
            + "to see hue counts.");
  }

  public void textValueChanged(TextEvent e) {
    return;
  }

}
