/* The native PopFilter library of DynamicPopfilter: fixes missing rows and removes popping pixels, in place. */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Pixel i of a frame: one byte, or two bytes, low byte first */
#define AT(q, i) (bpp == 2 ? (q)[2 * (i)] | (q)[2 * (i) + 1] << 8 : (q)[i])

static void set(unsigned char *p, int bpp, int i, int v) {
	p[bpp * i] = v;
	if (bpp == 2) p[2 * i + 1] = v >> 8;
}

static void logFromNative(JNIEnv *env, jobject obj, const char *text) {
	jmethodID log = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "logFromNative", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, obj, log, (*env)->NewStringUTF(env, text));
}

JNIEXPORT jint JNICALL Java_DynamicPopfilter_PopFilter(JNIEnv *env, jobject obj, jbyteArray frame, jint w, jint h,
		jboolean is16Bit, jboolean doPopFilter, jint PopFilterSize, jboolean doFixRowMissing) {
	int bpp = is16Bit ? 2 : 1, r = PopFilterSize / 2, changed = 0, x, y, i, j;
	unsigned char *p = (unsigned char *) (*env)->GetByteArrayElements(env, frame, NULL), *c;
	char text[40];

	/* A row that is all zero between two others was dropped by the camera: take the mean of its neighbours */
	for (y = 1; doFixRowMissing && y < h - 1; y++) {
		for (x = 0; x < w && !AT(p, y * w + x); x++);
		if (x < w) continue;
		for (x = 0; x < w; x++) {
			int m = (AT(p, (y - 1) * w + x) + AT(p, (y + 1) * w + x)) / 2;
			set(p, bpp, y * w + x, m);
			changed += m != 0;
		}
		sprintf(text, "fixed missing row %d", y);
		logFromNative(env, obj, text);
	}

	/* A pixel pops when it lies further than three standard deviations (plus one grey level) from the mean of its
	   window, itself left out; it takes that mean. Every pixel is judged on the frame as it came in. */
	if (doPopFilter) {
		c = malloc(w * h * bpp);
		memcpy(c, p, w * h * bpp);
		for (y = 0; y < h; y++) for (x = 0; x < w; x++) {
			double s = 0, q = 0, k = 0, m;
			for (j = y - r; j <= y + r; j++) for (i = x - r; i <= x + r; i++)
				if (j >= 0 && j < h && i >= 0 && i < w && (i != x || j != y)) {
					double v = AT(c, j * w + i);
					s += v;
					q += v * v;
					k++;
				}
			if (!k) continue;
			m = s / k;
			if (fabs(AT(c, y * w + x) - m) > 3 * sqrt(fmax(q / k - m * m, 0)) + 1) {
				set(p, bpp, y * w + x, (int) (m + 0.5));
				changed++;
			}
		}
		free(c);
	}
	(*env)->ReleaseByteArrayElements(env, frame, (jbyte *) p, 0);
	return changed;
}
