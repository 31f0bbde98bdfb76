/*
 * Draws a text entry as a rounded pill inside a span, with an optional icon placed in a square at
 * the start. When imageDrawable is present, that image is drawn instead of the pill. getSize runs
 * before draw. It derives the chip height, edge padding and text size from the paint's current
 * text size, grows the line's font metrics to fit the pill, and measures and caches the width into
 * chipWidth. draw then sets the same text size and typeface again and paints with that width.
 * Margin setters drop the cached width; colour and bold changes apply at the next draw.
 */
package com.ralritec.app.chips;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import com.hootsuite.nachos.chip.Chip;
import com.ralritec.R;

public class TextChipSpan
  extends ImageSpan
  implements Chip
{
  /**
   * Shared by every instance. Style 0 is Typeface.NORMAL and style 1 is Typeface.BOLD.
   */
  private static Typeface mediumTypeface = Typeface.create("sans-serif-medium", 0);
  private static Typeface boldTypeface = Typeface.create("sans-serif", 1);

  private boolean bold;
  private ColorStateList backgroundColor;
  /**
   * -1 marks the size, height and width as not measured yet. computeHeight, getSize and
   * getTotalWidth test for this value.
   */
  private int cachedSize = -1;
  private int chipHeight = -1;
  private int chipWidth = -1;
  private String displayText;
  private String ellipsis;
  private Object mData;
  private CharSequence mText;
  private ColorStateList defaultBackground;
  private int leftMargin;
  private int maxWidth = -1;
  private int rightMargin;
  /**
   * Drawable state used to choose the background colour. It is never null, because setState
   * replaces null with an empty array.
   */
  private int[] stateSet = new int[0];
  private int textColor;
  private int paddingEdge;
  private int iconSpacing;
  private int trailingMargin;
  private Drawable icon;
  private boolean iconOnStart = true;
  private int verticalPadding = 0;
  private Drawable imageDrawable;
  /**
   * Set in getSize to 60% of the paint's text size and applied again at the start of draw, so the
   * text is drawn at the size it was measured with.
   */
  private float textScale;

  public TextChipSpan(Context context, CharSequence text, Drawable d, Object data)
  {
    super(d);
    this.icon = d;
    this.mText = text;
    this.displayText = text.toString();
    this.ellipsis = context.getString(R.string.chip_ellipsis);
    this.defaultBackground = ContextCompat.getColorStateList(context, R.color.chip_material_background);
    this.backgroundColor = this.defaultBackground;
    this.textColor = ContextCompat.getColor(context, R.color.chip_default_text_color);
    ContextCompat.getColor(context, R.color.chip_default_icon_background_color);
    Resources r = context.getResources();
    // getSize overwrites this on every call with a value derived from the chip height.
    this.paddingEdge = (r.getDimensionPixelSize(R.dimen.chip_default_padding_edge) / 2);
    this.iconSpacing = 0;
    this.leftMargin = r.getDimensionPixelSize(R.dimen.chip_default_left_margin);
    this.rightMargin = r.getDimensionPixelSize(R.dimen.chip_default_right_margin);
    this.mData = data;
  }

  /**
   * Grows the line box so it is at least chipHeight tall, plus verticalPadding. extra is half the
   * gap between the chip and text heights, pushed outward on both sides. A negative extra, when
   * the chip is shorter than the text, is ignored by the min and max. Example: chipHeight 40 and
   * text height 30 give extra 5, so top moves up 5 and bottom down 5. ascent and descent are set
   * to the same values so the line uses the grown box.
   */
  private void adjustFontMetrics(Paint paint, Paint.FontMetricsInt fm)
  {
    if (this.chipHeight != -1)
    {
      paint.getFontMetricsInt(fm);
      int textHeight = fm.descent - fm.ascent;
      int half = this.verticalPadding / 2;
      int extra = (this.chipHeight - textHeight) / 2;
      int top = fm.top;
      int bottom = fm.bottom;
      top = Math.min(top, top - extra);
      bottom = Math.max(bottom, bottom + extra);
      top -= half;
      bottom += half;
      fm.ascent = top;
      fm.descent = bottom;
      fm.top = top;
      fm.bottom = bottom;
    }
  }

  private int computeHeight(int top, int bottom)
  {
    // Once getSize has set chipHeight, this returns that value whatever span is passed in.
    if (this.chipHeight == -1)
      return bottom - top;
    return this.chipHeight;
  }

  private void drawBackground(Canvas canvas, float left, int top, int bottom, Paint paint)
  {
    paint.setColor(this.backgroundColor.getColorForState(this.stateSet, this.backgroundColor.getDefaultColor()));
    int height = computeHeight(top, bottom);
    RectF rect = new RectF(left, top, left + this.chipWidth, bottom);
    // A radius of half the height makes both ends fully round. The integer division drops half a
    // pixel on odd heights.
    float radius = height / 2;
    canvas.drawRoundRect(rect, radius, radius, paint);
    // Leaves the paint in the text colour, because drawText runs next and does not set a colour
    // itself.
    paint.setColor(this.textColor);
  }

  private void drawIcon(Canvas canvas, float left, int top, int bottom, Paint paint)
  {
    drawIconBitmap(canvas, left, top, bottom, paint);
  }

  private void drawIconBitmap(Canvas canvas, float left, int top, int bottom, Paint paint)
  {
    int height = computeHeight(top, bottom);
    Bitmap bitmap = Bitmap.createBitmap(this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    // The icon is rendered at 80% of the chip height and centred inside a square as wide as the
    // chip height, at the chip's start or end. Example: height 40 and a 24x48 icon give a 16x32
    // bitmap, offset 12 across and 4 down.
    Bitmap scaled = scaleBitmap(bitmap, height * 0.8F, true);
    bitmap.recycle();
    Canvas bitmapCanvas = new Canvas(scaled);
    this.icon.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
    this.icon.draw(bitmapCanvas);
    float paddingX = (height - bitmapCanvas.getWidth()) / 2;
    float x = (this.iconOnStart ? left : left + this.chipWidth - height) + paddingX;
    canvas.drawBitmap(scaled, x, top + (height - bitmapCanvas.getHeight()) / 2, paint);
  }

  private void drawText(Canvas canvas, float left, int top, int bottom, Paint paint, CharSequence sourceText)
  {
    int height = computeHeight(top, bottom);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    float heightOffset = height / 2;
    // -top - bottom measures the font's full top-to-bottom box relative to the baseline. Placing
    // the baseline at the middle plus half of this centres that box on the chip's vertical middle.
    float textHeight = -fontMetrics.top - fontMetrics.bottom;
    float y = top + (heightOffset + textHeight / 2.0F);
    float x = left;
    // Without a leading icon, text starts after paddingEdge. With a start icon, it starts after
    // the icon square, whose width getSize stores in trailingMargin, plus iconSpacing.
    if ((this.icon == null) || (!this.iconOnStart))
      x += this.paddingEdge;
    else
      x += this.trailingMargin + this.iconSpacing;
    canvas.drawText(sourceText, 0, sourceText.length(), x, y, paint);
  }

  private Bitmap scaleBitmap(Bitmap bm, float newSize, boolean filter)
  {
    // Scales uniformly so the longer side becomes newSize. Example: 24x48 into 32 gives a ratio of
    // 0.667 and a 16x32 result.
    float ratio = Math.min(newSize / bm.getWidth(), newSize / bm.getHeight());
    return Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * ratio), Math.round(bm.getHeight() * ratio), filter);
  }

  @Override
  public CharSequence getText()
  {
    return this.mText;
  }

  @Override
  public void setState(int[] stateSet)
  {
    this.stateSet = (stateSet != null ? stateSet : new int[0]);
  }

  /**
   * chipWidth is paddingEdge, plus a leading gap, plus the text's bound width, plus
   * trailingMargin. The gap is iconSpacing when there is an icon and paddingEdge when there isn't.
   * Example without an icon: padding 25 and text 100 give 150. The result is kept for draw and
   * returned with both margins added.
   */
  public int measureWidth(Paint paint)
  {
    Rect bounds = new Rect();
    paint.getTextBounds(this.displayText, 0, this.displayText.length(), bounds);
    int textWidth = bounds.width();
    int before = this.icon != null ? this.iconSpacing : this.paddingEdge;
    this.chipWidth = (this.paddingEdge + before + textWidth + this.trailingMargin);
    return getTotalWidth();
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
  {
    // Uses the size and typeface set up by getSize, so the drawn text matches the measured width.
    paint.setTextSize(this.textScale);
    if (mediumTypeface != null)
      paint.setTypeface(bold ? boldTypeface : mediumTypeface);
    float left = x + this.leftMargin;
    if (this.chipHeight != -1)
    {
      int totalHeight = bottom - top;
      int spaceLeft = totalHeight / 2 - this.chipHeight / 2;
      top += spaceLeft;
      bottom = top + this.chipHeight;
    }
    if (this.imageDrawable != null)
    {
      // fit the image into the chip area, keeping its aspect ratio
      float ratio = this.imageDrawable.getIntrinsicWidth() * 1.0F / this.imageDrawable.getIntrinsicHeight();
      float imageRatio = this.chipWidth * 1.0F / (bottom - top);
      // Example: a 150x34 chip has ratio 4.4. A 2:1 image is narrower than that, so it is drawn
      // 68x34. Both branches anchor the image at the chip's left and top edges.
      if (ratio > imageRatio)
      {
        int imageWidth = this.chipWidth;
        int imageHeight = (int)(imageWidth / ratio);
        this.imageDrawable.setBounds((int)left, top, (int)left + imageWidth, imageHeight + top);
      }
      else
      {
        int imageHeight = bottom - top;
        int imageWidth = (int)(imageHeight * ratio);
        this.imageDrawable.setBounds((int)left, top, (int)left + imageWidth, top + imageHeight);
      }
      this.imageDrawable.draw(canvas);
    }
    else
    {
      // The order layers the background under the text and the icon over both. drawBackground also
      // leaves the text colour in the paint.
      drawBackground(canvas, left, top, bottom, paint);
      drawText(canvas, left, top, bottom, paint, this.displayText);
      if (this.icon != null)
        drawIcon(canvas, left, top, bottom, paint);
    }
  }

  @Override
  public Object getData()
  {
    return this.mData;
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
  {
    // Recomputes chipHeight as 85% of the paint's text size, paddingEdge as 75% of that without an
    // icon or 50% with one, and textScale as 60% of the text size. Example: size 40 gives 34, then
    // 25 or 17, and 24. The caller's paint is then shrunk to textScale before any measuring.
    boolean setFontMetrics = fm != null;
    chipHeight = (int)(paint.getTextSize() * 0.85f);
    paddingEdge = (int)(chipHeight * (icon == null ? 0.75f : 0.5f));
    textScale = paint.getTextSize() * 0.6f;
    paint.setTextSize(textScale);
    if (mediumTypeface != null)
      paint.setTypeface(bold ? boldTypeface : mediumTypeface);
    // Font metrics are adjusted on every call that supplies them, even when the cached width is
    // returned.
    if (setFontMetrics)
      adjustFontMetrics(paint, fm);
    // A cached width stays valid even if the paint's text size changes. Only invalidateCachedSize,
    // called by the margin setters, forces a new measurement.
    if (this.cachedSize != -1)
      return this.cachedSize;
    if (this.icon != null)
    {
      // With an icon, reserves a square as wide as the chip height. computeHeight returns
      // chipHeight here because getSize has just set it.
      this.trailingMargin = (setFontMetrics ? computeHeight(fm.top, fm.bottom) : chipHeight);
    }
    this.cachedSize = measureWidth(paint);
    if (this.maxWidth != -1)
    {
      int fullWidth = this.maxWidth - this.leftMargin;
      fullWidth -= this.rightMargin;
      if (this.cachedSize > fullWidth)
      {
        // shorten the text one character at a time until it fits, keeping the ellipsis
        this.displayText = (this.mText + this.ellipsis);

        while ((measureWidth(paint) > fullWidth) && (this.displayText.length() > 0))
        {
          // Each pass drops the last character before the ellipsis. For example, "Hello" followed
          // by a one-character ellipsis becomes "Hell" followed by it. The loop ends when the text
          // fits or only the ellipsis is left.
          int length = this.displayText.length() - this.ellipsis.length() - 1;
          if (length < 0)
            break;
          this.displayText = (this.displayText.substring(0, length) + this.ellipsis);
        }
        // After truncating, the chip is pinned to the available width and the reported size to
        // maxWidth, whatever the last measurement gave.
        this.chipWidth = Math.max(0, fullWidth);
        this.cachedSize = this.maxWidth;
      }
    }
    return this.cachedSize;
  }

  public int getTotalWidth()
  {
    // Returns -1 until measureWidth has set chipWidth.
    if (this.chipWidth == -1)
      return -1;
    return this.leftMargin + this.chipWidth + this.rightMargin;
  }

  public void invalidateCachedSize()
  {
    this.cachedSize = -1;
  }

  public void setBackgroundColor(ColorStateList color)
  {
    // Null restores the default background taken from resources.
    this.backgroundColor = (color == null ? this.defaultBackground : color);
  }

  public void setBold(boolean bold)
  {
    this.bold = bold;
  }

  public void setIconSpacing(int iconSpacing)
  {
  }

  public void setLeftMargin(int margin)
  {
    this.leftMargin = margin;
    // The margins are part of the reported width, so the cached size is dropped and the next
    // getSize measures again.
    invalidateCachedSize();
  }

  public void setRightMargin(int margin)
  {
    this.rightMargin = margin;
    invalidateCachedSize();
  }

  public void setTextColor(int textColor)
  {
    this.textColor = textColor;
  }

  @Override
  public String toString()
  {
    return this.mText.toString();
  }
}
