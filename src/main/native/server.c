/*
 * The native library "server" (libserver.so): the user and group calls of the server process
 * (com.sun.server.ServerProcess) and the system accounts of the UNIX realm
 * (com.sun.server.realm.unix.UNIXUser, UNIXUserEnumeration), whose lookups the stand-in for the NT
 * realm's account calls (stubs/native/ntrealm.c) shares.
 */

#include <jni.h>
#include <crypt.h>
#include <grp.h>
#include <pwd.h>
#include <shadow.h>
#include <string.h>
#include <unistd.h>

/* The crypted password of a user: from the shadow file where it can be read. */
static const char *
crypted(struct passwd *pw)
{
    struct spwd *sp = getspnam(pw->pw_name);
    return sp != NULL ? sp->sp_pwdp : pw->pw_passwd;
}

/* The account of a realm user (a java.security.Principal), found by its name with lookup. */
struct passwd *
user(JNIEnv *env, jobject self, struct passwd *(*lookup)(const char *))
{
    jclass cls = (*env)->FindClass(env, "java/security/Principal");
    jmethodID getName = (*env)->GetMethodID(env, cls, "getName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, self, getName);
    const char *s;
    struct passwd *pw;

    if (name == NULL)
        return NULL;
    s = (*env)->GetStringUTFChars(env, name, NULL);
    pw = lookup(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return pw;
}

JNIEXPORT jboolean JNICALL
Java_com_sun_server_ServerProcess_isRootUser(JNIEnv *env, jclass cls)
{
    return getuid() == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_sun_server_ServerProcess_setUser(JNIEnv *env, jclass cls, jstring name)
{
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    struct passwd *pw = getpwnam(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return pw != NULL && setuid(pw->pw_uid) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_sun_server_ServerProcess_setGroup(JNIEnv *env, jclass cls, jstring name)
{
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    struct group *gr = getgrnam(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return gr != NULL && setgid(gr->gr_gid) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Sets the fields homedir and passwd of a realm user from its account; none are set without one. */
void
load_user(JNIEnv *env, jobject self, struct passwd *pw)
{
    jclass cls = (*env)->GetObjectClass(env, self);

    if (pw == NULL)
        return;
    (*env)->SetObjectField(env, self,
        (*env)->GetFieldID(env, cls, "homedir", "Ljava/lang/String;"),
        (*env)->NewStringUTF(env, pw->pw_dir));
    (*env)->SetObjectField(env, self,
        (*env)->GetFieldID(env, cls, "passwd", "Ljava/lang/String;"),
        (*env)->NewStringUTF(env, crypted(pw)));
}

/* 0: wrong password, 1: right password, 2: no such user */
jint
check_crypt(JNIEnv *env, struct passwd *pw, jstring passwd)
{
    const char *hash, *s, *c;
    jint ok;

    if (pw == NULL)
        return 2;
    hash = crypted(pw);
    s = (*env)->GetStringUTFChars(env, passwd, NULL);
    c = crypt(s, hash);
    ok = c != NULL && strcmp(c, hash) == 0 ? 1 : 0;
    (*env)->ReleaseStringUTFChars(env, passwd, s);
    return ok;
}

JNIEXPORT void JNICALL
Java_com_sun_server_realm_unix_UNIXUser_loadFromPasswd(JNIEnv *env, jobject self)
{
    load_user(env, self, user(env, self, getpwnam));
}

JNIEXPORT jint JNICALL
Java_com_sun_server_realm_unix_UNIXUser_checkCrypt(JNIEnv *env, jobject self, jstring passwd)
{
    return check_crypt(env, user(env, self, getpwnam), passwd);
}

JNIEXPORT void JNICALL
Java_com_sun_server_realm_unix_UNIXUserEnumeration_setpwent(JNIEnv *env, jobject self)
{
    /* closed, not rewound: the next getpwent reads the accounts anew, with those added since */
    endpwent();
}

JNIEXPORT jstring JNICALL
Java_com_sun_server_realm_unix_UNIXUserEnumeration_getNextUserName(JNIEnv *env, jobject self)
{
    struct passwd *pw = getpwent();
    return pw != NULL ? (*env)->NewStringUTF(env, pw->pw_name) : NULL;
}
