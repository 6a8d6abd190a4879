import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A drawing surface, and also a loaded image or sprite sheet with its frame table.
 *
 * As the screen back-buffer it wraps a mutable Image and its Graphics. offsetX/offsetY are the
 * current translation and clipX..clipHeight the current clip, kept in translated (screen)
 * coordinates: CityRules.drawClipped adds the offset and cuts to the clip before it calls
 * drawRegion, and CityRules.paintClipped converts the clip back with clip - offset.
 *
 * As an image or sprite sheet, frames holds 8 shorts per frame:
 * [0] x and [1] y of the frame in the image, [2] width and [3] height, [4] x offset and [5] y
 * offset at which the frame is drawn from the given point, [6] and [7] the values a font passes
 * to draw (CityRules.drawFrame: [6] the advance, [7] with the glyph id in its low byte,
 * CityRules.readFontInto). Without a frame table the whole image is frame 0.
 */
public class Surface
{
    public Image image;
    public Graphics graphics;
    public short[] frames;

    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public short offsetX;
    public short offsetY;
    public boolean clipDisabled;

    // Screen area whose widgets must be drawn again (CityRules.setRect/invalidate on a Surface,
    // fed by computeBounds); empty while repaintWidth or repaintHeight is 0. The painter draws
    // the root with this as clip and then empties it.
    public short repaintX;
    public short repaintY;
    public short repaintWidth;
    public short repaintHeight;

    // Font data handed to CityRules.fillLabel.
    public byte[] textData;
    // Encoded image bytes and their count, for images built on demand (CityRules.setImage).
    public byte[] data;
    public int size;

    // Set on the screen back-buffer only: flush asks it to repaint what was drawn.
    public Canvas canvas;

    // The area drawn since the last flush, empty while dirtyRight <= dirtyLeft.
    private int dirtyLeft;
    private int dirtyTop;
    private int dirtyRight;
    private int dirtyBottom;

    // A surface over image: a mutable image can be drawn on, and the clip starts as the whole
    // image. A null image gives a surface that only carries data.
    public Surface(Image image)
    {
        this.image = image;
        if (image != null)
        {
            if (image.isMutable())
            {
                // Only a mutable image gets a Graphics. Over an immutable one, fill and drawRegion
                // return at once, so the surface can only be a source.
                graphics = image.getGraphics();
            }
            clipWidth = (short) image.getWidth();
            clipHeight = (short) image.getHeight();
        }
    }

    /**
     * Draws the region (sx, sy, w, h) of source's image at (x, y) of this surface, with a
     * javax.microedition.lcdui.game.Sprite transform: none, or a mirror about either axis or both
     * (the only ones the callers pass). (x, y) is already translated and clipped by the caller. A
     * region that reaches outside the source image is cut to it first, since Graphics.drawRegion
     * rejects it.
     */
    public void drawRegion(Surface source, short x, short y, int sx, int sy, short w, short h, byte transform)
    {
        if (graphics == null || source == null || source.image == null)
        {
            return;
        }
        int imageWidth = source.image.getWidth();
        int imageHeight = source.image.getHeight();
        int width = w;
        int height = h;
        int dx = x;
        int dy = y;
        // TRANS_ROT180 equals both mirrors together, so it counts for both axes;
        // TRANS_MIRROR_ROT180 flips vertically only.
        boolean flipX = transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_ROT180;
        boolean flipY = transform == Sprite.TRANS_MIRROR_ROT180 || transform == Sprite.TRANS_ROT180;
        // Columns cut on the left of the source leave the left of the target unless the region is
        // mirrored, and the same for the other three sides.
        if (sx < 0)
        {
            if (!flipX)
            {
                // With sx -3 and width 10, unmirrored: dx moves right by 3, width becomes 7 and sx
                // 0.
                dx -= sx;
            }
            width += sx;
            sx = 0;
        }
        if (sx + width > imageWidth)
        {
            if (flipX)
            {
                // When mirrored, columns past the image's right edge would land on the target's
                // left, so dx moves right by the overhang. With sx 5, width 10 and an image 12
                // wide, dx moves 3 and width becomes 7.
                dx += sx + width - imageWidth;
            }
            width = imageWidth - sx;
        }
        if (sy < 0)
        {
            if (!flipY)
            {
                dy -= sy;
            }
            height += sy;
            sy = 0;
        }
        if (sy + height > imageHeight)
        {
            if (flipY)
            {
                dy += sy + height - imageHeight;
            }
            height = imageHeight - sy;
        }
        // A region wholly outside the source image draws nothing and marks nothing dirty.
        if (width <= 0 || height <= 0)
        {
            return;
        }
        graphics.drawRegion(source.image, sx, sy, width, height, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        // Only the area actually drawn is added to what the next flush repaints.
        markDirty(dx, dy, width, height);
    }

    /**
     * Draws frame of this sheet on target at (x, y) plus the frame's offset, honouring the
     * target's offset and clip. A w or h above 0 caps the drawn width or height of the frame; the
     * flags mirror it horizontally and vertically.
     */
    public void draw(int frame, Surface target, short x, short y, short w, short h, boolean flipX, boolean flipY)
    {
        if (target == null || image == null)
        {
            return;
        }
        int sx = 0;
        int sy = 0;
        int width = image.getWidth();
        int height = image.getHeight();
        int left = x;
        int top = y;
        if (frames != null)
        {
            // 8 shorts per frame, so frame 2 starts at index 16; frame must be below frameCount().
            int base = frame << 3;
            sx = frames[base];
            sy = frames[base + 1];
            width = frames[base + 2];
            height = frames[base + 3];
            left += frames[base + 4];
            top += frames[base + 5];
        }
        // A w or h of 0 or less means no cap, and a cap larger than the frame changes nothing.
        if (w > 0 && w < width)
        {
            width = w;
        }
        if (h > 0 && h < height)
        {
            height = h;
        }
        // The target's clip is in translated coordinates, so the offset is added before clipping.
        left += target.offsetX;
        top += target.offsetY;
        int right = left + width;
        int bottom = top + height;
        int visibleLeft = left;
        int visibleTop = top;
        int visibleRight = right;
        int visibleBottom = bottom;
        if (!target.clipDisabled)
        {
            visibleLeft = Math.max(left, target.clipX);
            visibleTop = Math.max(top, target.clipY);
            visibleRight = Math.min(right, target.clipX + target.clipWidth);
            visibleBottom = Math.min(bottom, target.clipY + target.clipHeight);
        }
        if (visibleRight <= visibleLeft || visibleBottom <= visibleTop)
        {
            return;
        }
        // The part of the frame that stays visible, read from the other side when mirrored.
        int regionX = flipX ? sx + (right - visibleRight) : sx + (visibleLeft - left);
        int regionY = flipY ? sy + (bottom - visibleBottom) : sy + (visibleTop - top);
        int transform = Sprite.TRANS_NONE;
        if (flipX && flipY)
        {
            transform = Sprite.TRANS_ROT180;
        } else if (flipX)
        {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipY)
        {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        // Everything is clipped already, so drawRegion only has to cut the region to the source
        // image.
        target.drawRegion(this, (short) visibleLeft, (short) visibleTop, regionX, regionY,
                (short) (visibleRight - visibleLeft), (short) (visibleBottom - visibleTop), (byte) transform);
    }

    // Fills the rectangle (x, y, w, h) with the colour rgb, within the offset and the clip.
    public void fill(int x, int y, int w, int h, int rgb)
    {
        if (graphics == null)
        {
            return;
        }
        int left = x + offsetX;
        int top = y + offsetY;
        int right = left + w;
        int bottom = top + h;
        // With clipDisabled the whole rectangle is filled, clip or not.
        if (!clipDisabled)
        {
            left = Math.max(left, clipX);
            top = Math.max(top, clipY);
            right = Math.min(right, clipX + clipWidth);
            bottom = Math.min(bottom, clipY + clipHeight);
        }
        if (right <= left || bottom <= top)
        {
            return;
        }
        graphics.setColor(rgb);
        graphics.fillRect(left, top, right - left, bottom - top);
        markDirty(left, top, right - left, bottom - top);
    }

    // Draws frame of this sheet on target at (x, y), whole and unmirrored.
    public void blit(int frame, Surface target, short x, short y)
    {
        draw(frame, target, x, y, (short) 0, (short) 0, false, false);
    }

    // Shows what was drawn since the last flush: the screen back-buffer asks its Canvas to
    // repaint that area; an off-screen surface has nothing to show.
    public void flush()
    {
        // Nothing drawn since the last flush, so no repaint is asked for.
        if (dirtyRight <= dirtyLeft || dirtyBottom <= dirtyTop)
        {
            return;
        }
        if (canvas != null)
        {
            canvas.repaint(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
        }
        // Cleared even without a canvas, so the next markDirty starts a new area.
        dirtyLeft = 0;
        dirtyTop = 0;
        dirtyRight = 0;
        dirtyBottom = 0;
    }

    public int frameCount()
    {
        // A table shorter than one frame counts as the whole image, a single frame.
        if (frames == null || frames.length < 8)
        {
            return 1;
        }
        return frames.length >> 3;
    }

    // The x offset at which the frame is drawn.
    public short getFrameX(int frame)
    {
        if (frames == null)
        {
            // Without a table the frame is drawn at the given point itself.
            return 0;
        }
        return frames[(frame << 3) + 4];
    }

    // The y offset at which the frame is drawn.
    public short getFrameY(int frame)
    {
        if (frames == null)
        {
            return 0;
        }
        return frames[(frame << 3) + 5];
    }

    private void markDirty(int x, int y, int width, int height)
    {
        // An empty area is replaced, not merged; a merge with the zeroed bounds would stretch the
        // area to the origin.
        if (dirtyRight <= dirtyLeft || dirtyBottom <= dirtyTop)
        {
            dirtyLeft = x;
            dirtyTop = y;
            dirtyRight = x + width;
            dirtyBottom = y + height;
            return;
        }
        // Merging (0,0)-(10,10) with the 4 by 4 area at (20,5) gives (0,0)-(24,10).
        dirtyLeft = Math.min(dirtyLeft, x);
        dirtyTop = Math.min(dirtyTop, y);
        dirtyRight = Math.max(dirtyRight, x + width);
        dirtyBottom = Math.max(dirtyBottom, y + height);
    }
}
