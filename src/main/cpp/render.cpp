// Full-size renders of a pair for Save and the MPO batch conversion: the source files are read
// here (OpenCV's codecs), aligned as the viewer shows them and composed by the type code of
// GetStereoType (0 side by side, 1 mirror, 2 above/below, 3 single, 4..8 the anaglyphs).
#include <jni.h>
#include <cmath>
#include <cstdlib>
#include <string>
#include <opencv2/opencv.hpp>
#include "phant.h"
#include "pixels.h"

#define JNIFUNC(name) JNICALL Java_jp_mellevio_stereoroidpro_StereoRoidPro_##name

namespace {

std::string str(JNIEnv *env, jstring s) {
	const char *c = env->GetStringUTFChars(s, nullptr);
	std::string r(c);
	env->ReleaseStringUTFChars(s, c);
	return r;
}

struct Params {
	float dx, dy, rotate, tl, tt, tr, tb;
	int swap, rotb, type;
};

// The phantogram transform of quad q, found on the shown picture (q[16] x q[17]), applied to img.
cv::Mat phant(const cv::Mat &img, const int *q) {
	cv::Mat scale = (cv::Mat_<double>(3, 3) << (double)img.cols / q[16], 0, 0, 0, (double)img.rows / q[17], 0, 0, 0, 1);
	cv::Mat out;
	cv::warpPerspective(img, out, scale * phant::homography(q, q[16], q[17]) * scale.inv(), img.size());
	return out;
}

// Reads and aligns the pair. right "123": the left file holds both images side by side.
// Returns false when they cannot be put together.
bool load(JNIEnv *env, jstring jl, jstring jr, const Params &p, const int *ph, const int *ph2, cv::Mat &l, cv::Mat &r) {
	std::string ls = str(env, jl), rs = str(env, jr);
	cv::Mat a = cv::imread(ls, cv::IMREAD_COLOR);
	if (a.empty()) return false;
	if (rs == "123") {
		int hw = a.cols / 2;
		l = a(cv::Rect(0, 0, hw, a.rows)).clone();
		r = a(cv::Rect(hw, 0, hw, a.rows)).clone();
	} else {
		l = a;
		r = cv::imread(rs, cv::IMREAD_COLOR);
		if (r.empty() || r.size() != l.size()) return false;
	}
	const int turns[] = { -1, cv::ROTATE_90_CLOCKWISE, cv::ROTATE_180, cv::ROTATE_90_COUNTERCLOCKWISE };
	int t = ((p.rotb / 90) % 4 + 4) % 4;
	if (t != 0) {
		cv::rotate(l, l, turns[t]);
		cv::rotate(r, r, turns[t]);
	}
	if (ph != nullptr) { // found on the shown pictures, which opencvaffine keeps at their size
		l = phant(l, ph);
		r = phant(r, ph2);
	}
	if (p.rotate != 0) { // the right image turned about its centre, clockwise as the view's Matrix
		cv::Mat m = cv::getRotationMatrix2D(cv::Point2f(r.cols / 2.0f, r.rows / 2.0f), -p.rotate, 1.0);
		cv::warpAffine(r, r, m, r.size());
	}
	int dx = (int)std::lround(p.dx), dy = (int)std::lround(p.dy);
	int W = l.cols, H = l.rows;
	if (p.tr > 0) { // the trim box, widened by the offset so that it is what remains after it
		int dx1 = dx < 0 ? -dx : 0, dx2 = dx < 0 ? 0 : dx, dy1 = dy < 0 ? -dy : 0, dy2 = dy < 0 ? 0 : dy;
		int sx = std::max(0, (int)std::lround(p.tl * W) - dx1), sy = std::max(0, (int)std::lround(p.tt * H) - dy1);
		int nx = std::min(W - sx, (int)std::lround((p.tr - p.tl) * W) + dx1 + dx2);
		int ny = std::min(H - sy, (int)std::lround((p.tb - p.tt) * H) + dy1 + dy2);
		if (nx <= 0 || ny <= 0) return false;
		l = l(cv::Rect(sx, sy, nx, ny)).clone();
		r = r(cv::Rect(sx, sy, nx, ny)).clone();
		W = nx;
		H = ny;
	}
	int ow = W - std::abs(dx), oh = H - std::abs(dy);
	if (ow <= 0 || oh <= 0) return false;
	// the overlapping parts, as getPictureLeft and getPictureRight give them
	l = l(cv::Rect(dx > 0 ? 0 : -dx, dy > 0 ? 0 : -dy, ow, oh)).clone();
	r = r(cv::Rect(dx > 0 ? dx : 0, dy > 0 ? dy : 0, ow, oh)).clone();
	if (p.swap) std::swap(l, r);
	return true;
}

cv::Size composedSize(const cv::Mat &l, int type) {
	if (type < 2) return cv::Size(l.cols * 2, l.rows);
	if (type == 2) return cv::Size(l.cols, l.rows * 2);
	return l.size();
}

jint (*const MIXES[])(jint, jint) = { pixels::mono, pixels::color, pixels::monoBY, pixels::colorBY, pixels::dubois };

cv::Mat compose(const cv::Mat &l, const cv::Mat &r, int type) {
	cv::Mat out;
	if (type == 0 || type == 1) {
		cv::Mat second = r;
		if (type == 1) cv::flip(r, second, 1);
		cv::hconcat(l, second, out);
	} else if (type == 2) {
		cv::vconcat(l, r, out);
	} else if (type == 3) {
		out = l.clone();
	} else {
		jint (*mix)(jint, jint) = MIXES[std::min(type, 8) - 4];
		out.create(l.size(), CV_8UC3);
		for (int y = 0; y < l.rows; y++) {
			for (int x = 0; x < l.cols; x++) {
				cv::Vec3b a = l.at<cv::Vec3b>(y, x), b = r.at<cv::Vec3b>(y, x);
				jint m = mix(pixels::argb(a[2], a[1], a[0]), pixels::argb(b[2], b[1], b[0]));
				out.at<cv::Vec3b>(y, x) = cv::Vec3b(pixels::B(m), pixels::G(m), pixels::R(m));
			}
		}
	}
	return out;
}

jint write(const cv::Mat &img, const std::string &file, int quality) {
	return cv::imwrite(file, img, { cv::IMWRITE_JPEG_QUALITY, quality }) ? 1 : 0;
}

struct Ints {
	JNIEnv *env;
	jintArray a;
	jint *p;
	Ints(JNIEnv *e, jintArray arr) : env(e), a(arr), p(e->GetIntArrayElements(arr, nullptr)) {}
	~Ints() { env->ReleaseIntArrayElements(a, p, 0); }
};

// The composed pair (with the phantogram's quads q1, q2 when ph is 1), or an empty picture when
// left and right cannot be put together.
cv::Mat composite(JNIEnv *env, jstring l, jstring r, const Params &p, jint ph, jintArray q1, jintArray q2) {
	Ints a(env, q1), b(env, q2);
	cv::Mat lm, rm;
	if (!load(env, l, r, p, ph == 1 ? a.p : nullptr, b.p, lm, rm)) return cv::Mat();
	return compose(lm, rm, p.type);
}

} // namespace

extern "C" {

// The full-size output's width and height into outsize; 0 when left and right cannot be put
// together.
JNIEXPORT jint JNIFUNC(RenderBitmapSize)(JNIEnv *env, jobject, jstring l, jstring r, jintArray outsize,
		jfloat dx, jfloat dy, jint swap, jfloat rotate, jint rotb, jint type, jfloat tl, jfloat tt, jfloat tr, jfloat tb) {
	Params p = { dx, dy, rotate, tl, tt, tr, tb, swap, rotb, type };
	cv::Mat lm, rm;
	if (!load(env, l, r, p, nullptr, nullptr, lm, rm)) return 0;
	cv::Size s = composedSize(lm, type);
	Ints o(env, outsize);
	o.p[0] = s.width;
	o.p[1] = s.height;
	return 1;
}

// The composite as a JPEG of that quality at 1/divisor of full size; 1 on success.
JNIEXPORT jint JNIFUNC(RenderBitmap)(JNIEnv *env, jobject, jstring l, jstring r, jstring out, jfloat dx, jfloat dy,
		jint swap, jfloat rotate, jint rotb, jint type, jint quality, jint divisor, jfloat tl, jfloat tt, jfloat tr,
		jfloat tb, jint ph, jintArray q1, jintArray q2) {
	Params p = { dx, dy, rotate, tl, tt, tr, tb, swap, rotb, type };
	cv::Mat img = composite(env, l, r, p, ph, q1, q2);
	if (img.empty()) return 0;
	if (divisor > 1) cv::resize(img, img, cv::Size(img.cols / divisor, img.rows / divisor), 0, 0, cv::INTER_AREA);
	return write(img, str(env, out), quality);
}

// The same for the batch conversion, fitted within sclong x scshort (long and short side) unless
// keepsize; 1 on success.
JNIEXPORT jint JNIFUNC(RenderBitmap2)(JNIEnv *env, jobject, jstring l, jstring r, jstring out, jfloat dx, jfloat dy,
		jint swap, jfloat rotate, jint rotb, jint type, jint quality, jint sclong, jint scshort, jfloat tl, jfloat tt,
		jfloat tr, jfloat tb, jint ph, jintArray q1, jintArray q2, jboolean keepsize) {
	Params p = { dx, dy, rotate, tl, tt, tr, tb, swap, rotb, type };
	cv::Mat img = composite(env, l, r, p, ph, q1, q2);
	if (img.empty()) return 0;
	if (!keepsize && sclong > 0 && scshort > 0) {
		int lo = std::max(img.cols, img.rows), sh = std::min(img.cols, img.rows);
		double s = std::min((double)sclong / lo, (double)scshort / sh);
		if (s < 1) cv::resize(img, img, cv::Size((int)(img.cols * s), (int)(img.rows * s)), 0, 0, cv::INTER_AREA);
	}
	return write(img, str(env, out), quality);
}

} // extern "C"
