/* Stands in for the viewer host's native callbacks (Engine.detachCallback, StructurePanel's callbacks): each just returns. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_xj_anylogic_Engine_detachCallback(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_xj_anylogic_animation_StructurePanel_openModelObjectCallback(JNIEnv *env,
    jobject self, jstring fullName, jint type)
{
}

JNIEXPORT void JNICALL Java_com_xj_anylogic_animation_StructurePanel_showContextMenuCallback(JNIEnv *env,
    jobject self, jstring fullName, jstring selFullName, jint selType, jint x, jint y)
{
}
