/* Stand-in for the app's libg711Wrapper.so JNI library, which this project does not have:
 * the natives of com.renriza.im.G711Wrapper. G.711 mu-law needs no codec library, so the
 * decoding is the standard's expansion formula, written out here. */
#include <jni.h>
#include <stdint.h>

/* One G.711 mu-law byte to a 16-bit linear sample (0xFF and 0x7F are 0, 0x00 is -32124). */
static int16_t ulaw_to_linear(uint8_t u)
{
	int t;
	u = ~u;
	t = ((u & 0x0F) << 3) + 0x84;
	t <<= (u & 0x70) >> 4;
	return (int16_t)((u & 0x80) ? 0x84 - t : t - 0x84);
}

JNIEXPORT void JNICALL Java_com_renriza_im_G711Wrapper_init(JNIEnv *env, jobject thiz)
{
}

/* Decodes len bytes of buf from offset into pcm as 16-bit little-endian samples (2 bytes per
 * input byte); stops where either array ends. */
JNIEXPORT void JNICALL Java_com_renriza_im_G711Wrapper_muLawDecode(JNIEnv *env, jobject thiz,
	jbyteArray buf, jint offset, jint len, jbyteArray pcm)
{
	jint inLen = (*env)->GetArrayLength(env, buf), outLen = (*env)->GetArrayLength(env, pcm);
	if (offset < 0 || len <= 0 || offset >= inLen)
		return;
	if (len > inLen - offset)
		len = inLen - offset;
	if (len > outLen / 2)
		len = outLen / 2;
	jbyte *in = (*env)->GetByteArrayElements(env, buf, NULL);
	jbyte *out = in ? (*env)->GetByteArrayElements(env, pcm, NULL) : NULL;
	if (!out) {
		if (in)
			(*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
		return;
	}
	for (jint i = 0; i < len; i++) {
		int16_t s = ulaw_to_linear((uint8_t)in[offset + i]);
		out[2 * i] = (jbyte)(s & 0xFF);
		out[2 * i + 1] = (jbyte)((s >> 8) & 0xFF);
	}
	(*env)->ReleaseByteArrayElements(env, pcm, out, 0);
	(*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
}
