// Native side of EyeBuddyCascadesHolder and EyeBuddyFrameProcessor: loads the OpenCV cascades and
// turns each NV21 camera frame counter-clockwise by the rotation angle into an upright grey picture,
// looks for faces and eyes in it and writes it into the caller's bitmap.
#include <jni.h>

#include <algorithm>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

static cv::CascadeClassifier faceCascade;
static cv::CascadeClassifier eyesCascade;

// A null path leaves that cascade unloaded.
static bool loadCascade(JNIEnv *env, cv::CascadeClassifier &cascade, jstring fileName) {
	if (fileName == NULL) {
		return false;
	}
	const char *path = env->GetStringUTFChars(fileName, NULL);
	bool result = cascade.load(path);
	env->ReleaseStringUTFChars(fileName, path);
	return result;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_bratelix_android_eyebuddy_support_EyeBuddyCascadesHolder_loadCascades(JNIEnv *env, jclass,
		jstring faceCascadeFileName, jstring eyesCascadeFileName) {
	bool faceLoaded = loadCascade(env, faceCascade, faceCascadeFileName);
	bool eyesLoaded = loadCascade(env, eyesCascade, eyesCascadeFileName);
	return (faceLoaded && eyesLoaded) ? JNI_TRUE : JNI_FALSE;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_bratelix_android_eyebuddy_support_EyeBuddyCascadesHolder_isCascadesLoaded(JNIEnv *, jclass) {
	return (!faceCascade.empty() && !eyesCascade.empty()) ? JNI_TRUE : JNI_FALSE;
}

// Writes up to length / 4 rectangles as x, y, w, h and fills the unused slots with -1.
static void writeRects(JNIEnv *env, jintArray target, jint length, const std::vector<cv::Rect> &rects) {
	if (target == NULL || length <= 0) {
		return;
	}
	std::vector<jint> values(length, -1);
	size_t count = std::min(rects.size(), (size_t)(length / 4));
	for (size_t i = 0; i < count; i++) {
		values[i * 4] = rects[i].x;
		values[i * 4 + 1] = rects[i].y;
		values[i * 4 + 2] = rects[i].width;
		values[i * 4 + 3] = rects[i].height;
	}
	env->SetIntArrayRegion(target, 0, length, values.data());
}

// Fills the bitmap with opaque grey pixels through its own setPixels.
static void writeBitmap(JNIEnv *env, jobject bitmap, const cv::Mat &grey) {
	if (bitmap == NULL) {
		return;
	}
	int count = grey.cols * grey.rows;
	std::vector<jint> pixels(count);
	for (int y = 0; y < grey.rows; y++) {
		const unsigned char *row = grey.ptr<unsigned char>(y);
		for (int x = 0; x < grey.cols; x++) {
			unsigned int g = row[x];
			pixels[y * grey.cols + x] = (jint)(0xFF000000u | (g << 16) | (g << 8) | g);
		}
	}
	jintArray pixelArray = env->NewIntArray(count);
	env->SetIntArrayRegion(pixelArray, 0, count, pixels.data());
	jclass bitmapClass = env->GetObjectClass(bitmap);
	jmethodID setPixels = env->GetMethodID(bitmapClass, "setPixels", "([IIIIIII)V");
	env->CallVoidMethod(bitmap, setPixels, pixelArray, 0, grey.cols, 0, 0, grey.cols, grey.rows);
	env->DeleteLocalRef(pixelArray);
	env->DeleteLocalRef(bitmapClass);
}

extern "C" JNIEXPORT jint JNICALL
Java_com_bratelix_android_eyebuddy_support_EyeBuddyFrameProcessor_processFrameLowLevel(JNIEnv *env, jclass,
		jbyteArray data, jint width, jint height, jfloat rotationAngle,
		jboolean faceDetectEnabled, jfloat faceDetectSize,
		jboolean eyesDetectEnabled, jfloat eyesDetectSize,
		jobject outputBitmap, jboolean normalizeHist,
		jintArray faces, jint facesLength, jintArray eyes, jint eyesLength,
		jboolean preview, jobject context) {
	// The first width * height bytes of an NV21 frame are its grey plane.
	cv::Mat frame(height, width, CV_8UC1);
	env->GetByteArrayRegion(data, 0, width * height, (jbyte *)frame.data);

	// The rotation angle is a counter-clockwise turn.
	cv::Mat grey;
	switch ((int)rotationAngle) {
		case 90: cv::rotate(frame, grey, cv::ROTATE_90_COUNTERCLOCKWISE); break;
		case 180: cv::rotate(frame, grey, cv::ROTATE_180); break;
		case 270: cv::rotate(frame, grey, cv::ROTATE_90_CLOCKWISE); break;
		default: grey = frame; break;
	}
	if (normalizeHist) {
		cv::equalizeHist(grey, grey);
	}
	writeBitmap(env, outputBitmap, grey);

	int shorterSide = std::min(grey.cols, grey.rows);
	std::vector<cv::Rect> faceRects;
	std::vector<cv::Rect> eyeRects;
	if (faceDetectEnabled && !faceCascade.empty()) {
		int minFace = (int)(faceDetectSize * shorterSide);
		faceCascade.detectMultiScale(grey, faceRects, 1.1, 3, 0, cv::Size(minFace, minFace));
	}
	if (eyesDetectEnabled && !eyesCascade.empty()) {
		int minEyes = (int)(eyesDetectSize * shorterSide);
		// Eyes are looked for inside each face when faces are looked for, else in the whole picture.
		std::vector<cv::Rect> areas;
		if (faceDetectEnabled) {
			areas = faceRects;
		} else {
			areas.push_back(cv::Rect(0, 0, grey.cols, grey.rows));
		}
		for (const cv::Rect &area : areas) {
			std::vector<cv::Rect> found;
			eyesCascade.detectMultiScale(grey(area), found, 1.1, 3, 0, cv::Size(minEyes, minEyes));
			for (cv::Rect &eye : found) {
				eyeRects.push_back(eye + area.tl());
			}
		}
	}
	writeRects(env, faces, facesLength, faceRects);
	writeRects(env, eyes, eyesLength, eyeRects);
	return faceDetectEnabled ? (jint)faceRects.size() : (jint)eyeRects.size();
}
