/*
 * native-lib: the audio-jack meter's signal code that com.lorvevan.libsmartcom.NativeAudio loads.
 *
 * bwHighpassFilter  Butterworth-style high-pass of `order` samples, as LibCommon.bwHpf does: halforder
 *                   second-order sections, every section fed with the source sample, the last
 *                   section's output kept; w, w1, w2 carry the state between calls.
 * bwLowpassFilter   the low-pass twin, as LibCommon.bwLpf does (without its bFlush reset).
 * signalMutiplyNative  as LibCommon.signalMutiply: scales the signal so that its largest magnitude maps
 *                   to MaxValue of full scale; writes the peak-to-peak / 14 into result.avgSignalDelta
 *                   (int) and the scale constant into result.multipleConst (double).
 * adjustFilterNative  the EFM receive filter that EfmModem.recvParsingLoop runs on every read, called as
 *                   (src, dst, sampleRate, markFreq, slowSampleCount, signalThreshold, fastSampleCount,
 *                   count, filterStep, bufferSize, noiseRatio). It filters min(count, bufferSize)
 *                   samples of src into dst in up to filterStep stages, with state kept between
 *                   reads (one receive stream): 1 = high-pass at markFreq / 2 (removes DC and hum),
 *                   2 = low-pass at markFreq * 4 (removes the power tone and hiss above the EFM
 *                   tones), 3 = two-sample average (removes the sample-to-sample jitter that would
 *                   split the rising and falling runs EfmModem counts). Both filters are the twins'
 *                   sections, with halforder slowSampleCount / 2 (high-pass) and fastSampleCount / 2
 *                   (low-pass).
 *                   filterStep 0 copies the samples. It returns the detection threshold for the
 *                   filtered samples: signalThreshold * noiseRatio (a start needs a peak above it,
 *                   runs whose span is under half of it are quiet).
 * waveformPassFail  classifies the meter's AD log (ADLOG_DATA_CNT = 51 current samples of one
 *                   measurement: an incubation part, a rise to a peak, then a decay) into one of
 *                   LibCommon's WAVEFORM_* results, checked in this order: LENGTH_ERROR (not 51
 *                   values), FAIL (a negative value), NEAR_ZERO_CURRENT_ERROR (peak under 20),
 *                   FLAT_SHAPE_ERROR (peak minus lowest under a tenth of the peak),
 *                   INCUBATION_ERROR (a value of the first 5 above half of the peak),
 *                   PEAK_VALUE_ERROR (peak above 30000), PEAK_VALUE_POSITION_ERROR (peak not at
 *                   index 5..25), NEGATIVE_SLOPE_..._ERROR (a drop of more than 2% of the peak
 *                   between index 5 and the peak), DIMINISHING_ERROR (after the peak a rise of more
 *                   than 2% of the peak, or the last value above 90% of the peak), else PASS.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

enum { PASS, FAIL, LENGTH_ERROR, INCUBATION_ERROR, PEAK_VALUE_ERROR, PEAK_VALUE_POSITION_ERROR,
       NEGATIVE_SLOPE_ERROR, DIMINISHING_ERROR, NEAR_ZERO_CURRENT_ERROR, FLAT_SHAPE_ERROR };

/* Java's (short) of a double: NaN gives 0, saturate to the int range, then keep the low 16 bits. */
static jshort to_short(double v)
{
    int i;
    if (v != v) return 0;
    if (v >= 2147483647.0) i = 2147483647;
    else if (v <= -2147483648.0) i = (-2147483647 - 1);
    else i = (int) v;
    return (jshort) (unsigned short) (i & 0xFFFF);
}

static void bw_filter(int lowpass, const jshort *src, jshort *dst, int size, int samplerate, int fc,
                      int halforder, double *w, double *w1, double *w2)
{
    double a = tan(M_PI * fc / samplerate);
    double a2 = a * a, r, s;
    double *A = malloc(sizeof(double) * 3 * (halforder > 0 ? halforder : 1));
    double *d1 = A + halforder, *d2 = d1 + halforder;
    int i, j;

    for (i = 0; i < halforder; i++) {
        r = sin(M_PI * (2.0 * i + 1.0) / (4.0 * halforder));
        s = a2 + 2.0 * a * r + 1.0;
        A[i] = lowpass ? a2 / s : 1.0 / s;
        d1[i] = 2.0 * (1.0 - a2) / s;
        d2[i] = -(a2 - 2.0 * a * r + 1.0) / s;
    }
    for (j = 0; j < size; j++) {
        for (i = 0; i < halforder; i++) {
            w[i] = d1[i] * w1[i] + d2[i] * w2[i] + src[j];
            dst[j] = to_short(A[i] * (lowpass ? w[i] + 2.0 * w1[i] + w2[i] : w[i] - 2.0 * w1[i] + w2[i]));
            w2[i] = w1[i];
            w1[i] = w[i];
        }
    }
    free(A);
}

static void java_filter(JNIEnv *env, int lowpass, jshortArray aSrc, jshortArray aDest, jint order,
                        jint samplerate, jint fc, jint halforder, jdoubleArray jw, jdoubleArray jw1, jdoubleArray jw2)
{
    jshort *src = (*env)->GetShortArrayElements(env, aSrc, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, aDest, NULL);
    jdouble *w = (*env)->GetDoubleArrayElements(env, jw, NULL);
    jdouble *w1 = (*env)->GetDoubleArrayElements(env, jw1, NULL);
    jdouble *w2 = (*env)->GetDoubleArrayElements(env, jw2, NULL);

    bw_filter(lowpass, src, dst, order, samplerate, fc, halforder, w, w1, w2);

    (*env)->ReleaseDoubleArrayElements(env, jw2, w2, 0);
    (*env)->ReleaseDoubleArrayElements(env, jw1, w1, 0);
    (*env)->ReleaseDoubleArrayElements(env, jw, w, 0);
    (*env)->ReleaseShortArrayElements(env, aDest, dst, 0);
    (*env)->ReleaseShortArrayElements(env, aSrc, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_lorvevan_libsmartcom_NativeAudio_bwHighpassFilter(JNIEnv *env, jclass cls,
        jshortArray aSrcSig, jshortArray aDestSig, jint order, jint samplerate, jint fc, jint halforder,
        jdoubleArray w, jdoubleArray w1, jdoubleArray w2)
{
    java_filter(env, 0, aSrcSig, aDestSig, order, samplerate, fc, halforder, w, w1, w2);
}

JNIEXPORT void JNICALL Java_com_lorvevan_libsmartcom_NativeAudio_bwLowpassFilter(JNIEnv *env, jclass cls,
        jshortArray aSrcSig, jshortArray aDestSig, jint order, jint samplerate, jint bass_fc, jint halforder,
        jdoubleArray w, jdoubleArray w1, jdoubleArray w2)
{
    java_filter(env, 1, aSrcSig, aDestSig, order, samplerate, bass_fc, halforder, w, w1, w2);
}

JNIEXPORT void JNICALL Java_com_lorvevan_libsmartcom_NativeAudio_signalMutiplyNative(JNIEnv *env, jclass cls,
        jshortArray aSrcSig, jshortArray aDestSig, jint order, jdouble MaxValue, jobject result)
{
    jshort *src = (*env)->GetShortArrayElements(env, aSrcSig, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, aDestSig, NULL);
    jclass rc = (*env)->GetObjectClass(env, result);
    double mult = 32767.0 * MaxValue, k;
    int min = 32767, max = -32768, i;

    for (i = 0; i < order; i++) {
        if (src[i] < min) min = src[i];
        if (src[i] > max) max = src[i];
    }
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, rc, "avgSignalDelta", "I"), abs(max - min) / 14);
    k = abs(max) > abs(min) ? mult / abs(max) : mult / abs(min);
    (*env)->SetDoubleField(env, result, (*env)->GetFieldID(env, rc, "multipleConst", "D"), k);
    for (i = 0; i < order; i++)
        dst[i] = to_short(src[i] * k);

    (*env)->ReleaseShortArrayElements(env, aDestSig, dst, 0);
    (*env)->ReleaseShortArrayElements(env, aSrcSig, src, JNI_ABORT);
}

#define MAX_HALFORDER 8
static double hp_w[3][MAX_HALFORDER], lp_w[3][MAX_HALFORDER];
static jshort prev_sample;

JNIEXPORT jdouble JNICALL Java_com_lorvevan_libsmartcom_NativeAudio_adjustFilterNative(JNIEnv *env, jclass cls,
        jshortArray aSrcSig, jshortArray aDestSig, jint sampleRate, jint markFreq, jint slowSampleCount,
        jint signalThreshold, jint fastSampleCount, jint count, jint filterStep, jint bufferSize, jdouble noiseRatio)
{
    jshort *src = (*env)->GetShortArrayElements(env, aSrcSig, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, aDestSig, NULL);
    int n = count < bufferSize ? count : bufferSize, i;
    int hpHalf = slowSampleCount / 2, lpHalf = fastSampleCount / 2;
    jshort cur;

    if (hpHalf < 1) hpHalf = 1;
    if (hpHalf > MAX_HALFORDER) hpHalf = MAX_HALFORDER;
    if (lpHalf < 1) lpHalf = 1;
    if (lpHalf > MAX_HALFORDER) lpHalf = MAX_HALFORDER;

    if (filterStep >= 1)
        bw_filter(0, src, dst, n, sampleRate, markFreq / 2, hpHalf, hp_w[0], hp_w[1], hp_w[2]);
    else
        memcpy(dst, src, sizeof(jshort) * (n > 0 ? n : 0));
    if (filterStep >= 2 && n > 0) {
        jshort *tmp = malloc(sizeof(jshort) * n);
        memcpy(tmp, dst, sizeof(jshort) * n);
        bw_filter(1, tmp, dst, n, sampleRate, markFreq * 4, lpHalf, lp_w[0], lp_w[1], lp_w[2]);
        free(tmp);
    }
    if (filterStep >= 3) {
        for (i = 0; i < n; i++) {
            cur = dst[i];
            dst[i] = (jshort) (((int) cur + prev_sample) / 2);
            prev_sample = cur;
        }
    }

    (*env)->ReleaseShortArrayElements(env, aDestSig, dst, 0);
    (*env)->ReleaseShortArrayElements(env, aSrcSig, src, JNI_ABORT);
    return signalThreshold * noiseRatio;
}

JNIEXPORT jint JNICALL Java_com_lorvevan_libsmartcom_NativeAudio_waveformPassFail(JNIEnv *env, jclass cls,
        jshortArray aSrcSig, jint order)
{
    jshort *v;
    int i, peak = 0, peakIdx = 0, low, res = PASS;

    if (aSrcSig == NULL || order != 51 || (*env)->GetArrayLength(env, aSrcSig) < order)
        return LENGTH_ERROR;
    v = (*env)->GetShortArrayElements(env, aSrcSig, NULL);
    low = v[0];
    for (i = 0; i < order; i++) {
        if (v[i] < 0) res = FAIL;
        if (v[i] > peak) { peak = v[i]; peakIdx = i; }
        if (v[i] < low) low = v[i];
    }
    if (res == PASS) {
        if (peak < 20) res = NEAR_ZERO_CURRENT_ERROR;
        else if ((peak - low) * 10 < peak) res = FLAT_SHAPE_ERROR;
    }
    for (i = 0; res == PASS && i < 5; i++)
        if (v[i] * 2 > peak) res = INCUBATION_ERROR;
    if (res == PASS && peak > 30000) res = PEAK_VALUE_ERROR;
    if (res == PASS && (peakIdx < 5 || peakIdx > 25)) res = PEAK_VALUE_POSITION_ERROR;
    for (i = 6; res == PASS && i <= peakIdx; i++)
        if ((v[i - 1] - v[i]) * 50 > peak) res = NEGATIVE_SLOPE_ERROR;
    for (i = peakIdx + 1; res == PASS && i < order; i++)
        if ((v[i] - v[i - 1]) * 50 > peak) res = DIMINISHING_ERROR;
    if (res == PASS && v[order - 1] * 10 > peak * 9) res = DIMINISHING_ERROR;

    (*env)->ReleaseShortArrayElements(env, aSrcSig, v, JNI_ABORT);
    return res;
}
