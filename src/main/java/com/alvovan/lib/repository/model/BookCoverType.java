/*
 * Maps stored integer cover codes to cover types, tint colours, pattern backgrounds and drawables.
 * typeWithInt turns codes 0 to 11 into the enum in declaration order and sends any other value to
 * GREEN. colorForType and setBackgroundResource then derive a tint and a background from that
 * type.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Color;
import android.view.View;

import com.alvovan.lib.R;

public class BookCoverType {
	public static enum Type {
		GREEN, PURPLE, PINK, RED, YELLOW, BLUE, RED_PATTERN, GREEN_PATTERN, PURPLE_PATTERN, PINK_PATTERN, TRANSPARENT, COUNT
	};

	/**
	 * Equals the number of codes nextCoverTypeForInt cycles through (0 to 9), not the number of
	 * enum constants, which is 12.
	 */
	public static final int COUNT = 10;

	/**
	 * Out-of-range input such as -1 or 12 gives GREEN, the same as 0.
	 */
	public static Type typeWithInt(int value) {
		Type type;
		switch ( value ) {
		case 0:
			type = Type.GREEN;
			break;
		case 1:
			type = Type.PURPLE;
			break;
		case 2:
			type = Type.PINK;
			break;
		case 3:
			type = Type.RED;
			break;
		case 4:
			type = Type.YELLOW;
			break;
		case 5:
			type = Type.BLUE;
			break;
		case 6:
			type = Type.RED_PATTERN;
			break;
		case 7:
			type = Type.GREEN_PATTERN;
			break;
		case 8:
			type = Type.PURPLE_PATTERN;
			break;
		case 9:
			type = Type.PINK_PATTERN;
			break;
		case 10:
			type = Type.TRANSPARENT;
			break;
		case 11:
			type = Type.COUNT;
			break;
		default:
			type = Type.GREEN;

			break;
		}

		return type;
	}

	public static int colorForType(Type type) {
		// TRANSPARENT and COUNT have no case and return 0, which as an ARGB int is fully
		// transparent.
		int color = 0;

		switch ( type ) {
		case PURPLE:
		// A plain colour and its pattern variant share one tint; the pattern is added separately
		// by setBackgroundResource.
		case PURPLE_PATTERN:
			color = Color.rgb(113, 102, 167);
			break;
		case GREEN:
		case GREEN_PATTERN:
			color = Color.rgb(121, 200, 67);
			break;
		case RED:
		case RED_PATTERN:
			color = Color.rgb(215, 65, 67);
			break;
		case PINK:
		case PINK_PATTERN:
			color = Color.rgb(195, 114, 214);
			break;
		case YELLOW:
			color = Color.rgb(255, 183, 0);
			break;
		case BLUE:
			color = Color.rgb(15, 166, 219);
			break;
		default:
			break;
		}

		return color;
	}

	public static int nextCoverTypeForInt(int type) {
		int newType = type + 1;

		// For example, 9 wraps to 0, so stepping never reaches TRANSPARENT (10) or COUNT (11).
		if ( newType > 9 )
			newType = 0;

		return newType;
	}

	public static void setBackgroundResource(View view, Type type) {

		switch ( type ) {
		case GREEN_PATTERN:
		case PURPLE_PATTERN:
		case PINK_PATTERN:
		case RED_PATTERN:
			view.setBackgroundResource(R.drawable.rect_pattern);
			break;

		default:
			// Resource id 0 clears the background, so going from a pattern type to a plain one
			// removes the pattern.
			view.setBackgroundResource(0);
			break;
		}

	}

	public static int coverResourceFromInt(int rawType) {
		int resource;

		
		// Every branch, default included, yields R.drawable.book_blue; only the code-to-type
		// mapping is applied.
		Type type = typeWithInt(rawType);
		switch ( type ) {
		case GREEN:
			resource = R.drawable.book_blue;
			break;
		case GREEN_PATTERN:
			resource = R.drawable.book_blue;
			break;
		case PURPLE:
			resource = R.drawable.book_blue;
			break;
		case PURPLE_PATTERN:
			resource = R.drawable.book_blue;
			break;
		case PINK:
			resource = R.drawable.book_blue;
			break;
		case PINK_PATTERN:
			resource = R.drawable.book_blue;
			break;
		case RED:
			resource = R.drawable.book_blue;
			break;
		case RED_PATTERN:
			resource = R.drawable.book_blue;
			break;
		case YELLOW:
			resource = R.drawable.book_blue;
			break;

		case BLUE:
			resource = R.drawable.book_blue;
			break;
		default:
			resource = R.drawable.book_blue;
			break;
		}

		return resource;
	}

}
