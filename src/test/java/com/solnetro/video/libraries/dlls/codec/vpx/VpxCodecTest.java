/*
 * Round-trips synthetic ARGB frames through YUV_converter and the VPX Encoder and Decoder,
 * checking sizes, layers and pixel error. A fresh Encoder is configured and initiated before each
 * test, and it must destroy with 0 after it. encode converts an image to I420 and encodes it in
 * the same buffer. decode writes the picture back into the buffer it reads, which is why yuvToRgb
 * then reads the decoded frame from data. Decoding fewer of the encoded layers gives a smaller
 * picture.
 */
package com.solnetro.video.libraries.dlls.codec.vpx;

import com.solnetro.video.libraries.dlls.yuv.YUV_converter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class VpxCodecTest {

    /**
     * I420 holds a full-size luma plane and two quarter-size chroma planes: 320 × 240 × 3 / 2 =
     * 115200 bytes.
     */
    private static final int W = 320, H = 240, I420 = W * H * 3 / 2;

    private final YUV_converter converter = new YUV_converter();
    private Encoder encoder;

    @BeforeEach
    void createEncoder() throws Exception {
        encoder = new Encoder();
        encoder.setParam(new VPXEncConfig(W, H));
        encoder.initiate();
    }

    @AfterEach
    void destroyEncoder() {
        assertEquals(0, encoder.destroy());
    }

    /** A, R, G, B bytes of a gradient with squares, moved by frame. */
    private static byte[] image(int frame) {
        byte[] argb = new byte[W * H * 4];
        for (int i = 0, x, y; i < W * H; i++) {
            x = i % W + frame * 4;
            y = i / W;
            argb[4 * i] = (byte) 255;
            argb[4 * i + 1] = (byte) (x * 255 / W);
            argb[4 * i + 2] = (byte) (y * 255 / H);
            // Blue alternates between 0 and 200 on 32-pixel squares. Adding frame * 4 to x shifts
            // the pattern 4 pixels for the second frame.
            argb[4 * i + 3] = (byte) ((x / 32 + y / 32) % 2 * 200);
        }
        return argb;
    }

    /** Converts the image to I420 and encodes it in place; layer sizes and key flag go to lengths. */
    private byte[] encode(byte[] argb, int[] lengths) {
        byte[] data = new byte[W * H * 4];
        assertEquals(I420, converter.rgbToYuv(argb, 0, data, 0, W, H));
        encoder.encode(data, 0, 0, 200000L, lengths);
        return data;
    }

    private static Decoder decoder() throws Exception {
        Decoder decoder = new Decoder();
        decoder.setParam(new VPXDecConfig());
        decoder.initiate();
        return decoder;
    }

    @Test
    void encodedAndDecodedImageComesBackCloseAtFullSize() throws Exception {
        Decoder decoder = decoder();
        for (int frame = 0; frame < 2; frame++) {
            byte[] argb = image(frame);
            int[] lengths = new int[4];
            byte[] data = encode(argb, lengths);
            // Only the first frame is a key frame, flagged 1 in lengths[3].
            assertEquals(frame == 0 ? 1 : 0, lengths[3]);
            int[] out = new int[3];
            assertEquals(I420, decoder.decode(data, 0, lengths[0] + lengths[1] + lengths[2], out));
            assertArrayEquals(new int[]{W, H, 0}, out);

            byte[] back = new byte[W * H * 4];
            assertEquals(back.length, converter.yuvToRgb(data, 0, back, 0, W, H));
            long error = 0;
            for (int i = 0; i < back.length; i++) {
                error += Math.abs((back[i] & 0xff) - (argb[i] & 0xff));
            }
            // The mean absolute difference per byte, alpha included, must stay below 8.
            assertTrue(error / back.length < 8, "mean error " + error / back.length);
        }
        decoder.destroy();
    }

    @Test
    void lowerLayersDecodeToSmallerSizes() throws Exception {
        Decoder[] decoders = {decoder(), decoder()};
        for (int frame = 0; frame < 2; frame++) {
            int[] lengths = new int[4];
            byte[] data = encode(image(frame), lengths);
            for (int k = 0; k < 2; k++) {
                // Each decode works on its own copy, since decode writes into the buffer it reads.
                byte[] layers = Arrays.copyOf(data, data.length);
                int[] out = new int[3];
                // Decoder k gets the first k + 1 layers. For k 0 that is 80 × 60 from lengths[0];
                // for k 1 it is 160 × 120 from lengths[0] + lengths[1]. Each decoder keeps the
                // same layer count across both frames.
                int w = W >> (2 - k), h = H >> (2 - k);
                assertEquals(w * h * 3 / 2, decoders[k].decode(layers, 0, lengths[0] + k * lengths[1], out));
                assertArrayEquals(new int[]{w, h, 0}, out);
            }
        }
    }

    @Test
    void argbBytesAreReadAlphaFirst() {
        byte[] red = {(byte) 255, (byte) 255, 0, 0, (byte) 255, (byte) 255, 0, 0};
        byte[] yuv = new byte[4];
        // Two red pixels in a 2 × 1 image give 4 I420 bytes: two Y, then one U at index 2 and one
        // V at index 3. These values come out only if the first byte of each pixel is alpha.
        assertEquals(4, converter.rgbToYuv(red, 0, yuv, 0, 2, 1));
        // BT.601 red: Y 81, U 90, V 240
        assertEquals(81, yuv[0] & 0xff, 2);
        assertEquals(90, yuv[2] & 0xff, 2);
        assertEquals(240, yuv[3] & 0xff, 2);
    }

    @Test
    void dataThatIsNoFrameGivesNoPictureAndAnError() throws Exception {
        int[] out = new int[3];
        // Decoding six bytes from offset 2 must give a size of 0 and a nonzero error in out[2].
        assertEquals(0, decoder().decode(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 2, 6, out));
        assertNotEquals(0, out[2]);
    }
}
