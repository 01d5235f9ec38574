/*
 * Sizes buffers for YUV420SP frames and declares native converters between ARGB8888 ints and
 * YUV420SP bytes.
 */
package com.dorrinor.swapstyle.env;

public class ImageUtils {
    private static final Logger logger = new Logger();

    public static int getYuvBufferSize(int width, int height) {
        int size = width * height;

        // Chroma is interleaved pairs at half resolution rounded up: 5 by 3 gives 15 plus 3 times
        // 2 times 2, so 27 bytes.
        size += ((width + 1) / 2) * ((height + 1) / 2) * 2;

        return size;
    }

    public static native void convertARGB8888ToYUV420SP(int[] input, byte[] output, int width, int height);

    public static native void convertYUV420SPToARGB8888(byte[] input, int[] output, int width, int height, boolean greyScale);
}
