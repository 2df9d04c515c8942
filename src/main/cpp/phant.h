// The phantogram's transform, shared by the shown pictures (opencvaffine) and the full-size
// render: quad[0..7] are the sheet's corners found on a w x h picture, quad[8..15] where they go,
// both in per mille of the width (x) and height (y).
#ifndef STEREOROID_PHANT_H
#define STEREOROID_PHANT_H

#include <algorithm>
#include <opencv2/opencv.hpp>

namespace phant {

// In pixels; the target moved down as far as its top would stand above the picture, so that the
// whole sheet stays in view (the same for both pictures, as their targets are the same).
inline cv::Mat homography(const int *quad, int w, int h) {
	cv::Point2f src[4], dst[4];
	float top = 0;
	for (int i = 0; i < 4; i++) {
		src[i] = cv::Point2f(quad[2 * i] * w / 1000.0f, quad[2 * i + 1] * h / 1000.0f);
		dst[i] = cv::Point2f(quad[8 + 2 * i] * w / 1000.0f, quad[9 + 2 * i] * h / 1000.0f);
		top = std::min(top, dst[i].y);
	}
	for (cv::Point2f &p : dst) p.y -= top;
	return cv::getPerspectiveTransform(src, dst);
}

} // namespace phant

#endif
