/*
 * libhdcodec, network half: HDNetHelper's media connection (TCP 7000) and HDRoomStatusHelper's
 * status points (UDP 7001). The host is the environment variable HDMEDIA_SERVER, else the address
 * that startMetric is given.
 *
 * A message is a 4-byte big-endian length of what follows, then: type (1 byte), flag (1 byte),
 * timestamp in microseconds (8 bytes, big-endian), two strings (each a 2-byte big-endian length
 * and UTF-8 bytes) and the payload, to the end of the message.
 *   SELF  id1 = publisher's id, id2 = the room it publishes into
 *   ME    id1 = the id this phone listens as
 *   ROOM  id1 = the room listened to
 *   AUDIO flag = the sender records video too; VIDEO flag = key frame. Sent with no ids; the
 *         server relays them with id1 = publisher's id, id2 = room.
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include "hdcodec.h"

enum { MSG_SELF = 1, MSG_ME = 2, MSG_ROOM = 3, MSG_AUDIO = 4, MSG_VIDEO = 5 };

#define MEDIA_PORT "7000"
#define METRIC_PORT "7001"
#define HEADER_SIZE 10

static pthread_mutex_t netLock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jobject netHelper;
static int mediaSocket = -1;
static int metricSocket = -1;
static struct sockaddr_storage metricAddr;
static socklen_t metricAddrLen;
static char *defaultHost, *selfId, *selfRoom, *listenId, *listenRoom;
static int haveVideo;
static jlong selfStart;
static int dropLogged;

void hd_net_set_have_video(int value)
{
    haveVideo = value;
}

static jlong now_us(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong) t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

static const char *server_host(void)
{
    const char *host = getenv("HDMEDIA_SERVER");
    return host && *host ? host : defaultHost;
}

/* A socket of the given type to the server's port, connected; -1 where there is none. */
static int open_socket(int type, const char *port, struct sockaddr_storage *addr, socklen_t *addrLen)
{
    struct addrinfo hints, *res, *ai;
    int fd = -1;
    const char *host = server_host();
    if (!host) return -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = type;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            if (addr) {
                memcpy(addr, ai->ai_addr, ai->ai_addrlen);
                *addrLen = ai->ai_addrlen;
            }
            break;
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static void put_be(unsigned char *p, unsigned long long v, int bytes)
{
    while (bytes-- > 0) {
        p[bytes] = (unsigned char) v;
        v >>= 8;
    }
}

static unsigned long long get_be(const unsigned char *p, int bytes)
{
    unsigned long long v = 0;
    while (bytes-- > 0) v = (v << 8) | *p++;
    return v;
}

/* Sends one message; the caller holds netLock. */
static void send_message(int type, int flag, jlong ts, const char *id1, const char *id2,
                         const void *payload, int length)
{
    int len1 = id1 ? strlen(id1) : 0, len2 = id2 ? strlen(id2) : 0;
    int body = HEADER_SIZE + 2 + len1 + 2 + len2 + length, pos = 0, sent;
    unsigned char *msg;
    if (mediaSocket < 0) {
        if (!dropLogged) HD_LOG("no media connection, message of type %d dropped", type);
        dropLogged = 1;
        return;
    }
    msg = malloc(4 + body);
    put_be(msg, body, 4);
    msg[4] = type;
    msg[5] = flag;
    put_be(msg + 6, (unsigned long long) ts, 8);
    put_be(msg + 14, len1, 2);
    memcpy(msg + 16, id1, len1);
    put_be(msg + 16 + len1, len2, 2);
    memcpy(msg + 18 + len1, id2, len2);
    memcpy(msg + 18 + len1 + len2, payload, length);
    while (pos < 4 + body && (sent = send(mediaSocket, msg + pos, 4 + body - pos, MSG_NOSIGNAL)) > 0) pos += sent;
    if (pos < 4 + body) HD_LOG("media send failed");
    free(msg);
}

static int read_fully(int fd, unsigned char *buf, int length)
{
    int pos = 0, n;
    while (pos < length) {
        n = recv(fd, buf + pos, length - pos, 0);
        if (n <= 0) return -1;
        pos += n;
    }
    return 0;
}

/* Hands each relayed packet to HDNetHelper.onNetAudio or onNetVideo. */
static void *receive_loop(void *arg)
{
    int fd = (int) (long) arg;
    JNIEnv *env;
    jclass cls;
    jmethodID onAudio, onVideo;
    unsigned char head[4], *msg;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    cls = (*env)->GetObjectClass(env, netHelper);
    onAudio = (*env)->GetMethodID(env, cls, "onNetAudio", "([BJLjava/lang/String;Z)V");
    onVideo = (*env)->GetMethodID(env, cls, "onNetVideo", "([BJLjava/lang/String;)V");
    while (read_fully(fd, head, 4) == 0) {
        int body = (int) get_be(head, 4), len1, len2, offset;
        if (body < HEADER_SIZE + 4 || body > 16 * 1024 * 1024) break;
        msg = malloc(body);
        if (read_fully(fd, msg, body) != 0) {
            free(msg);
            break;
        }
        len1 = (int) get_be(msg + 10, 2);
        len2 = HEADER_SIZE + 2 + len1 + 2 <= body ? (int) get_be(msg + 12 + len1, 2) : -1;
        offset = HEADER_SIZE + 4 + len1 + len2;
        if (len2 >= 0 && offset <= body && (msg[0] == MSG_AUDIO || msg[0] == MSG_VIDEO)) {
            char *id = strndup((char *) msg + 12, len1);
            jstring userId = (*env)->NewStringUTF(env, id);
            jbyteArray data = (*env)->NewByteArray(env, body - offset);
            jlong ts = (jlong) get_be(msg + 2, 8);
            (*env)->SetByteArrayRegion(env, data, 0, body - offset, (jbyte *) msg + offset);
            if (msg[0] == MSG_AUDIO) {
                (*env)->CallVoidMethod(env, netHelper, onAudio, data, ts, userId, (jboolean) (msg[1] != 0));
            } else {
                (*env)->CallVoidMethod(env, netHelper, onVideo, data, ts, userId);
            }
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, data);
            (*env)->DeleteLocalRef(env, userId);
            free(id);
        }
        free(msg);
    }
    HD_LOG("media connection closed");
    pthread_mutex_lock(&netLock);
    if (mediaSocket == fd) mediaSocket = -1;
    pthread_mutex_unlock(&netLock);
    close(fd);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void replace(char **field, JNIEnv *env, jstring value)
{
    const char *chars;
    free(*field);
    *field = NULL;
    if (!value) return;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    *field = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDNetHelper_initNativeNet(JNIEnv *env, jobject thiz)
{
    pthread_t thread;
    pthread_mutex_lock(&netLock);
    if (mediaSocket < 0) {
        int one = 1;
        (*env)->GetJavaVM(env, &jvm);
        if (!netHelper) netHelper = (*env)->NewGlobalRef(env, thiz);
        mediaSocket = open_socket(SOCK_STREAM, MEDIA_PORT, NULL, NULL);
        if (mediaSocket < 0) {
            HD_LOG("no media server at %s:%s", server_host() ? server_host() : "(none)", MEDIA_PORT);
        } else {
            dropLogged = 0;
            setsockopt(mediaSocket, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
            if (selfId) send_message(MSG_SELF, 0, 0, selfId, selfRoom, NULL, 0);
            if (listenId) send_message(MSG_ME, 0, 0, listenId, NULL, NULL, 0);
            if (listenRoom) send_message(MSG_ROOM, 0, 0, listenRoom, NULL, NULL, 0);
            pthread_create(&thread, NULL, receive_loop, (void *) (long) mediaSocket);
            pthread_detach(thread);
        }
    }
    pthread_mutex_unlock(&netLock);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDNetHelper_setSelfNative(JNIEnv *env, jobject thiz, jstring myId, jstring roomId)
{
    pthread_mutex_lock(&netLock);
    replace(&selfId, env, myId);
    replace(&selfRoom, env, roomId);
    selfStart = now_us();
    send_message(MSG_SELF, 0, 0, selfId, selfRoom, NULL, 0);
    pthread_mutex_unlock(&netLock);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDNetHelper_setMyIdNative(JNIEnv *env, jobject thiz, jstring id)
{
    pthread_mutex_lock(&netLock);
    replace(&listenId, env, id);
    send_message(MSG_ME, 0, 0, listenId, NULL, NULL, 0);
    pthread_mutex_unlock(&netLock);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDNetHelper_changeRoom(JNIEnv *env, jobject thiz, jstring id)
{
    pthread_mutex_lock(&netLock);
    replace(&listenRoom, env, id);
    send_message(MSG_ROOM, 0, 0, listenRoom, NULL, NULL, 0);
    pthread_mutex_unlock(&netLock);
}

static void push_media(JNIEnv *env, int type, int flag, jbyteArray data)
{
    jsize length;
    jbyte *bytes;
    if (!data) return;
    length = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&netLock);
    send_message(type, flag, now_us() - selfStart, NULL, NULL, bytes, length);
    pthread_mutex_unlock(&netLock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDNetHelper_pushAudio(JNIEnv *env, jobject thiz, jbyteArray data)
{
    push_media(env, MSG_AUDIO, haveVideo, data);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDNetHelper_pushVideo(JNIEnv *env, jobject thiz, jbyteArray data, jboolean isKey)
{
    push_media(env, MSG_VIDEO, isKey, data);
}

/* ---- status points ---- */

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDRoomStatusHelper_startMetric(JNIEnv *env, jobject thiz, jstring serverHost)
{
    pthread_mutex_lock(&netLock);
    replace(&defaultHost, env, serverHost);
    if (metricSocket < 0) metricSocket = open_socket(SOCK_DGRAM, METRIC_PORT, &metricAddr, &metricAddrLen);
    if (metricSocket < 0) HD_LOG("no metrics server");
    pthread_mutex_unlock(&netLock);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDRoomStatusHelper_addPoint(JNIEnv *env, jobject thiz, jstring json)
{
    const char *point;
    if (!json) return;
    point = (*env)->GetStringUTFChars(env, json, NULL);
    pthread_mutex_lock(&netLock);
    if (metricSocket >= 0) sendto(metricSocket, point, strlen(point), 0, (struct sockaddr *) &metricAddr, metricAddrLen);
    pthread_mutex_unlock(&netLock);
    (*env)->ReleaseStringUTFChars(env, json, point);
}

JNIEXPORT void JNICALL
Java_hd_hdmedia_HDRoomStatusHelper_stopMetric(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&netLock);
    if (metricSocket >= 0) close(metricSocket);
    metricSocket = -1;
    pthread_mutex_unlock(&netLock);
}
