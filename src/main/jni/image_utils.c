#include <jni.h>

/*
 * YUV420SP (NV21): the whole Y plane, then V and U interleaved at half resolution, odd sizes
 * rounded up, as ImageUtils.getYuvBufferSize sizes it. Full-range BT.601 coefficients.
 */

static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIEXPORT void JNICALL Java_com_dorrinor_swapstyle_env_ImageUtils_convertARGB8888ToYUV420SP(
        JNIEnv *env, jclass clazz, jintArray input, jbyteArray output, jint width, jint height) {
    jint *argb = (*env)->GetIntArrayElements(env, input, NULL);
    jbyte *yuv = (*env)->GetByteArrayElements(env, output, NULL);
    jbyte *uv = yuv + width * height;
    int chromaWidth = (width + 1) / 2;

    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int p = argb[y * width + x];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            yuv[y * width + x] = (jbyte) clamp((19595 * r + 38470 * g + 7471 * b + 32768) >> 16);
        }
    }

    /* chroma is the average of each 2x2 block (fewer pixels at odd edges) */
    for (int cy = 0; cy < (height + 1) / 2; cy++) {
        for (int cx = 0; cx < chromaWidth; cx++) {
            int r = 0, g = 0, b = 0, n = 0;
            for (int y = cy * 2; y < cy * 2 + 2 && y < height; y++) {
                for (int x = cx * 2; x < cx * 2 + 2 && x < width; x++) {
                    int p = argb[y * width + x];
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
            }
            double u = (-0.168736 * r - 0.331264 * g + 0.5 * b) / n + 128;
            double v = (0.5 * r - 0.418688 * g - 0.081312 * b) / n + 128;
            uv[(cy * chromaWidth + cx) * 2] = (jbyte) clamp((int) (v + 0.5));
            uv[(cy * chromaWidth + cx) * 2 + 1] = (jbyte) clamp((int) (u + 0.5));
        }
    }

    (*env)->ReleaseByteArrayElements(env, output, yuv, 0);
    (*env)->ReleaseIntArrayElements(env, input, argb, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_dorrinor_swapstyle_env_ImageUtils_convertYUV420SPToARGB8888(
        JNIEnv *env, jclass clazz, jbyteArray input, jintArray output, jint width, jint height,
        jboolean greyScale) {
    jbyte *yuv = (*env)->GetByteArrayElements(env, input, NULL);
    jint *argb = (*env)->GetIntArrayElements(env, output, NULL);
    unsigned char *uv = (unsigned char *) yuv + width * height;
    int chromaWidth = (width + 1) / 2;

    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int luma = ((unsigned char *) yuv)[y * width + x];
            int r = luma, g = luma, b = luma;

            if (!greyScale) {
                int i = ((y / 2) * chromaWidth + x / 2) * 2;
                double v = uv[i] - 128, u = uv[i + 1] - 128;
                r = clamp((int) (luma + 1.402 * v + 128.5) - 128);
                g = clamp((int) (luma - 0.344136 * u - 0.714136 * v + 128.5) - 128);
                b = clamp((int) (luma + 1.772 * u + 128.5) - 128);
            }
            argb[y * width + x] = (jint) (0xff000000u | (r << 16) | (g << 8) | b);
        }
    }

    (*env)->ReleaseIntArrayElements(env, output, argb, 0);
    (*env)->ReleaseByteArrayElements(env, input, yuv, JNI_ABORT);
}
