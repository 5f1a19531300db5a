/*
 * An image view drawn at a given point relative to a shape and moved along with that shape's
 * translation. The three factories differ only in the drawable they load: add, edit or done. The
 * decoded bitmap's size feeds the area width and height that the base class uses, and the touch
 * listener reports the base hit test while sending a click on finger-up. updatePosition moves the
 * image through its image matrix, so it only takes effect with the MATRIX scale type set in the
 * constructor.
 */
package com.alvovan.lib.newdrawing.shapes.creator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.ImageUtils;

public class ShapeButton extends ShapeStateArea {
	private int height;
	private int width;
	private MutableShapeState mutableState;
	
	private ShapeButton(Context context) {
		this(context, null,0, new Point(), null, 1f);
	}
	
	private ShapeButton(Context context, MutableShapeState mutableState, int src, Point topLeft, final View.OnClickListener listener, float scale) {
		super(context, mutableState, topLeft, scale);
		// MATRIX scale type makes the image matrix set in updatePosition decide where the bitmap
		// is drawn.
		setScaleType(ImageView.ScaleType.MATRIX);
		Bitmap bm = ImageUtils.decodeResource(context.getResources(),src);		
		width = bm.getWidth();
		height = bm.getHeight();
		setImageBitmap(bm);
		this.mutableState = mutableState;
		
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        float x = event.getX();
		        float y = event.getY();
		        // Returning the hit-test result decides whether this listener consumes the event;
		        // the click itself is sent on ACTION_UP without checking that result.
		        boolean result = isPointInView(x, y);
		        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
		            listener.onClick(ShapeButton.this);
		        }
				return result;
			}
		});
	}
	
	public static ShapeButton createAddButton(Context context, MutableShapeState mutableState, Point topLeft, View.OnClickListener listener, float scale) {
		return new ShapeButton(context, mutableState, R.drawable.shape_view_add, topLeft, listener, scale);
	}
	
	public static ShapeButton createEditButton(Context context, MutableShapeState mutableState, Point topLeft, View.OnClickListener listener, float scale) {
		return new ShapeButton(context, mutableState, R.drawable.shape_view_edit, topLeft, listener, scale);
	}
	
	public static ShapeButton createDoneButton(Context context, MutableShapeState mutableState, Point topLeft, View.OnClickListener listener, float scale) {
		return new ShapeButton(context, mutableState, R.drawable.shape_view_done, topLeft, listener, scale);
	}

	@Override
	protected int getAreaHeight() {
		return height;
	}

	@Override
	protected int getAreaWidth() {
		return width;
	}
	
	@Override
	protected float getAreaCoefficient() {
		return 2;
	}
	
	public MutableShapeState getMutableShapeState() {
		return mutableState;
	}

	@Override
	public void updatePosition() {
		// Does nothing until both the anchor point and the shape state are set.
		if (topLeft != null && state != null) {
			float left = topLeft.getIntX();
			float top = topLeft.getIntY();
			// The shape translation is multiplied by scale and added to the anchor: for an anchor
			// (100, 40), translate [10, 5] and scale 2, the image is moved to (120, 50).
			double translateX = state.getTranslate()[0] * scale;
			double translateY = state.getTranslate()[1] * scale;		
			Matrix matrix = getImageMatrix();
			// The sums are cut to whole pixels by the int casts before the matrix is set.
			matrix.setTranslate((int) (left + translateX), (int) (top + translateY));
			setImageMatrix(matrix);
			invalidate();
		}
	}

}
