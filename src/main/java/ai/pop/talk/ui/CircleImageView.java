/*
 * Image view that draws its picture clipped to a circle with an optional border ring or, when it
 * has no drawable, a person's initials on a light background. Every image setter converts its
 * input to a Bitmap and calls updateShader. updateShader rebuilds the BitmapShader, border paint,
 * radii and center-crop matrix from the current view size, and onDraw only paints with that
 * prepared state. Updates requested before the constructor has finished are deferred through
 * pendingUpdate. setInitials must run before initials can be shown, since it also creates the text
 * paint.
 */
package ai.pop.talk.ui;

import ai.pop.talk.AttrResources.StyleableAttrs;

import logging.core.Logger2;
import com.appscope.prefs.AppContextHolder;
import com.aldevan.internal.utils.ImageSizeUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class CircleImageView extends AppCompatImageView {
	private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	private final RectF imageBounds = new RectF();
	private final RectF viewBounds = new RectF();
	private final Matrix shaderMatrix = new Matrix();
	private final Paint imagePaint = new Paint();
	private final Paint borderPaint = new Paint();
	private int borderColor = 0;
	private int borderWidth = 0;
	private Bitmap bitmap;
	private BitmapShader shader;
	private int bitmapWidth;
	private int bitmapHeight;
	private float imageRadius;
	private float borderRadius;
	/**
	 * False while super's constructor runs; an image set at that point would reach updateShader
	 * before the field initializers above have created the paints and rectangles, so the work is
	 * deferred.
	 */
	private boolean initialized;
	private boolean pendingUpdate;
	//Initials stuff
	private Paint textPaint;
	private String initials;
	private boolean circular;

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		super.setScaleType(CircleImageView.DEFAULT_SCALE_TYPE);

		TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableAttrs.CircleImageView, defStyle, 0);

		// index 1: border width, index 0: border color
		borderWidth = attributes.getDimensionPixelSize(1, 0);
		borderColor = attributes.getColor(0, 0);

		attributes.recycle();

		initialized = true;

		if (pendingUpdate) {
			updateShader();
			pendingUpdate = false;
		}
	}

	@Override
	public ScaleType getScaleType() {
		return CircleImageView.DEFAULT_SCALE_TYPE;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// Only CENTER_CROP, already fixed in the constructor, is accepted, so a valid call changes
		// nothing.
		if (scaleType != CircleImageView.DEFAULT_SCALE_TYPE) {
			throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() == null) {
			// Initials are only set by setInitials, which also creates textPaint, so textPaint is
			// never read before it exists.
			if (!TextUtils.isEmpty(initials)) {
				Paint pBackground = new Paint();
				pBackground.setStyle(Paint.Style.FILL);
				pBackground.setColor(Color.parseColor("#EFEFF4"));
				if (circular) {
					canvas.drawCircle((int) (getWidth() / 2), (int) (getHeight() / 2), (int) (getWidth() / 2), pBackground);
				} else {
					canvas.drawPaint(pBackground);
				}

				int xPos = (int) (canvas.getWidth() / 2);
				// Centers the text vertically, with ascent negative: ascent -30, descent 8 and
				// height 100 put the baseline at 50 - (-22 / 2) = 61.
				int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

				canvas.drawText(initials, xPos, yPos, textPaint);
			}
		} else {
			if (circular) {
				canvas.drawCircle(getWidth() / 2, getHeight() / 2, imageRadius, imagePaint);
				canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
			} else {
				canvas.drawBitmap(bitmap, 0, 0, imagePaint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Radii and image bounds depend on the view size, so they are recomputed whenever it
		// changes.
		updateShader();
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		if (borderColor == this.borderColor) {
			return;
		}

		this.borderColor = borderColor;
		// A color change leaves the geometry as it is, so repainting is enough, while a width
		// change goes through updateShader.
		borderPaint.setColor(this.borderColor);
		invalidate();
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		if (borderWidth == this.borderWidth) {
			return;
		}

		this.borderWidth = borderWidth;
		updateShader();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		this.bitmap = bm;
		updateShader();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);

		bitmap = loadBitmapFromUri(uri);
		updateShader();
	}

	private Bitmap loadBitmapFromUri(Uri uri) {
		Bitmap bm = null;
		try {
			Context appContext = AppContextHolder.getContext();
			ContentResolver resolver = appContext.getContentResolver();
			InputStream in = resolver.openInputStream(uri);
			try {
				bm = BitmapFactory.decodeStream(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (FileNotFoundException e) {
			Logger2.error(e);
		} catch (Exception e) {
			Logger2.error(e);
		}
		return bm;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		bitmap = drawableToBitmap(drawable);
		updateShader();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);

		bitmap = drawableToBitmap(getDrawable());
		updateShader();
	}

	private Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		} else if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		try {
			Bitmap bitmap;

			// Color drawables and drawables without an intrinsic size are rendered into a single
			// pixel, which the CLAMP shader spreads over the whole area.
			if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
				bitmap = Bitmap.createBitmap(1, 1, CircleImageView.BITMAP_CONFIG);
			} else {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), CircleImageView.BITMAP_CONFIG);
			}

			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private void updateShader() {
		if (!initialized) {
			pendingUpdate = true;
			return;
		}

		if (bitmap == null) {
			return;
		}

		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		imagePaint.setAntiAlias(true);
		imagePaint.setShader(shader);

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(borderWidth);

		bitmapHeight = bitmap.getHeight();
		bitmapWidth = bitmap.getWidth();

		viewBounds.set(0, 0, getWidth(), getHeight());

		// Subtracting the border width keeps the centered stroke inside the view: in a 100 by 100
		// view with a 4 px border the ring has radius 48 and spans 46 to 50.
		borderRadius = Math.min((viewBounds.height() - borderWidth) / 2, (viewBounds.width() - borderWidth) / 2);
		// The image area is inset by the border on each side, here 4 to 96, so imageRadius is 46
		// and meets the inner edge of the ring.
		imageBounds.set(borderWidth, borderWidth, viewBounds.width() - borderWidth, viewBounds.height() - borderWidth);
		imageRadius = Math.min(imageBounds.height() / 2, imageBounds.width() / 2);

		updateMatrix();
		invalidate();
	}

	private void updateMatrix() {
		shaderMatrix.set(null);

		float scale;
		float dx = 0;
		float dy = 0;

		// Center-crop scales by the side that must fill the area and centers the other. A 200 by
		// 100 bitmap in a 92 by 92 area is relatively wider, so scale is 92 / 100 = 0.92 and dx =
		// (92 - 184) / 2 = -46, cropping equal parts left and right.
		if (bitmapWidth * imageBounds.height() > imageBounds.width() * bitmapHeight) {
			scale = imageBounds.height() / (float) bitmapHeight;
			dx = (imageBounds.width() - bitmapWidth * scale) * 0.5f;
		} else {
			scale = imageBounds.width() / (float) bitmapWidth;
			dy = (imageBounds.height() - bitmapHeight * scale) * 0.5f;
		}

		shaderMatrix.setScale(scale, scale);
		// Offsets are cast to whole pixels after adding 0.5, then shifted by the border width so
		// the image starts inside the ring.
		shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);

		shader.setLocalMatrix(shaderMatrix);
	}

	public enum Size {
		SMALL(15), LARGE(72);

		private final int sizeDp;

		Size(int sizeDp) {
			this.sizeDp = sizeDp;
		}

		public int getSizeDp() {
			return this.sizeDp;
		}

	}

	private static boolean isAllDigits(CharSequence cs) {
		int sz = cs.length();
		// Walks code points rather than chars, so digits outside the basic plane are tested whole;
		// an empty sequence returns true.
		for (int i = 0; i < sz; i += Character.charCount(Character.codePointAt(cs, i))) {
			int t_char = Character.codePointAt(cs, i);
			if (!Character.isDigit(t_char)) {
				return false;
			}
		}
		return true;
	}

	static String getInitials(String name) {
		String initials = "#";

		try {
			// Spaces, parentheses, hyphens and plus signs are dropped before the digit test, so
			// "+1 (555) 123-4567" yields "#", and so does a name made only of those symbols, since
			// its stripped text is empty.
			String strippedName = name == null ? "" : name.replaceAll("[\\s\\(\\)\\-\\+]", "");
			if (TextUtils.isEmpty(name) || isAllDigits(strippedName)) {
				return initials;
			}

			name = name.replaceAll("\\s+", " ").trim();

			// After whitespace is collapsed, "  john   smith " becomes "john smith" and gives
			// "JS"; only the first two words count, so "Mary Ann Lee" gives "MA".
			String[] names = name.split("\\s");

			if (names.length > 1) {
				String first = names[0].trim();
				String last = names[1].trim();

				String firstInitial = getInitialPart(first);
				String lastInitial = getInitialPart(last);

				initials = String.format("%s%s", firstInitial, lastInitial).toUpperCase();
			} else if (names.length == 1) {
				if (name.length() > 1) {
					char firstChar = name.charAt(0);
					char secondChar = name.charAt(1);

					int length = 0;
					// A single word keeps its first two characters, with wide ones counted double:
					// "alice" gives "AL", and the prefix grows to as many as four chars when both
					// leading chars are wide.
					length += isWideCharacter(firstChar) ? 2 : 1;
					length += isWideCharacter(secondChar) ? 2 : 1;

					initials = name.length() > length ? name.substring(0, length).toUpperCase() : name.toUpperCase();
				} else if (name.length() == 1) {
					initials = name.toUpperCase();
				} else {
					initials = "#";
				}
			} else {
				initials = "#";
			}
		} catch (Exception ex) {
			//no handling
		}
		return initials;
	}

	public void setInitials(String name, float size, boolean circular) {
		this.circular = circular;
		// circular also decides how onDraw shapes the bitmap, not only the initials background.
		initials = getInitials(name);

		textPaint = new Paint();
		textPaint.setColor(Color.parseColor("#666666"));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setShadowLayer(1.0f, 1f, 1f, Color.parseColor("#80000000"));
		textPaint.setTextSize(ImageSizeUtils.dpToPx(size, this.getContext()));
	}

	private static String getInitialPart(String string) {
		char firstChar = string.charAt(0);
		// When the first char is wide, up to two chars are taken so that both halves of such a
		// character stay together.
		return isWideCharacter(firstChar) ? String.valueOf(string.substring(0, Math.min(2, string.length()))) : String.valueOf(firstChar);
	}

	// surrogate halves and other letters (e.g. CJK) count as two characters
	private static boolean isWideCharacter(char c) {
		return Character.getType(c) == 19 || Character.getType(c) == 5;
	}
}
