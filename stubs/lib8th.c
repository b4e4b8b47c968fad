/*
 * Stand-in for lib8th.so, the app's native core, which is not to be had here. It implements the
 * three native methods of the Java layer, logs what each received through android.util.Log under
 * the tag "8th:native", and answers true where a boolean is asked. Nothing more.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void logi(JNIEnv *env, const char *head, const char *tail) {
  char *msg = malloc(strlen(head) + strlen(tail) + 1);
  strcat(strcpy(msg, head), tail);
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "8th:native"),
                              (*env)->NewStringUTF(env, msg));
  free(msg);
}

static void logs(JNIEnv *env, const char *head, jstring js) {
  const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : "null";
  logi(env, head, s);
  if (js) (*env)->ReleaseStringUTFChars(env, js, s);
}

JNIEXPORT void JNICALL Java_com_solrinia_eighth_AlarmReceiver_launchAlarm(JNIEnv *env, jobject self,
                                                                          jstring json) {
  logs(env, "launchAlarm ", json);
}

JNIEXPORT jboolean JNICALL Java_com_solrinia_eighth_Camera_imgcb(JNIEnv *env, jclass cls, jlong callback,
                                                                jint w, jint h, jbyteArray image) {
  char msg[96];
  snprintf(msg, sizeof msg, "imgcb %lld %dx%d %d bytes", (long long)callback, w, h,
           image ? (*env)->GetArrayLength(env, image) : 0);
  logi(env, msg, "");
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_solrinia_eighth_BT_btscanresult(JNIEnv *env, jobject self, jlong cbdata,
                                                                   jstring json) {
  char head[48];
  snprintf(head, sizeof head, "btscanresult %lld ", (long long)cbdata);
  logs(env, head, json);
  return JNI_TRUE;
}
