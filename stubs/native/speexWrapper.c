/* Stand-in for the app's libspeexWrapper.so JNI library, which this project does not have:
 * the natives of com.renriza.im.SpeexWrapper, handing the work to Debian's libspeex.
 * Speex wideband (16 kHz), one frame a call: processData decodes a packet's first frame,
 * getProcessData hands out its 320 samples as 640 bytes of 16-bit little-endian PCM.
 * The Java class keeps no handle, so the one decoder lives in statics. */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>

static void *s_dec;
static SpeexBits s_bits;
static int s_frameSize;        /* samples a frame: 320 in wideband */
static spx_int16_t *s_pcm;
static int s_pcmBytes;         /* bytes waiting for getProcessData, 0 when none */

static void throwError(JNIEnv *env, const char *msg)
{
	jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

JNIEXPORT void JNICALL Java_com_renriza_im_SpeexWrapper_ckNative(JNIEnv *env, jclass cls)
{
	void *dec = speex_decoder_init(speex_lib_get_mode(SPEEX_MODEID_WB));
	if (!dec)
		throwError(env, "libspeex cannot make a wideband decoder");
	else
		speex_decoder_destroy(dec);
}

JNIEXPORT void JNICALL Java_com_renriza_im_SpeexWrapper_unInit(JNIEnv *env, jobject thiz)
{
	if (!s_dec)
		return;
	speex_decoder_destroy(s_dec);
	speex_bits_destroy(&s_bits);
	free(s_pcm);
	s_dec = NULL;
	s_pcm = NULL;
	s_pcmBytes = 0;
}

/* (Re)creates the wideband decoder; throws when libspeex cannot make one. */
JNIEXPORT void JNICALL Java_com_renriza_im_SpeexWrapper_init(JNIEnv *env, jobject thiz)
{
	int enh = 1;
	Java_com_renriza_im_SpeexWrapper_unInit(env, thiz);
	s_dec = speex_decoder_init(speex_lib_get_mode(SPEEX_MODEID_WB));
	if (!s_dec) {
		throwError(env, "speex_decoder_init failed");
		return;
	}
	speex_decoder_ctl(s_dec, SPEEX_SET_ENH, &enh);
	speex_decoder_ctl(s_dec, SPEEX_GET_FRAME_SIZE, &s_frameSize);
	speex_bits_init(&s_bits);
	s_pcm = calloc(s_frameSize, sizeof(spx_int16_t));
	if (!s_pcm) {
		Java_com_renriza_im_SpeexWrapper_unInit(env, thiz);
		throwError(env, "out of memory");
	}
}

/* Decodes one Speex frame from buf[offset, offset+len). Returns the PCM bytes it made (640),
 * or -1 without a decoder, on bad bounds or a corrupt frame. */
JNIEXPORT jint JNICALL Java_com_renriza_im_SpeexWrapper_processData(JNIEnv *env, jobject thiz,
	jbyteArray buf, jint offset, jint len)
{
	s_pcmBytes = 0;
	if (!s_dec || offset < 0 || len <= 0 || offset + len > (*env)->GetArrayLength(env, buf))
		return -1;
	jbyte *in = (*env)->GetByteArrayElements(env, buf, NULL);
	if (!in)
		return -1;
	speex_bits_read_from(&s_bits, (char *)in + offset, len);
	(*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
	if (speex_decode_int(s_dec, &s_bits, s_pcm) != 0)
		return -1;
	s_pcmBytes = s_frameSize * 2;
	return s_pcmBytes;
}

/* Copies the last decoded frame into retBuffer as 16-bit little-endian samples, once.
 * Returns the bytes copied, 0 when nothing is waiting. */
JNIEXPORT jint JNICALL Java_com_renriza_im_SpeexWrapper_getProcessData(JNIEnv *env, jobject thiz,
	jbyteArray retBuffer)
{
	int n = s_pcmBytes, cap = (*env)->GetArrayLength(env, retBuffer);
	if (n > cap)
		n = cap & ~1;
	if (n <= 0)
		return 0;
	jbyte *out = (*env)->GetByteArrayElements(env, retBuffer, NULL);
	if (!out)
		return 0;
	for (int i = 0; i < n / 2; i++) {
		out[2 * i] = (jbyte)(s_pcm[i] & 0xFF);
		out[2 * i + 1] = (jbyte)((s_pcm[i] >> 8) & 0xFF);
	}
	(*env)->ReleaseByteArrayElements(env, retBuffer, out, 0);
	s_pcmBytes = 0;
	return n;
}
