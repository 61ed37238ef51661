/*
 * Stand-in for the Windows account calls of the native library "server" that the NT realm makes
 * (com.sun.server.realm.nt.NTUser, NTUserEnumeration). This machine has no Windows account
 * database, so they answer from its own accounts, with the lookups of the UNIX realm's functions
 * (src/main/native/server.c), and are built into the same libserver.so. Windows' built-in account
 * "Administrator", the NT realm's default ACL owner, is the superuser (user id 0) here.
 */

#include <jni.h>
#include <pwd.h>
#include <string.h>

/* of src/main/native/server.c */
struct passwd *user(JNIEnv *env, jobject self, struct passwd *(*lookup)(const char *));
void load_user(JNIEnv *env, jobject self, struct passwd *pw);
jint check_crypt(JNIEnv *env, struct passwd *pw, jstring passwd);
JNIEXPORT void JNICALL Java_com_sun_server_realm_unix_UNIXUserEnumeration_setpwent(JNIEnv *env, jobject self);
JNIEXPORT jstring JNICALL Java_com_sun_server_realm_unix_UNIXUserEnumeration_getNextUserName(JNIEnv *env, jobject self);

static struct passwd *
account(const char *name)
{
    return strcmp(name, "Administrator") == 0 ? getpwuid(0) : getpwnam(name);
}

JNIEXPORT void JNICALL
Java_com_sun_server_realm_nt_NTUser_loadFromPasswd(JNIEnv *env, jobject self)
{
    load_user(env, self, user(env, self, account));
}

/* 0: wrong password, 1: right password, 2: no such user */
JNIEXPORT jint JNICALL
Java_com_sun_server_realm_nt_NTUser_checkCrypt(JNIEnv *env, jobject self, jstring passwd)
{
    return check_crypt(env, user(env, self, account), passwd);
}

JNIEXPORT void JNICALL
Java_com_sun_server_realm_nt_NTUserEnumeration_setpwent(JNIEnv *env, jobject self)
{
    Java_com_sun_server_realm_unix_UNIXUserEnumeration_setpwent(env, self);
}

JNIEXPORT jstring JNICALL
Java_com_sun_server_realm_nt_NTUserEnumeration_getNextUserName(JNIEnv *env, jobject self)
{
    return Java_com_sun_server_realm_unix_UNIXUserEnumeration_getNextUserName(env, self);
}
