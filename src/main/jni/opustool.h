/* libopustool: a small wrapper around libopus for mono 16-bit PCM. */
#ifndef OPUSTOOL_H
#define OPUSTOOL_H

typedef struct OpusEncoder OpusEncoder;
typedef struct OpusDecoder OpusDecoder;

OpusEncoder *opustool_encoder_create(int sampleRate, int bitRate);
/* Encodes one frame of frameSamples samples; returns the packet length, or < 0 on error. */
int opustool_encode(OpusEncoder *enc, const short *pcm, int frameSamples, unsigned char *out, int maxOut);
void opustool_encoder_destroy(OpusEncoder *enc);

OpusDecoder *opustool_decoder_create(int sampleRate);
/* Decodes one packet; returns the sample count, or < 0 on error. */
int opustool_decode(OpusDecoder *dec, const unsigned char *data, int length, short *pcm, int maxSamples);
void opustool_decoder_destroy(OpusDecoder *dec);

#endif
