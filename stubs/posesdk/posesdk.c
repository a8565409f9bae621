/*
 * Stand-in for the native pose engine libposesdk. The real engine is a neural network that is not
 * to be had here; this plain library computes a pose from the frame's pixels instead: the pixels
 * that differ clearly from the top-left (background) colour are the person, their bounding box is
 * the box, and 27 key points are laid over the box from its top to its bottom.
 */
#include <jni.h>
#include <stdlib.h>

#define POINTS 27

JNIEXPORT jint JNICALL Java_com_raltavio_posesdk_PoseSDK_initPose(JNIEnv *env, jobject thiz, jobject assets) {
    return 0;
}

static int differs(jint a, jint b) {
    int d = 0;
    for (int s = 0; s < 24; s += 8) d += abs(((a >> s) & 0xff) - ((b >> s) & 0xff));
    return d > 96;
}

static void set(JNIEnv *env, jobject obj, jclass cls, const char *name, float v) {
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"), v);
}

JNIEXPORT jobject JNICALL Java_com_raltavio_posesdk_PoseSDK_DetectPose(JNIEnv *env, jobject thiz, jobject bitmap,
                                                                       jobject pose, jboolean isSrcModified) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
                           arr, 0, w, 0, 0, w, h);
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    int x1 = w, y1 = h, x2 = -1, y2 = -1;
    long count = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            if (differs(px[y * w + x], px[0])) {
                if (x < x1) x1 = x;
                if (x > x2) x2 = x;
                if (y < y1) y1 = y;
                if (y > y2) y2 = y;
                count++;
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, arr, px, JNI_ABORT);

    jclass pc = (*env)->GetObjectClass(env, pose);
    jobject list = (*env)->GetObjectField(env, pose, (*env)->GetFieldID(env, pc, "keyPoints", "Ljava/util/List;"));
    jclass lc = (*env)->GetObjectClass(env, list);
    (*env)->CallVoidMethod(env, list, (*env)->GetMethodID(env, lc, "clear", "()V"));
    if (count == 0) {
        x1 = y1 = x2 = y2 = 0;
    }
    set(env, pose, pc, "x1", x1);
    set(env, pose, pc, "y1", y1);
    set(env, pose, pc, "x2", x2);
    set(env, pose, pc, "y2", y2);
    if (count > 0) {
        float prob = (float) count / ((float) (x2 - x1 + 1) * (y2 - y1 + 1));
        jclass kc = (*env)->FindClass(env, "com/raltavio/posesdk/KeyPoint");
        jmethodID init = (*env)->GetMethodID(env, kc, "<init>", "(FFF)V");
        jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
        for (int i = 0; i < POINTS; i++) {
            jobject kp = (*env)->NewObject(env, kc, init, (x1 + x2) / 2.0f,
                                           y1 + (float) (y2 - y1) * i / (POINTS - 1), prob);
            (*env)->CallBooleanMethod(env, list, add, kp);
            (*env)->DeleteLocalRef(env, kp);
        }
    }
    return pose;
}
