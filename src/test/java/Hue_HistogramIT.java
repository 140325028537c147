/*
 * Integration tests that run the Hue Histogram plug-in through ImageJ's menu command on small RGB
 * images, then read the histogram window's public and private counts and its drawn pixels. Buttons
 * and the plot canvas are driven by AWT events sent straight to the components, and messages are
 * caught by swapping System.out. Every lookup goes by the window title "Hue Histogram of t", so
 * windows are closed after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Button;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

// Runs after `mvn package`: ImageJ reads the built jar in target/plugins and the tests choose the
// plug-in by its menu names. With no ImageJ frame, IJ.showMessage prints to System.out.
public class Hue_HistogramIT {
  static {
    // A static block runs when the class loads, so the property is in place before any test's
    // first IJ.run.
    System.setProperty("plugins.dir", "target");
  }
  static final int RED = 0xFF0000, YELLOW = 0xFFFF00, BLUE = 0x0000FF, PINK = 0xFF0080;
  static final int GREY = 0x404040;

  // 3x3: three red, yellow, blue, (255,0,128), dark grey, and two pixels whose int value is 0.
  static ImagePlus sample() {
    // Pixels fill row by row: R R R / Y B P / G 0 0. Hue 0 gets four counts, the three reds plus
    // grey, whose S is 0.
    return image(3, 3, RED, RED, RED, YELLOW, BLUE, PINK, GREY, 0, 0);
  }

  /**
   * The array is read row-major and must hold width*height values; the title "t" fixes the result
   * window's title.
   */
  static ImagePlus image(int width, int height, int... rgb) {
    return new ImagePlus("t", new ColorProcessor(width, height, rgb));
  }

  static Hue_HistogramWindow histogram(ImagePlus imp) {
    IJ.run(imp, "Hue Histogram", "");
    ImagePlus shown = WindowManager.getImage("Hue Histogram of t");
    // Null means the plug-in showed no histogram, as for a refused image.
    return shown == null ? null : (Hue_HistogramWindow) shown.getWindow();
  }

  /**
   * The finally block restores the stream even when the action throws, so a failed assertion
   * inside does not leave output captured.
   */
  static String printed(Runnable action) {
    PrintStream out = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text, true));
    try {
      action.run();
    } finally {
      System.setOut(out);
    }
    return text.toString();
  }

  static void click(Button button) {
    // dispatchEvent hands the event to the button's listeners at once, with no screen needed.
    button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
  }

  /**
   * Throws NoSuchFieldException if the field is renamed.
   */
  static int privateInt(Hue_HistogramWindow win, String name) throws Exception {
    java.lang.reflect.Field field = Hue_HistogramWindow.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.getInt(win);
  }

  @After
  public void closeWindows() {
    WindowManager.closeAllWindows();
  }

  @Test
  public void wholeImageCountsEveryHueAndDrawsThePlot() throws Exception {
    Hue_HistogramWindow win = histogram(sample());
    assertEquals(4, win.histogram[0]);
    assertEquals(1, win.histogram[60]);
    assertEquals(1, win.histogram[240]);
    assertEquals(1, win.histogram[329]);
    // n is 7, which is the area of 9 less the two int-0 pixels.
    assertEquals(2, win.nzero);
    assertEquals(7, win.n);
    assertEquals(9, privateInt(win, "area"));
    assertEquals(4, privateInt(win, "hmax"));
    assertEquals(0, win.smin);
    assertEquals(100, win.smax);
    // The S sum is 600: six saturated pixels at 100 each plus grey at 0.
    assertEquals(600.0, win.ssum, 0);
    assertEquals(25, win.lmin);
    assertEquals(50, win.lmax);
    // The L sum is 325: five pixels at (255+0)/2 → 50, plus grey at 64/255 → 25. lmin 25 shows the
    // zero pixels are left out.
    assertEquals(325.0, win.lsum, 0);
    ImageProcessor drawn = win.getImagePlus().getProcessor();
    // The colour bar starts 2 pixels below the 120-pixel plot; hue 120 is pure green.
    int barY = Hue_HistogramWindow.YMARGIN + Hue_HistogramWindow.HIST_HEIGHT + 2;
    assertEquals(0x00FF00, drawn.getPixel(Hue_HistogramWindow.XMARGIN + 120, barY + 10) & 0xFFFFFF);
    // The tallest bin (hue 0) fills the plot to its top; hue 1 is empty.
    assertEquals(0, drawn.getPixel(Hue_HistogramWindow.XMARGIN, Hue_HistogramWindow.YMARGIN + 1) & 0xFFFFFF);
    assertEquals(0xFFFFFF, drawn.getPixel(Hue_HistogramWindow.XMARGIN + 1, 100) & 0xFFFFFF);
  }

  @Test
  public void rectangleCountsOnlyItsPixels() throws Exception {
    ImagePlus imp = sample();
    // The 2x2 box covers blue, pink and the two zero pixels.
    imp.setRoi(new Rectangle(1, 1, 2, 2));
    Hue_HistogramWindow win = histogram(imp);
    assertEquals(1, win.histogram[240]);
    assertEquals(1, win.histogram[329]);
    assertEquals(0, win.histogram[0]);
    assertEquals(2, win.n);
    assertEquals(2, win.nzero);
    assertEquals(4, privateInt(win, "area"));
  }

  @Test
  public void ovalCountsOnlyThePixelsInItsMask() {
    int[] pixels = new int[100];
    java.util.Arrays.fill(pixels, RED);
    // Index 11 is (1,1), the oval's bounding-box corner, which lies outside the ellipse mask.
    pixels[1 * 10 + 1] = BLUE;
    ImagePlus imp = image(10, 10, pixels);
    imp.setRoi(new OvalRoi(1, 1, 8, 8));
    int inside = 0;
    for (byte b : (byte[]) imp.getMask().getPixels())
      if (b != 0) inside++;
    Hue_HistogramWindow win = histogram(imp);
    assertEquals(0, win.histogram[240]);
    assertEquals(inside, win.histogram[0]);
    // Fewer than 64 pixels shows the 8x8 box's corners were dropped.
    assertTrue(inside < 64);
  }

  @Test
  public void listShowsOneRowAHue() {
    Hue_HistogramWindow win = histogram(sample());
    click(win.list);
    TextWindow list = (TextWindow) WindowManager.getWindow("Hue Histogram of t");
    assertEquals(360, list.getTextPanel().getLineCount());
    // Rows are tab-separated hue and count, indexed from 0, so row 60 is hue 60.
    assertEquals("60\t1", list.getTextPanel().getLine(60));
  }

  @Test
  public void aboutButtonShowsVersion12() {
    Hue_HistogramWindow win = histogram(sample());
    assertTrue(printed(() -> click(win.about)).contains("Version 1.2 by Sam Rowe"));
  }

  @Test
  public void exitHidesTheWindow() {
    Hue_HistogramWindow win = histogram(sample());
    assertTrue(win.isShowing());
    click(win.exit);
    assertFalse(win.isShowing());
  }

  @Test
  public void pointerOverThePlotShowsHueAndCount() {
    Hue_HistogramWindow win = histogram(sample());
    java.awt.Component canvas = win.getCanvas();
    // Since the bar puts hue h at XMARGIN+h, the test relies on x 80 falling on hue 60's column.
    // Hue 60 holds yellow's single count.
    canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 80, 50, 0, false));
    assertEquals(" Hue(deg): 60", win.value.getText());
    assertEquals(" Count:    1", win.count.getText());
    // A point below and left of the plot clears both labels.
    canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 5, 200, 0, false));
    assertEquals("", win.value.getText());
    assertEquals("", win.count.getText());
  }

  @Test
  public void aboutArgumentShowsVersion11AndNoHistogram() {
    ImagePlus imp = sample();
    assertTrue(printed(() -> IJ.run(imp, "Hue Histogram...", "")).contains("Version 1.1 by Sam Rowe"));
    assertNull(WindowManager.getImage("Hue Histogram of t"));
    // Wrapped in printed only to keep the message off the console.
    printed(() -> assertEquals(PlugInFilter.DONE, new Hue_Histogram().setup("about", imp)));
  }

  @Test
  public void eightBitImageIsRefused() {
    ImagePlus imp = new ImagePlus("t", new ByteProcessor(3, 3));
    assertTrue(printed(() -> histogram(imp)).contains("RGB"));
    assertNull(WindowManager.getImage("Hue Histogram of t"));
  }

  @Test
  public void tiedChannelsWrapAndGreysFollowTheHslRules() {
    // Magenta ties red and blue (hue -60 wraps to 300); cyan ties green and blue (180).
    Hue_HistogramWindow win = histogram(image(2, 1, 0xFF00FF, 0x00FFFF));
    assertEquals(1, win.histogram[300]);
    assertEquals(1, win.histogram[180]);
    // Closing here makes the next title lookup find the new window.
    WindowManager.closeAllWindows();
    // White, black with its alpha bits set, and grey have S 0 and hue 0.
    win = histogram(image(3, 1, 0xFFFFFF, 0xFF000000, GREY));
    assertEquals(3, win.histogram[0]);
    // 0xFF000000 is not int 0, so that black pixel is counted, giving lmin 0, while white gives
    // lmax 100.
    assertEquals(0, win.nzero);
    assertEquals(0, win.smax);
    assertEquals(0, win.lmin);
    assertEquals(100, win.lmax);
  }
}
