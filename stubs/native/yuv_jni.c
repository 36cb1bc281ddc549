/*
 * Stand-in for the native lib/video/yuv library: JNI for video.libraries.dlls.yuv.YUV_converter over
 * Debian's libyuv. The pixels are A,R,G,B bytes in memory (libyuv's "BGRA"); YUV is tightly packed I420.
 */
#include <jni.h>
#include <libyuv.h>

typedef int (*convert_t)(jbyte *, jbyte *, int, int, int, int);

/* Runs one conversion over the two arrays held critical; returns the byte count written to dst. */
static jint convert(JNIEnv *env, jbyteArray src, jint src_off, jbyteArray dst, jint dst_off, int w, int h, convert_t f, jint dst_len) {
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    int cw = (w + 1) / 2, ch = (h + 1) / 2;
    int ret = f(s + src_off, d + dst_off, w, h, cw, ch);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    return ret ? -1 : dst_len;
}

static int to_i420(jbyte *s, jbyte *d, int w, int h, int cw, int ch) {
    uint8_t *y = (uint8_t *)d, *u = y + w * h, *v = u + cw * ch;
    return BGRAToI420((const uint8_t *)s, w * 4, y, w, u, cw, v, cw, w, h);
}

static int from_i420(jbyte *s, jbyte *d, int w, int h, int cw, int ch) {
    const uint8_t *y = (const uint8_t *)s, *u = y + w * h, *v = u + cw * ch;
    return I420ToBGRA(y, w, u, cw, v, cw, (uint8_t *)d, w * 4, w, h);
}

JNIEXPORT jint JNICALL Java_com_solnetro_video_libraries_dlls_yuv_YUV_1converter_rgbToYuv(JNIEnv *env, jobject obj, jbyteArray rgb, jint rgb_offset,
                                                                                          jbyteArray yuv, jint yuv_offset, jint w, jint h) {
    return convert(env, rgb, rgb_offset, yuv, yuv_offset, w, h, to_i420, w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2));
}

JNIEXPORT jint JNICALL Java_com_solnetro_video_libraries_dlls_yuv_YUV_1converter_yuvToRgb(JNIEnv *env, jobject obj, jbyteArray yuv, jint yuv_offset,
                                                                                          jbyteArray rgb, jint rgb_offset, jint w, jint h) {
    return convert(env, yuv, yuv_offset, rgb, rgb_offset, w, h, from_i420, w * h * 4);
}
