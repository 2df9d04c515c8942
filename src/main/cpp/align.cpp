// Auto alignment and the phantogram, with OpenCV, on the shown pictures (IntBuffers of w*h ARGB
// pixels, direct, native order).
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <vector>
#include <opencv2/opencv.hpp>
#include "phant.h"

#define JNIFUNC(name) JNICALL Java_jp_mellevio_stereoroidpro_StereoRoidPro_##name

namespace {

cv::Mat bgra(JNIEnv *env, jobject buf, int w, int h) {
	// ARGB ints in native (little-endian) order are the bytes B, G, R, A
	return cv::Mat(h, w, CV_8UC4, env->GetDirectBufferAddress(buf));
}

cv::Mat grey(JNIEnv *env, jobject buf, int w, int h) {
	cv::Mat g;
	cv::cvtColor(bgra(env, buf, w, h), g, cv::COLOR_BGRA2GRAY);
	return g;
}

} // namespace

extern "C" {

// Matches features between the pictures (npl of them, on pictures shrunk nc times) and gives the
// right picture's alignment: out[0] dx and -out[1] dy as getPictureLeft/Right take them, out[2]
// its rotation in tenths of a degree (clockwise, as repaintimage turns it), out[3] the near-to-far
// spread of horizontal parallax. With them, matched points lie at one height and the nearest at
// zero parallax.
JNIEXPORT void JNIFUNC(opencvtestfunc)(JNIEnv *env, jobject, jobject lbuf, jobject rbuf, jintArray out, jint w, jint h,
		jint nc, jint npl) {
	jint res[4] = { 0, 0, 0, 0 };
	double scale = std::max(1, (int)nc);
	cv::Mat l = grey(env, lbuf, w, h), r = grey(env, rbuf, w, h);
	if (scale > 1) {
		cv::resize(l, l, cv::Size(), 1 / scale, 1 / scale, cv::INTER_AREA);
		cv::resize(r, r, cv::Size(), 1 / scale, 1 / scale, cv::INTER_AREA);
	}
	cv::Ptr<cv::ORB> orb = cv::ORB::create(std::max(50, (int)npl), 1.2f, 1);
	std::vector<cv::KeyPoint> kl, kr;
	cv::Mat dl, dr;
	orb->detectAndCompute(l, cv::noArray(), kl, dl);
	orb->detectAndCompute(r, cv::noArray(), kr, dr);
	std::vector<cv::DMatch> matches;
	if (!dl.empty() && !dr.empty()) cv::BFMatcher(cv::NORM_HAMMING, true).match(dl, dr, matches);
	// matched corners to a tenth of a pixel
	std::vector<cv::Point2f> fl, fr;
	for (const cv::DMatch &m : matches) {
		fl.push_back(kl[m.queryIdx].pt);
		fr.push_back(kr[m.trainIdx].pt);
	}
	cv::TermCriteria until(cv::TermCriteria::EPS + cv::TermCriteria::COUNT, 20, 0.01);
	if (!fl.empty()) {
		cv::cornerSubPix(l, fl, cv::Size(3, 3), cv::Size(-1, -1), until);
		cv::cornerSubPix(r, fr, cv::Size(3, 3), cv::Size(-1, -1), until);
	}
	std::vector<cv::Point2d> pl, pr;
	for (size_t i = 0; i < fl.size(); i++) {
		pl.push_back(cv::Point2d(fl[i]) * scale);
		pr.push_back(cv::Point2d(fr[i]) * scale);
	}
	double cx = w / 2.0, cy = h / 2.0, s = 0, c = 1, ty = 0;
	std::vector<int> in(pl.size());
	for (size_t i = 0; i < in.size(); i++) in[i] = (int)i;
	// The right picture turned by a about its centre, then moved by ty, puts every match at its
	// left height: yl - cy = (xr - cx) sin a + (yr - cy) cos a + ty. Least squares on the matches,
	// dropping those far off the fit, whatever their horizontal parallax.
	for (int round = 0; round < 5 && in.size() >= 3; round++) {
		cv::Mat A((int)in.size(), 3, CV_64F), b((int)in.size(), 1, CV_64F), x;
		for (size_t k = 0; k < in.size(); k++) {
			const cv::Point2d &q = pr[in[k]];
			A.at<double>((int)k, 0) = q.x - cx;
			A.at<double>((int)k, 1) = q.y - cy;
			A.at<double>((int)k, 2) = 1;
			b.at<double>((int)k) = pl[in[k]].y - cy;
		}
		cv::solve(A, b, x, cv::DECOMP_SVD);
		double n = std::hypot(x.at<double>(0), x.at<double>(1));
		s = x.at<double>(0) / n;
		c = x.at<double>(1) / n;
		ty = x.at<double>(2);
		std::vector<double> err;
		for (int i : in) err.push_back(std::abs((pr[i].x - cx) * s + (pr[i].y - cy) * c + ty - (pl[i].y - cy)));
		std::vector<double> sorted = err;
		std::nth_element(sorted.begin(), sorted.begin() + sorted.size() / 2, sorted.end());
		double limit = std::max(1.0, 3 * sorted[sorted.size() / 2]);
		std::vector<int> keep;
		for (size_t k = 0; k < in.size(); k++)
			if (err[k] <= limit) keep.push_back(in[k]);
		if (keep.size() == in.size()) break;
		in = keep;
	}
	if (in.size() >= 3) {
		std::vector<double> d; // parallax, right minus left, of the turned right picture
		for (int i : in) d.push_back(cx + (pr[i].x - cx) * c - (pr[i].y - cy) * s - pl[i].x);
		std::sort(d.begin(), d.end());
		double nearest = d[d.size() / 20], farthest = d[d.size() - 1 - d.size() / 20];
		res[0] = (jint)std::lround(nearest);
		res[1] = (jint)std::lround(ty);
		res[2] = (jint)std::lround(std::atan2(s, c) * 1800 / CV_PI);
		res[3] = (jint)std::lround(farthest - nearest);
	}
	env->SetIntArrayRegion(out, 0, 4, res);
}

// Finds the base sheet: the largest bright quadrilateral. out[0] > 0 when found. The corners go
// into out[0..7] in the order bottom left, bottom right, top right, top left, in per mille of the
// picture's width (x) and height (y): dophant then builds the sheet's true rectangle on the
// bottom edge, its height in y units being the x span times nPopupy/nPopupx times w/h.
JNIEXPORT void JNIFUNC(opencvdetectrc)(JNIEnv *env, jobject, jobject buf, jintArray out, jint w, jint h) {
	jint res[8] = { 0 };
	cv::Mat g = grey(env, buf, w, h), bw;
	cv::GaussianBlur(g, g, cv::Size(5, 5), 0);
	cv::threshold(g, bw, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
	std::vector<std::vector<cv::Point>> contours;
	cv::findContours(bw, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
	std::vector<cv::Point> best;
	double bestArea = 0.05 * w * h;
	for (const std::vector<cv::Point> &c : contours) {
		std::vector<cv::Point> quad;
		cv::approxPolyDP(c, quad, 0.02 * cv::arcLength(c, true), true);
		double area = cv::contourArea(quad);
		if (quad.size() == 4 && cv::isContourConvex(quad) && area > bestArea) {
			best = quad;
			bestArea = area;
		}
	}
	if (best.size() == 4) {
		std::sort(best.begin(), best.end(), [](const cv::Point &a, const cv::Point &b) { return a.y > b.y; });
		if (best[0].x > best[1].x) std::swap(best[0], best[1]); // bottom: left, right
		if (best[2].x < best[3].x) std::swap(best[2], best[3]); // top: right, left
		for (int i = 0; i < 4; i++) {
			res[2 * i] = (jint)std::lround(best[i].x * 1000.0 / w);
			res[2 * i + 1] = (jint)std::lround(best[i].y * 1000.0 / h);
		}
		res[0] = std::max(res[0], 1);
	}
	env->SetIntArrayRegion(out, 0, 8, res);
}

// Warps the picture so that the corners quad[0..7] land on quad[8..15] (per mille, as
// opencvdetectrc gives them), into pixels; the result is w x h, its size in quad[16], quad[17].
JNIEXPORT void JNIFUNC(opencvaffine)(JNIEnv *env, jobject, jobject buf, jintArray pixels, jintArray quad, jint w, jint h) {
	jint q[20];
	env->GetIntArrayRegion(quad, 0, 16, q);
	cv::Mat src = bgra(env, buf, w, h), dst;
	cv::warpPerspective(src, dst, phant::homography(q, w, h), cv::Size(w, h), cv::INTER_LINEAR,
			cv::BORDER_CONSTANT, cv::Scalar(0, 0, 0, 255));
	env->SetIntArrayRegion(pixels, 0, w * h, (const jint *)dst.data);
	q[16] = w;
	q[17] = h;
	env->SetIntArrayRegion(quad, 16, 2, q + 16);
}

} // extern "C"
