// Stand-in for libADAS_PROC.so, the maker's native lane and vehicle detection engine and licence
// client, which can't be had. It is not the real engine: plain rules find white lane marks and red
// boxes in the RGBA frames (cv::Mat, CV_8UC4) that the Java side passes by address, so that
// ADASInterface and LicenseInterface run. No licence key exists: every licence call refuses.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <cmath>
#include <mutex>
#include <string>
#include <vector>

namespace {

struct Lane { double x1, y1, x2, y2; bool full, warning; };
struct Vehicle { cv::Rect box; double distance; bool inHostLane, warning, FVM, FVC; };

std::mutex mtx;
std::string licenceFolder;
int calibration = 0, calibState = -1;
bool laneOn = true, vehicleOn = true, pedestrianOn = true;
int detectMode = 0, distBias = 0, sensitivity = 1;
std::vector<Lane> lanes;
std::vector<Vehicle> vehicles;
double lastHostDistance = 0;

cv::Mat &mat(jlong addr) { return *reinterpret_cast<cv::Mat *>(addr); }

// One side's lane: the rows below the horizon that hold white marks on that side of the centre.
bool findLane(const cv::Mat &m, int horizon, bool left, Lane &lane) {
	int c = m.cols / 2, rows = 0, low = -1, high = -1;
	for (int y = m.rows - 1; y > horizon; y--) {
		const cv::Vec4b *row = m.ptr<cv::Vec4b>(y);
		int from = left ? 0 : c + 1, to = left ? c : m.cols, minX = -1, maxX = -1;
		for (int x = from; x < to; x++)
			if (row[x][0] >= 200 && row[x][1] >= 200 && row[x][2] >= 200) {
				if (minX < 0) minX = x;
				maxX = x;
			}
		if (minX < 0) continue;
		double mid = (minX + maxX) / 2.0;
		if (low < 0) { low = y; lane.x1 = mid; lane.y1 = y; }
		high = y; lane.x2 = mid; lane.y2 = y;
		rows++;
	}
	if (rows < 2) return false;
	lane.full = rows >= 0.9 * (low - high + 1);
	lane.warning = std::abs(lane.x1 - c) <= m.cols / 8.0;
	return true;
}

// The horizon used before calibration: 60% of the height.
int uncalibratedHorizon(const cv::Mat &m) { return (int) (0.6 * m.rows); }

std::vector<Lane> findLanes(const cv::Mat &m, int horizon) {
	std::vector<Lane> found;
	Lane l;
	for (bool left : {true, false})
		if (findLane(m, horizon, left, l)) found.push_back(l);
	return found;
}

void findVehicles(const cv::Mat &m, double speed) {
	cv::Mat red;
	cv::inRange(m, cv::Scalar(150, 0, 0, 0), cv::Scalar(255, 80, 80, 255), red);
	std::vector<std::vector<cv::Point>> contours;
	cv::findContours(red, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
	bool bothLanes = lanes.size() == 2;
	Vehicle *host = nullptr;
	for (const auto &contour : contours) {
		if (vehicles.size() == 20) break;
		cv::Rect box = cv::boundingRect(contour);
		if (box.width < 4 || box.height < 4) continue;
		Vehicle v{box, 1.8 * m.cols / box.width + distBias, false, false, false, false};
		double cx = box.x + box.width / 2.0;
		v.inHostLane = bothLanes ? (cx > lanes[0].x1 && cx < lanes[1].x1)
		                         : (cx >= m.cols / 3.0 && cx <= 2.0 * m.cols / 3.0);
		v.warning = v.inHostLane && speed > 0 && v.distance / (speed / 3.6) < 1 + 0.5 * sensitivity;
		vehicles.push_back(v);
	}
	for (auto &v : vehicles)
		if (v.inHostLane && (!host || v.distance < host->distance)) host = &v;
	double hostDistance = host ? host->distance : 0;
	if (host && speed == 0 && lastHostDistance > 0) {
		host->FVM = hostDistance > lastHostDistance;
		host->FVC = hostDistance < lastHostDistance;
	}
	lastHostDistance = hostDistance;
}

// A zeroed copy of the Java array's length, filled and then written back in one call.
std::vector<double> zeroed(JNIEnv *env, jdoubleArray arr) {
	return std::vector<double>(env->GetArrayLength(arr), 0);
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_initial(JNIEnv *env, jclass, jobject, jstring license) {
	const char *s = env->GetStringUTFChars(license, nullptr);
	std::lock_guard<std::mutex> lock(mtx);
	licenceFolder = s;
	env->ReleaseStringUTFChars(license, s);
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_release(JNIEnv *, jclass) {
	std::lock_guard<std::mutex> lock(mtx);
	lanes.clear();
	vehicles.clear();
}

JNIEXPORT jint JNICALL Java_com_fenrino_adas_ADASInterface_Calibration(JNIEnv *, jclass, jlong addr, jdouble) {
	std::lock_guard<std::mutex> lock(mtx);
	const cv::Mat &m = mat(addr);
	if (m.empty() || m.channels() != 4) return -1;
	std::vector<Lane> found = findLanes(m, uncalibratedHorizon(m));
	if (found.size() != 2) return -1;
	const Lane &a = found[0], &b = found[1];
	double ax = a.x2 - a.x1, ay = a.y2 - a.y1, bx = b.x2 - b.x1, by = b.y2 - b.y1;
	double d = ax * by - ay * bx;
	if (d == 0) return -1;
	double t = ((b.x1 - a.x1) * by - (b.y1 - a.y1) * bx) / d;
	double x = a.x1 + t * ax, y = a.y1 + t * ay;
	if (y >= std::min(a.y2, b.y2) || y < 0 || x < 0) return -1;
	calibration = (int) std::lround(x) * 1000 + (int) std::lround(y);
	calibState = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_setCalibration(JNIEnv *, jclass, jint value) {
	std::lock_guard<std::mutex> lock(mtx);
	calibration = value;
	calibState = value > 0 ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_fenrino_adas_ADASInterface_getCalibration(JNIEnv *, jclass) {
	std::lock_guard<std::mutex> lock(mtx);
	return calibration;
}

JNIEXPORT jint JNICALL Java_com_fenrino_adas_ADASInterface_getCalibrationState(JNIEnv *, jclass) {
	std::lock_guard<std::mutex> lock(mtx);
	return calibState;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_setDetectModeNative(JNIEnv *, jclass, jint mode) {
	std::lock_guard<std::mutex> lock(mtx);
	detectMode = mode;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_setVehicleNative(JNIEnv *, jclass, jint value) {
	std::lock_guard<std::mutex> lock(mtx);
	vehicleOn = value == 1;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_setLaneNative(JNIEnv *, jclass, jint value) {
	std::lock_guard<std::mutex> lock(mtx);
	laneOn = value == 1;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_setPerdestrainNative(JNIEnv *, jclass, jint value) {
	std::lock_guard<std::mutex> lock(mtx);
	pedestrianOn = value == 1;
}

JNIEXPORT jint JNICALL Java_com_fenrino_adas_ADASInterface_VehicleDetPro(JNIEnv *, jclass, jlong) {
	std::lock_guard<std::mutex> lock(mtx);
	return vehicleOn ? detectMode : -1;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_setDistBias(JNIEnv *, jclass, jint bias) {
	std::lock_guard<std::mutex> lock(mtx);
	distBias = bias;
}

JNIEXPORT jboolean JNICALL Java_com_fenrino_adas_ADASInterface_getVehicleState(JNIEnv *, jclass) {
	std::lock_guard<std::mutex> lock(mtx);
	return vehicleOn;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_setSensitivity(JNIEnv *, jobject, jint value) {
	std::lock_guard<std::mutex> lock(mtx);
	sensitivity = value;
}

JNIEXPORT jint JNICALL Java_com_fenrino_adas_ADASInterface_run(JNIEnv *env, jclass, jlong addr, jdouble speed, jdoubleArray output) {
	std::lock_guard<std::mutex> lock(mtx);
	const cv::Mat &m = mat(addr);
	if (m.empty() || m.channels() != 4) return -1;
	lanes.clear();
	vehicles.clear();
	if (laneOn) lanes = findLanes(m, calibState == 1 ? calibration % 1000 : uncalibratedHorizon(m));
	if (vehicleOn) findVehicles(m, speed);
	std::vector<double> out = zeroed(env, output);
	for (size_t i = 0; i < lanes.size() && 5 * i + 5 <= out.size(); i++) {
		const Lane &l = lanes[i];
		double rec[] = {l.x1, l.y1, l.x2, l.y2, (double) l.warning};
		std::copy(rec, rec + 5, out.begin() + 5 * i);
	}
	for (size_t i = 0; i < vehicles.size() && 15 + 5 * i <= out.size(); i++) {
		const Vehicle &v = vehicles[i];
		double rec[] = {(double) v.box.x, (double) v.box.y, (double) v.box.width, v.distance, (double) v.warning};
		std::copy(rec, rec + 5, out.begin() + 10 + 5 * i);
	}
	env->SetDoubleArrayRegion(output, 0, out.size(), out.data());
	return 0;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_getLanesResult(JNIEnv *env, jobject, jdoubleArray arr) {
	std::lock_guard<std::mutex> lock(mtx);
	std::vector<double> out = zeroed(env, arr);
	for (size_t i = 0; i < lanes.size() && 6 * i + 6 <= out.size(); i++) {
		const Lane &l = lanes[i];
		double rec[] = {l.x1, l.y1, l.x2, l.y2, (double) l.full, (double) l.warning};
		std::copy(rec, rec + 6, out.begin() + 6 * i);
	}
	env->SetDoubleArrayRegion(arr, 0, out.size(), out.data());
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_getVehiclesResult(JNIEnv *env, jobject, jdoubleArray arr) {
	std::lock_guard<std::mutex> lock(mtx);
	std::vector<double> out = zeroed(env, arr);
	for (size_t i = 0; i < vehicles.size() && 9 * i + 9 <= out.size(); i++) {
		const Vehicle &v = vehicles[i];
		double rec[] = {(double) v.box.x, (double) v.box.y, (double) v.box.width, (double) v.box.height, v.distance,
		                (double) v.inHostLane, (double) v.warning, (double) v.FVM, (double) v.FVC};
		std::copy(rec, rec + 9, out.begin() + 9 * i);
	}
	env->SetDoubleArrayRegion(arr, 0, out.size(), out.data());
}

JNIEXPORT jboolean JNICALL Java_com_fenrino_adas_ADASInterface_byte2Mat(JNIEnv *env, jclass, jlong addr, jbyteArray rgba) {
	cv::Mat &m = mat(addr);
	jsize n = env->GetArrayLength(rgba);
	if ((size_t) n != m.total() * 4 || m.type() != CV_8UC4) return false;
	env->GetByteArrayRegion(rgba, 0, n, reinterpret_cast<jbyte *>(m.data));
	return true;
}

JNIEXPORT jboolean JNICALL Java_com_fenrino_adas_ADASInterface_yuvByte2Mat(JNIEnv *env, jclass, jlong addr, jbyteArray buf, jint format) {
	cv::Mat &m = mat(addr);
	int rows = format == 101 ? 432 : m.rows, cols = format == 101 ? 768 : m.cols;
	jsize n = env->GetArrayLength(buf);
	if ((format != 0 && format != 1 && format != 101) || n != rows * cols * 3 / 2) return false;
	if (format == 101 && (m.cols + 106 > 853 || m.rows > 480)) return false;
	cv::Mat yuv(rows * 3 / 2, cols, CV_8UC1);
	env->GetByteArrayRegion(buf, 0, n, reinterpret_cast<jbyte *>(yuv.data));
	if (format != 101) {
		cv::cvtColor(yuv, m, format == 0 ? cv::COLOR_YUV2RGBA_YV12 : cv::COLOR_YUV2RGBA_NV21);
		return true;
	}
	cv::Mat rgba, scaled;
	cv::cvtColor(yuv, rgba, cv::COLOR_YUV2RGBA_NV21);
	cv::resize(rgba, scaled, cv::Size(853, 480));
	scaled(cv::Rect(106, 0, m.cols, m.rows)).copyTo(m);
	return true;
}

JNIEXPORT void JNICALL Java_com_fenrino_adas_ADASInterface_prepareData(JNIEnv *, jobject, jlong src, jlong dst) {
	mat(src).copyTo(mat(dst));
}

JNIEXPORT jboolean JNICALL Java_com_fenrino_adas_ADASInterface_getLicenceState(JNIEnv *, jclass) {
	return false;
}

// The licence server's stand-in: it connects nowhere, writes no file and always refuses, with
// 1 (not authorised) for getLicense and 5 (no record to restore) for restoreLicense.
JNIEXPORT jint JNICALL Java_com_fenrino_adas_LicenseInterface_getLicenseFromServer(JNIEnv *, jclass, jobject, jstring, jint online) {
	return online == 1 ? 5 : 1;
}

JNIEXPORT jboolean JNICALL Java_com_fenrino_adas_LicenseInterface_checkLicense(JNIEnv *, jclass, jobject, jstring) {
	return false;
}

}  // extern "C"
