/*
 * Builds a small sprite file in memory, parses it into a SpriteSet and draws its one frame twice
 * onto a 4 by 1 image: once as stored, then through a sequence whose record carries the transform
 * byte 128. The pixels read back must show the frame followed by its mirror.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class SpriteTest {

    static final int RED = 0xFF0000;

    static final int BLUE = 0x0000FF;

    /**
     * Little-endian 16-bit: the low byte first, then the next; ByteArrayOutputStream.write keeps
     * only the low 8 bits of its argument.
     */
    static void write16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    /**
     * One 2 by 1 frame at 8 bits a pixel, palette index 129 (red) then 0 (blue), and one sequence
     * of that frame whose record carries the transform byte.
     */
    static byte[] sprite(int recordTransform) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write16(out, 22018);
        write16(out, 0);
        out.write(1);
        out.write(130);
        // 130 palette entries, so index 129 exists; it alone differs from the rest, so only pixels
        // of index 129 come out red.
        for (int i = 0; i < 130; i++) {
            write16(out, i == 129 ? 0xFF00 : 0xF00F);
        }
        write16(out, 1);
        out.write(new byte[] {2, 1, 0, 0}, 0, 4);
        write16(out, 2);
        out.write(129);
        out.write(0);
        write16(out, 1);
        out.write(new byte[] {0, 1, (byte) recordTransform, 0}, 0, 4);
        write16(out, 1);
        write16(out, 1);
        write16(out, 0);
        return out.toByteArray();
    }

    @Test
    public void highPaletteIndexesAndMirroredSequencesDraw() throws Exception {
        Emulator.start();
        SpriteSet set = new SpriteSet();
        set.parseSprite(sprite(128), 0);
        Image image = Image.createImage(4, 1);
        SpriteSet.canvasGraphics = image.getGraphics();

        set.renderFrame(0, 0, 0, 0);
        set.drawFrame(0, 2, 0, 0);
        int[] pixels = new int[4];
        image.getRGB(pixels, 0, 4, 0, 0, 4, 1);
        for (int i = 0; i < 4; i++) {
            // getRGB returns alpha in the top byte, so masking it off lets the pixels compare with
            // RED and BLUE.
            pixels[i] &= 0xFFFFFF;
        }
        assertArrayEquals("the frame as it is, then mirrored by its record", new int[] {RED, BLUE, BLUE, RED}, pixels);
    }
}
