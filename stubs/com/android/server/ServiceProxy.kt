// Part of the stand-ins for the system services this host does not publish (stubs/com/android/
// server: HDMI-CEC control, package service): a service's AIDL interface as a
// java.lang.reflect.Proxy. The calls a stand-in handles get its answer; every other call gets its
// return type's default (nothing, false, 0 or null), as from a service with nothing to do.
package com.android.server

import java.lang.reflect.Proxy

fun <T> serviceProxy(type: Class<T>, vararg answers: Pair<String, (Array<out Any?>) -> Any?>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        val answer = answers.firstOrNull { it.first == method.name }?.second
        val returnType = method.returnType
        when {
            answer != null -> answer(args ?: emptyArray())
            returnType.isPrimitive && returnType != Void.TYPE ->
                java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returnType, 1), 0)
            else -> null
        }
    })
