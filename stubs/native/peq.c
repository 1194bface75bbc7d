/*
 * Stand-in for the native DSP libraries that cannot be had: libpeqnative
 * (com.lorvevel.peqlib.PeqJniWrapper), liblpfnative (com.lorvevel.lpflib.LpfJniWrapper) and
 * libab153x-peq (com.lorvevel.lib153xPeq.Ab153xPeq). The build compiles this one file into each
 * of the three libraries.
 *
 * It keeps the points it is given per slot and turns each into a peaking biquad (RBJ cookbook):
 * b0 b1 b2 a1 a2, normalised by a0. Frequencies and widths come in kHz (peq, lpf, sample rate in
 * kHz too) or Hz (153x, sample rate in Hz); gains in dB.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define SLOTS 8
#define POINTS 8
#define PEQ_SECTIONS 7 /* getFwParam: 7 sections x 5, then scale and output gain = 37 */
#define LPF_SECTIONS 3 /* getFwParam: 3 sections x 5 = 15 */

typedef struct {
    double fs;
    double scale;
    int count;
    double freq[POINTS], gain[POINTS], width[POINTS];
    double coef[POINTS][5];
    int ready;
} Slot;

static Slot slots[SLOTS];

static Slot *slot_at(int id) {
    return (id >= 0 && id < SLOTS) ? &slots[id] : NULL;
}

static void set_param(int id, double fs, double scale, int count) {
    Slot *s = slot_at(id);
    if (!s) return;
    memset(s, 0, sizeof(*s));
    s->fs = fs;
    s->scale = scale;
    s->count = count < 0 ? 0 : (count > POINTS ? POINTS : count);
}

static void set_point(int id, int index, double f, double g, double w) {
    Slot *s = slot_at(id);
    if (!s || index < 0 || index >= POINTS) return;
    s->freq[index] = f;
    s->gain[index] = g;
    s->width[index] = w;
    if (index >= s->count) s->count = index + 1;
    s->ready = 0;
}

/* Builds one biquad per point; -1 when a point lies outside (0, fs/2) or has no width. */
static int design(Slot *s) {
    int failed = 0;
    for (int i = 0; i < s->count; i++) {
        double f = s->freq[i], w = s->width[i];
        double *c = s->coef[i];
        if (!(f > 0 && f < s->fs / 2 && w > 0)) {
            c[0] = 1; c[1] = c[2] = c[3] = c[4] = 0;
            failed = 1;
            continue;
        }
        double A = pow(10.0, s->gain[i] / 40.0);
        double w0 = 2 * M_PI * f / s->fs;
        double alpha = sin(w0) / (2 * (f / w));
        double a0 = 1 + alpha / A;
        c[0] = (1 + alpha * A) / a0;
        c[1] = -2 * cos(w0) / a0;
        c[2] = (1 - alpha * A) / a0;
        c[3] = -2 * cos(w0) / a0;
        c[4] = (1 - alpha / A) / a0;
    }
    s->ready = 1;
    return failed ? -1 : 0;
}

/* Largest magnitude of the cascade over a log grid from fs/2000 to fs/2. */
static double peak_gain(Slot *s) {
    double peak = 0;
    for (int k = 0; k <= 200; k++) {
        double f = s->fs / 2000.0 * pow(1000.0, k / 200.0);
        double w = 2 * M_PI * f / s->fs;
        double mag = 1;
        for (int i = 0; i < s->count; i++) {
            double *c = s->coef[i];
            double nr = c[0] + c[1] * cos(w) + c[2] * cos(2 * w);
            double ni = -c[1] * sin(w) - c[2] * sin(2 * w);
            double dr = 1 + c[3] * cos(w) + c[4] * cos(2 * w);
            double di = -c[3] * sin(w) - c[4] * sin(2 * w);
            mag *= sqrt((nr * nr + ni * ni) / (dr * dr + di * di));
        }
        if (mag > peak) peak = mag;
    }
    return peak;
}

/* Scale that keeps the cascade at or below 0 dB, or 0 when it already is. */
static double check_scale(int id) {
    Slot *s = slot_at(id);
    if (!s) return 0;
    if (!s->ready) design(s);
    double peak = peak_gain(s) * (s->scale > 0 ? s->scale : 1);
    return peak > 1.0 ? 1.0 / peak : 0.0;
}

/* sections x 5 coefficients, unused sections pass-through; the scale goes into the first b's. */
static jdoubleArray fw_param(JNIEnv *env, int id, int sections, int tail) {
    Slot *s = slot_at(id);
    if (!s || !s->ready) return NULL;
    int n = sections * 5 + tail;
    double out[64] = {0};
    double scale = s->scale > 0 ? s->scale : 1;
    for (int i = 0; i < sections; i++) {
        double *c = out + i * 5;
        if (i < s->count) memcpy(c, s->coef[i], sizeof(double) * 5);
        else c[0] = 1;
    }
    if (tail == 0) {
        out[0] *= scale; out[1] *= scale; out[2] *= scale;
    } else {
        out[sections * 5] = scale;
        out[sections * 5 + 1] = scale;
    }
    jdoubleArray arr = (*env)->NewDoubleArray(env, n);
    if (arr) (*env)->SetDoubleArrayRegion(env, arr, 0, n, out);
    return arr;
}

/* ---- com.lorvevel.peqlib.PeqJniWrapper: setParam(id, fs kHz, 0, 1, 0, 0, scale) ---- */
JNIEXPORT void JNICALL Java_com_lorvevel_peqlib_PeqJniWrapper_setParam(JNIEnv *env, jclass cls,
        jint id, jdouble fs, jint a, jint b, jint c, jint d, jdouble scale) {
    set_param(id, fs, scale, 0);
}
JNIEXPORT void JNICALL Java_com_lorvevel_peqlib_PeqJniWrapper_setPeqPoint(JNIEnv *env, jclass cls,
        jint id, jint index, jdouble f, jdouble g, jdouble w) {
    set_point(id, index, f, g, w);
}
JNIEXPORT jint JNICALL Java_com_lorvevel_peqlib_PeqJniWrapper_exec(JNIEnv *env, jclass cls, jint id) {
    Slot *s = slot_at(id);
    return s ? design(s) : -1;
}
JNIEXPORT jdoubleArray JNICALL Java_com_lorvevel_peqlib_PeqJniWrapper_getFwParam(JNIEnv *env, jclass cls, jint id) {
    return fw_param(env, id, PEQ_SECTIONS, 2);
}
JNIEXPORT void JNICALL Java_com_lorvevel_peqlib_PeqJniWrapper_destroy(JNIEnv *env, jclass cls, jint id) {
    set_param(id, 0, 0, 0);
}
JNIEXPORT jdouble JNICALL Java_com_lorvevel_peqlib_PeqJniWrapper_getFgainCheckGscalValue(JNIEnv *env, jclass cls, jint id) {
    return check_scale(id);
}

/* ---- com.lorvevel.lpflib.LpfJniWrapper: setParam(id, fs kHz, 0, 1, 0, 0, scale, count) ---- */
JNIEXPORT void JNICALL Java_com_lorvevel_lpflib_LpfJniWrapper_setParam(JNIEnv *env, jclass cls,
        jint id, jdouble fs, jint a, jint b, jint c, jint d, jdouble scale, jint count) {
    set_param(id, fs, scale, count);
}
JNIEXPORT void JNICALL Java_com_lorvevel_lpflib_LpfJniWrapper_setPeqPoint(JNIEnv *env, jclass cls,
        jint id, jint index, jdouble f, jdouble g, jdouble w) {
    set_point(id, index, f, g, w);
}
JNIEXPORT jint JNICALL Java_com_lorvevel_lpflib_LpfJniWrapper_exec(JNIEnv *env, jclass cls, jint id) {
    Slot *s = slot_at(id);
    return s ? design(s) : -1;
}
JNIEXPORT jdoubleArray JNICALL Java_com_lorvevel_lpflib_LpfJniWrapper_getFwParam(JNIEnv *env, jclass cls, jint id) {
    return fw_param(env, id, LPF_SECTIONS, 0);
}
JNIEXPORT void JNICALL Java_com_lorvevel_lpflib_LpfJniWrapper_destroy(JNIEnv *env, jclass cls, jint id) {
    set_param(id, 0, 0, 0);
}
JNIEXPORT jdouble JNICALL Java_com_lorvevel_lpflib_LpfJniWrapper_getFgainCheckGscalValue(JNIEnv *env, jclass cls, jint id) {
    return check_scale(id);
}

/* ---- com.lorvevel.lib153xPeq.Ab153xPeq: setParam(slot, fs Hz, count, 1, 0, 0) ---- */
JNIEXPORT void JNICALL Java_com_lorvevel_lib153xPeq_Ab153xPeq_setParam(JNIEnv *env, jclass cls,
        jint id, jdouble fs, jint count, jint a, jint b, jint c) {
    set_param(id, fs, 1.0, count);
}
JNIEXPORT void JNICALL Java_com_lorvevel_lib153xPeq_Ab153xPeq_setPeqPoint(JNIEnv *env, jclass cls,
        jint id, jint index, jdouble f, jdouble g, jdouble w) {
    set_point(id, index, f, g, w);
}
JNIEXPORT jint JNICALL Java_com_lorvevel_lib153xPeq_Ab153xPeq_generateCofe(JNIEnv *env, jclass cls, jint id) {
    Slot *s = slot_at(id);
    return s ? design(s) : -1;
}
/* Rescales the b coefficients by rescale dB. */
JNIEXPORT jint JNICALL Java_com_lorvevel_lib153xPeq_Ab153xPeq_changeRescaleCofe(JNIEnv *env, jclass cls,
        jint id, jdouble rescale) {
    Slot *s = slot_at(id);
    if (!s || !s->ready) return -1;
    s->scale = pow(10.0, rescale / 20.0);
    return 0;
}
JNIEXPORT jint JNICALL Java_com_lorvevel_lib153xPeq_Ab153xPeq_getCofeCount(JNIEnv *env, jclass cls, jint id) {
    Slot *s = slot_at(id);
    return (s && s->ready) ? s->count * 5 : 0;
}
/* Q2.13 fixed point (8192 = 1.0), five per point; the rescale applies to b0 b1 b2. */
JNIEXPORT jshortArray JNICALL Java_com_lorvevel_lib153xPeq_Ab153xPeq_getCofeParam(JNIEnv *env, jclass cls, jint id) {
    Slot *s = slot_at(id);
    if (!s || !s->ready) return NULL;
    int n = s->count * 5;
    jshort out[POINTS * 5];
    for (int i = 0; i < n; i++) {
        double v = s->coef[i / 5][i % 5] * (i % 5 < 3 ? s->scale : 1) * 8192.0;
        v = v > 32767 ? 32767 : (v < -32768 ? -32768 : v);
        out[i] = (jshort) lround(v);
    }
    jshortArray arr = (*env)->NewShortArray(env, n);
    if (arr) (*env)->SetShortArrayRegion(env, arr, 0, n, out);
    return arr;
}
