/*
 * Stand-in for the native game engine (libaegis), which can't be had here. It is not the
 * engine: each JNI call only writes one line naming the call and its arguments to stderr
 * (stdout belongs to surefire's fork channel). LoginSuccess keeps the uid, which
 * GetThirdPlatformUID returns as text; GetAegisLogOutTips has no tip and returns null.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_tencent_dbdj_baidu_duoku_AegisLibControl_##name

static char uid[32] = "";

static const char *utf(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void log_string(JNIEnv *env, const char *call, jstring s)
{
    const char *c = utf(env, s);
    fprintf(stderr, "aegis: %s(%s)\n", call, c ? c : "null");
    release(env, s, c);
}

static void log_call(const char *call)
{
    fprintf(stderr, "aegis: %s()\n", call);
}

void FN(GameSetApkPath)(JNIEnv *env, jobject self, jstring path) { log_string(env, "GameSetApkPath", path); }
void FN(GameSetLocalFilePath)(JNIEnv *env, jobject self, jstring path) { log_string(env, "GameSetLocalFilePath", path); }
void FN(GameSetSdCardPath)(JNIEnv *env, jobject self, jstring path) { log_string(env, "GameSetSdCardPath", path); }

void FN(GameStart)(JNIEnv *env, jobject self, jint w, jint h, jint flag)
{
    fprintf(stderr, "aegis: GameStart(%d, %d, %d)\n", (int) w, (int) h, (int) flag);
}

void FN(GameRun)(JNIEnv *env, jobject self, jlong dt)
{
    fprintf(stderr, "aegis: GameRun(%lld)\n", (long long) dt);
}

void FN(GameTouchEvent)(JNIEnv *env, jobject self, jint action, jint x, jint y)
{
    fprintf(stderr, "aegis: GameTouchEvent(%d, %d, %d)\n", (int) action, (int) x, (int) y);
}

void FN(GameTextEditorChanged)(JNIEnv *env, jobject self) { log_call("GameTextEditorChanged"); }
void FN(GamePause)(JNIEnv *env, jobject self) { log_call("GamePause"); }
void FN(GameResume)(JNIEnv *env, jobject self) { log_call("GameResume"); }
void FN(PauseMusic)(JNIEnv *env, jobject self) { log_call("PauseMusic"); }
void FN(ResumeMusic)(JNIEnv *env, jobject self) { log_call("ResumeMusic"); }
void FN(DisableMusicEffect)(JNIEnv *env, jobject self) { log_call("DisableMusicEffect"); }
void FN(EnableMusicEffect)(JNIEnv *env, jobject self) { log_call("EnableMusicEffect"); }
void FN(StartLogin)(JNIEnv *env, jobject self) { log_call("StartLogin"); }
void FN(ExitGameToStart)(JNIEnv *env, jobject self) { log_call("ExitGameToStart"); }

jstring FN(GetAegisLogOutTips)(JNIEnv *env, jobject self)
{
    log_call("GetAegisLogOutTips");
    return NULL;
}

void FN(LoginSuccess)(JNIEnv *env, jobject self, jint id, jstring session, jstring token, jstring name)
{
    const char *s = utf(env, session), *t = utf(env, token), *n = utf(env, name);
    fprintf(stderr, "aegis: LoginSuccess(%d, %s, %s, %s)\n", (int) id,
            s ? s : "null", t ? t : "null", n ? n : "null");
    release(env, session, s);
    release(env, token, t);
    release(env, name, n);
    snprintf(uid, sizeof uid, "%d", (int) id);
}

jstring FN(GetThirdPlatformUID)(JNIEnv *env, jobject self)
{
    log_call("GetThirdPlatformUID");
    return (*env)->NewStringUTF(env, uid);
}
