// Pixel helpers shared by the display types and the renderer: ARGB ints as Bitmap.getPixels
// gives them, and the anaglyph mixes of a left and a right pixel.
#ifndef STEREOROID_PIXELS_H
#define STEREOROID_PIXELS_H

#include <jni.h>

namespace pixels {

inline int R(jint p) { return (p >> 16) & 0xff; }
inline int G(jint p) { return (p >> 8) & 0xff; }
inline int B(jint p) { return p & 0xff; }
inline int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
inline jint argb(int r, int g, int b) {
	return (jint)(0xff000000u | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
}
inline int grey(jint p) { return (R(p) * 299 + G(p) * 587 + B(p) * 114) / 1000; }


inline jint mono(jint a, jint b) { return argb(grey(a), grey(b), grey(b)); }
inline jint color(jint a, jint b) { return argb(R(a), G(b), B(b)); }
inline jint monoBY(jint a, jint b) { return argb(grey(a), grey(a), grey(b)); }
inline jint colorBY(jint a, jint b) { return argb(R(a), G(a), B(b)); }
// Dubois' least-squares red/cyan projection
inline jint dubois(jint a, jint b) {
	double r = 0.437 * R(a) + 0.449 * G(a) + 0.164 * B(a) - 0.011 * R(b) - 0.032 * G(b) - 0.007 * B(b);
	double g = -0.062 * R(a) - 0.062 * G(a) - 0.024 * B(a) + 0.377 * R(b) + 0.761 * G(b) + 0.009 * B(b);
	double bl = -0.048 * R(a) - 0.050 * G(a) - 0.017 * B(a) - 0.026 * R(b) - 0.093 * G(b) + 1.234 * B(b);
	return argb((int)(r + 0.5), (int)(g + 0.5), (int)(bl + 0.5));
}

} // namespace pixels

#endif
