/*
 * Stand-in for the game's native library (libgame.so, built from the engine and the game's C++
 * code, which are not part of this project): it takes the session handed to the native login and
 * logs it through android.util.Log under the tag "game".
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_vellavik_simlife_lib_QHPlatform_requestforlogin(JNIEnv *env, jobject thiz, jstring session)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	(*env)->CallStaticIntMethod(env, log, info, tag, session);
}
