/*
 * Draws a background figure (parallelogram, rhombus, circle, rectangle, rounded rectangle or
 * full-width band, filled or as an outline) onto a canvas around a placement rectangle, and fits
 * SVG pictures into such rectangles. In drawShape, createShapeMargins first computes how far the
 * figure reaches past the rectangle on each side. The canvas is then moved so the padded area
 * starts at the origin, a paint is built from a blur, an image or a color, and the figure is drawn
 * in that local space before the move is undone. The static defaultWidth and defaultHeight are set
 * through their setters and read by later drawing calls. Gson adapters store ShapeType and
 * DrawType as one-field JSON objects.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ixlevia.photostudio.algorithm.BlurAlgorithm;

import java.io.IOException;

public class DrawFigureBgHelper {
  private static int defaultWidth;
  private static int defaultHeight;
  
  private static float distance(float x1, float y1, float x2, float y2) {
    float dX = x2 - x1;
    float dY = y2 - y1;
    return (float) Math.sqrt(dX * dX + dY * dY);
  }
  
  private static float pointDistance(PointF p1, PointF p2) {
    return distance(p1.x, p1.y, p2.x, p2.y);
  }

  /**
   * Radius of the circle through the rectangle's corners: a 300x400 rectangle has a diagonal of
   * 500, so this returns 250.
   */
  private static float halfDiagonal(RectF rect) {
    float wh = rect.width();
    float hh = rect.height();
    float diagonalLength = (float) Math.sqrt(wh * wh + hh * hh);
    diagonalLength /= 2;
    return diagonalLength;
  }  
  
  private static int scaledBorderSize(int imgWidth, int imgHeight) {
    // Corner radius is 5% of the longer side, in integer math: 1200x800 gives 1200*50/1000 = 60.
    // Multiplying first means the value is truncated only once.
    return (Math.max(imgWidth, imgHeight) * 50) / 1000;
  }
  
  private static int bitmapBorderSize(Bitmap bmp) {
    // A null bitmap falls back to the values given to setDefaultWidth and setDefaultHeight, which
    // stay 0 if never set.
    return (bmp == null ? scaledBorderSize(defaultWidth, defaultHeight) : scaledBorderSize(bmp.getWidth(), bmp.getHeight()));
  }
  
  /**
   * Enum equals matches only the same constant, so any non-null type returns its own ordinal. A
   * null type matches nothing and gets FULL_WIDTH_FIGURE_EMPTY's ordinal, 0.
   */
  public static int indexOfShapeType(ShapeType type) {
    for (ShapeType current : ShapeType.values()) {
      if (current.equals(type))
        return current.ordinal();
    }
    return ShapeType.FULL_WIDTH_FIGURE_EMPTY.ordinal();
  }
  
  public static Bitmap blurBitmap(Bitmap bmp, int blurRadius) {
    return BlurAlgorithm.blur(bmp, blurRadius);
  }
  
  /**
   * drawShape's COLOR branch sets this paint's color and alpha. Every other branch leaves them at
   * Paint's defaults.
   */
  private static Paint createStrokePaint(int color, float strokeWidth) {
    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setDither(true);
    p.setFilterBitmap(true);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(strokeWidth);
    return p;
  }
  
  /**
   * A line in the form y = slope * x + intercept. It is only built for angles that are not
   * multiples of 90 degrees, so the tangent stays finite.
   */
  private static class Line {
    final float slope;
    final float intercept;
    
    private Line(float slope, float intercept) {
      this.slope = slope;
      this.intercept = intercept;
    }
    
    static Line lineThrough(float angleToX, float x, float y) {
      float slope = (float) Math.tan(Math.toRadians(angleToX));
      // Example: 45 degrees through (10, 0) gives slope 1 and intercept 0 - 10*1 = -10.
      float intercept = y - x * slope;
      return new Line(slope, intercept);
    }

    static Line perpendicularThrough(Line line, float x, float y) {
      // atan returns an angle between -90 and 90 degrees, and subtracting 90 turns the direction
      // by a right angle. Slope 1 (45 degrees) becomes -45 degrees, which is slope -1.
      float angle = (float) Math.toDegrees(Math.atan(line.slope)) - 90;
      return lineThrough(angle, x, y);
    }
  }

  private static Path createParallelogramPath(Padding padding, RectF rect, float strokeWidth) {
    Path p = new Path();

    // With 0.75 this becomes left/3 + left, which is left * 4/3. Padding 30 gives 10 + 30 = 40, so
    // the top edge starts 40 px in and the left side slants.
    final float leftParallelPadding = (padding.left / 0.75f) * (1 - 0.75f) + padding.left;
    // left top
    p.moveTo(leftParallelPadding - strokeWidth / 3 - 3, 0);
    // right top
    p.lineTo(rect.width() + padding.left * 2, 0);
    // right bottom
    p.lineTo(rect.width() + padding.left - (padding.left / 0.75f) * (1 - 0.75f), rect.height());
    // left bottom
    p.lineTo(0, rect.height());
    // left top again
    p.lineTo(leftParallelPadding, -strokeWidth / 3 + 3);

    return p;
  }
  
  /**
   * The points are in the translated space where (0,0) is the padded area's corner. Because
   * scaleCoef is 1, each padding expression reduces to the padding itself. The vertical form puts
   * the points at top-middle and bottom-middle; the horizontal form puts them at left-middle and
   * right-middle. The first and last points are shifted by a third of the stroke width plus or
   * minus 3, and the path is not closed with close().
   */
  private static Path createRhombusPath(Padding padding, RectF rect, float strokeWidth, boolean isVertical) {
    Path p = new Path();
    
    float scaleCoef = 1.0f;
    float offset = 0;
    
    if (isVertical) {
      final float topRhombusPadding = (padding.top / scaleCoef) * (1 - scaleCoef) + padding.top;
      final float bottomRhombusPadding = (padding.bottom / scaleCoef) * (1 - scaleCoef) + padding.bottom;
      offset = topRhombusPadding + bottomRhombusPadding;
      // left-top
      p.moveTo(0, offset - strokeWidth / 3 - 3);
      // left-bottom
      p.lineTo(0, rect.height() + topRhombusPadding - bottomRhombusPadding);
      // bottom-middle
      p.lineTo(rect.width() / 2f, rect.height() + 2 * topRhombusPadding);
      // right-bottom
      p.lineTo(rect.width(), rect.height() + bottomRhombusPadding - topRhombusPadding);
      // right-top
      p.lineTo(rect.width(), offset);
      // top-middle
      p.lineTo(rect.width() / 2f, 0); 
      // left-top again
      p.lineTo(-strokeWidth / 3 + 3, offset); 
      
    }
    else {
      final float leftRhombusPadding = (padding.left / scaleCoef) * (1 - scaleCoef) + padding.left;
      final float rightRhombusPadding = (padding.right / scaleCoef) * (1 - scaleCoef) + padding.right;
      offset = leftRhombusPadding + rightRhombusPadding;
      // left-top
      p.moveTo(offset - strokeWidth / 3 - 3, 0);
      // right-top
      p.lineTo(rect.width() + rightRhombusPadding - leftRhombusPadding, 0);
      // right-middle
      p.lineTo(rect.width() + 2 * rightRhombusPadding, rect.height() / 2f);
      // right-bottom
      p.lineTo(rect.width() + rightRhombusPadding - leftRhombusPadding, rect.height());
      // left-bottom
      p.lineTo(offset, rect.height());
      // left-middle
      p.lineTo(0, rect.height() / 2f);
      // left-top again
      p.lineTo(offset, -strokeWidth / 3 + 3);
    }
    
    return p;
  }

  private static PointF intersectLines(Line a, Line b) {
    float a1 = -a.slope;
    float b1 = -a.intercept;

    float a2 = -b.slope;
    float b2 = -b.intercept;
    // Solves slopeA*x + interceptA = slopeB*x + interceptB, which gives x = (interceptB -
    // interceptA) / (slopeA - slopeB), and then y on line a. The perpendicular pairs used here are
    // never parallel, so the divisor is non-zero.
    float x = (b1 - b2) / (a2 - a1);
    float y = -a1 * x - b1;
    // coordinates are stored swapped; only distances between such points are used
    return new PointF(y, x);
  }
  
  /**
   * Centers objectSize in bgPlace and expands it to the whole SVG area, then cuts that back to the
   * content area using the diffRes fractions. It then measures how far the content overshoots
   * bgPlace on each side and shrinks the object until it fits.
   */
  private static RectF computeTransformedRect(RectF objectSize, RectF bgPlace, RectF diffRes, com.larvalabs.svgandroid.SVG holder) {
    // object rectangle centered in the background place
    RectF objectRect = new RectF(bgPlace.centerX() - objectSize.width() / 2, bgPlace.centerY() - objectSize.height() / 2,
        bgPlace.centerX() + objectSize.width() / 2, bgPlace.centerY() + objectSize.height() / 2);
    RectF mapped = mapRectToImage(objectRect, holder);

    // content area of the mapped image
    RectF insideImg = new RectF(mapped);
    // diffRes holds content edges as fractions of the picture. With top 0.1 and bottom 0.9 on a
    // mapped height of 200, top moves down 20 and bottom moves up 20.
    insideImg.top += insideImg.height() * diffRes.top;
    insideImg.bottom -= mapped.height() * (1 - diffRes.bottom);
    insideImg.left += insideImg.width() * diffRes.left;
    insideImg.right -= mapped.width() * (1 - diffRes.right);

    // Each value is the overshoot past one edge of bgPlace, as a fraction of its width or height.
    // A positive value means the content lies outside that edge. Doubling counts the matching
    // overshoot on the opposite side.
    float toLeft = (insideImg.right - bgPlace.right) / bgPlace.width();
    float toRight = (bgPlace.left - insideImg.left) / bgPlace.width();
    toLeft *= 2;
    toRight *= 2;
    float toTop = (insideImg.bottom - bgPlace.bottom) / bgPlace.height();
    float toBottom = (bgPlace.top - insideImg.top) / bgPlace.height();
    toTop *= 2;
    toBottom *= 2;

    // The scale is 1/(1 + largest overshoot) minus 0.05. An overshoot of 0.25 gives 1/1.25 - 0.05
    // = 0.75, and no overshoot gives 0.95.
    float scale = Math.max(Math.max(toLeft, toRight), Math.max(toTop, toBottom));
    scale += 1;
    scale = 1 / scale;
    scale -= 0.05f;
    objectRect.left = bgPlace.centerX() - objectSize.width() * scale / 2;
    objectRect.right = bgPlace.centerX() + objectSize.width() * scale / 2;
    objectRect.top = bgPlace.centerY() - objectSize.height() * scale / 2;
    objectRect.bottom = bgPlace.centerY() + objectSize.height() * scale / 2;   
    
    return objectRect;
  }

  // Expands the object rectangle to the area of the whole SVG picture, so that
  // the picture's content bounds cover the object rectangle.
  public static RectF mapRectToImage(RectF objectRect, com.larvalabs.svgandroid.SVG holder) {

    // The content bounds (limits) inside the picture give margin ratios for each side. If the
    // object is taller, relative to its width, than the content box, height drives the result. The
    // height is grown so the content spans exactly the object height, the width comes from the
    // picture's aspect ratio, and any extra content width is split equally. Example: top and
    // bottom ratios of 0.1 and an object height of 80 give a full height of 100, so top moves up
    // 10 and bottom down 10. The else branch does the same with width.
    RectF imgRect = holder.getLimits();
    int imgHeight = holder.getPicture().getHeight();
    int imgWidth = holder.getPicture().getWidth();
    float objRatio = objectRect.height() / objectRect.width();
    float imgRatio = (float) imgHeight / imgWidth;
    float bbRatio = imgRect.height() / imgRect.width();
    float leftRatio = imgRect.left / imgWidth;
    float rightRatio = (imgWidth - imgRect.right) / imgWidth;
    float topRatio = imgRect.top / imgHeight;
    float bottomRatio = (imgHeight - imgRect.bottom) / imgHeight;

    float left, right, top, bottom;
    if (objRatio > bbRatio) {
      top = objectRect.top - topRatio * (objectRect.height() / (1 - topRatio - bottomRatio));
      bottom = objectRect.bottom + bottomRatio * (objectRect.height() / (1 - topRatio - bottomRatio));

      float realHeight = bottom - top;
      float realWidth = realHeight / imgRatio;
      float resultRealWidth = realWidth * (1 - leftRatio - rightRatio);
      left = objectRect.left - leftRatio * realWidth - (resultRealWidth - objectRect.width()) / 2;
      right = objectRect.right + rightRatio * realWidth + (resultRealWidth - objectRect.width()) / 2;
    } else {
      left = objectRect.left - leftRatio * (objectRect.width() / (1 - leftRatio - rightRatio));
      right = objectRect.right + rightRatio * (objectRect.width() / (1 - leftRatio - rightRatio));

      float realWidth = right - left;
      float realHeight = realWidth * imgRatio;
      float resultRealHeight = realHeight * (1 - topRatio - bottomRatio);
      top = objectRect.top - topRatio * realHeight - (resultRealHeight - objectRect.height()) / 2;
      bottom = objectRect.bottom + bottomRatio * realHeight + (resultRealHeight - objectRect.height()) / 2;
    }

    return new RectF(left, top, right, bottom);
  }
  

  /**
   * @param holder
   *          SVG whose content bounds, relative to its picture size, are used.
   * @param holder2
   *          SVG the resulting rectangle is mapped with.
   * @param objectSize
   *          Size of the object we fit into.
   * @param bgPlace
   *          Place the object is centered in.
   * @return
   */
  public static RectF computeSvgRect(com.larvalabs.svgandroid.SVG holder, com.larvalabs.svgandroid.SVG holder2, RectF objectSize, RectF bgPlace) {
    // Edges become fractions of holder.getPicture()'s height and width, the form computeTransformedRect
    // takes as diffRes.
    RectF rectSvgFraction = holder.getLimits();
    rectSvgFraction.top /= holder.getPicture().getHeight();
    rectSvgFraction.bottom /= holder.getPicture().getHeight();
    rectSvgFraction.left /= holder.getPicture().getWidth();
    rectSvgFraction.right /= holder.getPicture().getWidth();

    return computeTransformedRect(objectSize, bgPlace, rectSvgFraction, holder2);
  }
  
  /**
   * Returns the extra space the figure needs beyond bgPlace on each side, which drawShape adds to
   * the drawing area. For full-width types, distanceBorder is the image's length along the figure
   * line. The corner choice below also reads imageBounds, so those types need it non-null.
   */
  private static Padding createShapeMargins(ShapeType type, RectF bgPlace, Rect imageBounds, float fullWidthFigureImageAngleHorVert, float centerX, float centerY, boolean isVertical) {
    switch (type) {
    case FULL_WIDTH_FIGURE:
    case FULL_WIDTH_FIGURE_EMPTY:
      float angleHoritzontal = fullWidthFigureImageAngleHorVert;
      if (isVertical) {
        angleHoritzontal += 90;
      }
      
      float distanceBorder = 0;
      // An angle that is a multiple of 180 runs along the width. Any other multiple of 90 runs
      // along the height. Example: 0 degrees with isVertical becomes 90, so the image height is
      // used.
      if (Float.compare(0, Math.abs(angleHoritzontal % 90)) == 0) {
        if (Float.compare(0, Math.abs(angleHoritzontal % 180)) == 0) {
          if (imageBounds == null) {
            distanceBorder = defaultWidth;
          }
          else {
            distanceBorder = imageBounds.width();
          }
        }
        else {
          if (imageBounds == null) {
            distanceBorder = defaultHeight;
          }
          else {
            distanceBorder = imageBounds.height();
          }
          
        }
      }
      else {
        // length of the image projected onto the figure line
        float centerXAbs = imageBounds.left + bgPlace.left;
        float centerYAbs = imageBounds.top + bgPlace.top + bgPlace.height() / 2;
        // figure line
        Line img = Line.lineThrough(angleHoritzontal, centerXAbs, centerYAbs);

        // perpendiculars through the image corners
        Line leftTopP = Line.perpendicularThrough(img, imageBounds.left, imageBounds.top);
        Line rightTopP = Line.perpendicularThrough(img, imageBounds.right, imageBounds.top);
        Line leftBottomP = Line.perpendicularThrough(img, imageBounds.left, imageBounds.bottom);
        Line rightBottomP = Line.perpendicularThrough(img, imageBounds.right, imageBounds.bottom);

        // projections of the corners onto the figure line
        PointF leftTop = intersectLines(img, leftTopP);
        PointF rightTop = intersectLines(img, rightTopP);
        PointF leftBottom = intersectLines(img, leftBottomP);
        PointF rightBottom = intersectLines(img, rightBottomP);

        // you need to compare distances top-right with left-bottom and others
        float topRight = pointDistance(leftTop, rightBottom);
        float bottomLeft = pointDistance(leftBottom, rightTop);
        distanceBorder = Math.max(topRight, bottomLeft);
      }

      // Java's % keeps the sign of the dividend, so -30 gives -30, which is then moved to 330 to
      // stay within [0, 360).
      float angle = angleHoritzontal % 360.0f;
      if (angle < 0) {
        angle += 360;
      }

      float imageBitmapX;
      float imageBitmapY;
      // The quadrant picks the image corner the projection is measured from: 0 to 90 uses
      // left-top, 90 to 180 right-top, 180 to 270 right-bottom, and the rest left-bottom.
      if (angle  >= 0 && angle < 90) {
        imageBitmapX = imageBounds.left;
        imageBitmapY = imageBounds.top;
      }
      else if (angle >= 90 && angle < 180) {
        imageBitmapX = imageBounds.right;
        imageBitmapY = imageBounds.top;
      }
      else if (angle >= 180 && angle < 270) {
        imageBitmapX = imageBounds.right;
        imageBitmapY = imageBounds.bottom;
      }
      else {
        imageBitmapX = imageBounds.left;
        imageBitmapY = imageBounds.bottom;
      }
      final float floatAngle = angle;

      // padding1 is the vector from the corner to the center, projected on (cos, sin), minus the
      // center's distance from bgPlace's left edge, plus 20% of image width. padding2 is the rest
      // of distanceBorder plus 40%. Example at 0 degrees: image left 0 and width 1000, bgPlace
      // left 100 and width 300 give padding1 = 100 + 200 = 300 and padding2 = 1000 - 300 - 300 +
      // 400 = 800.
      float padding1 = (float) (((centerX - imageBitmapX) * Math.cos(Math.toRadians(floatAngle)) + (centerY - imageBitmapY) * Math.sin(Math.toRadians(floatAngle))) - (centerX - bgPlace.left));
      float fixMargins = imageBounds.width() * 0.2f;
      float fixMargins2 = imageBounds.width() * 0.4f;
      padding1 += fixMargins;
      float padding2 = distanceBorder - padding1 - bgPlace.width();
      padding2 += fixMargins2;

      // For a vertical band the same two values become top and bottom padding.
      if (isVertical) {
        return new Padding(0, 0, padding1, padding2);
      }
      else {
        return new Padding(padding1, padding2);
      }
    case PARALLELOGRAM:
    case PARALLELOGRAM_EMPTY:
      // Horizontal inset of 0.75 * height / tan 60, used on both sides whatever isVertical is. A
      // height of 100 gives about 43.3.
      return new Padding((float) (bgPlace.height() * 0.75f / Math.tan(Math.toRadians(60))), (float) (bgPlace.height() * 0.75f / Math.tan(Math.toRadians(60))));
    case RHOMBUS:
    case RHOMBUS_EMPTY:
      if (isVertical) {
        // Half the cross dimension times 0.5, divided by tan 60. A vertical rhombus 200 wide gets
        // about 28.9 at top and bottom.
        return new Padding(0, 0, (float) (bgPlace.width() / 2f * 0.5f / Math.tan(Math.toRadians(60))), (float) (bgPlace.width() / 2f * 0.5f / Math.tan(Math.toRadians(60))));
      }
      return new Padding((float) (bgPlace.height() / 2f * 0.5f / Math.tan(Math.toRadians(60))), (float) (bgPlace.height() / 2f * 0.5f / Math.tan(Math.toRadians(60))));
    // drawShape draws the circle with a radius of half of bgPlace's diagonal, so each side is
    // padded by that radius minus half the side. For 300x400 the diagonal is 500, giving 100 left
    // and right and 50 top and bottom.
    case CIRCLE:
      float hight = bgPlace.width();
      float hi = bgPlace.height();
      float diag = (float) Math.sqrt(hight * hight + hi * hi);
      // you need to move image right and left to fit it inside circle
      float padding = diag / 2 - hight / 2;
      // same for top and bottom
      float imagePadding = diag / 2 - hi / 2;
      return new Padding(padding, padding, imagePadding, imagePadding);
    default:
      return new Padding(0, 0);
    }    
  }

  public static void setDefaultWidth(int width) {
    defaultWidth = width;
  }

  /**
   * Extra space on each side of the shape rectangle. The two-argument form leaves top and bottom
   * at 0.
   */
  private static class Padding {
    final float left;
    final float right;
    final float top;
    final float bottom;

    private Padding(float left, float right) {
      this.left = left;
      this.right = right;
      this.top = 0;
      this.bottom = 0;
    }

    private Padding(float left, float right, float top, float bottom) {
      this.left = left;
      this.right = right;
      this.top = top;
      this.bottom = bottom;
    }
  }

  /**
   * Drawable types: blur, image, color, svg picture.
   */
  public enum DrawType {
    BLUR,
    IMAGE,
    COLOR,
    SVG
  }
  
  /**
   * Insets shapeRect by 20 px per side and grows it to the picture's full area so the content
   * fills the inset. The canvas is then mirrored about shapeRect's center, and save/restore limits
   * the flip to this one draw.
   */
  public static void drawPictureFlipped(Canvas canvas, RectF shapeRect, Picture picture, com.larvalabs.svgandroid.SVG drawer, boolean flipVertically, boolean flipHorizontal) {
    RectF mappedPicture = mapRectToImage(new RectF(shapeRect.left + 20, shapeRect.top + 20, shapeRect.right - 20, shapeRect.bottom - 20), drawer);
    float scaleY = flipVertically ? -1f : 1f;
    float scaleX = flipHorizontal ? -1f : 1f;
    canvas.save();
    canvas.scale(scaleX, scaleY, shapeRect.centerX(), shapeRect.centerY());
    canvas.drawPicture(picture, mappedPicture);
    canvas.restore();
  }

  /**
   * Figure types.
   */
  public enum ShapeType {
    FULL_WIDTH_FIGURE_EMPTY, 
    CIRCLE_EMPTY,
    ROUND_RECT_EMPTY,
    PARALLELOGRAM_EMPTY,
    RHOMBUS_EMPTY,
    RECTANGLE_EMPTY,
    
    FULL_WIDTH_FIGURE,
    CIRCLE,
    ROUND_RECT,
    PARALLELOGRAM, 
    RHOMBUS,
    RECTANGLE,   
    
    NONE
  }
  
  /**
   * Ordinals past the end map to NONE. A negative ordinal skips that check and makes the array
   * lookup throw.
   */
  public static ShapeType shapeTypeFromOrdinal(int ordinal) {
    if (ordinal < ShapeType.values().length) {
      return  ShapeType.values()[ordinal];
    }
    else {
      return ShapeType.NONE;
    }
  }
  
  /**
   * Writes a value as {"stName": NAME}. Reading a JSON null returns null, and a missing or unknown
   * name gives NONE. T must be ShapeType, because write casts to it.
   */
  public static class ShapeTypeAdapter<T> extends TypeAdapter<T> {
    @Override
    public void write(JsonWriter writer, T value) throws IOException {
      if (value == null) {
        writer.nullValue(); 
        return;
      }
      
      writer.beginObject().name("stName").value(((ShapeType)value).name()).endObject();  
    }

    @Override
    public T read(JsonReader reader) throws IOException {
      ShapeType shapeType = ShapeType.NONE;
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
        return null;
      }
      reader.beginObject();
      // empty object
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
      }
      else {
        while (reader.hasNext()) {
          if ("stName".equals(reader.nextName())) {
            String shapeName = reader.nextString();
            for (ShapeType current : ShapeType.values()) {
              if (shapeName.equals(current.name())) {
                shapeType = current;
                break;
              }
            }
          }
        }
      }
      reader.endObject();
      return (T)shapeType;
    }    
  }
  
  /**
   * The same scheme as ShapeTypeAdapter, using the key "dtName", with COLOR when no matching name
   * is found.
   */
  public static class DrawTypeAdapter<T> extends TypeAdapter<T> {
    @Override
    public void write(JsonWriter writer, T value) throws IOException {
      if (value == null) {
        writer.nullValue(); 
        return;
      }
      
      writer.beginObject().name("dtName").value(((DrawType)value).name()).endObject();  
    }

    @Override
    public T read(JsonReader reader) throws IOException {
      DrawType drawType = DrawType.COLOR;
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
        return null;
      }
      reader.beginObject();
      // empty object
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
      }
      else {
        while (reader.hasNext()) {
          if ("dtName".equals(reader.nextName())) {
            String typeName = reader.nextString();
            for (DrawType current : DrawType.values()) {
              if (typeName.equals(current.name())) {
                drawType = current;
                break;
              }
            }
          }
        }
      }
      reader.endObject();
      return (T)drawType;
    }
    
  }

  public static void drawShape(Canvas shapeHolder, ShapeType currentShapeType, Bitmap userShapeBitmap, RectF shapeRect, Rect imageBounds, float fullWidthFigureImageAngleHorVert, float centerX, float centerY, DrawType drawType, Bitmap imgFullShape, int blurRadius, int shapeColor, int shapeOpacity, float strokeWidth, boolean vertical) {
    Padding shapePadding = createShapeMargins(currentShapeType, shapeRect, imageBounds, fullWidthFigureImageAngleHorVert, centerX, centerY, vertical);
    // Size of the padded drawing area. A shape 300 wide with left padding 100 and right padding 50
    // draws into 450.
    int drawWidth = (int) (shapeRect.width() + shapePadding.left + shapePadding.right);
    int drawHeight = (int) (shapeRect.height() + shapePadding.top + shapePadding.bottom);
    int diffWidth = (int) (shapeRect.left - shapePadding.left);
    int diffHeight = (int) (shapeRect.top - shapePadding.top);
    // Moves the caller's canvas so the padded area's corner is the origin, which all paths and
    // rectangles below assume. The reverse move at the end must stay paired with this one.
    shapeHolder.translate(diffWidth, diffHeight);
    
    Paint p = new Paint();
    Paint pstroke = createStrokePaint(shapeColor, strokeWidth);

    p.setAntiAlias(true);
    p.setFilterBitmap(true);
    p.setDither(true);

    Bitmap shapeFullBitmap = null;
    DrawType actualDrawType = drawType;

    // empty (outline) shapes are always drawn with a color
    if (currentShapeType.toString().contains("EMPTY")) {
      actualDrawType = DrawType.COLOR;
    }
    
    switch (actualDrawType) {
    case BLUR:
      // The user bitmap is drawn into an off-screen bitmap the size of the padded area, matching
      // its place on the image. It is scaled to imageBounds, moved into local coordinates, and
      // rotated by the negated figure angle around the local center. The result is then blurred,
      // and the unblurred copy is recycled.
      Bitmap shapeHolderBitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
      Canvas bmp = new Canvas(shapeHolderBitmap);

      if (userShapeBitmap != null) {
        // place the bitmap as it lies in the image bounds, rotated around the center
        Matrix mx = new Matrix();
        mx.reset();
        mx.preScale((float) imageBounds.width() / userShapeBitmap.getWidth(), (float) imageBounds.height() / userShapeBitmap.getHeight());
        mx.postTranslate(-shapeRect.left + imageBounds.left + shapePadding.left, -shapeRect.top + imageBounds.top + shapePadding.top);
        float degreeAngle = -fullWidthFigureImageAngleHorVert;
        mx.postRotate(degreeAngle, centerX - shapeRect.left + shapePadding.left, centerY - shapeRect.top + shapePadding.top);

        bmp.drawBitmap(userShapeBitmap, mx, new Paint(Paint.ANTI_ALIAS_FLAG));
      }

      shapeFullBitmap = DrawFigureBgHelper.blurBitmap(shapeHolderBitmap, blurRadius);
      shapeHolderBitmap.recycle();
      break;
    case IMAGE:
      // The caller's bitmap is only borrowed and is not recycled at the end.
      shapeFullBitmap = imgFullShape;     
      p.setAlpha(shapeOpacity);
      break;
    case COLOR:
      p.setColor(shapeColor);
      p.setAlpha(shapeOpacity);
      pstroke.setColor(shapeColor);
      pstroke.setAlpha(shapeOpacity);
      break;
    }

    if (actualDrawType != DrawType.COLOR) {
      // With the canvas translated, the repeating shader puts the bitmap's top-left at the padded
      // area's corner.
      p.setShader(new BitmapShader(shapeFullBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    RectF bgObjSize = new RectF(0, 0, drawWidth, drawHeight);
    assert (userShapeBitmap != null);
    int borderSize = DrawFigureBgHelper.bitmapBorderSize(userShapeBitmap);
    Path path;
    
    switch (currentShapeType) {
    case PARALLELOGRAM:     
      path = DrawFigureBgHelper.createParallelogramPath(shapePadding, shapeRect, strokeWidth);
      shapeHolder.drawPath(path, p);
      break;
    case RHOMBUS:
      path = DrawFigureBgHelper.createRhombusPath(shapePadding, shapeRect, strokeWidth, vertical);
      shapeHolder.drawPath(path, p);
      break;
    case CIRCLE:
      // The circle's radius equals half the shape rectangle's diagonal, which is what the CIRCLE
      // padding leaves room for.
      shapeHolder.drawCircle(bgObjSize.centerX(), bgObjSize.centerY(), DrawFigureBgHelper.halfDiagonal(shapeRect), p);
      break;
    case RECTANGLE:
    case FULL_WIDTH_FIGURE:
      shapeHolder.drawRect(bgObjSize, p);
      break;
    case ROUND_RECT:
      shapeHolder.drawRoundRect(bgObjSize, borderSize, borderSize, p);
      break;
    case RECTANGLE_EMPTY:
      shapeHolder.drawRect(bgObjSize, pstroke);
      break;
    case ROUND_RECT_EMPTY:
      shapeHolder.drawRoundRect(bgObjSize, borderSize, borderSize, pstroke);
      break;
    case PARALLELOGRAM_EMPTY:
      path = DrawFigureBgHelper.createParallelogramPath(shapePadding, shapeRect, strokeWidth);
      shapeHolder.drawPath(path, pstroke);
      break;
    case RHOMBUS_EMPTY:
      path = DrawFigureBgHelper.createRhombusPath(shapePadding, shapeRect, strokeWidth, vertical);
      shapeHolder.drawPath(path, pstroke);
      break;
    case CIRCLE_EMPTY:
      shapeHolder.drawCircle(bgObjSize.centerX(), bgObjSize.centerY(), DrawFigureBgHelper.halfDiagonal(shapeRect), pstroke);
      break;  
    case FULL_WIDTH_FIGURE_EMPTY:
      // The band outline reaches past the padded area by the default height (or width) at both
      // ends along its length.
      if (vertical) {
        bgObjSize.top = bgObjSize.top - defaultHeight;
        bgObjSize.bottom = bgObjSize.bottom + defaultHeight;
        shapeHolder.drawRect(bgObjSize, pstroke);
      }
      else {
        bgObjSize.left = bgObjSize.left - defaultWidth;
        bgObjSize.right = bgObjSize.right + defaultWidth;
        shapeHolder.drawRect(bgObjSize, pstroke);        
      }
      
      break;
    case NONE:
    default:
      break;
    }
    shapeHolder.translate(-diffWidth, -diffHeight);
    // Only a bitmap made here (the blurred one) is recycled; imgFullShape belongs to the caller.
    if (shapeFullBitmap != null && shapeFullBitmap != imgFullShape) {
      shapeFullBitmap.recycle();
    }
    
  }
  
  public static void setDefaultHeight(int defaultHeight) {
    DrawFigureBgHelper.defaultHeight = defaultHeight;
  }
}
