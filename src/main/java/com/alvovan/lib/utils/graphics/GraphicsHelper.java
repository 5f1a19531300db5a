/*
 * Static helpers turn a stored outline, a list of Point entries typed as move, line, cubic or
 * quad, into Android bitmaps cut out of a background image. The corner points a builder receives
 * must be in the same scaled space that calculatePointsFrom or createPolygonFrom produce, because
 * generatePathFrom multiplies each point by pathScale and subtracts the top-left corner. Each
 * builder sizes a bitmap from the two corners, draws the background into it, then erases
 * everything outside the shape by filling the path with INVERSE_WINDING and a CLEAR paint from
 * createPathPaint. Variants add a tint gradient, an offset emboss, blurred inner shadows from
 * drawInnerShadowOn, a dark slot silhouette, or dashed outlines.
 */
package com.alvovan.lib.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.Utils;

import java.util.List;

public class GraphicsHelper {

	/**
	 * Palette picked by getColorByIndex; these fields are not final, so assigning one elsewhere
	 * changes the colours returned afterwards.
	 */
	public static int COLOR_SHAPE1 = Color.rgb(15, 166, 219);
	public static int COLOR_SHAPE2 = Color.rgb(215, 65, 67);
	public static int COLOR_SHAPE3 = Color.rgb(255, 183, 0);
	public static int COLOR_SHAPE4 = Color.rgb(121, 200, 67);
	public static int COLOR_SHAPE5 = Color.rgb(246, 138, 42);
	public static int COLOR_SHAPE6 = Color.rgb(195, 114, 214);
	public static int COLOR_SHAPE7 = Color.rgb(113, 103, 167);
    /**
     * Fill colour of the slot (spot) bitmaps made by the puzzle builders before their outside is
     * erased.
     */
    public static int COLOR_PUZZLE = Color.rgb(50, 50, 50);

	public static final int DESIRED_WIDTH = 2048;
	public static final int DESIRED_HEIGHT = 1536;

	/**
	 * Padding in pixels that the puzzle builders subtract from the top-left corner and add to the
	 * bitmap size.
	 */
	public static final int PUZZLE_ADDITIONAL_SIZE = 15;

	/**
	 * Base mask paint with round joins and caps and the default FILL style; builders add a CLEAR
	 * xfermode to make it an eraser, or a shader or stroke settings.
	 */
	public static Paint createPathPaint() {
		Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		mBitmapPaint.setStrokeJoin(Paint.Join.ROUND);
		mBitmapPaint.setStrokeCap(Paint.Cap.ROUND);
		return mBitmapPaint;
	}
	
	public static Pair<Bitmap, Bitmap> createAnswerImageFrom(Context context, Bitmap backgroundImage, List<Point> currentPath, float pathScale, Point topLeftPoint, Point bottomRightPoint) {
		// A null or empty path yields null rather than a pair, so callers must handle a null
		// result.
		if ( currentPath == null || currentPath.isEmpty()) {
			return null;
		}
		
		Log.d("Bitmap","Bitmap createAnswerImageFrom");
		
		int topLeftX = topLeftPoint.getIntX();
		int topLeftY = topLeftPoint.getIntY();
		Path answerPath = generatePathFrom(currentPath, topLeftX, topLeftY, pathScale);
		// The background is drawn at minus the top-left corner so the bounding box lands at the
		// origin; corners (100,50) and (300,250) give a 200x200 bitmap with the background drawn
		// at (-100,-50).
		int bitmapX = -topLeftPoint.getIntX();
		int bitmapY = -topLeftPoint.getIntY();
        int bitmapW = bottomRightPoint.getIntX() + bitmapX;
		int bitmapH = bottomRightPoint.getIntY() + bitmapY;
		
		Log.d("Bitmap","Bitmap create resultBitmap");
		
		Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
		// The outline bitmap is always ARGB_4444, whatever imageBitmapConfig returns.
		Bitmap pathImage = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_4444);
		
		resultingImage.eraseColor(Color.TRANSPARENT);
		
		Canvas canvas = new Canvas(resultingImage);
		Canvas pathCanvas = new Canvas(pathImage);
		
		
		Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		// SRC copies background pixels, alpha included, instead of blending them over the
		// transparent erase colour.
		mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		Paint paintBM = createPathPaint();
		paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		canvas.drawBitmap(backgroundImage, bitmapX, bitmapY, mBitmapPaint);
		
		// Filling the inverse of the path with a CLEAR paint erases every pixel outside the shape;
		// the fill type is then set back so the same Path object describes its inside again.
		answerPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(answerPath, paintBM);
		answerPath.setFillType(Path.FillType.WINDING);
		
		// Outline width is 4 dp, or 8 dp when Utils.isScreenLargerThanNormal returns true,
		// converted to pixels for the stroke.
		int lineWith = 4;
		if(Utils.isScreenLargerThanNormal(context))
		{
			lineWith = 8;
		}
		Paint p = new Paint();
		p.setStrokeWidth(Utils.convertDpToPixel(lineWith, context));
		p.setColor(Color.WHITE);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		pathCanvas.drawPath(answerPath, p);
		
		
		// First is the cutout image, second a same-sized transparent bitmap holding only the white
		// outline.
		Pair<Bitmap, Bitmap> pair = new Pair<Bitmap, Bitmap>(resultingImage,pathImage);
		
		return pair;
	}
	
	/**
	 * Builds a tinted, background-free shape; there is no null guard, so shapeState must hold
	 * points and both corners.
	 */
	public static Bitmap createAnswerImageFromState(ShapeState shapeState, float pathScale) {
		
		List<Point> currentPath = shapeState.getPoints();
		Point topLeftPoint = shapeState.getTopLeftPoint();
		Point bottomRightPoint = shapeState.getBottomRightPoint();
		
		int topLeftX = topLeftPoint.getIntX();
		int topLeftY = topLeftPoint.getIntY();
		Path answerPath = generatePathFrom(currentPath, topLeftX, topLeftY, pathScale);
		// Unlike createAnswerImageFrom, bitmapX and bitmapY are the corner itself, so the size is
		// bottom-right minus top-left.
		int bitmapX = topLeftX;
		int bitmapY = topLeftY;
        int bitmapW = bottomRightPoint.getIntX() - bitmapX;
		int bitmapH = bottomRightPoint.getIntY() - bitmapY;
		
		Log.d("Bitmap","Bitmap create resultBitmap");
		
		Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		resultingImage.eraseColor(Color.TRANSPARENT);
		
		Canvas canvas = new Canvas(resultingImage);
		
		Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		Paint paintBM = createPathPaint();
		int color = getColorByIndex(shapeState.getIndex());
		// Writes the palette colour back into shapeState as a side effect.
		shapeState.setColor(color);
		// Three stops share the RGB of the palette colour with alpha 0, 70 and 200, so the tint is
		// clear in the middle and strongest near the rim.
		int colors[] = {Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)), Color.argb(70, Color.red(color), Color.green(color), Color.blue(color)), Color.argb(200, Color.red(color), Color.green(color), Color.blue(color))};
		// Centred gradient with radius half the larger side, using integer division; a 200x100
		// bitmap gives centre (100,50) and radius 100, reaching alpha 70 at 55 px and 200 at 95
		// px, clamped beyond that.
		RadialGradient gradient = new RadialGradient(bitmapW/2, bitmapH/2, Math.max(bitmapW, bitmapH)/2, colors, new float[]{0, 0.55f ,0.95f}, Shader.TileMode.CLAMP);
		paintBM.setShader(gradient);
		canvas.drawPath(answerPath, paintBM);
		
		// The same paint, now switched to CLEAR, erases everything outside the path.
		paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		answerPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(answerPath, paintBM);
		answerPath.setFillType(Path.FillType.WINDING);
		
		return resultingImage;
	}
	
	public static Bitmap createEmbossAnswerImageFromState(ShapeState shapeState, float pathScale, float pxOffset,Bitmap backgroundImage) {
		
		int color = getColorByIndex(shapeState.getIndex());
		// Writes the palette colour into shapeState even though the drawing below does not use it.
		shapeState.setColor(color);
		
		List<Point> currentPath = shapeState.getPoints();
		Point topLeftPoint = shapeState.getTopLeftPoint();
		Point bottomRightPoint = shapeState.getBottomRightPoint();
		
		int topLeftX = topLeftPoint.getIntX();
		int topLeftY = topLeftPoint.getIntY();
		Path answerPath = generatePathFrom(currentPath, topLeftX, topLeftY, pathScale);
		int bitmapX = -topLeftPoint.getIntX();
		int bitmapY = -topLeftPoint.getIntY();
        int bitmapW = bottomRightPoint.getIntX() + bitmapX;
		// Only the height grows by pxOffset, leaving room below for the copy shifted downward.
		int bitmapH = (int) (bottomRightPoint.getIntY() + bitmapY + pxOffset);
		
		Log.d("Bitmap","Bitmap create resultBitmap");
		
		Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
		resultingImage.eraseColor(Color.TRANSPARENT);
		
		Canvas canvas = new Canvas(resultingImage);
		// A 30-alpha dark fill inside the unshifted path acts as the shadow; save and restore keep
		// this clip from reaching later draws.
		canvas.save();
		canvas.clipPath(answerPath);
		canvas.drawColor(Color.argb(30, 0, 0, 0));
		canvas.restore();
		// Everything after this is shifted down by pxOffset; the clip at the next clipPath is
		// taken in shifted coordinates and never restored, so background, stroke and inner shade
		// all stay inside the shifted shape.
		canvas.translate(0, pxOffset);
		
		Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		canvas.clipPath(answerPath);
		// Background placed at minus the top-left corner, the same offset as in
		// createAnswerImageFrom.
		canvas.drawBitmap(backgroundImage, bitmapX, bitmapY, mBitmapPaint);
		
		Paint p = new Paint();
		// A 2 px stroke under the clip shows only its inner half along the edge.
		p.setStrokeWidth(2);
		p.setColor(Color.argb(13, 0, 0, 0));
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawPath(answerPath, p);
		
		// The shade is built on its own bitmap and drawn at (0,0) through the translated, clipped
		// canvas, so it lands shifted with the shape.
		Bitmap innerShade = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
		innerShade.eraseColor(Color.TRANSPARENT);
		drawInnerShadowOn(innerShade, answerPath);

		canvas.drawBitmap(innerShade, 0f, 0f, null);
		return resultingImage;
	}

	private static void drawInnerShadowOn(Bitmap innerShade, Path answerPath) {
		// Defaults: no shift, 5 px stroke, blur radius 12 and alpha-120 black.
		drawInnerShadowOn(innerShade, answerPath, 0, 0, 5, 12, Color.argb(120, 0, 0, 0));
	}

	/**
	 * Draws a blurred mask of the shape, then fills the canvas with color only where that mask is
	 * missing or faint; callers clip or overlay so only the band just inside the path edge remains
	 * visible.
	 */
	private static Canvas drawInnerShadowOn(Bitmap innerShade, Path answerPath, int tX, int tY, int width, int radius, int color) {
		Canvas canvasShade = new Canvas(innerShade);
		// INNER blur softens only the inside of the shape's edge and draws nothing outside it.
		BlurMaskFilter blurMaskFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER);
		Paint p = new Paint();
		p.setStrokeWidth(width);
		// The mask alpha is fixed at 225; the color argument is used only by the final fill.
		p.setColor(Color.argb(225, 0, 0, 0));
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setAntiAlias(true);
		p.setMaskFilter(blurMaskFilter);
		// The shift sits inside save and restore so the returned canvas has its original matrix
		// for any drawing the caller adds.
		canvasShade.save();
		canvasShade.translate(tX, tY);
		canvasShade.drawPath(answerPath, p);
		canvasShade.restore();
		// SRC_OUT replaces the bitmap with color times one minus the mask alpha: full colour
		// outside the shape, partial across the blurred inner edge, next to none deep inside.
		canvasShade.drawColor(color, PorterDuff.Mode.SRC_OUT);
		// The canvas is returned so callers can draw more onto the same shade bitmap.
		return canvasShade;
	}

	private static int getColorByIndex(int index) {
		int color = 0;
		// index%7+1 maps 0 to 1, 6 to 7, 7 back to 1 and 8 to 2; Java's remainder keeps the sign,
		// so -3 gives -2 and falls to the default, while -7 gives 1.
		switch(index%7+1)
		{
		case 1:
			color = COLOR_SHAPE1;
			break;
		case 2:
			color = COLOR_SHAPE2;
			break;
		case 3:
			color = COLOR_SHAPE3;
			break;
		case 4:
			color = COLOR_SHAPE4;
			break;
		case 5:
			color = COLOR_SHAPE5;
			break;
		case 6:
			color = COLOR_SHAPE6;
			break;
		case 7:
			color = COLOR_SHAPE7;
			break;
		default:
			color = COLOR_SHAPE1;
		}
		return color;
	}
	
	public static Polygon createPolygonFrom(List<Point> currentPath, Point topLeftPoint, Point bottomRightPoint, float pathScale) {
		// Arrays are sized to the whole list, but only move, line and cubic entries are stored, so
		// the count i passed to Polygon can be smaller than the arrays.
		int[] x = new int[currentPath.size()];
		int[] y = new int[currentPath.size()];
		int i = 0;
	    for (Point point : currentPath) {
			// QUAD_TO entries are skipped here, unlike calculatePointsFrom, so they neither add a
			// vertex nor affect the corners.
			if (point.getType() == Point.POINT_MOVE_TO || point.getType() == Point.POINT_LINE_TO || point.getType() == Point.POINT_CUBE_TO) {
				int currentX = Math.round(point.getX() * pathScale);
				int currentY = Math.round(point.getY() * pathScale);
				x[i] = currentX;
				y[i] = currentY;
				
				// Each scaled coordinate is passed to the caller's corner objects, so the corners
				// are updated in place rather than returned.
				topLeftPoint.recalculateAsTopLeftPoint(currentX, currentY);
				bottomRightPoint.recalculateAsBottomRightPoint(currentX, currentY);
				i++;
			}
		}
	    
	    return new Polygon(x, y, i);
	}
	
	/**
	 * Updates the caller's corners from every move, line, cubic and quad entry after scaling and
	 * rounding, without building a polygon.
	 */
	public static void calculatePointsFrom(List<Point> currentPath, Point topLeftPoint, Point bottomRightPoint, float pathScale) {
		
	    for (Point point : currentPath) {
			if (point.getType() == Point.POINT_MOVE_TO || point.getType() == Point.POINT_LINE_TO || point.getType() == Point.POINT_CUBE_TO || point.getType() == Point.POINT_QUAD_TO) {
				int currentX = Math.round(point.getX() * pathScale);
				int currentY = Math.round(point.getY() * pathScale);
				topLeftPoint.recalculateAsTopLeftPoint(currentX, currentY);
				bottomRightPoint.recalculateAsBottomRightPoint(currentX, currentY);
			}
		}
	}
	
	/**
	 * Each coordinate is multiplied by pathScale and then offset by the top-left corner; move and
	 * line points are rounded to ints, cubic and quad arguments stay float.
	 */
	public static Path generatePathFrom(List<Point> currentPath, int topLeftX, int topLeftY, float pathScale) {
		Path answerPath = new Path();
		
		// The loop stops before the last list entry; close() then joins the current contour back
		// to its start.
		for (int i = 0; i < currentPath.size()-1; i++) {
			
			Point point = currentPath.get(i);
			Point pointNext = currentPath.get(i);
	
			if (point.getType() == Point.POINT_MOVE_TO || point.getType() == Point.POINT_LINE_TO || point.getType() == Point.POINT_CUBE_TO || point.getType() == Point.POINT_QUAD_TO) {
				int currentX = Math.round(point.getX() * pathScale);
				int currentY = Math.round(point.getY() * pathScale);
				int x = currentX - topLeftX;
				int y = currentY - topLeftY;
			
				if (point.getType() == Point.POINT_MOVE_TO) {
					answerPath.moveTo(x, y);
				}
				else if (point.getType() == Point.POINT_LINE_TO) {
					// A LINE_TO is emitted as quadTo when pointNext is also LINE_TO, otherwise as
					// a plain lineTo.
					if(pointNext.getType() == Point.POINT_LINE_TO){
						int currentX2 = Math.round(pointNext.getX() * pathScale);
						int currentY2 = Math.round(pointNext.getY() * pathScale);
						int x2 = currentX2 - topLeftX;
						int y2 = currentY2 - topLeftY;
						answerPath.quadTo(x,y, x2,y2);
					}
					else answerPath.lineTo(x, y);
					
				} 
				else if (point.getType() == Point.POINT_CUBE_TO) 
				{
					// The point's own coordinates become the first control point, CP1 the second
					// and CP2 the end point of cubicTo.
					answerPath.cubicTo(
							point.getX() * pathScale - topLeftX, point.getY() * pathScale - topLeftY, 
							point.getCP1X() * pathScale - topLeftX, point.getCP1Y() * pathScale - topLeftY, 
							point.getCP2X() * pathScale - topLeftX, point.getCP2Y() * pathScale - topLeftY
					);
				}
				else if (point.getType() == Point.POINT_QUAD_TO) {
					// For a quad the point's coordinates are the control point and CP1 the end
					// point.
					answerPath.quadTo(point.getX() * pathScale - topLeftX, point.getY() * pathScale - topLeftY, point.getCP1X() * pathScale - topLeftX, point.getCP1Y() * pathScale - topLeftY);
				}
			}else
			{
				// Entries of any other type are logged and left out of the path.
				Log.e("generatePathFrom", "point.getType() "+point.getType());
			}
		}
		answerPath.close();
		
		return answerPath;
	}
	
	 public static Bitmap.Config imageBitmapConfig()
	 {
		Bitmap.Config config = Bitmap.Config.ARGB_8888; 
		 
	    // API 10 and below get ARGB_4444, two bytes per pixel instead of four.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
	      config = Bitmap.Config.ARGB_4444;
	 
	    return config;
	  }
	
	 public static Bitmap thumbImageFrom(Bitmap src, List<Point> path, Point topLeftPoint, Point bottomRightPoint, float pathScale, float imageScale) {
			
			// Target thumbnail width in pixels; the height follows from the shape's aspect ratio.
			float desiredWidth = 204.0f;
			 
			int topLeftX = topLeftPoint.getIntX();
			int topLeftY = topLeftPoint.getIntY();
			Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);
			
			float bitmapX = topLeftPoint.getX();
			int bitmapY = topLeftPoint.getIntY();
			// Scale that fits the shape to that width; a box from x=100 to x=202 gives 2.0, and a
			// height of 80 becomes 160.
			float additionalScale = desiredWidth / (bottomRightPoint.getX() - bitmapX); 
	        int bitmapW = (int)((bottomRightPoint.getIntX() - bitmapX)*additionalScale);
			int bitmapH =  (int) ((bottomRightPoint.getIntY() - bitmapY)*additionalScale);
			float scale = imageScale;
			
			Log.d("Bitmap","Bitmap create resultBitmap");
			
			Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
			resultingImage.eraseColor(Color.TRANSPARENT);
			
			Canvas canvas = new Canvas(resultingImage);
			
			Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			
			Paint paintBM = createPathPaint();
			paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			
			// The thumbnail scale is applied before save so it survives the restore below; the
			// translate and image scale after save affect only the background draw.
			canvas.scale(additionalScale, additionalScale);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(-bitmapX, -bitmapY);
			// Translate comes before scale, so a source pixel (sx,sy) lands at sx*imageScale minus
			// bitmapX, in the same space as the scaled path, before the outer scale.
			canvas.scale(scale, scale);
			canvas.drawBitmap(src, 0, 0, mBitmapPaint);
			
			answerPath.setFillType(Path.FillType.INVERSE_WINDING);
			// After restore only the thumbnail scale remains, matching the path, which is already
			// relative to the top-left corner.
			canvas.restore();
			canvas.drawPath(answerPath, paintBM);
			
			return resultingImage;
		}
	 	/**
		 * create puzlet image
		 * @param src background image
		 * @param path puzzle shape path
		 * @param pathScale ratio scale
		 * @param imageScale image scale
		 * @return Pair<Bitmap, Bitmap> bitmap1 grayscale puzlet bitmap; bitmap2 Real puzlet image
		 */
		public static Pair<Bitmap, Bitmap> puzzleImagesFrom(Bitmap src, List<Point> path, Point topLeftPoint, Point bottomRightPoint, float pathScale, float imageScale) {
			
	        // The path is shifted 15 px in from the bitmap's left and top; corners (100,100) and
	        // (300,200) give an origin of (85,85) and a 245x145 bitmap, as 300-85+30 and
	        // 200-85+30.
	        int topLeftX = topLeftPoint.getIntX() - PUZZLE_ADDITIONAL_SIZE;
			int topLeftY = topLeftPoint.getIntY() - PUZZLE_ADDITIONAL_SIZE;
			
			Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);
			int bitmapX = topLeftX;
	        int bitmapY = topLeftY;
	        int bitmapW = bottomRightPoint.getIntX() - bitmapX + PUZZLE_ADDITIONAL_SIZE*2;
	        int bitmapH = bottomRightPoint.getIntY() - bitmapY + PUZZLE_ADDITIONAL_SIZE*2;
	        float scale = imageScale;
			
			Log.d("Bitmap","Bitmap create resultBitmap");
			
			Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
			Bitmap spotImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
			
			resultingImage.eraseColor(Color.TRANSPARENT);
            // The spot starts fully COLOR_PUZZLE; erasing its outside leaves a dark silhouette of
            // the shape.
            spotImage.eraseColor(COLOR_PUZZLE);
			
			Canvas canvas = new Canvas(resultingImage);
			Canvas spotCanvas = new Canvas(spotImage);
			
			Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			
			Paint paintBM = createPathPaint();
			paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Translate by the padded origin, then scale the source by imageScale, so the
            // background lines up with the path.
            canvas.translate(-bitmapX, -bitmapY);
            canvas.scale(scale, scale);
			canvas.drawBitmap(src, 0, 0, mBitmapPaint);
			
			answerPath.setFillType(Path.FillType.INVERSE_WINDING);
			canvas.restore();
			// The same inverse eraser is applied to both bitmaps, so the cutout and the silhouette
			// share one outline.
			canvas.drawPath(answerPath, paintBM);
			spotCanvas.drawPath(answerPath, paintBM);

			
			// First is the silhouette, second the cutout.
			Pair<Bitmap, Bitmap> pair = new Pair<Bitmap, Bitmap>(spotImage,resultingImage);
			
			return pair;
		}

    /**
     * create puzlet image
     * @param src background image
     * @param path puzzle shape path
     * @param pathScale ratio scale
     * @param imageScale image scale
     * @return Pair<Bitmap, Bitmap> bitmap1 grayscale puzlet bitmap; bitmap2 Real puzlet image
     */
    public static Pair<Bitmap, Bitmap> puzzle3DImagesFrom(Bitmap src, List<Point> path, Point topLeftPoint, Point bottomRightPoint, float pathScale, float imageScale) {

        // Same padded layout and cutout as puzzleImagesFrom, then inner shadows on both bitmaps
        // and a light outline on the silhouette.
        int topLeftX = topLeftPoint.getIntX() - PUZZLE_ADDITIONAL_SIZE;
        int topLeftY = topLeftPoint.getIntY() - PUZZLE_ADDITIONAL_SIZE;

        Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);
        int bitmapX = topLeftX;
        int bitmapY = topLeftY;
        int bitmapW = bottomRightPoint.getIntX() - bitmapX + PUZZLE_ADDITIONAL_SIZE * 2;
        int bitmapH = bottomRightPoint.getIntY() - bitmapY + PUZZLE_ADDITIONAL_SIZE * 2;
        float scale = imageScale;

        Log.d("Bitmap", "Bitmap create resultBitmap");

        Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
        Bitmap spotImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

        resultingImage.eraseColor(Color.TRANSPARENT);
        spotImage.eraseColor(COLOR_PUZZLE);

        Canvas canvas = new Canvas(resultingImage);
        Canvas spotCanvas = new Canvas(spotImage);

        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint paintBM = createPathPaint();
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintBM.setStrokeWidth(0);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(-bitmapX, -bitmapY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, mBitmapPaint);

        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.restore();
        canvas.drawPath(answerPath, paintBM);
        spotCanvas.drawPath(answerPath, paintBM);
        // WINDING is restored because the shades and clips below need the inside of the shape.
        answerPath.setFillType(Path.FillType.WINDING);

        // The first shade shifts the mask up 25 px with a 15 px stroke; the lower band of the path
        // is left uncovered, so after SRC_OUT and clipping the alpha-60 shadow sits along the
        // bottom edge.
        int xOffset = 0;
        int yOffset = -25;
        int width = 15;
        int radius = 12;
        Bitmap innerShade = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
        innerShade.eraseColor(Color.TRANSPARENT);
        Canvas innerShadowCanvas = drawInnerShadowOn(innerShade, answerPath, xOffset, yOffset, width, radius,Color.argb(60, 0, 0, 0));
        // On API 18 and above a transparent stroke with a shadow layer offset (-5,5), radius 5,
        // alpha 165 is added to the shade after its SRC_OUT fill, so that fill cannot remove it.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            xOffset = -5;
            yOffset = 5;
            width = 0;
            radius = 5;
            int color = Color.argb(165, 0, 0, 0);
            Paint p = new Paint();
            p.setStrokeWidth(width);
            p.setColor(Color.TRANSPARENT);
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);
            p.setShadowLayer(radius, xOffset, yOffset, color);
            innerShadowCanvas.drawPath(answerPath, p);
        }

        // The shade is drawn clipped to the path, inside save and restore so the clip does not
        // persist.
        canvas.save();

        canvas.clipPath(answerPath);
        canvas.drawBitmap(innerShade, 0f, 0f, null);
        canvas.restore();

		// The second shade shifts the mask down 30 px, so the alpha-90 shadow falls along the top
		// band of the silhouette.
		xOffset = 0;
		yOffset = 30;
		width = 5;
		radius = 12;
		innerShade = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
		innerShade.eraseColor(Color.TRANSPARENT);
		drawInnerShadowOn(innerShade, answerPath, xOffset, yOffset, width, radius, Color.argb(90, 0, 0, 0));
		spotCanvas.save();
		spotCanvas.clipPath(answerPath);
		spotCanvas.drawBitmap(innerShade, 0f, 0f, null);
		spotCanvas.restore();

		// paintBM is reused as a faint 4 px white outline; clearing the xfermode makes it blend
		// normally instead of erasing.
		paintBM.setColor(Color.argb(75, 255, 255, 255));
		paintBM.setStrokeWidth(4);
		paintBM.setXfermode(null);
		paintBM.setStyle(Paint.Style.STROKE);
		spotCanvas.drawPath(answerPath, paintBM);


        return new Pair<Bitmap, Bitmap>(spotImage, resultingImage);
    }

	/**
	 * create puzzle image for Dragable dash lines
	 */
	public static Pair<Bitmap, Bitmap> puzzleCreatorImagesFrom(Bitmap src, List<Point> path, Point topLeftPoint, Point bottomRightPoint, float pathScale, float imageScale, Context context) {

		// Same padded cutout and silhouette as the puzzle builders, with a dashed outline on the
		// cutout in place of its inner shade.
		int topLeftX = topLeftPoint.getIntX() - PUZZLE_ADDITIONAL_SIZE;
		int topLeftY = topLeftPoint.getIntY() - PUZZLE_ADDITIONAL_SIZE;

		Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);
		int bitmapX = topLeftX;
		int bitmapY = topLeftY;
		int bitmapW = bottomRightPoint.getIntX() - bitmapX + PUZZLE_ADDITIONAL_SIZE*2;
		int bitmapH = bottomRightPoint.getIntY() - bitmapY + PUZZLE_ADDITIONAL_SIZE*2;
		float scale = imageScale;

		Log.d("Bitmap","Bitmap create resultBitmap");

		Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
		Bitmap spotImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

		resultingImage.eraseColor(Color.TRANSPARENT);
		spotImage.eraseColor(COLOR_PUZZLE);

		Canvas canvas = new Canvas(resultingImage);
		Canvas spotCanvas = new Canvas(spotImage);

		Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		Paint paintBM = createPathPaint();
		paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paintBM.setStrokeWidth(0);
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(-bitmapX, -bitmapY);
		canvas.scale(scale, scale);
		canvas.drawBitmap(src, 0, 0, mBitmapPaint);

		answerPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.restore();

		// Both dashed paints share one dash pattern; the shadow stroke is drawn first so the main
		// dash sits on top.
		Paint fgPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		Paint fgShadowPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		fgPaintSel.setColor(context.getResources().getColor(R.color.dash_color));
		fgShadowPaintSel.setColor(context.getResources().getColor(R.color.dash_shadow_color));
		fgPaintSel.setStyle(Paint.Style.STROKE);
		fgShadowPaintSel.setStyle(Paint.Style.STROKE);

		// Dash sizes and widths come from dimension resources, already converted to pixels.
		float dash_gap = context.getResources().getDimension(R.dimen.dash_gap);
		float dash_length = context.getResources().getDimension(R.dimen.dash_length);
		float width = context.getResources().getDimension(R.dimen.dash_width_thik);
		float shadow_width = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

		fgPaintSel.setPathEffect(new DashPathEffect(new float[] { dash_length ,dash_gap }, 0));
		fgShadowPaintSel.setPathEffect(new DashPathEffect(new float[] { dash_length ,dash_gap}, 0));

		fgPaintSel.setStrokeWidth(width);
		fgShadowPaintSel.setStrokeWidth(shadow_width);

		// The outside is erased before the dashes are drawn, so the dash half lying outside the
		// path survives; the padding leaves room for it.
		canvas.drawPath(answerPath, paintBM);

		answerPath.setFillType(Path.FillType.WINDING);

		canvas.drawPath(answerPath, fgShadowPaintSel);
		canvas.drawPath(answerPath, fgPaintSel);

		// The spot's eraser needs the inverse fill again; WINDING is restored afterwards for the
		// shade clip below.
		answerPath.setFillType(Path.FillType.INVERSE_WINDING);

		spotCanvas.drawPath(answerPath, paintBM);
		answerPath.setFillType(Path.FillType.WINDING);

		// Same top-edge shade as the silhouette in puzzle3DImagesFrom.
		int xOffset = 0;
		int yOffset = 30;
		int width2 = 5;
		int radius = 12;
		Bitmap innerShade = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());
		innerShade.eraseColor(Color.TRANSPARENT);
		drawInnerShadowOn(innerShade, answerPath, xOffset, yOffset, width2, radius, Color.argb(90, 0, 0, 0));
		spotCanvas.save();
		spotCanvas.clipPath(answerPath);
		spotCanvas.drawBitmap(innerShade, 0f, 0f, null);
		spotCanvas.restore();

		paintBM.setColor(Color.argb(75, 255, 255, 255));
		paintBM.setStrokeWidth(4);
		paintBM.setXfermode(null);
		paintBM.setStyle(Paint.Style.STROKE);
		spotCanvas.drawPath(answerPath, paintBM);


		Pair<Bitmap, Bitmap> pair = new Pair<>(spotImage,resultingImage);

		return pair;
	}

	/**
	 * create soundboard creator image
	 */
	public static Bitmap soundboardCreatorImagesFrom(Bitmap src, List<Point> path, Point topLeftPoint, Point bottomRightPoint, float pathScale, float imageScale, Context context) {

		// No padding here: the bitmap is exactly the bounding box, holding the cutout with its
		// dashed outline and no silhouette or shade.
		int topLeftX = topLeftPoint.getIntX();
		int topLeftY = topLeftPoint.getIntY();

		Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);
		int bitmapX = topLeftX;
		int bitmapY = topLeftY;
		int bitmapW = bottomRightPoint.getIntX() - bitmapX;
		int bitmapH = bottomRightPoint.getIntY() - bitmapY;
		float scale = imageScale;

		Log.d("Bitmap","Bitmap create resultBitmap");

		Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

		resultingImage.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(resultingImage);

		Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		Paint paintBM = createPathPaint();
		paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paintBM.setStrokeWidth(0);
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(-bitmapX, -bitmapY);
		canvas.scale(scale, scale);
		canvas.drawBitmap(src, 0, 0, mBitmapPaint);

		answerPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.restore();

		Paint fgPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		Paint fgShadowPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		fgPaintSel.setColor(context.getResources().getColor(R.color.dash_color));
		fgShadowPaintSel.setColor(context.getResources().getColor(R.color.dash_shadow_color));
		fgPaintSel.setStyle(Paint.Style.STROKE);
		fgShadowPaintSel.setStyle(Paint.Style.STROKE);

		float dash_gap = context.getResources().getDimension(R.dimen.dash_gap);
		float dash_length = context.getResources().getDimension(R.dimen.dash_length);
		float width = context.getResources().getDimension(R.dimen.dash_width_thik);
		float shadow_width = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

		fgPaintSel.setPathEffect(new DashPathEffect(new float[] { dash_length ,dash_gap }, 0));
		fgShadowPaintSel.setPathEffect(new DashPathEffect(new float[] { dash_length ,dash_gap}, 0));

		fgPaintSel.setStrokeWidth(width);
		fgShadowPaintSel.setStrokeWidth(shadow_width);

		// As in puzzleCreatorImagesFrom, erasing comes before the dashes so the dashes are not
		// cleared.
		canvas.drawPath(answerPath, paintBM);

		answerPath.setFillType(Path.FillType.WINDING);

		canvas.drawPath(answerPath, fgShadowPaintSel);
		canvas.drawPath(answerPath, fgPaintSel);

		return resultingImage;
	}



}
