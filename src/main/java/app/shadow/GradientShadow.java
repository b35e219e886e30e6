/*
 * Paints shadow pieces with gradients that fade from a translucent base color to fully
 * transparent. drawCorner fills a pie-shaped arc with a radial gradient, and drawEdge fills a
 * rectangle with a vertical linear gradient. setBaseColor derives the three shades that both
 * methods read, and the strongest shade also goes to the solid fill paint. The color and position
 * arrays are static, so every instance shares them and each draw call rewrites them. Both draw
 * methods change the caller's RectF and apply the matrix only between save and restore.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * Draws soft shadows for corners and edges using gradients of a single base color.
 */
public class GradientShadow {
   private static final float[] radialPositions = {0.0F, 0.0F, 0.5F, 1.0F};
   private static final float[] linearPositions = {0.0F, 0.5F, 1.0F};
   private static final int[] radialColors = new int[4];
   private static final int[] linearColors = new int[3];
   private int endColor;
   private int midColor;
   private int mainColor;
   private final Paint radialPaint;
   private final Paint linearPaint;
   private final Paint fillPaint;
   private final Path cornerPath;
   private Paint edgePaint;

   public GradientShadow() {
      this(Color.BLACK);
   }

   public GradientShadow(int color) {
      this.cornerPath = new Path();
      this.edgePaint = new Paint();
      this.fillPaint = new Paint();
      // Must run after fillPaint is created, since setBaseColor sets its color.
      this.setBaseColor(color);
      this.edgePaint.setColor(Color.TRANSPARENT);
      // Dithering smooths banding in the low-alpha gradients.
      this.radialPaint = new Paint(Paint.DITHER_FLAG);
      this.radialPaint.setStyle(Paint.Style.FILL);
      this.linearPaint = new Paint(this.radialPaint);
   }

   public void drawCorner(Canvas canvas, Matrix matrix, RectF bounds, int elevation, float startAngle, float sweepAngle) {
      boolean negativeSweep = sweepAngle < 0.0F;
      Path path = this.cornerPath;
      // With a negative sweep the color order is reversed, so the shade peaks at the rim and fades
      // inward, and bounds are neither enlarged nor clipped.
      if (negativeSweep) {
         int[] colors = radialColors;
         colors[0] = Color.TRANSPARENT;
         colors[1] = this.endColor;
         colors[2] = this.midColor;
         colors[3] = this.mainColor;
      } else {
         // Outline the arc so the shadow is only drawn outside of it
         path.rewind();
         path.moveTo(bounds.centerX(), bounds.centerY());
         path.arcTo(bounds, startAngle, sweepAngle);
         path.close();
         // A negative inset grows bounds by elevation on every side, so the wedge built above
         // still marks the original arc.
         float inset = (float)(-elevation);
         bounds.inset(inset, inset);
         int[] colors = radialColors;
         colors[0] = Color.TRANSPARENT;
         colors[1] = this.mainColor;
         colors[2] = this.midColor;
         colors[3] = this.endColor;
      }

      float radius = bounds.width() / 2.0F;
      if (radius <= 0.0F) {
      } else {
         // Fraction of the radius where the shadow band begins. For example, elevation 10 and an
         // enlarged width of 100 give a radius of 50, an innerStop of 0.8 and a middle stop of
         // 0.9.
         float innerStop = 1.0F - (float)elevation / radius;
         float[] positions = radialPositions;
         positions[1] = innerStop;
         positions[2] = innerStop + (1.0F - innerStop) / 2.0F;
         this.radialPaint.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(), radius, radialColors, positions, Shader.TileMode.CLAMP));
         canvas.save();
         canvas.concat(matrix);
         if (!negativeSweep) {
            // Clipping away the wedge keeps the gradient only in the ring outside the original
            // arc.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, this.edgePaint);
         }

         canvas.drawArc(bounds, startAngle, sweepAngle, true, this.radialPaint);
         canvas.restore();
      }
   }

   public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int elevation) {
      // Top moves up by elevation while bottom ends where it began; top 0, bottom 20 and elevation
      // 8 become top -8, bottom 20.
      bounds.bottom += (float)elevation;
      bounds.offset(0.0F, (float)(-elevation));
      int[] colors = linearColors;
      colors[0] = this.endColor;
      colors[1] = this.midColor;
      colors[2] = this.mainColor;
      // The gradient runs from transparent at the top to the main shade at the bottom.
      this.linearPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, colors, linearPositions, Shader.TileMode.CLAMP));
      canvas.save();
      canvas.concat(matrix);
      canvas.drawRect(bounds, this.linearPaint);
      canvas.restore();
   }

   public Paint getFillPaint() {
      return this.fillPaint;
   }

   public void setBaseColor(int color) {
      // Alphas are out of 255: 68 for the main shade, 20 midway and 0 at the outer end.
      this.mainColor = ColorUtils.setAlphaComponent(color, 68);
      this.midColor = ColorUtils.setAlphaComponent(color, 20);
      this.endColor = ColorUtils.setAlphaComponent(color, 0);
      this.fillPaint.setColor(this.mainColor);
   }
}
