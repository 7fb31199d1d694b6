/*
 * libhdcodec, codec half: Opus (through libopustool) and H.264 (through libopenh264) coders, one
 * for each user id, for HDAudioCodecNativeHelper and HDVideoCodecNativeHelper. Output goes back to
 * the Java callback on the pushing thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <wels/codec_api.h>

#include "hdcodec.h"
#include "opustool.h"

#define TYPE_ENCODE 0
#define MAX_PACKET 4000
#define MAX_PCM_SAMPLES 5760
#define KEY_INTERVAL_US 2000000

typedef struct Coder {
    char *userId;
    int type;
    jobject callback;
    jmethodID method;
    struct Coder *next;
    /* audio */
    OpusEncoder *opusEnc;
    OpusDecoder *opusDec;
    int sampleRate;
    int frameSamples;
    short *pending;
    int pendingCount;
    jlong pendingTs;
    /* video */
    ISVCEncoder *h264Enc;
    ISVCDecoder *h264Dec;
    int width;
    int height;
    jlong lastKeyTs;
} Coder;

typedef struct {
    pthread_mutex_t lock;
    Coder *head;
} CoderTable;

static CoderTable audioTable = { PTHREAD_MUTEX_INITIALIZER, NULL };
static CoderTable videoTable = { PTHREAD_MUTEX_INITIALIZER, NULL };

static Coder *find_coder(CoderTable *table, const char *userId)
{
    Coder *c;
    for (c = table->head; c; c = c->next) {
        if (strcmp(c->userId, userId) == 0) return c;
    }
    return NULL;
}

static void free_coder(JNIEnv *env, Coder *c)
{
    opustool_encoder_destroy(c->opusEnc);
    opustool_decoder_destroy(c->opusDec);
    if (c->h264Enc) {
        (*c->h264Enc)->Uninitialize(c->h264Enc);
        WelsDestroySVCEncoder(c->h264Enc);
    }
    if (c->h264Dec) {
        (*c->h264Dec)->Uninitialize(c->h264Dec);
        WelsDestroyDecoder(c->h264Dec);
    }
    if (c->callback) (*env)->DeleteGlobalRef(env, c->callback);
    free(c->pending);
    free(c->userId);
    free(c);
}

/* Unlinks and frees the user's coder, if any; the caller holds the table's lock. */
static void remove_coder(JNIEnv *env, CoderTable *table, const char *userId)
{
    Coder **p;
    for (p = &table->head; *p; p = &(*p)->next) {
        if (strcmp((*p)->userId, userId) == 0) {
            Coder *c = *p;
            *p = c->next;
            free_coder(env, c);
            return;
        }
    }
}

/* A new coder for userId, its callback method looked up by name and signature. */
static Coder *new_coder(JNIEnv *env, const char *userId, int type, jobject callback,
                        const char *encodeName, const char *encodeSig,
                        const char *decodeName, const char *decodeSig)
{
    Coder *c = calloc(1, sizeof(Coder));
    jclass cls;
    c->userId = strdup(userId);
    c->type = type;
    if (callback) {
        c->callback = (*env)->NewGlobalRef(env, callback);
        cls = (*env)->GetObjectClass(env, callback);
        c->method = type == TYPE_ENCODE ? (*env)->GetMethodID(env, cls, encodeName, encodeSig)
                                        : (*env)->GetMethodID(env, cls, decodeName, decodeSig);
        (*env)->DeleteLocalRef(env, cls);
    }
    return c;
}

/* Puts the coder in the table in place of the user's earlier one. */
static void add_coder(JNIEnv *env, CoderTable *table, Coder *c)
{
    pthread_mutex_lock(&table->lock);
    remove_coder(env, table, c->userId);
    c->next = table->head;
    table->head = c;
    pthread_mutex_unlock(&table->lock);
}

static void delete_coder(JNIEnv *env, CoderTable *table, jstring userId)
{
    const char *id;
    if (!userId) return;
    id = (*env)->GetStringUTFChars(env, userId, NULL);
    pthread_mutex_lock(&table->lock);
    remove_coder(env, table, id);
    pthread_mutex_unlock(&table->lock);
    (*env)->ReleaseStringUTFChars(env, userId, id);
}

static jbyteArray to_java(JNIEnv *env, const void *data, int length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

typedef void (*CodeFunction)(JNIEnv *env, Coder *c, jbyte *bytes, jsize length, jlong ts, jstring userId);

/* Hands the data to the user's coder under the table's lock; data for a user with none is dropped. */
static void push_data(JNIEnv *env, CoderTable *table, jbyteArray data, jlong ts, jstring userId, CodeFunction code)
{
    const char *id;
    Coder *c;
    jbyte *bytes;
    if (!data || !userId) return;
    id = (*env)->GetStringUTFChars(env, userId, NULL);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&table->lock);
    c = find_coder(table, id);
    if (c) code(env, c, bytes, (*env)->GetArrayLength(env, data), ts, userId);
    pthread_mutex_unlock(&table->lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, userId, id);
}

/* ---- audio ---- */

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDAudioCodecNativeHelper_newCodecNative(JNIEnv *env, jobject thiz, jint type,
        jint sampleRate, jstring userId, jint bitRate, jobject callback, jint haveVideo)
{
    const char *id;
    Coder *c;
    if (!userId) return;
    id = (*env)->GetStringUTFChars(env, userId, NULL);
    c = new_coder(env, id, type, callback, "audioNativeEncodeCallback", "([BJLjava/lang/String;)V",
                  "audioNativeDecodeCallback", "([BJLjava/lang/String;)V");
    c->sampleRate = sampleRate;
    if (type == TYPE_ENCODE) {
        c->frameSamples = sampleRate / 50;
        c->pending = malloc(sizeof(short) * c->frameSamples);
        c->opusEnc = opustool_encoder_create(sampleRate, bitRate);
        hd_net_set_have_video(haveVideo);
    } else {
        c->opusDec = opustool_decoder_create(sampleRate);
    }
    if (!c->opusEnc && !c->opusDec) HD_LOG("opus coder for %s at %d Hz failed", id, sampleRate);
    add_coder(env, &audioTable, c);
    (*env)->ReleaseStringUTFChars(env, userId, id);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDAudioCodecNativeHelper_delCodecProcess(JNIEnv *env, jobject thiz, jstring userId)
{
    delete_coder(env, &audioTable, userId);
}

/* Cuts the PCM into 20 ms frames; a remainder waits in pending for the next push. */
static void encode_audio(JNIEnv *env, Coder *c, const short *pcm, int samples, jlong ts, jstring userId)
{
    unsigned char packet[MAX_PACKET];
    int i = 0, n, len;
    while (i < samples) {
        if (c->pendingCount == 0) c->pendingTs = ts + (jlong) i * 1000000 / c->sampleRate;
        n = c->frameSamples - c->pendingCount;
        if (n > samples - i) n = samples - i;
        memcpy(c->pending + c->pendingCount, pcm + i, n * sizeof(short));
        c->pendingCount += n;
        i += n;
        if (c->pendingCount < c->frameSamples) break;
        c->pendingCount = 0;
        len = opustool_encode(c->opusEnc, c->pending, c->frameSamples, packet, MAX_PACKET);
        if (len <= 0 || !c->method) continue;
        jbyteArray out = to_java(env, packet, len);
        (*env)->CallVoidMethod(env, c->callback, c->method, out, c->pendingTs, userId);
        (*env)->DeleteLocalRef(env, out);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

static void code_audio(JNIEnv *env, Coder *c, jbyte *bytes, jsize length, jlong ts, jstring userId)
{
    if (c->opusEnc) {
        encode_audio(env, c, (const short *) bytes, length / 2, ts, userId);
    } else if (c->opusDec) {
        short pcm[MAX_PCM_SAMPLES];
        int samples = opustool_decode(c->opusDec, (const unsigned char *) bytes, length, pcm, MAX_PCM_SAMPLES);
        if (samples > 0 && c->method) {
            jbyteArray out = to_java(env, pcm, samples * 2);
            (*env)->CallVoidMethod(env, c->callback, c->method, out, ts, userId);
            (*env)->DeleteLocalRef(env, out);
        }
    }
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDAudioCodecNativeHelper_pushData(JNIEnv *env, jobject thiz, jbyteArray data,
        jlong timeStamp, jstring userId)
{
    push_data(env, &audioTable, data, timeStamp, userId, code_audio);
}

/* ---- video ---- */

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDVideoCodecNativeHelper_newCodecNative(JNIEnv *env, jobject thiz, jint type,
        jstring userId, jint width, jint height, jint bitRate, jobject callback)
{
    const char *id;
    Coder *c;
    if (!userId) return;
    id = (*env)->GetStringUTFChars(env, userId, NULL);
    c = new_coder(env, id, type, callback, "videoNativeEncodeCallback", "([BJZLjava/lang/String;)V",
                  "videoNativeDecodeCallback", "([BJLjava/lang/String;)V");
    c->width = width;
    c->height = height;
    c->lastKeyTs = -1;
    if (type == TYPE_ENCODE) {
        SEncParamBase param;
        int format = videoFormatI420;
        memset(&param, 0, sizeof(param));
        param.iUsageType = CAMERA_VIDEO_REAL_TIME;
        param.iPicWidth = width;
        param.iPicHeight = height;
        param.iTargetBitrate = bitRate;
        param.iRCMode = RC_BITRATE_MODE;
        param.fMaxFrameRate = 15;
        if (WelsCreateSVCEncoder(&c->h264Enc) == 0 && (*c->h264Enc)->Initialize(c->h264Enc, &param) == 0) {
            (*c->h264Enc)->SetOption(c->h264Enc, ENCODER_OPTION_DATAFORMAT, &format);
        } else {
            HD_LOG("h264 encoder %dx%d failed", width, height);
        }
    } else {
        SDecodingParam param;
        memset(&param, 0, sizeof(param));
        param.sVideoProperty.eVideoBsType = VIDEO_BITSTREAM_AVC;
        if (WelsCreateDecoder(&c->h264Dec) != 0 || (*c->h264Dec)->Initialize(c->h264Dec, &param) != 0) {
            HD_LOG("h264 decoder failed");
        }
    }
    add_coder(env, &videoTable, c);
    (*env)->ReleaseStringUTFChars(env, userId, id);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDVideoCodecNativeHelper_delCodecProcess(JNIEnv *env, jobject thiz, jstring userId)
{
    delete_coder(env, &videoTable, userId);
}

/* One I420 frame in; a key frame first and at least every 2 s, so a late watcher can start. */
static void encode_video(JNIEnv *env, Coder *c, unsigned char *yuv, int length, jlong ts, jstring userId)
{
    SSourcePicture pic;
    SFrameBSInfo info;
    int i, j, size = 0, pos = 0, isKey, layerSize[MAX_LAYER_NUM_OF_FRAME];
    unsigned char *annexB;
    if (length < c->width * c->height * 3 / 2) {
        HD_LOG("video frame of %d bytes is too small for %dx%d", length, c->width, c->height);
        return;
    }
    memset(&pic, 0, sizeof(pic));
    memset(&info, 0, sizeof(info));
    pic.iColorFormat = videoFormatI420;
    pic.iPicWidth = c->width;
    pic.iPicHeight = c->height;
    pic.iStride[0] = c->width;
    pic.iStride[1] = pic.iStride[2] = c->width / 2;
    pic.pData[0] = yuv;
    pic.pData[1] = yuv + c->width * c->height;
    pic.pData[2] = pic.pData[1] + c->width * c->height / 4;
    pic.uiTimeStamp = ts / 1000;
    if (c->lastKeyTs < 0 || ts - c->lastKeyTs >= KEY_INTERVAL_US) (*c->h264Enc)->ForceIntraFrame(c->h264Enc, 1);
    if ((*c->h264Enc)->EncodeFrame(c->h264Enc, &pic, &info) != 0 || info.eFrameType == videoFrameTypeSkip) return;
    isKey = info.eFrameType == videoFrameTypeIDR;
    if (isKey) c->lastKeyTs = ts;
    for (i = 0; i < info.iLayerNum; i++) {
        layerSize[i] = 0;
        for (j = 0; j < info.sLayerInfo[i].iNalCount; j++) layerSize[i] += info.sLayerInfo[i].pNalLengthInByte[j];
        size += layerSize[i];
    }
    annexB = malloc(size);
    for (i = 0; i < info.iLayerNum; i++) {
        memcpy(annexB + pos, info.sLayerInfo[i].pBsBuf, layerSize[i]);
        pos += layerSize[i];
    }
    if (size > 0 && c->method) {
        jbyteArray out = to_java(env, annexB, size);
        (*env)->CallVoidMethod(env, c->callback, c->method, out, ts, (jboolean) isKey, userId);
        (*env)->DeleteLocalRef(env, out);
    }
    free(annexB);
}

/* Packets in; each whole picture goes out as packed I420 of exactly width*height*3/2 bytes. */
static void decode_video(JNIEnv *env, Coder *c, unsigned char *data, int length, jlong ts, jstring userId)
{
    unsigned char *planes[3] = { NULL, NULL, NULL };
    SBufferInfo info;
    int w, h, row, pos = 0;
    unsigned char *yuv;
    memset(&info, 0, sizeof(info));
    (*c->h264Dec)->DecodeFrameNoDelay(c->h264Dec, data, length, planes, &info);
    if (info.iBufferStatus != 1 || !c->method) return;
    w = info.UsrData.sSystemBuffer.iWidth;
    h = info.UsrData.sSystemBuffer.iHeight;
    yuv = malloc(w * h * 3 / 2);
    for (row = 0; row < h; row++, pos += w) memcpy(yuv + pos, planes[0] + row * info.UsrData.sSystemBuffer.iStride[0], w);
    for (row = 0; row < h / 2; row++, pos += w / 2) memcpy(yuv + pos, planes[1] + row * info.UsrData.sSystemBuffer.iStride[1], w / 2);
    for (row = 0; row < h / 2; row++, pos += w / 2) memcpy(yuv + pos, planes[2] + row * info.UsrData.sSystemBuffer.iStride[1], w / 2);
    jbyteArray out = to_java(env, yuv, w * h * 3 / 2);
    (*env)->CallVoidMethod(env, c->callback, c->method, out, ts, userId);
    (*env)->DeleteLocalRef(env, out);
    free(yuv);
}

static void code_video(JNIEnv *env, Coder *c, jbyte *bytes, jsize length, jlong ts, jstring userId)
{
    if (c->h264Enc) {
        encode_video(env, c, (unsigned char *) bytes, length, ts, userId);
    } else if (c->h264Dec) {
        decode_video(env, c, (unsigned char *) bytes, length, ts, userId);
    }
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDVideoCodecNativeHelper_pushData(JNIEnv *env, jobject thiz, jbyteArray data,
        jlong timeStamp, jstring userId)
{
    push_data(env, &videoTable, data, timeStamp, userId, code_video);
}
