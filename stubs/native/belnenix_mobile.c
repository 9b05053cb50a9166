/*
 * Stand-in for the native library belnenix_mobile (built with the desktop daemon, outside this
 * repository). Each JNI entry point of ai.belnenix.core.nativebridge.BelnenixNative forwards its
 * arguments unchanged to the Kotlin object ai.belnenix.stubs.nativelib.BelnenixMobile, which does
 * the work with the JDK.
 */
#include <jni.h>

#define IMPL "ai/belnenix/stubs/nativelib/BelnenixMobile"
#define S "Ljava/lang/String;"
#define STR jstring
#define E JNIEnv *env, jclass cls
#define A env, c, m

/* One exported function: finds the Kotlin method of the same name and calls it with the same arguments. */
#define FWD(rtype, kind, name, sig, params, args) \
JNIEXPORT rtype JNICALL Java_ai_belnenix_core_nativebridge_BelnenixNative_##name params { \
    jclass c = (*env)->FindClass(env, IMPL); \
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, #name, sig) : NULL; \
    if (!m) return (rtype)0; \
    return (rtype)(*env)->CallStatic##kind##Method args; \
}

FWD(jstring, Object, nativeGenerateIdentity, "()" S, (E), (A))
FWD(jstring, Object, nativeIdentityFromSeeds, "(" S S ")" S, (E, STR a, STR b), (A, a, b))
FWD(jstring, Object, nativeSignGenesis, "(" S S S S ")" S, (E, STR a, STR b, STR d, STR e), (A, a, b, d, e))
FWD(jstring, Object, nativeSignMemberOp, "(" S S S S S S S S S ")" S,
    (E, STR a, STR b, STR d, STR e, STR f, STR g, STR h, STR i, STR j), (A, a, b, d, e, f, g, h, i, j))
FWD(jstring, Object, nativeDeriveSessionKey, "(" S S S S ")" S, (E, STR a, STR b, STR d, STR e), (A, a, b, d, e))
FWD(jstring, Object, nativeReplayChain, "(" S ")" S, (E, STR a), (A, a))
FWD(jbyteArray, Object, nativePresenceMessage, "(" S S S S S S ")[B",
    (E, STR a, STR b, STR d, STR e, STR f, STR g), (A, a, b, d, e, f, g))
FWD(jstring, Object, nativeDerEcdsaToRawP256B64, "([B[B" S ")" S, (E, jbyteArray a, jbyteArray b, STR d), (A, a, b, d))
FWD(jstring, Object, nativeRequestHash, "(" S S S S S ")" S, (E, STR a, STR b, STR d, STR e, STR f), (A, a, b, d, e, f))
FWD(jstring, Object, nativeSignJudgment, "(" S S S S S S S S S S ")" S,
    (E, STR a, STR b, STR d, STR e, STR f, STR g, STR h, STR i, STR j, STR k), (A, a, b, d, e, f, g, h, i, j, k))
FWD(jboolean, Boolean, nativeVerifyBlockSha256, "(" S "[B)Z", (E, STR a, jbyteArray b), (A, a, b))
FWD(jstring, Object, nativeSealFrame, "(" S "J" S S S "Z)" S,
    (E, STR a, jlong b, STR d, STR e, STR f, jboolean g), (A, a, b, d, e, f, g))
FWD(jlong, Long, nativeCreateCodec, "()J", (E), (A))
FWD(jstring, Object, nativeOpenEnvelope, "(J" S S S ")" S, (E, jlong a, STR b, STR d, STR e), (A, a, b, d, e))
FWD(jstring, Object, nativeSignWriteFrame, "(" S S S S S S S ")" S,
    (E, STR a, STR b, STR d, STR e, STR f, STR g, STR h), (A, a, b, d, e, f, g, h))
FWD(jstring, Object, nativeBuildHello, "(" S S S S "Z)" S, (E, STR a, STR b, STR d, STR e, jboolean f), (A, a, b, d, e, f))
FWD(jstring, Object, nativeParsePairUrl, "(" S ")" S, (E, STR a), (A, a))
FWD(jboolean, Boolean, nativeVerifyEntryWelcome, "(" S S S S S ")Z", (E, STR a, STR b, STR d, STR e, STR f), (A, a, b, d, e, f))
FWD(jstring, Object, nativeSealLockcard, "(" S S ")" S, (E, STR a, STR b), (A, a, b))
FWD(jstring, Object, nativeOpenLockcard, "(" S S ")" S, (E, STR a, STR b), (A, a, b))
FWD(jstring, Object, nativeValidateModel, "(" S S ")" S, (E, STR a, STR b), (A, a, b))
FWD(jstring, Object, nativeRunOfflineTurn, "(" S S S S S S ")" S,
    (E, STR a, STR b, STR d, STR e, STR f, STR g), (A, a, b, d, e, f, g))
FWD(jstring, Object, nativeSealPairKnock, "(" S S S S S S S "J)" S,
    (E, STR a, STR b, STR d, STR e, STR f, STR g, STR h, jlong i), (A, a, b, d, e, f, g, h, i))
FWD(jstring, Object, nativePdsAuthHeader, "(" S S S S "J[B)" S,
    (E, STR a, STR b, STR d, STR e, jlong f, jbyteArray g), (A, a, b, d, e, f, g))
FWD(jstring, Object, nativeBuildAskFrame, "(" S S S ")" S, (E, STR a, STR b, STR d), (A, a, b, d))

JNIEXPORT void JNICALL Java_ai_belnenix_core_nativebridge_BelnenixNative_nativeDestroyCodec(E, jlong handle) {
    jclass c = (*env)->FindClass(env, IMPL);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "nativeDestroyCodec", "(J)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(A, handle);
}
