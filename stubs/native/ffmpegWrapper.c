/* Stand-in for the app's libffmpegWrapper.so JNI library, which this project does not have:
 * the natives of com.renriza.im.FFMpegWrapper, handing the work to Debian's FFmpeg
 * (libavcodec, libavformat, libswscale, libavutil).
 *
 * The Java class keeps no handle, and the app holds up to three instances at once (decoder,
 * MPEG-4 encoder, recorder), each on its own thread; so each job has its own statics here:
 * the decoders (freed by unInit), the encoder of mpeg4Encode, and the .mp4 writer.
 * "ARGB" is what Bitmap.createBitmap takes: ints 0xAARRGGBB (AV_PIX_FMT_RGB32, native endian).
 * Pictures are scaled to the width and height the caller passes when the stream differs. */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#define ENC_FPS 10          /* mpeg4Encode's time base: the camera preview has no timestamps */
#define VIDEO_QSCALE 4      /* fixed MPEG-4 quantiser (2 best .. 31 worst) */
#define NO_TS_STEP_MS 100   /* addvideowriter, which has no timestamp, steps 100 ms a frame */

typedef struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frm;
	struct SwsContext *sws;
} Coder;

static Coder s_h264, s_mpeg4, s_enc;
static int64_t s_encPts;
static struct SwsContext *s_yuvSws;
static int s_lastW, s_lastH;     /* size of the last H.264 decode: yuvToBgra is given none */

static struct {
	AVFormatContext *oc;
	Coder v, a;
	AVStream *vst, *ast;
	int w, h, rate, aFill;       /* aFill: samples waiting in a.frm */
	int64_t vPts, aPts;          /* last video pts (ms), next audio pts (samples); -1 before the first */
} W;

static void coder_close(Coder *c)
{
	avcodec_free_context(&c->ctx);
	av_packet_free(&c->pkt);
	av_frame_free(&c->frm);
	sws_freeContext(c->sws);
	memset(c, 0, sizeof(*c));
}

static int coder_alloc(Coder *c, const AVCodec *codec)
{
	if (codec && (c->ctx = avcodec_alloc_context3(codec)) && (c->pkt = av_packet_alloc())
			&& (c->frm = av_frame_alloc()))
		return 0;
	coder_close(c);
	return -1;
}

static int dec_open(Coder *c, enum AVCodecID id)
{
	const AVCodec *codec = avcodec_find_decoder(id);
	if (c->ctx)
		return 0;
	if (coder_alloc(c, codec) < 0)
		return -1;
	c->ctx->thread_count = 1;    /* a picture comes out of the call that fed it */
	if (avcodec_open2(c->ctx, codec, NULL) < 0) {
		coder_close(c);
		return -1;
	}
	return 0;
}

/* MPEG-4 Part 2 encoder of YUV420P w x h pictures at a fixed quantiser, no B-frames. */
static int enc_open(Coder *c, int w, int h, AVRational tb, int globalHeader)
{
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
	if (coder_alloc(c, codec) < 0)
		return -1;
	c->ctx->width = c->frm->width = w;
	c->ctx->height = c->frm->height = h;
	c->ctx->pix_fmt = c->frm->format = AV_PIX_FMT_YUV420P;
	c->ctx->time_base = tb;
	c->ctx->gop_size = 12;
	c->ctx->max_b_frames = 0;
	c->ctx->flags |= AV_CODEC_FLAG_QSCALE | (globalHeader ? AV_CODEC_FLAG_GLOBAL_HEADER : 0);
	c->ctx->global_quality = FF_QP2LAMBDA * VIDEO_QSCALE;
	if (avcodec_open2(c->ctx, codec, NULL) < 0 || av_frame_get_buffer(c->frm, 0) < 0) {
		coder_close(c);
		return -1;
	}
	return 0;
}

static void throwError(JNIEnv *env, const char *msg)
{
	jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

static int in_bounds(JNIEnv *env, jarray a, jint off, jint len)
{
	return a && off >= 0 && len >= 0 && len <= (*env)->GetArrayLength(env, a) - off;
}

/* Scales a picture (sw x sh, sf) into the Java array out, element size es, as w x h in df.
 * Returns the elements written, or -1 (out too small, or swscale failed). */
static jint scale_into(JNIEnv *env, struct SwsContext **sws, const uint8_t *const src[],
	const int stride[], int sw, int sh, enum AVPixelFormat sf, jarray out, int es,
	int w, int h, enum AVPixelFormat df)
{
	uint8_t *dst, *d[4];
	int ds[4], rc = -1, need = av_image_get_buffer_size(df, w, h, 1);
	if (need < 0 || !out || (jlong)(*env)->GetArrayLength(env, out) * es < need)
		return -1;
	*sws = sws_getCachedContext(*sws, sw, sh, sf, w, h, df, SWS_BILINEAR, NULL, NULL, NULL);
	if (!*sws || !(dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL)))
		return -1;
	if (av_image_fill_arrays(d, ds, dst, df, w, h, 1) >= 0 && sws_scale(*sws, src, stride, 0, sh, d, ds) > 0)
		rc = need / es;
	(*env)->ReleasePrimitiveArrayCritical(env, out, dst, rc < 0 ? JNI_ABORT : 0);
	return rc;
}

/* Feeds one packet (an Annex-B H.264 access unit or NAL units, or an MPEG-4 Part 2 frame) to the
 * decoder and scales what comes out into out. Returns the elements of out written, 0 when no
 * picture came out of this packet, -1 on error. */
static jint decode(JNIEnv *env, Coder *c, enum AVCodecID id, jint w, jint h, jbyteArray buf,
	jint off, jint len, jarray out, int es, enum AVPixelFormat fmt)
{
	jint rv = 0;
	if (w <= 0 || h <= 0 || len <= 0 || !in_bounds(env, buf, off, len) || dec_open(c, id) < 0
			|| av_new_packet(c->pkt, len) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *)c->pkt->data);
	int rc = avcodec_send_packet(c->ctx, c->pkt);
	av_packet_unref(c->pkt);
	if (rc < 0)
		return -1;
	while (avcodec_receive_frame(c->ctx, c->frm) == 0) {
		AVFrame *f = c->frm;
		jint n = scale_into(env, &c->sws, (const uint8_t *const *)f->data, f->linesize,
			f->width, f->height, f->format, out, es, w, h, fmt);
		if (n > 0)
			rv = n;
		av_frame_unref(f);
	}
	return rv;
}

JNIEXPORT void JNICALL Java_com_renriza_im_FFMpegWrapper_ckNative(JNIEnv *env, jclass cls)
{
	if (!avcodec_find_decoder(AV_CODEC_ID_H264) || !avcodec_find_decoder(AV_CODEC_ID_MPEG4)
			|| !avcodec_find_encoder(AV_CODEC_ID_MPEG4) || !avcodec_find_encoder(AV_CODEC_ID_AAC)
			|| !av_guess_format("mp4", NULL, NULL))
		throwError(env, "FFmpeg lacks the H.264/MPEG-4 decoders, the MPEG-4/AAC encoders or mp4");
}

JNIEXPORT void JNICALL Java_com_renriza_im_FFMpegWrapper_init(JNIEnv *env, jobject thiz)
{
}

/* Frees the decoders only: the encoder and the writer belong to other instances. */
JNIEXPORT void JNICALL Java_com_renriza_im_FFMpegWrapper_unInit(JNIEnv *env, jobject thiz)
{
	coder_close(&s_h264);
	coder_close(&s_mpeg4);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_h264Decode(JNIEnv *env, jobject thiz,
	jint w, jint h, jbyteArray buf, jint off, jint len, jintArray pix)
{
	s_lastW = w;
	s_lastH = h;
	return decode(env, &s_h264, AV_CODEC_ID_H264, w, h, buf, off, len, pix, 4, AV_PIX_FMT_RGB32);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_h264Decode2(JNIEnv *env, jobject thiz,
	jint w, jint h, jbyteArray buf, jint off, jint len, jbyteArray yuv)
{
	s_lastW = w;
	s_lastH = h;
	return decode(env, &s_h264, AV_CODEC_ID_H264, w, h, buf, off, len, yuv, 1, AV_PIX_FMT_YUV420P);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_mpeg4Decode(JNIEnv *env, jobject thiz,
	jint w, jint h, jbyteArray buf, jint off, jint len, jintArray pix)
{
	return decode(env, &s_mpeg4, AV_CODEC_ID_MPEG4, w, h, buf, off, len, pix, 4, AV_PIX_FMT_RGB32);
}

/* I420 of the last H.264 decode's size to ARGB ints; returns the pixels written or -1. */
JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_yuvToBgra(JNIEnv *env, jobject thiz,
	jbyteArray yuv, jint len, jintArray pix)
{
	int w = s_lastW, h = s_lastH, need = av_image_get_buffer_size(AV_PIX_FMT_YUV420P, w, h, 1);
	uint8_t *src, *s[4];
	int ss[4];
	jint rv;
	if (w <= 0 || h <= 0 || need <= 0 || len < need || !in_bounds(env, yuv, 0, need)
			|| !(src = av_malloc(need)))
		return -1;
	(*env)->GetByteArrayRegion(env, yuv, 0, need, (jbyte *)src);
	av_image_fill_arrays(s, ss, src, AV_PIX_FMT_YUV420P, w, h, 1);
	rv = scale_into(env, &s_yuvSws, (const uint8_t *const *)s, ss, w, h, AV_PIX_FMT_YUV420P,
		pix, 4, w, h, AV_PIX_FMT_RGB32);
	av_free(src);
	return rv;
}

/* One NV21 camera frame (bufw x bufh) to one MPEG-4 Part 2 frame of w x h in enc; returns its
 * bytes, 0 when the encoder gave none, -1 on error. */
JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_mpeg4Encode(JNIEnv *env, jobject thiz,
	jint w, jint h, jbyteArray buf, jint off, jint len, jint bufw, jint bufh, jbyteArray enc)
{
	int need = av_image_get_buffer_size(AV_PIX_FMT_NV21, bufw, bufh, 1), rc;
	uint8_t *in, *s[4];
	int ss[4];
	jint rv = 0;
	if (w <= 0 || h <= 0 || need <= 0 || len < need || !in_bounds(env, buf, off, len) || !enc)
		return -1;
	if (s_enc.ctx && (s_enc.ctx->width != w || s_enc.ctx->height != h))
		coder_close(&s_enc);
	if (!s_enc.ctx && enc_open(&s_enc, w, h, (AVRational){1, ENC_FPS}, 0) < 0)
		return -1;
	if (av_frame_make_writable(s_enc.frm) < 0 || !(in = (*env)->GetPrimitiveArrayCritical(env, buf, NULL)))
		return -1;
	av_image_fill_arrays(s, ss, in + off, AV_PIX_FMT_NV21, bufw, bufh, 1);
	s_enc.sws = sws_getCachedContext(s_enc.sws, bufw, bufh, AV_PIX_FMT_NV21, w, h,
		AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
	rc = s_enc.sws ? sws_scale(s_enc.sws, (const uint8_t *const *)s, ss, 0, bufh,
		s_enc.frm->data, s_enc.frm->linesize) : -1;
	(*env)->ReleasePrimitiveArrayCritical(env, buf, in, JNI_ABORT);
	if (rc <= 0)
		return -1;
	s_enc.frm->pts = s_encPts++;
	s_enc.frm->quality = s_enc.ctx->global_quality;
	if (avcodec_send_frame(s_enc.ctx, s_enc.frm) < 0)
		return -1;
	while (avcodec_receive_packet(s_enc.ctx, s_enc.pkt) == 0) {
		if (s_enc.pkt->size <= (*env)->GetArrayLength(env, enc)) {
			(*env)->SetByteArrayRegion(env, enc, 0, s_enc.pkt->size, (jbyte *)s_enc.pkt->data);
			rv = s_enc.pkt->size;
		} else {
			rv = -1;
		}
		av_packet_unref(s_enc.pkt);
	}
	return rv;
}

/* ---- the .mp4 writer: MPEG-4 Part 2 video (time base 1 ms) and AAC audio ---- */

static void writer_free(void)
{
	coder_close(&W.v);
	coder_close(&W.a);
	if (W.oc) {
		if (W.oc->pb)
			avio_closep(&W.oc->pb);
		avformat_free_context(W.oc);
	}
	memset(&W, 0, sizeof(W));
}

/* Sends f (NULL: flush) to c's encoder and writes the packets that come out to st. */
static int write_frames(Coder *c, AVStream *st, AVFrame *f)
{
	int rc = avcodec_send_frame(c->ctx, f);
	while (rc >= 0) {
		rc = avcodec_receive_packet(c->ctx, c->pkt);
		if (rc == AVERROR(EAGAIN) || rc == AVERROR_EOF)
			return 0;
		if (rc < 0)
			break;
		av_packet_rescale_ts(c->pkt, c->ctx->time_base, st->time_base);
		c->pkt->stream_index = st->index;
		rc = av_interleaved_write_frame(W.oc, c->pkt);
	}
	return rc;
}

static int aac_open(int rate, int globalHeader)
{
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
	if (coder_alloc(&W.a, codec) < 0)
		return -1;
	W.a.ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
	W.a.ctx->sample_rate = rate;
	W.a.ctx->bit_rate = rate <= 8000 ? 32000 : 48000;
	W.a.ctx->time_base = (AVRational){1, rate};
	av_channel_layout_default(&W.a.ctx->ch_layout, 1);
	if (globalHeader)
		W.a.ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if (avcodec_open2(W.a.ctx, codec, NULL) < 0)
		return -1;
	W.a.frm->format = AV_SAMPLE_FMT_FLTP;
	W.a.frm->sample_rate = rate;
	W.a.frm->nb_samples = W.a.ctx->frame_size;
	if (av_channel_layout_copy(&W.a.frm->ch_layout, &W.a.ctx->ch_layout) < 0
			|| av_frame_get_buffer(W.a.frm, 0) < 0)
		return -1;
	return 0;
}

static AVStream *add_stream(Coder *c)
{
	AVStream *st = avformat_new_stream(W.oc, NULL);
	if (!st || avcodec_parameters_from_context(st->codecpar, c->ctx) < 0)
		return NULL;
	st->time_base = c->ctx->time_base;
	return st;
}

/* Opens filename (.mp4) for w x h video and, when samplerate > 0, mono AAC audio at that rate.
 * opt and inbytepixfmt are not needed: each add call says what it hands in. Returns 1, or 0 on
 * failure (or when a file is already open). */
JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_initwriter(JNIEnv *env, jobject thiz,
	jint w, jint h, jstring filename, jint samplerate, jint opt, jint inbytepixfmt)
{
	const char *fn;
	int ok = 0, gh;
	if (W.oc || w <= 0 || h <= 0 || !filename || !(fn = (*env)->GetStringUTFChars(env, filename, NULL)))
		return 0;
	W.w = w;
	W.h = h;
	W.rate = samplerate;
	W.vPts = W.aPts = -1;
	if (avformat_alloc_output_context2(&W.oc, NULL, NULL, fn) < 0
			&& avformat_alloc_output_context2(&W.oc, NULL, "mp4", fn) < 0)
		goto done;
	gh = W.oc->oformat->flags & AVFMT_GLOBALHEADER;
	if (enc_open(&W.v, w, h, (AVRational){1, 1000}, gh) < 0 || !(W.vst = add_stream(&W.v)))
		goto done;
	if (samplerate > 0 && (aac_open(samplerate, gh) < 0 || !(W.ast = add_stream(&W.a))))
		goto done;
	if (avio_open(&W.oc->pb, fn, AVIO_FLAG_WRITE) < 0 || avformat_write_header(W.oc, NULL) < 0)
		goto done;
	ok = 1;
done:
	(*env)->ReleaseStringUTFChars(env, filename, fn);
	if (!ok)
		writer_free();
	return ok;
}

/* Encodes one w x h picture (ARGB ints or I420 bytes) at ts ms; timestamps that do not grow
 * are moved to 1 ms after the previous one. Returns 0, or -1 on error. */
static jint add_video(JNIEnv *env, jarray buf, int es, jint off, jint len, enum AVPixelFormat fmt, jlong ts)
{
	int need = av_image_get_buffer_size(fmt, W.w, W.h, 1), rc;
	uint8_t *in, *s[4];
	int ss[4];
	if (!W.oc || need <= 0 || (jlong)len * es < need || !in_bounds(env, buf, off, len)
			|| av_frame_make_writable(W.v.frm) < 0)
		return -1;
	W.v.sws = sws_getCachedContext(W.v.sws, W.w, W.h, fmt, W.w, W.h, AV_PIX_FMT_YUV420P,
		SWS_BILINEAR, NULL, NULL, NULL);
	if (!W.v.sws || !(in = (*env)->GetPrimitiveArrayCritical(env, buf, NULL)))
		return -1;
	av_image_fill_arrays(s, ss, in + (size_t)off * es, fmt, W.w, W.h, 1);
	rc = sws_scale(W.v.sws, (const uint8_t *const *)s, ss, 0, W.h, W.v.frm->data, W.v.frm->linesize);
	(*env)->ReleasePrimitiveArrayCritical(env, buf, in, JNI_ABORT);
	if (rc <= 0)
		return -1;
	W.vPts = ts > W.vPts ? ts : W.vPts + 1;
	W.v.frm->pts = W.vPts;
	W.v.frm->quality = W.v.ctx->global_quality;
	return write_frames(&W.v, W.vst, W.v.frm) < 0 ? -1 : 0;
}

static int send_audio(void)
{
	W.a.frm->nb_samples = W.aFill;   /* the full frame size but for the last one */
	W.a.frm->pts = W.aPts;
	W.aPts += W.aFill;
	W.aFill = 0;
	return write_frames(&W.a, W.ast, W.a.frm);
}

/* Appends 16-bit little-endian mono PCM. The first call's ts (ms) places the audio track;
 * after that the samples themselves are the clock. Returns 0, or -1 on error. */
static jint add_audio(JNIEnv *env, jbyteArray buf, jint off, jint len, jlong ts)
{
	jbyte *in;
	int rc = 0;
	if (!W.oc || !W.a.ctx || !in_bounds(env, buf, off, len) || !(in = (*env)->GetByteArrayElements(env, buf, NULL)))
		return -1;
	if (W.aPts < 0)
		W.aPts = ts > 0 ? av_rescale(ts, W.rate, 1000) : 0;
	for (jint i = 0; i + 1 < len && rc >= 0; i += 2) {
		if (W.aFill == 0 && av_frame_make_writable(W.a.frm) < 0) {
			rc = -1;
			break;
		}
		int16_t s = (int16_t)((in[off + i] & 0xFF) | (in[off + i + 1] << 8));
		((float *)W.a.frm->data[0])[W.aFill++] = s / 32768.0f;
		if (W.aFill == W.a.ctx->frame_size)
			rc = send_audio();
	}
	(*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
	return rc < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_addvideowriter(JNIEnv *env, jobject thiz,
	jintArray buf, jint off, jint len)
{
	return add_video(env, buf, 4, off, len, AV_PIX_FMT_RGB32, W.vPts < 0 ? 0 : W.vPts + NO_TS_STEP_MS);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_addvideowriter2(JNIEnv *env, jobject thiz,
	jintArray buf, jint off, jint len, jlong ts)
{
	return add_video(env, buf, 4, off, len, AV_PIX_FMT_RGB32, ts);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_addvideowriter2YUV(JNIEnv *env, jobject thiz,
	jbyteArray buf, jint len, jlong ts)
{
	return add_video(env, buf, 1, 0, len, AV_PIX_FMT_YUV420P, ts);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_addaudiowriter(JNIEnv *env, jobject thiz,
	jbyteArray buf, jint off, jint len)
{
	return add_audio(env, buf, off, len, 0);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_addaudiowriter2(JNIEnv *env, jobject thiz,
	jbyteArray buf, jint off, jint len, jlong ts)
{
	return add_audio(env, buf, off, len, ts);
}

/* Flushes both encoders, writes the mp4 index and closes the file. Returns 0, or -1 on error
 * or when no file is open. */
JNIEXPORT jint JNICALL Java_com_renriza_im_FFMpegWrapper_closewriter(JNIEnv *env, jobject thiz)
{
	int rc = 0;
	if (!W.oc)
		return -1;
	if (write_frames(&W.v, W.vst, NULL) < 0)
		rc = -1;
	if (W.a.ctx && ((W.aFill > 0 && send_audio() < 0) || write_frames(&W.a, W.ast, NULL) < 0))
		rc = -1;
	if (av_write_trailer(W.oc) < 0)
		rc = -1;
	writer_free();
	return rc;
}
