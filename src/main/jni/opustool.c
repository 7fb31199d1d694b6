#include <opus/opus.h>
#include <stddef.h>

#include "opustool.h"

OpusEncoder *opustool_encoder_create(int sampleRate, int bitRate)
{
    int err = 0;
    OpusEncoder *enc = opus_encoder_create(sampleRate, 1, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) return NULL;
    opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitRate));
    return enc;
}

int opustool_encode(OpusEncoder *enc, const short *pcm, int frameSamples, unsigned char *out, int maxOut)
{
    return opus_encode(enc, pcm, frameSamples, out, maxOut);
}

void opustool_encoder_destroy(OpusEncoder *enc)
{
    if (enc) opus_encoder_destroy(enc);
}

OpusDecoder *opustool_decoder_create(int sampleRate)
{
    int err = 0;
    OpusDecoder *dec = opus_decoder_create(sampleRate, 1, &err);
    return err == OPUS_OK ? dec : NULL;
}

int opustool_decode(OpusDecoder *dec, const unsigned char *data, int length, short *pcm, int maxSamples)
{
    return opus_decode(dec, data, length, pcm, maxSamples, 0);
}

void opustool_decoder_destroy(OpusDecoder *dec)
{
    if (dec) opus_decoder_destroy(dec);
}
