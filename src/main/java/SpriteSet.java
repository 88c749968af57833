/*
 * Loads a packed sprite resource named name plus ".bsprite" into palettes, per-frame headers,
 * packed pixels and animation tables, and draws its frames onto the shared canvasGraphics.
 * parseSprite fills the fields. renderFrame decodes one frame through the current palette into the
 * shared pixelBuffer, draws it and may keep the result in Game.imageCache for later draws.
 * drawFrame picks a frame by index on ready sprites, or through the charMap and offsets tables
 * otherwise. measureText and drawText treat frames as glyphs for characters from space upward. The
 * static draw-state fields are shared by every instance, and canvasGraphics must be set before
 * anything is drawn.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class SpriteSet {

    /**
     * Turned on by parseSprite when the sprite has fewer than 36 frames or Game.forceCache is set;
     * only then do cached and cacheIds exist.
     */
    public boolean useCache = false;

    /**
     * True when Game.forceCache was on at parse time. renderFrame then reuses a cached image only
     * while forceCache is still on and the slot number is above 0.
     */
    private boolean cacheForced = false;

    /**
     * Game.imageCache slot holding each frame's image; releaseCache sets entries to -1.
     */
    private int[] cacheIds;

    /**
     * Per-frame flag that the slot in cacheIds currently holds this frame.
     */
    private boolean[] cached;

    /**
     * Frames covered by the cache arrays. It stays 0 when caching is off, so clearCacheFlags and
     * releaseCache then loop zero times.
     */
    private int frameCount;

    /**
     * Decode target shared by all instances. A frame's width times height must fit in its 8192
     * entries, and its contents last only until the next decode.
     */
    static int[] pixelBuffer = new int[8192];

    /**
     * Pixel packing read by renderFrame: 512 is 1 bit, 1024 is 2 bits, 5632 is 4 bits and 22018 is
     * 8 bits per pixel, and 9985 is run-length encoded.
     */
    short colorFormat;

    /**
     * Room for 8 palettes of ARGB ints; only the first paletteCount are filled.
     */
    int[][] palettes;

    int paletteCount;

    int currentPalette;

    /**
     * Four bytes per frame: width and height read unsigned, then signed x and y offsets that
     * renderFrame subtracts from the draw point.
     */
    byte[] frameHeaders;

    byte[][] frameData;

    /**
     * Four bytes per animation entry: byte 0 is the frame index, and byte 2 holds the transform
     * flags given to decodeTransform.
     */
    byte[] charMap;

    byte[] pending;

    /**
     * Pairs of 16-bit values; selectSequence reads offsets[sequence + 1] as the first charMap
     * entry of a sequence.
     */
    short[] offsets;

    boolean hasTransparency;

    boolean mirrored;

    boolean preload;

    /**
     * When set, frames are addressed by index and getFrameWidth and getFrameHeight report frame 0;
     * otherwise frames come from charMap sequences.
     */
    boolean ready;

    boolean dirty;

    Image image;

    int originX;

    int originY;

    int[] frameStartIndex;

    /**
     * Target of every draw; renderFrame reads its clip rectangle to skip off-screen frames.
     */
    static Graphics canvasGraphics;

    static int frameIndex;

    static int tileIndex;

    static int spriteWidth;

    static int spriteHeight;

    /**
     * Sequence number that drawFrame passes to selectSequence on sprites that are not ready.
     */
    static int lastFrame;

    /**
     * Current frame index, shared by all instances and set by selectSequence and drawFrame.
     */
    static int frame;

    static int offsetIndex;

    /**
     * Sprite transform of the last draw, set by drawFrame or decodeTransform.
     */
    static int transform;

    /**
     * Pixel width of the widest line from the last measureText call.
     */
    static int textWidth;

    /**
     * Pixel height from the last measureText call: glyph height times line count.
     */
    static int textHeight;

    SpriteSet() {
        resetState();
    }

    SpriteSet(final String name, final int x, final int y, final boolean hasTransparency, final boolean preload, final boolean mirrored) {
        resetState();
        initSprite(name, x, y, hasTransparency, preload, mirrored);
    }

    /**
     * Besides this instance's image, pending data and dirty flag, resets the static frame
     * selection, so constructing any SpriteSet clears it for all instances.
     */
    void resetState() {
        image = null;
        pending = null;
        frame = 0;
        lastFrame = 0;
        offsetIndex = 0;
        frameIndex = 0;
        tileIndex = 0;
        dirty = false;
    }

    void loadSprite(final String name, final boolean preload) {
        this.preload = preload;
        try {
            final int knownLength = -1;
            final int presetLength = 0;
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(name + ".bsprite");
            if (knownLength < 0) {
                // One read of at most 25000 bytes, with data trimmed to the count it returns. A
                // missing resource or a read failure is swallowed, leaving the sprite unparsed.
                final int maxLength = 25000;
                final byte[] buffer = new byte[maxLength];
                final int read = resourceAsStream.read(buffer, 0, maxLength);
                final byte[] data = new byte[read];
                System.arraycopy(buffer, 0, data, 0, read);
                resourceAsStream.close();
                this.parseSprite(data, 0);
            }
            else {
                final byte[] data = new byte[presetLength];
                resourceAsStream.read(data, 0, presetLength);
                resourceAsStream.close();
                this.parseSprite(data, 0);
            }
        }
        catch (Exception ex) {}
        System.gc();
    }

    void loadSpriteAt(final String name, final int originX, final int originY, final boolean transparencyHint, final boolean preload, final boolean mirrorHint) {
        this.loadSprite(name, preload);
        // ready makes drawFrame address frames by index.
        this.ready = true;
        this.originX = originX;
        this.originY = originY;
        System.gc();
    }

    void loadSpriteWithFlags(final String name, final boolean hasTransparency, final boolean preload, final boolean mirrored) {
        this.loadSprite(name, preload);
        // Set after loading, so the caller's hasTransparency replaces the value parseSprite
        // derived from palette alpha; ready is left as it was.
        this.mirrored = mirrored;
        this.hasTransparency = hasTransparency;
    }

    void initSprite(final String name, final int x, final int y, final boolean hasTransparency, final boolean preload, final boolean mirrored) {
        this.loadSprite(name, preload);
        this.mirrored = mirrored;
        this.hasTransparency = hasTransparency;
        // Unlike loadSpriteWithFlags, also marks the sprite ready for direct frame indexing.
        this.ready = true;
        System.gc();
    }

    int getFrameWidth() {
        // Ready sprites report frame 0's width; others report the width of the static current
        // frame.
        if (ready) {
            return frameHeaders[0] & 0xFF;
        }
        return frameHeaders[frame * 4] & 0xFF;
    }

    int getFrameHeight() {
        if (ready) {
            return frameHeaders[1] & 0xFF;
        }
        return frameHeaders[frame * 4 + 1] & 0xFF;
    }

    /**
     * Step counts entries from the sequence start: with offsets[3] equal to 10, sequence 2 and
     * step 3 give offsetIndex (10 + 3) * 4 = 52, and frame becomes charMap[52]. Ready sprites
     * always reset to frame 0.
     */
    void selectSequence(final int sequence, final int step) {
        if (!ready) {
            offsetIndex = (offsets[sequence + 1] + step) * 4;
            frame = charMap[offsetIndex];
        }
        else {
            offsetIndex = 0;
            frame = 0;
        }
    }

    /**
     * On ready sprites requestedFrame is a frame index; otherwise it is a step within sequence
     * lastFrame. A negative value redraws the current frame with the current selection.
     */
    void drawFrame(final int requestedFrame, final int x, final int y, final int drawTransform) {
        if (this.ready) {
            if (requestedFrame >= 0) {
                frame = requestedFrame;
            }
            transform = drawTransform;
            this.renderFrame(frame, x, y, drawTransform);
        }
        else {
            if (requestedFrame >= 0) {
                this.selectSequence(lastFrame, requestedFrame);
            }
            spriteWidth = (frameHeaders[frame * 4] & 0xFF);
            spriteHeight = (frameHeaders[frame * 4 + 1] & 0xFF);
            // A positive drawTransform overrides the entry's flags. Since Sprite.TRANS_NONE is 0,
            // passing 0 uses the flags stored in the charMap entry.
            if (drawTransform > 0) {
                transform = drawTransform;
            }
            else {
                // The static transform set inside decodeTransform is what renderFrame receives;
                // the return value is not needed here.
                decodeTransform(charMap[offsetIndex + 2]);
            }
            this.renderFrame(frame, x, y, transform);
        }
    }

    /**
     * Matches the whole byte, not single bits: 0x40 gives TRANS_ROT180, but 0x41 falls to
     * TRANS_NONE.
     */
    static int decodeTransform(final int flags) {
        switch (flags & 0xFF) {
            case 64:
                transform = Sprite.TRANS_ROT180;
                break;
            case 128:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 192:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        return transform;
    }

    /**
     * Reads the resource layout in order: colorFormat, a second 16-bit field, palette count and
     * size, the palettes, the frame count and headers, each frame's length-prefixed pixels, then
     * the counted charMap and offsets tables.
     */
    void parseSprite(final byte[] data, int offset) {
        // Any exception, such as from truncated data, ends parsing silently and leaves the fields
        // filled so far.
        try {
            System.gc();
            // Every 16-bit value is little-endian: bytes 0x00 then 0x02 give 512.
            this.colorFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            final short header = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            this.paletteCount = (data[offset++] & 0xFF);
            final int paletteSize = data[offset++] & 0xFF;
            // A paletteCount above 8 throws in the loop below, which stops parsing there.
            this.palettes = new int[8][];
            for (int i = 0; i < this.paletteCount; ++i) {
                this.palettes[i] = new int[paletteSize];
                for (int j = 0; j < paletteSize; ++j) {
                    final short color = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    // Colors hold 4 bits per channel in ARGB order: 0xF80F gives alpha 15, red 8,
                    // green 0 and blue 15, which expands to 0xFF8800FF.
                    final int alpha = (color & 0xF000) >> 12;
                    final int red = (color & 0xF00) >> 8;
                    final int green = (color & 0xF0) >> 4;
                    final int blue = color & 0xF;
                    // expand 4-bit ARGB channels to 8 bits each
                    this.palettes[i][j] = (alpha << 28 | alpha << 24 | red << 20 | red << 16 | green << 12 | green << 8 | blue << 4 | blue);
                    // Any color with alpha below 15 turns on alpha in the later drawRGB and
                    // createRGBImage calls.
                    if ((color & 0xF000) != 0xF000) {
                        this.hasTransparency = true;
                    }
                }
            }
            final short frameTotal = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            this.frameStartIndex = new int[frameTotal];
            this.frameHeaders = new byte[frameTotal * 4];
            System.arraycopy(data, offset, this.frameHeaders, 0, this.frameHeaders.length);
            offset += this.frameHeaders.length;
            this.frameData = new byte[frameTotal][];
            int startIndex = 0;
            // Only small sprites, or any sprite parsed under Game.forceCache, get cache arrays.
            if (frameTotal < 36 || Game.forceCache) {
                this.frameCount = frameTotal;
                this.cacheForced = false;
                if (Game.forceCache) {
                    this.cacheForced = true;
                }
                this.cached = new boolean[frameTotal];
                this.cacheIds = new int[frameTotal];
                this.useCache = true;
            }
            for (int k = 0; k < frameTotal; ++k) {
                if (this.useCache) {
                    this.cached[k] = false;
                    this.cacheIds[k] = 0;
                }
                final short frameLength = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                this.frameData[k] = new byte[frameLength];
                System.arraycopy(data, offset, this.frameData[k], 0, frameLength);
                offset += frameLength;
                this.frameStartIndex[k] = startIndex;
                // frameStartIndex[k] sums the widths of earlier frames: widths 8 and 12 give
                // starts 0, 8 and 20.
                startIndex += this.frameHeaders[k * 4];
            }
            // A count of 0 leaves charMap null, and selectSequence and the non-ready path of
            // drawFrame read it.
            final short charMapCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (charMapCount > 0) {
                this.charMap = new byte[charMapCount * 4];
                System.arraycopy(data, offset, this.charMap, 0, this.charMap.length);
                offset += this.charMap.length;
            }
            final short offsetCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (offsetCount > 0) {
                this.offsets = new short[offsetCount * 2];
                for (int i = 0; i < offsetCount; ++i) {
                    this.offsets[i * 2 + 0] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    this.offsets[i * 2 + 1] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
            }
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Writes to the current palette only; drawText uses it for its color codes.
     */
    void setPaletteEntry(final int index, final int color) {
        this.palettes[this.currentPalette][index] = color;
    }

    /**
     * Clears the flags but leaves the images in Game.imageCache, so those slots stay taken and
     * later draws of these frames cache into new slots.
     */
    void clearCacheFlags() {
        for (int i = 0; i < this.frameCount; ++i) {
            this.cached[i] = false;
        }
    }

    /**
     * Counts occupied slots among the 150 in Game.imageCache, whichever sprite filled them.
     */
    int countCachedImages() {
        int count = 0;
        for (int i = 0; i < 150; ++i) {
            if (Game.imageCache[i] != null) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Frees this sprite's slots and marks every frame uncached with slot -1.
     */
    void releaseCache() {
        for (int i = 0; i < this.frameCount; ++i) {
            if (this.cached[i]) {
                Game.imageCache[this.cacheIds[i]] = null;
            }
            this.cached[i] = false;
            this.cacheIds[i] = -1;
        }
    }

    /**
     * Returns without drawing when the header table is missing, the index is out of range, the
     * frame is empty or it lies wholly outside the clip. Otherwise it draws from the cache when it
     * can, or decodes frameData into pixelBuffer and draws that.
     */
    void renderFrame(final int index, final int x, final int y, final int flags) {
        try {
            if (this.frameHeaders == null) {
                return;
            }
            if (index < 0 || index >= this.frameHeaders.length / 4) {
                return;
            }
            final int base = index * 4;
            final int width = this.frameHeaders[base + 0] & 0xFF;
            final int height = this.frameHeaders[base + 1] & 0xFF;
            if (width <= 0 || height <= 0) {
                return;
            }
            // When the lowest bit of flags is set, as for Sprite.TRANS_ROT180 and
            // TRANS_MIRROR_ROT180, the x offset counts from the right edge: width 16 and offset 4
            // give drawX = x - 12.
            final int drawX = x - (((flags & 0x1) != 0x0) ? (width - this.frameHeaders[base + 2]) : this.frameHeaders[base + 2]);
            final int drawY = y - this.frameHeaders[base + 3];
            if (drawX + width < SpriteSet.canvasGraphics.getClipX() || drawY + height < SpriteSet.canvasGraphics.getClipY() || drawX >= SpriteSet.canvasGraphics.getClipX() + SpriteSet.canvasGraphics.getClipWidth() || drawY >= SpriteSet.canvasGraphics.getClipY() + SpriteSet.canvasGraphics.getClipHeight()) {
                return;
            }
            // Every sprite needs caching on, the frame flagged and its slot still filled. Sprites
            // parsed under forceCache also need forceCache still on and a slot above 0.
            if ((!this.cacheForced || (this.cacheForced && Game.forceCache && this.cacheIds[index] > 0)) && this.useCache && (this.cached[index] && Game.imageCache[this.cacheIds[index]] != null)) {
                SpriteSet.canvasGraphics.drawRegion(Game.imageCache[this.cacheIds[index]], 0, 0, width, height, flags, drawX, drawY, 0);
                return;
            }
            final int[] palette = this.palettes[this.currentPalette];
            // Shared with every SpriteSet; the decoders below overwrite it from index 0.
            final int[] pixelBuffer = SpriteSet.pixelBuffer;
            if (this.colorFormat == 512) {
                // 1 bit per pixel
                final byte[] source = this.frameData[index];
                int src = 0;
                int dst = 0;
                final int count = width * height;
                // Source bytes are read whole, so when width times height is not a multiple of 8,
                // up to 7 entries past the frame are written as well.
                while (dst < count) {
                    pixelBuffer[dst++] = palette[source[src] >> 7 & 0x1];
                    pixelBuffer[dst++] = palette[source[src] >> 6 & 0x1];
                    pixelBuffer[dst++] = palette[source[src] >> 5 & 0x1];
                    pixelBuffer[dst++] = palette[source[src] >> 4 & 0x1];
                    pixelBuffer[dst++] = palette[source[src] >> 3 & 0x1];
                    pixelBuffer[dst++] = palette[source[src] >> 2 & 0x1];
                    pixelBuffer[dst++] = palette[source[src] >> 1 & 0x1];
                    pixelBuffer[dst++] = palette[source[src] & 0x1];
                    ++src;
                }
            }
            else if (this.colorFormat == 1024) {
                // 2 bits per pixel
                final byte[] source = this.frameData[index];
                int src = 0;
                int dst = 0;
                final int count = width * height;
                while (dst < count) {
                    pixelBuffer[dst++] = palette[source[src] >> 6 & 0x3];
                    pixelBuffer[dst++] = palette[source[src] >> 4 & 0x3];
                    pixelBuffer[dst++] = palette[source[src] >> 2 & 0x3];
                    pixelBuffer[dst++] = palette[source[src] & 0x3];
                    ++src;
                }
            }
            else if (this.colorFormat == 5632) {
                // 4 bits per pixel
                final byte[] source = this.frameData[index];
                int src = 0;
                int dst = 0;
                final int count = width * height;
                while (dst < count) {
                    pixelBuffer[dst++] = palette[source[src] >> 4 & 0xF];
                    pixelBuffer[dst++] = palette[source[src] & 0xF];
                    ++src;
                }
            }
            else if (this.colorFormat == 22018) {
                // 8 bits per pixel
                final byte[] source = this.frameData[index];
                int pos = 0;
                final int count = width * height;
                while (pos < count) {
                    pixelBuffer[pos] = palette[source[pos++] & 0xFF];
                }
            }
            else if (this.colorFormat == 9985) {
                // run-length encoded: values above 127 give a run length followed by a color index
                final byte[] source = this.frameData[index];
                int src = 0;
                int dst = 0;
                final int count = width * height;
                while (dst < count) {
                    // A byte above 127 starts a run: 0x83 0x05 gives three pixels of palette[5],
                    // while a lone 0x05 gives one pixel of palette[5].
                    int run = source[src++] & 0xFF;
                    if (run > 127) {
                        final int color = palette[source[src++] & 0xFF];
                        run -= 128;
                        while (run-- > 0) {
                            pixelBuffer[dst++] = color;
                        }
                        continue;
                    }
                    pixelBuffer[dst++] = palette[run];
                }
            }
            // With a transform, the pixels go through a temporary image so drawRegion can rotate
            // or mirror them; otherwise drawRGB draws the buffer directly.
            if (flags != 0) {
                SpriteSet.canvasGraphics.drawRegion(Image.createRGBImage(pixelBuffer, width, height, this.hasTransparency), 0, 0, width, height, flags, drawX, drawY, 0);
            }
            else {
                SpriteSet.canvasGraphics.drawRGB(pixelBuffer, 0, width, drawX, drawY, width, height, this.hasTransparency);
            }
            // New cache entries are made only while Game.gameState is 5 or forceCache is on.
            if (Game.gameState != 5 && !Game.forceCache) {
                return;
            }
            if (this.useCache && index < this.frameCount) {
                try {
                    int firstSlot = 0;
                    // Slots 0 to 139 are used normally, and 140 to 149 when Game.highCacheSlots is
                    // set. The first empty slot is taken; if none is free, the frame stays
                    // uncached and is decoded again next time.
                    int endSlot = 140;
                    if (Game.highCacheSlots) {
                        firstSlot = 140;
                        endSlot = 150;
                    }
                    for (int slot = firstSlot; slot < endSlot; ++slot) {
                        if (Game.imageCache[slot] == null) {
                            this.cached[index] = true;
                            this.cacheIds[index] = slot;
                            // The cached copy always keeps alpha, whatever hasTransparency says.
                            Game.imageCache[slot] = Image.createRGBImage(pixelBuffer, width, height, true);
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    System.out.println("Error on caching..." + ex);
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Space advances by frame 0's width plus the spacing in frameHeaders[2]; other glyphs by their
     * width minus their x offset plus that spacing, and one trailing spacing is removed. With
     * frame 0 width 4 and spacing 1, and glyph 'A' 6 wide with offset 0, "A A" measures 7 + 5 + 7
     * - 1 = 18.
     */
    void measureText(final String text) {
        SpriteSet.textWidth = 0;
        SpriteSet.textHeight = this.frameHeaders[1];
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            int ch = text.charAt(i);
            if (ch == ' ') {
                lineWidth += this.frameHeaders[0] + this.frameHeaders[2];
            }
            else if (ch == '\n') {
                if (lineWidth > SpriteSet.textWidth) {
                    SpriteSet.textWidth = lineWidth;
                }
                lineWidth = 0;
                SpriteSet.textHeight += this.frameHeaders[1];
            }
            else {
                // Control characters add no width, matching drawText's color codes.
                if (ch < ' ') {
                    continue;
                }
                if (ch >= 'a' && ch <= 'z') {
                    ch = ch - 'a' + 'A';
                }
                // Frame index is the character code minus 32, after lowercase is folded to
                // uppercase.
                final int glyph = (ch - 32) * 4;
                lineWidth += ((this.frameHeaders[glyph] & 0xFF) - this.frameHeaders[glyph + 2] + this.frameHeaders[2]);
            }
        }
        if (lineWidth > SpriteSet.textWidth) {
            SpriteSet.textWidth = lineWidth;
        }
        if (SpriteSet.textWidth > 0) {
            SpriteSet.textWidth -= this.frameHeaders[2];
        }
    }

    /**
     * Anchor bits are Graphics' RIGHT, HCENTER, BOTTOM and VCENTER. Without them, text starts at
     * left and top.
     */
    void drawText(final Graphics graphics, final String text, int left, final int baseline, final int anchor) {
        // frameHeaders[3] is frame 0's y offset, used for the top of every line.
        int top = baseline - this.frameHeaders[3];
        // Text is measured only when an anchor needs its size.
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0x0) {
            this.measureText(text);
            if ((anchor & Graphics.RIGHT) != 0x0) {
                left -= SpriteSet.textWidth;
            }
            else if ((anchor & Graphics.HCENTER) != 0x0) {
                left -= SpriteSet.textWidth / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0x0) {
                top -= SpriteSet.textHeight;
            }
            else if ((anchor & Graphics.VCENTER) != 0x0) {
                top -= SpriteSet.textHeight / 2;
            }
        }
        // narrowFont moves the start right by one pixel per character and trims 3 pixels from each
        // glyph's advance; measureText applies neither.
        if (Game.narrowFont) {
            left += text.length();
        }
        int x = left;
        int y = top;
        // Color codes overwrite palette entry 1, so its value is saved here and restored after the
        // loop.
        final int savedColor = this.palettes[this.currentPalette][1];
        for (int i = 0; i < text.length(); ++i) {
            int ch = text.charAt(i);
            if (ch == ' ') {
                x += this.frameHeaders[0] + this.frameHeaders[2];
            }
            else if (ch == '\n') {
                x = left;
                y += this.frameHeaders[1];
            }
            else {
                if (ch < ' ') {
                    // control characters switch the text color
                    switch (ch) {
                        // Codes 1 to 7 set fixed colors; other codes below 32 change nothing, and
                        // none advances x.
                        case 1: {
                            this.setPaletteEntry(1, -1);
                            break;
                        }
                        case 2: {
                            this.setPaletteEntry(1, -35072);
                            break;
                        }
                        case 3: {
                            this.setPaletteEntry(1, -8913152);
                            break;
                        }
                        case 4: {
                            this.setPaletteEntry(1, -8925953);
                            break;
                        }
                        case 5: {
                            this.setPaletteEntry(1, -16733696);
                            break;
                        }
                        case 6: {
                            this.setPaletteEntry(1, -16777216);
                            break;
                        }
                        case 7: {
                            this.setPaletteEntry(1, -8947849);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    continue;
                }
                if (ch >= 'a' && ch <= 'z') {
                    ch = ch - 'a' + 'A';
                }
                // Frame index of the glyph: 'A' (65) maps to frame 33.
                ch -= ' ';
                this.renderFrame(ch, x, y, 0);
                final int glyph = ch * 4;
                // Same advance formula as measureText.
                int advance = (this.frameHeaders[glyph] & 0xFF) - this.frameHeaders[glyph + 2] + this.frameHeaders[2];
                if (Game.narrowFont) {
                    advance -= 3;
                }
                x += advance;
            }
        }
        this.palettes[this.currentPalette][1] = savedColor;
    }
}
