// Pixel work of StereoRoidPro's display types. Pixels are ARGB ints as Bitmap.getPixels gives
// them; an IntBuffer holds w*h of them (direct, native order), and the output array is written
// row by row at the output's own width.
#include <jni.h>
#include <cstdlib>
#include "pixels.h"

#define JNIFUNC(name) JNICALL Java_jp_mellevio_stereoroidpro_StereoRoidPro_##name

using namespace pixels;

namespace {

// The part of one image that overlaps the other when the right image lies at (-dx, -dy) over
// the left: (w-|dx|) x (h-|dy|), starting at (x0, y0) of that image.
struct Part {
	const jint *px;
	int w, x0, y0, ow, oh;
	Part(JNIEnv *env, jobject buf, int w_, int h, int dx, int dy, bool right)
		: px((const jint *)env->GetDirectBufferAddress(buf)), w(w_) {
		ow = w_ - std::abs(dx);
		oh = h - std::abs(dy);
		x0 = ((dx > 0) == right) ? std::abs(dx) : 0;
		y0 = ((dy > 0) == right) ? std::abs(dy) : 0;
	}
	jint at(int x, int y) const { return px[(y0 + y) * w + x0 + x]; }
	// column pair 2x, 2x+1 averaged: the part squeezed to half its width
	jint half(int x, int y) const {
		jint a = at(2 * x, y), b = at(2 * x + 1, y);
		return argb((R(a) + R(b)) / 2, (G(a) + G(b)) / 2, (B(a) + B(b)) / 2);
	}
};

enum Mode { PLAIN, MIRROR, HALF, RED, CYAN };

jint part(JNIEnv *env, jobject buf, jintArray out, int w, int h, int dx, int dy, bool right, Mode mode) {
	Part p(env, buf, w, h, dx, dy, right);
	if (p.px == nullptr || p.ow <= 0 || p.oh <= 0) return 0;
	int ow = mode == HALF ? p.ow / 2 : p.ow;
	jint *o = env->GetIntArrayElements(out, nullptr);
	for (int y = 0; y < p.oh; y++) {
		for (int x = 0; x < ow; x++) {
			jint v;
			switch (mode) {
			case MIRROR: v = p.at(p.ow - 1 - x, y); break;
			case HALF: v = p.half(x, y); break;
			case RED: v = argb(R(p.at(x, y)), 0, 0); break;
			case CYAN: v = argb(0, G(p.at(x, y)), B(p.at(x, y))); break;
			default: v = p.at(x, y);
			}
			o[y * ow + x] = v;
		}
	}
	env->ReleaseIntArrayElements(out, o, 0);
	return 1;
}

// One anaglyph of the two overlapping parts; swap exchanges the eyes.
jint anaglyph(JNIEnv *env, jobject lbuf, jobject rbuf, jintArray out, int w, int h, int dx, int dy,
		int swap, jint (*mix)(jint, jint)) {
	Part l(env, lbuf, w, h, dx, dy, false), r(env, rbuf, w, h, dx, dy, true);
	if (l.px == nullptr || r.px == nullptr || l.ow <= 0 || l.oh <= 0) return 0;
	jint *o = env->GetIntArrayElements(out, nullptr);
	for (int y = 0; y < l.oh; y++)
		for (int x = 0; x < l.ow; x++)
			o[y * l.ow + x] = swap ? mix(r.at(x, y), l.at(x, y)) : mix(l.at(x, y), r.at(x, y));
	env->ReleaseIntArrayElements(out, o, 0);
	return 1;
}

} // namespace

extern "C" {

JNIEXPORT jint JNIFUNC(getPictureLeft)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h, jint dx, jint dy) {
	return part(env, buf, out, w, h, dx, dy, false, PLAIN);
}
JNIEXPORT jint JNIFUNC(getPictureRight)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h, jint dx, jint dy) {
	return part(env, buf, out, w, h, dx, dy, true, PLAIN);
}
// Edit mode: the left in red and the right in cyan, so that adjust mode's half-transparent
// overlay shows where the two still differ.
JNIEXPORT jint JNIFUNC(getPictureLeft2)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h, jint dx, jint dy) {
	return part(env, buf, out, w, h, dx, dy, false, RED);
}
JNIEXPORT jint JNIFUNC(getPictureRight2)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h, jint dx, jint dy) {
	return part(env, buf, out, w, h, dx, dy, true, CYAN);
}
JNIEXPORT jint JNIFUNC(getPictureLeftMirror)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h, jint dx, jint dy) {
	return part(env, buf, out, w, h, dx, dy, false, MIRROR);
}
JNIEXPORT jint JNIFUNC(getPictureRightMirror)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h, jint dx, jint dy) {
	return part(env, buf, out, w, h, dx, dy, true, MIRROR);
}
JNIEXPORT jint JNIFUNC(getPictureLeft50)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h, jint dx, jint dy) {
	return part(env, buf, out, w, h, dx, dy, false, HALF);
}
JNIEXPORT jint JNIFUNC(getPictureRight50)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h, jint dx, jint dy) {
	return part(env, buf, out, w, h, dx, dy, true, HALF);
}

// Both squeezed halves side by side in one image (w-|dx|)/2*2 wide, the left first unless swap.
JNIEXPORT jint JNIFUNC(getPictureSbs50)(JNIEnv *env, jobject, jobject lbuf, jobject rbuf, jintArray out, jint w, jint h, jint dx, jint dy, jint swap) {
	Part l(env, lbuf, w, h, dx, dy, false), r(env, rbuf, w, h, dx, dy, true);
	if (l.px == nullptr || r.px == nullptr || l.ow <= 1 || l.oh <= 0) return 0;
	const Part &first = swap ? r : l, &second = swap ? l : r;
	int hw = l.ow / 2, ow = hw * 2;
	jint *o = env->GetIntArrayElements(out, nullptr);
	for (int y = 0; y < l.oh; y++) {
		for (int x = 0; x < hw; x++) {
			o[y * ow + x] = first.half(x, y);
			o[y * ow + hw + x] = second.half(x, y);
		}
	}
	env->ReleaseIntArrayElements(out, o, 0);
	return 1;
}

JNIEXPORT jint JNIFUNC(getPictureMono)(JNIEnv *env, jobject, jobject l, jobject r, jintArray out, jint w, jint h, jint dx, jint dy, jint swap) {
	return anaglyph(env, l, r, out, w, h, dx, dy, swap, mono);
}
JNIEXPORT jint JNIFUNC(getPictureColor)(JNIEnv *env, jobject, jobject l, jobject r, jintArray out, jint w, jint h, jint dx, jint dy, jint swap) {
	return anaglyph(env, l, r, out, w, h, dx, dy, swap, color);
}
JNIEXPORT jint JNIFUNC(getPictureDubois)(JNIEnv *env, jobject, jobject l, jobject r, jintArray out, jint w, jint h, jint dx, jint dy, jint swap) {
	return anaglyph(env, l, r, out, w, h, dx, dy, swap, dubois);
}
JNIEXPORT jint JNIFUNC(getPictureMonoBY)(JNIEnv *env, jobject, jobject l, jobject r, jintArray out, jint w, jint h, jint dx, jint dy, jint swap) {
	return anaglyph(env, l, r, out, w, h, dx, dy, swap, monoBY);
}
JNIEXPORT jint JNIFUNC(getPictureColorBY)(JNIEnv *env, jobject, jobject l, jobject r, jintArray out, jint w, jint h, jint dx, jint dy, jint swap) {
	return anaglyph(env, l, r, out, w, h, dx, dy, swap, colorBY);
}

// A side-by-side image for a column-barrier 3D display: the left half's columns and the right
// half's interleaved, full width.
JNIEXPORT jint JNIFUNC(getPictureSbstoHint)(JNIEnv *env, jobject, jintArray in, jintArray out, jint w, jint h) {
	int hw = w / 2;
	if (hw <= 0 || h <= 0) return 0;
	jint *s = env->GetIntArrayElements(in, nullptr);
	jint *o = env->GetIntArrayElements(out, nullptr);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int k = x / 2 < hw ? x / 2 : hw - 1;
			o[y * w + x] = s[y * w + (x % 2 ? hw : 0) + k];
		}
	}
	env->ReleaseIntArrayElements(in, s, JNI_ABORT);
	env->ReleaseIntArrayElements(out, o, 0);
	return 1;
}

} // extern "C"
