/*
 * Converts RxJava 2 Maybe and Completable into RxJava 3 types through RxJavaBridge, for DAOs
 * returning RxJava 2.
 */
package com.garleria.vpn.extensions

import hu.akarnokd.rxjava3.bridge.RxJavaBridge

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe

fun <T> io.reactivex.Maybe<T>.toV3Maybe(): Maybe<T> = RxJavaBridge.toV3Maybe<T>(this)
fun io.reactivex.Completable.toV3Completable(): Completable = RxJavaBridge.toV3Completable(this)
