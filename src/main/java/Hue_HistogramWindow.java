/*
 * Builds and shows a separate RGB window that plots a 360-bin hue histogram of the source image's
 * selection. The constructor captures the source's mask and size, then showHistogram adds the
 * controls, picks the selection bounds, fills the histogram through one of two getHistogram
 * variants and draws the plot, a hue colour bar and summary text into the window's own image. The
 * pixel loops convert each packed RGB value with Hsl and also leave saturation and lightness
 * statistics in fields that drawText later reads, so collection must come before drawing. Moving
 * the pointer over the plot frame reports the bin under it and that bin's count.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.gui.NewImage;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Hue_HistogramWindow extends ImageWindow implements Measurements,
    ActionListener {
  /**
   * Layout in window pixels; the plot width of 360 gives exactly one column per hue bin.
   */
  static final int WIN_WIDTH = 400, WIN_HEIGHT = 220;
  static final int HIST_WIDTH = 360, HIST_HEIGHT = 120;
  static final int BAR_HEIGHT = 20, XMARGIN = 20, YMARGIN = 5, YTEXT = 18;
  protected int[] histogram;
  /**
   * nzero counts pixels equal to 0, n counts converted pixels, and smin to lmax hold saturation
   * and lightness as percents 0..100; getHistogram writes them and drawText reads them.
   */
  protected int nzero, smin, smax, lmin, lmax, n;
  protected double ssum, lsum;
  protected Rectangle frame;
  protected Button list, about, copy, log, exit;
  protected Label value, count;
  protected int decimalPlaces;
  protected int digits;
  protected int plotScale = 1;
  protected boolean logScale;
  /**
   * getHistogram indexes bins directly by hue 0..359, so this must stay at least 360.
   */
  public static int nBins = 360;
  /**
   * Mask bytes of the source selection, laid out row by row over the selection's bounding
   * rectangle; null when the source reports no mask.
   */
  private byte[] mask;
  private int area, hmax = 1;
  private int width, height = 1;

  public Hue_HistogramWindow(ImagePlus imp) {
    // The superclass builds a blank white RGB image and keeps it as this.imp; the imp parameter
    // here is the source, used only to read its mask, size, selection and pixels.
    super(NewImage.createRGBImage("Hue Histogram of " + imp.getShortTitle(),
        WIN_WIDTH, WIN_HEIGHT, 1, NewImage.FILL_WHITE));
    this.area = 1;

    ImageProcessor mask = imp.getMask();
    this.mask = (mask != null) ? (byte[]) mask.getPixels() : null;
    width = imp.getWidth();
    height = imp.getHeight();
    showHistogram(imp, nBins, 0.0, 0.0);
  }

  /**
   * Adds a right-aligned panel with List, About and Exit buttons and two monospaced labels that
   * mouseMoved fills; pack then resizes the window to fit.
   */
  public void setup() {
    Panel buttons = new Panel();
    buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
    list = new Button("List");
    list.addActionListener(this);
    buttons.add(list);
    about = new Button("About");
    about.addActionListener(this);
    buttons.add(about);
    exit = new Button("Exit");
    exit.addActionListener(this);
    buttons.add(exit);
    Panel label = new Panel();
    label.setLayout(new GridLayout(2, 1));
    value = new Label("                  ");
    value.setFont(new Font("Monospaced", Font.PLAIN, 12));
    label.add(value);
    count = new Label("                  ");
    count.setFont(new Font("Monospaced", Font.PLAIN, 12));
    label.add(count);
    buttons.add(label);

    add(buttons);
    pack();
  }

  private void showHistogram(ImagePlus imp, int nBins, double histMin,
      double histMax) {
    setup();

    Rectangle r;
    // With no selection getRoi returns null, so the caught NullPointerException falls back to the
    // whole image.
    try {
      r = imp.getRoi().getBoundingRect();
      area = r.width * r.height;
    } catch (NullPointerException e) {
      r = new Rectangle(width, height);
      area = width * height;
    }
    int[] pixels = (int[]) imp.getProcessor().getPixels();
    // Masked selections use the variant that checks each mask byte; otherwise every pixel in the
    // rectangle is counted.
    if (mask != null)
      this.histogram = getHistogram(width, pixels, mask, r);
    else
      this.histogram = getHistogram(width, pixels, r);
    // Keeps the printed area nonzero for an empty selection.
    if (area == 0) area = 1;
    // draw into this window's own image, not the source image
    drawHistogram(this.imp.getProcessor());
    this.imp.updateAndDraw();
  }

  protected void drawHistogram(ImageProcessor ip) {
    decimalPlaces = Analyzer.getPrecision();

    ip.setColor(Color.black);
    ip.setLineWidth(1);
    // The plot goes first because it computes hmax, which drawText prints.
    drawPlot(0, ip);
    int x = XMARGIN + 1;
    int y = YMARGIN + HIST_HEIGHT + 2;
    drawUnscaledColorBar(ip, x - 1, y, HIST_WIDTH, BAR_HEIGHT);
    y += BAR_HEIGHT + 14;
    drawText(ip, x, y);
  }

  protected void drawUnscaledColorBar(ImageProcessor ip, int x, int y,
      int width, int height) {
    ImageProcessor cip = null;
    if (ip instanceof ColorProcessor) {
      // One column per degree at full saturation and half lightness, so column j shows hue j; for
      // example j = 60 yields pure yellow.
      cip = new ColorProcessor(width, height);

      for (int j = 0; j < 360; j++) {
        cip.setColor(rgbhue(j, 1.0, 0.5));
        cip.moveTo(j, 0);
        cip.lineTo(j, height);
      }

      ip.insert(cip, x, y);
      ip.setColor(Color.black);
      ip.drawRect(x - 1, y, width + 2, height);
    } else {
      return;
    }
  }

  private void drawPlot(int offset, ImageProcessor ip) {
    hmax = 0;
    for (int j = 0; j < nBins; j++)
      if (histogram[j] > hmax) hmax = histogram[j];
    int yBase = YMARGIN + offset;
    frame = new Rectangle(XMARGIN, yBase, HIST_WIDTH, HIST_HEIGHT);
    ip.drawRect(frame.x - 1, frame.y, frame.width + 2, frame.height + 1);
    int h;

    for (int j = 0; j < nBins; j++) {
      // Integer scaling to the tallest bin: with hmax 200, a bin of 50 draws 120 * 50 / 200 = 30
      // pixels.
      h = (hmax > 0) ? HIST_HEIGHT * histogram[j] / hmax : 0;
      if (h > HIST_HEIGHT) h = HIST_HEIGHT;
      ip.drawLine(j + XMARGIN, yBase + HIST_HEIGHT, j + XMARGIN, yBase
          + HIST_HEIGHT - h);
    }
  }

  int getWidth(double value, ImageProcessor ip) {
    return ip.getStringWidth(IJ.d2s(value, 0));
  }

  void drawText(ImageProcessor ip, int x, int y) {

    ip.setFont(new Font("SansSerif", Font.PLAIN, 12));
    ip.setAntialiasedText(true);

    // Labels at 0, 90, 180, 270 and 360, each centred on column x + j by subtracting half its
    // string width.
    int xtick = 90;
    for (int j = 0; j <= 360; j += xtick) {
      String xvalue = IJ.d2s(j, 0);

      ip.drawString(xvalue, x + j - getWidth(j, ip) / 2, y);
    }

    int offset = 5, ystart = y + 20;
    ip.drawString("Area: " + area + " Max: " + hmax, XMARGIN + offset, ystart);
    ystart += YTEXT;
    if (nzero > 0) {
      ip.drawString(nzero + " zero pixels not plotted", XMARGIN + offset,
          ystart);
      ystart += YTEXT;
    }
    // Avoids dividing by zero in the averages when no pixel was converted.
    if (n == 0) n = 1;
    // Statistics are stored as percents, so dividing by 100 shows fractions from 0 to 1.
    ip.drawString("Range S: " + IJ.d2s(smin / 100.0, 2) + " to "
        + IJ.d2s(smax / 100.0, 2) + " Ave: "
        + IJ.d2s(ssum / (100.0 * n), 2) + " L: "
        + IJ.d2s(lmin / 100.0, 2) + " to "
        + IJ.d2s(lmax / 100.0, 2) + " Ave: "
        + IJ.d2s(lsum / (100.0 * n), 2), XMARGIN + offset, ystart);
  }

  void showList() {
    StringBuffer sb = new StringBuffer();
    // Each row holds a bin index, a tab and that bin's count.
    for (int i = 0; i < nBins; i++)
      sb.append(i + "\t" + histogram[i] + "\n");
    new TextWindow(this.getTitle(), "bin\thue", sb.toString(), 200, 400);
  }

  // Calculate hue histogram; return hue=0..359(degrees)
  private int[] getHistogram(int width, int[] pixels, Rectangle r) {
    int xmin = r.x;
    int ymin = r.y;
    int rwidth = r.width;
    int rheight = r.height;

    int v;
    int[] histogram = new int[nBins];
    Hsl hsl = new Hsl();
    // Mins start at 100 and maxes at 0, the ends of the percent range, so the first converted
    // pixel replaces both.
    nzero = 0;
    smin = 100;
    smax = 0;
    ssum = 0;
    n = 0;
    lmin = 100;
    lmax = 0;
    lsum = 0;
    int ixy = 0;
    for (int y = ymin; y < (ymin + rheight); y++) {
      // Start of this row within the full-width pixel array.
      ixy = y * width + xmin;
      for (int x = xmin; x < (xmin + rwidth); x++) {
        v = pixels[ixy++];
        // A packed value of exactly 0 goes into nzero and is left out of the histogram and
        // statistics.
        if (v == 0)
          nzero++;
        else {
          hsl.tohsl(v);
          histogram[hsl.h]++;
          ++n;
          ssum += hsl.s;
          lsum += hsl.l;
          if (lmin > hsl.l) {
            lmin = hsl.l;
          }
          if (lmax < hsl.l) {
            lmax = hsl.l;
          }
          if (smin > hsl.s) {
            smin = hsl.s;
          }
          if (smax < hsl.s) {
            smax = hsl.s;
          }
        }
      }
    }
    return histogram;
  }

  /**
   * Same pass as the rectangle variant, but only pixels whose mask byte is nonzero are considered.
   */
  public int[] getHistogram(int width, int[] pixels, byte[] mask, Rectangle r) {
    Hsl hsl = new Hsl();

    int[] histogram = new int[nBins];
    int xmin = r.x;
    int ymin = r.y;
    int rwidth = r.width;
    int rheight = r.height;
    nzero = 0;
    smin = 100;
    smax = 0;
    lmin = 100;
    lmax = 0;
    smax = 0;
    ssum = 0;
    n = 0;
    int v;
    for (int y = ymin, my = 0; y < (ymin + rheight); y++, my++) {
      int ixy = y * width + xmin;
      // The mask is indexed relative to the bounding rectangle, with row my starting at my *
      // rwidth, while ixy walks the full-width image.
      int im = my * rwidth;
      for (int x = xmin; x < (xmin + rwidth); x++, ixy++)
        if (mask[im++] != 0) {
          v = pixels[ixy];
          if (v == 0)
            nzero++;
          else {
            hsl.tohsl(v);
            histogram[hsl.h]++;
            ssum += hsl.s;
            lsum += hsl.l;
            n++;
            if (lmin > hsl.l) {
              lmin = hsl.l;
            }
            if (lmax < hsl.l) {
              lmax = hsl.l;
            }
            if (smin > hsl.s) {
              smin = hsl.s;
            }
            if (smax < hsl.s) {
              smax = hsl.s;
            }
          }
        }
    }
    return histogram;
  }

  public void actionPerformed(ActionEvent e) {
    Object b = e.getSource();
    if (b == list) showList();
    // Hides this window's own image, not the source.
    if (b == exit) this.imp.hide();

    if (b == about) {
      IJ.showMessage("About Hue Histogram...",
          "Version 1.2 by Sam Rowe (sam.rowe@mail.example), February, 2006\n"
              + "Hue Histogram needs an RGB image.  It calculates a histogram of the hues within an\n"
              + "area selection.  Hues are calculated in degrees.  Place the pointer in the histogram\n"
              + "to see hue counts.  Pixels equal to 0 are not plotted.");
    }
  }

  public void mouseMoved(int sx, int sy) {
    if (value == null || count == null) return;
    if (frame != null) {
      // Maps the pointer column to a bin; with 360 bins over 360 pixels the index equals the
      // offset, so 45 pixels right of frame.x shows hue 45.
      if (frame.contains(new Point(sx, sy))) {
        int i = sx - frame.x;
        // Keeps the index inside the bins.
        if (i > 359) i = 359;
        int index = i * this.histogram.length / HIST_WIDTH;
        this.value.setText(" Hue(deg): " + index);
        this.count.setText(" Count:    " + this.histogram[index]);
      } else {
        this.value.setText("");
        this.count.setText("");
      }
    }
  }

  /**
   * Scratch holder reused for every pixel: tohsl overwrites h with 0..359 and s and l with
   * truncated percents 0..100.
   */
  private class Hsl {
    public int h;
    public int s;
    public int l;

    public void tohsl(int color) {
      int r, g, b;
      double rn, gn, bn, max, min;
      r = (color & 0xFF0000) >> 16;
      g = (color & 0x00FF00) >> 8;
      b = (color & 0x0000FF);
      rn = r / 255.0;
      gn = g / 255.0;
      bn = b / 255.0;

      min = Math.min(rn, Math.min(gn, bn));
      max = Math.max(rn, Math.max(gn, bn));

      double delta = max - min;
      double H = 0;
      double S = 0;
      double L = (min + max) / 2.0;
      // HSL saturation; the bounds check leaves S at 0 for black and white, where the denominator
      // would be 0.
      if (L > 0 && L < 1) S = delta / (L < .5 ? (2 * L) : (2 - 2 * L));
      if (delta > 0) {
        // The max-not-equal checks let only one branch add on ties: for yellow (255,255,0) red is
        // skipped, and green gives 2 + (0 - 1) / 1 = 1, times 60 = 60 degrees.
        if (max == rn && max != gn) H += (gn - bn) / delta;
        if (max == gn && max != bn) H += (2 + (bn - rn) / delta);
        if (max == bn && max != rn) H += (4 + (rn - gn) / delta);
        H *= 60;
      }
      // Wraps negative results from the red sector, for example -0.5 * 60 = -30 becomes 330.
      while (H < 0)
        H += 360;
      while (H >= 360)
        H -= 360;
      // Truncation keeps h below 360, so it is always a valid bin index.
      h = (int) H;
      s = (int) (100 * S);
      l = (int) (100 * L);
    }
  }

  // convert hue(deg), sat, light to rgb(Java Color)
  private Color rgbhue(double hue, double s, double l) {
    // Wraps hue into 0..360, then each channel ramps linearly over 60 degrees and is capped at 1.
    double r, g, b;
    while (hue < 0.0)
      hue = hue + 360.0;
    while (hue >= 360)
      hue = hue - 360.0;
    if (hue < 120.0) {
      r = (120.0 - hue) / 60.0;
      g = hue / 60.0;
      b = 0.0;
    } else if (hue < 240.0) {
      r = 0.0;
      g = (240.0 - hue) / 60.0;
      b = (hue - 120.0) / 60.0;
    } else {
      r = (hue - 240.0) / 60.0;
      g = 0.0;
      b = (360.0 - hue) / 60.0;
    }
    r = Math.min(r, 1.0);
    g = Math.min(g, 1.0);
    b = Math.min(b, 1.0);
    // Blends toward grey by saturation, then toward black or white by lightness; for hue 60, s 1,
    // l 0.5 the channels 1, 1, 0 become 2, 2, 0, then 0.5 * 2 + 1 - 1 = 1, giving (255,255,0).
    r = 2.0 * s * r + (1.0 - s);
    g = 2.0 * s * g + (1.0 - s);
    b = 2.0 * s * b + (1.0 - s);
    if (l < 0.5) {
      r = l * r;
      g = l * g;
      b = l * b;
    } else {
      r = (1.0 - l) * r + 2.0 * l - 1.0;
      g = (1.0 - l) * g + 2.0 * l - 1.0;
      b = (1.0 - l) * b + 2.0 * l - 1.0;
    }
    r *= 255.0;
    g *= 255.0;
    b *= 255.0;
    // Clamps each channel because Color rejects components outside 0..255.
    if (r < 0) r = 0;
    if (r > 255) r = 255;
    if (g < 0) g = 0;
    if (g > 255) g = 255;
    if (b < 0) b = 0;
    if (b > 255) b = 255;
    return new Color((int) r, (int) g, (int) b);
  }
}
