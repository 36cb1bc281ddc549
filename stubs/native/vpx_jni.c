/*
 * Stand-in for the native lib/video/vpx library: JNI for video.libraries.dlls.codec.vpx.Encoder and
 * Decoder over Debian's libvpx, VP9 with three spatial layers (1/4, 1/2 and full size).
 * encode: the I420 frame at data[offset] is replaced by layer0|layer1|layer2, sizes and key flag go to frm_index.
 * decode: layers 0..k back to back are replaced by the I420 picture; out = {width, height, error}.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <vpx/vp8cx.h>
#include <vpx/vp8dx.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vpx_encoder.h>

#define LAYERS 3

typedef struct {
    vpx_codec_enc_cfg_t cfg;
    vpx_codec_ctx_t codec;
    int initiated, format, frame_duration;
    vpx_codec_pts_t pts;
} enc_t;

typedef struct {
    vpx_codec_dec_cfg_t cfg;
    vpx_codec_ctx_t codec;
    int initiated, post_process, error_concealment;
} dec_t;

/* Instances keyed by the ids the Java classes count up; encoder and decoder ids overlap, so two maps. */
typedef struct {
    void **items;
    int size;
} registry_t;

static registry_t encoders, decoders;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void put(registry_t *r, int id, void *item) {
    pthread_mutex_lock(&lock);
    if (id >= r->size) {
        int size = id * 2 + 16;
        r->items = realloc(r->items, size * sizeof(void *));
        memset(r->items + r->size, 0, (size - r->size) * sizeof(void *));
        r->size = size;
    }
    r->items[id] = item;
    pthread_mutex_unlock(&lock);
}

static void *get(registry_t *r, int id) {
    pthread_mutex_lock(&lock);
    void *item = id >= 0 && id < r->size ? r->items[id] : NULL;
    pthread_mutex_unlock(&lock);
    return item;
}

JNIEXPORT void JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Encoder_create(JNIEnv *env, jobject obj, jint id) {
    enc_t *e = calloc(1, sizeof(enc_t));
    vpx_codec_enc_config_default(vpx_codec_vp9_cx(), &e->cfg, 0);
    e->format = VPX_IMG_FMT_I420;
    e->frame_duration = 1;
    put(&encoders, id, e);
}

JNIEXPORT void JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Encoder_setParameter(JNIEnv *env, jobject obj, jint id, jint param, jint value) {
    enc_t *e = get(&encoders, id);
    if (!e) return;
    switch (param) {
        case 1: e->cfg.g_timebase.num = value; break;
        case 2: e->cfg.g_timebase.den = value; break;
        case 3: e->cfg.g_w = value; break;
        case 4: e->cfg.g_h = value; break;
        case 5: e->cfg.rc_target_bitrate = value; break;
        case 6: e->cfg.kf_min_dist = value; break;
        case 7: e->cfg.kf_max_dist = value; break;
        case 8: e->format = value; break;
        case 9: e->frame_duration = value; break;
    }
}

JNIEXPORT jint JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Encoder_initiate(JNIEnv *env, jobject obj, jint id) {
    enc_t *e = get(&encoders, id);
    if (!e) return VPX_CODEC_INVALID_PARAM;
    static const int share[LAYERS] = {1, 3, 6}; /* tenths of the bitrate per spatial layer */
    vpx_codec_enc_cfg_t *c = &e->cfg;
    c->g_lag_in_frames = 0;
    c->g_error_resilient = VPX_ERROR_RESILIENT_DEFAULT; /* a layer decodes without the layers above it */
    c->g_pass = VPX_RC_ONE_PASS;
    c->rc_end_usage = VPX_CBR;
    c->rc_dropframe_thresh = 0;
    c->kf_mode = VPX_KF_AUTO;
    c->ss_number_layers = LAYERS;
    c->ts_number_layers = 1;
    vpx_svc_extra_cfg_t svc;
    memset(&svc, 0, sizeof(svc));
    for (int i = 0; i < LAYERS; i++) {
        c->ss_target_bitrate[i] = c->layer_target_bitrate[i] = c->rc_target_bitrate * share[i] / 10;
        svc.scaling_factor_num[i] = 1;
        svc.scaling_factor_den[i] = 4 >> i;
        svc.max_quantizers[i] = 56;
        svc.min_quantizers[i] = 2;
        svc.speed_per_layer[i] = 7;
    }
    vpx_codec_err_t err = vpx_codec_enc_init(&e->codec, vpx_codec_vp9_cx(), c, 0);
    if (err) return err;
    e->initiated = 1;
    if ((err = vpx_codec_control(&e->codec, VP9E_SET_SVC, 1))) return err;
    if ((err = vpx_codec_control(&e->codec, VP9E_SET_SVC_PARAMETERS, &svc))) return err;
    return vpx_codec_control(&e->codec, VP8E_SET_CPUUSED, 7);
}

/* Sizes of the frames of a VP9 superframe (index at its end); returns the index length, 0 if there is none. */
static size_t superframe_sizes(const uint8_t *buf, size_t sz, uint32_t *sizes, int *count) {
    uint8_t marker = buf[sz - 1];
    *count = 0;
    if ((marker & 0xe0) != 0xc0) return 0;
    int frames = (marker & 7) + 1, mag = ((marker >> 3) & 3) + 1;
    size_t index_sz = 2 + (size_t)mag * frames;
    if (sz < index_sz || buf[sz - index_sz] != marker) return 0;
    const uint8_t *p = buf + sz - index_sz + 1;
    for (int i = 0; i < frames; i++) {
        uint32_t size = 0;
        for (int j = 0; j < mag; j++) size |= (uint32_t)*p++ << (j * 8);
        sizes[i] = size;
    }
    *count = frames;
    return index_sz;
}

JNIEXPORT jint JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Encoder_encode(JNIEnv *env, jobject obj, jint id, jbyteArray data,
                                                                                        jint offset, jint pts, jlong deadline, jintArray frm_index) {
    enc_t *e = get(&encoders, id);
    if (!e || !e->initiated) return -1;
    /* tightly packed I420, as YUV_converter writes it */
    unsigned int w = e->cfg.g_w, h = e->cfg.g_h, cw = (w + 1) >> 1, ch = (h + 1) >> 1;
    size_t frame_sz = (size_t)w * h + 2 * (size_t)cw * ch;
    uint8_t *frame = malloc(frame_sz);
    vpx_image_t img;
    vpx_img_wrap(&img, e->format, w, h, 1, frame);
    img.stride[VPX_PLANE_Y] = w;
    img.stride[VPX_PLANE_U] = img.stride[VPX_PLANE_V] = cw;
    img.planes[VPX_PLANE_U] = frame + (size_t)w * h;
    img.planes[VPX_PLANE_V] = img.planes[VPX_PLANE_U] + (size_t)cw * ch;
    (*env)->GetByteArrayRegion(env, data, offset, (jsize)frame_sz, (jbyte *)frame);
    jint result[4] = {0, 0, 0, 0}, total = 0;
    if (!(*env)->ExceptionCheck(env) && vpx_codec_encode(&e->codec, &img, e->pts, e->frame_duration, 0, (unsigned long)deadline) == VPX_CODEC_OK) {
        e->pts += e->frame_duration;
        vpx_codec_iter_t iter = NULL;
        const vpx_codec_cx_pkt_t *pkt;
        while ((pkt = vpx_codec_get_cx_data(&e->codec, &iter))) {
            if (pkt->kind != VPX_CODEC_CX_FRAME_PKT) continue;
            const uint8_t *buf = pkt->data.frame.buf;
            uint32_t sizes[8];
            int count;
            size_t index_sz = superframe_sizes(buf, pkt->data.frame.sz, sizes, &count);
            if (!count) sizes[count++] = (uint32_t)pkt->data.frame.sz;
            for (int sl = 0, f = 0; sl < LAYERS && f < count; sl++)
                if (pkt->data.frame.spatial_layer_encoded[sl]) result[sl] = sizes[f++];
            result[3] = (pkt->data.frame.flags & VPX_FRAME_IS_KEY) ? 1 : 0;
            total = (jint)(pkt->data.frame.sz - index_sz);
            (*env)->SetByteArrayRegion(env, data, offset, total, (const jbyte *)buf);
        }
    }
    free(frame);
    (*env)->SetIntArrayRegion(env, frm_index, 0, 4, result);
    return total;
}

JNIEXPORT jint JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Encoder_destroy(JNIEnv *env, jobject obj, jint id) {
    enc_t *e = get(&encoders, id);
    if (!e) return VPX_CODEC_INVALID_PARAM;
    put(&encoders, id, NULL);
    vpx_codec_err_t err = e->initiated ? vpx_codec_destroy(&e->codec) : VPX_CODEC_OK;
    free(e);
    return err;
}

JNIEXPORT void JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Decoder_create(JNIEnv *env, jobject obj, jint id) {
    dec_t *d = calloc(1, sizeof(dec_t));
    d->cfg.threads = 1;
    put(&decoders, id, d);
}

JNIEXPORT void JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Decoder_setParameter(JNIEnv *env, jobject obj, jint id, jint param, jint value) {
    dec_t *d = get(&decoders, id);
    if (!d) return;
    switch (param) {
        case 10: d->cfg.threads = value; break;
        case 11: d->post_process = value; break;
        case 12: d->error_concealment = value; break;
    }
}

JNIEXPORT jint JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Decoder_initiate(JNIEnv *env, jobject obj, jint id) {
    dec_t *d = get(&decoders, id);
    if (!d) return VPX_CODEC_INVALID_PARAM;
    vpx_codec_flags_t flags = (d->post_process ? VPX_CODEC_USE_POSTPROC : 0) | (d->error_concealment ? VPX_CODEC_USE_ERROR_CONCEALMENT : 0);
    vpx_codec_err_t err = vpx_codec_dec_init(&d->codec, vpx_codec_vp9_dx(), &d->cfg, flags);
    d->initiated = err == VPX_CODEC_OK;
    return err;
}

JNIEXPORT jint JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Decoder_decode(JNIEnv *env, jobject obj, jint id, jbyteArray data,
                                                                                        jint offset, jint length, jintArray output) {
    dec_t *d = get(&decoders, id);
    jint out[3] = {0, 0, VPX_CODEC_ERROR}, written = 0;
    if (d && d->initiated && length > 0) {
        uint8_t *in = malloc(length);
        (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *)in);
        out[2] = (*env)->ExceptionCheck(env) ? VPX_CODEC_INVALID_PARAM : vpx_codec_decode(&d->codec, in, length, NULL, 0);
        free(in);
        vpx_codec_iter_t iter = NULL;
        vpx_image_t *img, *last = NULL;
        while (out[2] == VPX_CODEC_OK && (img = vpx_codec_get_frame(&d->codec, &iter))) last = img;
        if (last) {
            out[0] = last->d_w;
            out[1] = last->d_h;
            for (int p = 0; p < 3; p++) {
                int w = p ? (last->d_w + 1) >> 1 : last->d_w, h = p ? (last->d_h + 1) >> 1 : last->d_h;
                for (int y = 0; y < h; y++, written += w)
                    (*env)->SetByteArrayRegion(env, data, offset + written, w, (const jbyte *)last->planes[p] + (size_t)y * last->stride[p]);
            }
        } else if (out[2] == VPX_CODEC_OK) {
            out[2] = VPX_CODEC_ERROR;
        }
    }
    (*env)->SetIntArrayRegion(env, output, 0, 3, out);
    return written;
}

JNIEXPORT jint JNICALL Java_com_solnetro_video_libraries_dlls_codec_vpx_Decoder_destroy(JNIEnv *env, jobject obj, jint id) {
    dec_t *d = get(&decoders, id);
    if (!d) return VPX_CODEC_INVALID_PARAM;
    put(&decoders, id, NULL);
    vpx_codec_err_t err = d->initiated ? vpx_codec_destroy(&d->codec) : VPX_CODEC_OK;
    free(d);
    return err;
}
