/*
 * Stand-in for the TensorFlow style engine behind TensorFlowStyler, which can't be had here (nor
 * its .pb graphs). initializeTensorFlow accepts anything and returns 0. processImage takes the
 * bitmap's pixels with its own copyPixelsToBuffer, so the bytes keep the layout that
 * copyPixelsFromBuffer reads on this host, and posterizes each byte (255 stays 255); the number
 * of levels of each byte position comes from the graph names, so two styles don't look alike.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jint JNICALL Java_com_dorrinor_swapstyle_TensorFlowStyler_initializeTensorFlow(
        JNIEnv *env, jobject thiz, jint threadCount, jobject assetManager, jstring modelPath,
        jint size) {
    return 0;
}

static uint32_t hash(JNIEnv *env, jstring name, uint32_t h) {
    if (name == NULL) {
        return h;
    }
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    for (const char *c = chars; *c; c++) {
        h = h * 31 + (unsigned char) *c;
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return h;
}

JNIEXPORT jbyteArray JNICALL Java_com_dorrinor_swapstyle_TensorFlowStyler_processImage(
        JNIEnv *env, jobject thiz, jobject bitmap, jstring inputName, jstring outputName) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap,
            (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap,
            (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jsize length = width * height * 4;

    jbyteArray result = (*env)->NewByteArray(env, length);
    jclass bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, bufferClass,
            (*env)->GetStaticMethodID(env, bufferClass, "wrap", "([B)Ljava/nio/ByteBuffer;"), result);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass,
            "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"), buffer);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }

    uint32_t h = hash(env, outputName, hash(env, inputName, 17));
    int levels[4];
    for (int k = 0; k < 4; k++) {
        levels[k] = 2 + (h >> (k * 5)) % 6;
    }

    jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);
    for (jsize i = 0; i < length; i++) {
        int steps = levels[i % 4] - 1;
        int v = (unsigned char) bytes[i];
        bytes[i] = (jbyte) (((v * steps + 127) / 255) * 255 / steps);
    }
    (*env)->ReleaseByteArrayElements(env, result, bytes, 0);
    return result;
}
