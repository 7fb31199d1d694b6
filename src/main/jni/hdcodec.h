/* Shared between the codec and network halves of libhdcodec. */
#ifndef HDCODEC_H
#define HDCODEC_H

#include <stdio.h>

#define HD_LOG(...) do { fprintf(stderr, "hdcodec: " __VA_ARGS__); fputc('\n', stderr); } while (0)

/* Whether this phone's audio encoder was created beside a video encoder; sent with each audio packet. */
void hd_net_set_have_video(int haveVideo);

#endif
