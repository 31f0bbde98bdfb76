/*
 * Draws a text entry as a rounded pill inside a span, with an optional icon drawn over a filled
 * circle at the start or end. getSize grows the line's font metrics to the configured chip height,
 * then measures and caches the width. It measures only when the caller supplies font metrics,
 * because the icon width comes from them. draw centres the pill vertically and paints the
 * background, the text, and then the circle and icon. Setters that change the width drop the
 * cache, and a copy constructor takes over another chip's styling.
 */
package com.ralritec.app.views.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import com.hootsuite.nachos.chip.Chip;
import com.ralritec.R;

public class ChipSpan
  extends ImageSpan
  implements Chip
{
  private ColorStateList backgroundColor;
  private int cachedSize = -1;
  /**
   * Stays -1 until setChipHeight is called. Until then, the chip takes the line's full height and
   * the font metrics are not changed.
   */
  private int chipHeight = -1;
  private int chipWidth = -1;
  private String displayText;
  private String ellipsis;
  private Object mData;
  private CharSequence mText;
  private ColorStateList mDefaultBackgroundColor;
  private int leftMargin;
  private int maxWidth = -1;
  private int rightMargin;
  /**
   * At -1 the caller's paint size is used. Otherwise both measureWidth and drawText set it, so the
   * text is drawn at the size it was measured with.
   */
  private int textSize = -1;
  private int[] stateSet = new int[0];
  private int textColor;
  private int iconBackgroundColor;
  private int paddingEdge;
  private int paddingBetweenImage;
  private Drawable icon;
  private boolean iconOnStart = true;
  private int verticalPadding = 0;
  /**
   * Width reserved for the icon. getSize sets it to the chip height or line height, and to 0 when
   * there is no icon.
   */
  private int iconWidth;

  public ChipSpan(Context context, CharSequence text, Drawable d, Object data)
  {
    super(d);
    this.icon = d;
    this.mText = text;
    this.displayText = text.toString();
    this.ellipsis = context.getString(R.string.chip_ellipsis);
    this.mDefaultBackgroundColor = ContextCompat.getColorStateList(context, R.color.chip_material_background);
    this.backgroundColor = this.mDefaultBackgroundColor;
    this.textColor = ContextCompat.getColor(context, R.color.chip_default_text_color);
    this.iconBackgroundColor = ContextCompat.getColor(context, R.color.chip_default_icon_background_color);
    Resources r = context.getResources();
    this.paddingEdge = r.getDimensionPixelSize(R.dimen.chip_default_padding_edge);
    this.paddingBetweenImage = r.getDimensionPixelSize(R.dimen.chip_default_padding_between_image);
    this.leftMargin = r.getDimensionPixelSize(R.dimen.chip_default_left_margin);
    this.rightMargin = r.getDimensionPixelSize(R.dimen.chip_default_right_margin);
    this.mData = data;
  }

  /**
   * Pushes the line's top and bottom outward by half the gap between chipHeight and the text
   * height, then by half of verticalPadding. Example: chipHeight 48, text 36 and padding 8 move
   * each edge out by 6 + 4 = 10. A chip shorter than the text adds nothing, because of the min and
   * max.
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

  private int measureWidth(Paint paint)
  {
    if (this.textSize != -1)
      paint.setTextSize(this.textSize);
    Rect bounds = new Rect();
    paint.getTextBounds(this.displayText, 0, this.displayText.length(), bounds);
    int textWidth = bounds.width();
    int before = this.icon != null ? this.paddingBetweenImage : this.paddingEdge;
    // Without an icon, the width is two paddingEdges plus the text width. Example: 12 + 12 + 80 =
    // 104. With an icon, the second gap is paddingBetweenImage and iconWidth is added. The result
    // is stored for draw and returned with the margins.
    this.chipWidth = (this.paddingEdge + before + textWidth + this.iconWidth);
    return getTotalWidth();
  }

  private int computeHeight(int top, int bottom)
  {
    if (this.chipHeight == -1)
      return bottom - top;
    return this.chipHeight;
  }

  private void drawBackground(Canvas canvas, float left, int top, int bottom, Paint paint)
  {
    paint.setColor(this.backgroundColor.getColorForState(this.stateSet, this.backgroundColor.getDefaultColor()));
    int height = computeHeight(top, bottom);
    RectF rect = new RectF(left, top, left + this.chipWidth, bottom);
    // Half the height gives fully rounded ends. Integer division truncates odd heights.
    float radius = height / 2;
    canvas.drawRoundRect(rect, radius, radius, paint);
    paint.setColor(this.textColor);
  }

  private void drawIcons(Canvas canvas, float left, int top, int bottom, Paint paint)
  {
    // The circle is drawn first, so the icon bitmap sits on top of it.
    drawCloseCircle(canvas, left, top, bottom, paint);
    drawIconBitmap(canvas, left, top, bottom, paint);
  }

  private void drawCloseCircle(Canvas canvas, float left, int top, int bottom, Paint paint)
  {
    int height = computeHeight(top, bottom);
    paint.setColor(this.iconBackgroundColor);
    int radius = height / 2;
    // The circle's diameter equals the chip height, so it touches the top and the start or end
    // edge. Example: height 40 at left 10 puts the centre at (30, top+20).
    float cx = this.iconOnStart ? left + radius : left + this.chipWidth - radius;
    canvas.drawCircle(cx, top + radius, radius, paint);
    paint.setColor(this.textColor);
  }

  private void drawIconBitmap(Canvas canvas, float left, int top, int bottom, Paint paint)
  {
    int height = computeHeight(top, bottom);
    Bitmap bitmap = Bitmap.createBitmap(this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    // The longer side of the icon is scaled to the full chip height, and the icon is centred in
    // the same height-wide square the circle fills.
    Bitmap scaled = scaleBitmap(bitmap, height, true);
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
    if (this.textSize != -1)
      paint.setTextSize(this.textSize);
    int height = computeHeight(top, bottom);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    float heightOffset = height / 2;
    float textHeight = -fontMetrics.top - fontMetrics.bottom;
    // The baseline is placed so that the middle of the font's top-to-bottom box lands on the
    // chip's vertical centre.
    float y = top + (heightOffset + textHeight / 2.0F);
    float x = left;
    // A leading icon pushes the text past iconWidth plus paddingBetweenImage. With no icon, or an
    // icon at the end, the text starts after paddingEdge.
    if ((this.icon == null) || (!this.iconOnStart))
      x += this.paddingEdge;
    else
      x += this.iconWidth + this.paddingBetweenImage;
    canvas.drawText(sourceText, 0, sourceText.length(), x, y, paint);
  }

  private Bitmap scaleBitmap(Bitmap bm, float newSize, boolean filter)
  {
    // Uniform scaling makes the longer side newSize. Example: 20x40 into 40 gives a ratio of 1 and
    // a 20x40 result.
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

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
  {
    float left = x + this.leftMargin;
    if (this.chipHeight != -1)
    {
      int totalHeight = bottom - top;
      int spaceLeft = totalHeight / 2 - this.chipHeight / 2;
      top += spaceLeft;
      bottom = top + this.chipHeight;
    }
    // The paint's colour and size are left changed after drawing. drawBackground switches to the
    // text colour before drawText runs.
    drawBackground(canvas, left, top, bottom, paint);
    drawText(canvas, left, top, bottom, paint, this.displayText);
    if (this.icon != null)
      drawIcons(canvas, left, top, bottom, paint);
  }

  @Override
  public Object getData()
  {
    return this.mData;
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
  {
    boolean setFontMetrics = fm != null;
    if (setFontMetrics)
      adjustFontMetrics(paint, fm);
    // A call without font metrics never measures. Before the first measured call, it returns -1.
    if ((this.cachedSize != -1) || (!setFontMetrics))
      return this.cachedSize;
    // Example: with no chip height set and adjusted metrics of top -30 and bottom 10, the icon
    // square is 40 wide.
    this.iconWidth = (this.icon != null ? computeHeight(fm.top, fm.bottom) : 0);
    this.cachedSize = measureWidth(paint);
    // setMaxWidth sets this limit; -1 means unlimited.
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
          // Trims one character before the ellipsis on each pass. The loop stops when the text
          // fits or nothing but the ellipsis remains.
          int length = this.displayText.length() - this.ellipsis.length() - 1;
          if (length < 0)
            break;
          this.displayText = (this.displayText.substring(0, length) + this.ellipsis);
        }
        // Pinning the chip to maxWidth minus the margins makes the reported size exactly maxWidth.
        this.chipWidth = Math.max(0, fullWidth);
        this.cachedSize = this.maxWidth;
      }
    }
    return this.cachedSize;
  }

  public int getTotalWidth()
  {
    if (this.chipWidth == -1)
      return -1;
    // The total is the chip plus both margins. It is -1 while chipWidth is unmeasured.
    return this.leftMargin + this.chipWidth + this.rightMargin;
  }

  public void invalidateCachedSize()
  {
    this.cachedSize = -1;
  }

  public void setBackgroundColor(ColorStateList color)
  {
    this.backgroundColor = (color == null ? this.mDefaultBackgroundColor : color);
  }

  /**
   * The cached size stays as it is. A new height takes effect on width only after a setter that
   * calls invalidateCachedSize.
   */
  public void setChipHeight(int chipHeight)
  {
    this.chipHeight = chipHeight;
  }

  public void setVerticalPadding(int verticalPadding)
  {
    this.verticalPadding = verticalPadding;
  }

  public void setLeftMargin(int margin)
  {
    this.leftMargin = margin;
    invalidateCachedSize();
  }

  public void setMaxWidth(int width)
  {
    this.maxWidth = width;
    invalidateCachedSize();
  }

  public void setRightMargin(int margin)
  {
    this.rightMargin = margin;
    invalidateCachedSize();
  }

  public void setIconOnStart(boolean iconOnStart)
  {
    this.iconOnStart = iconOnStart;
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

  public void setTextSize(int textSize)
  {
    // Both measuring and drawing use this size, so the cached width is dropped.
    this.textSize = textSize;
    invalidateCachedSize();
  }

  /**
   * Builds the chip from the original's text, drawable and data, then copies its colours, sizes,
   * margins, limits and state set. The state array is shared, not cloned. displayText and the
   * cached width start fresh, so the copy measures on its own.
   */
  public ChipSpan(Context context, ChipSpan original)
  {
    this(context, original.getText(), original.getDrawable(), original.getData());
    this.mDefaultBackgroundColor = original.mDefaultBackgroundColor;
    this.backgroundColor = original.backgroundColor;
    this.textColor = original.textColor;
    this.iconBackgroundColor = original.iconBackgroundColor;
    this.textSize = original.textSize;
    this.paddingEdge = original.paddingEdge;
    this.paddingBetweenImage = original.paddingBetweenImage;
    this.leftMargin = original.leftMargin;
    this.rightMargin = original.rightMargin;
    this.maxWidth = original.maxWidth;
    this.iconOnStart = original.iconOnStart;
    this.verticalPadding = original.verticalPadding;
    this.chipHeight = original.chipHeight;
    this.stateSet = original.stateSet;
  }
}
