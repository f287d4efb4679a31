/*
 * Helpers for reactive chains. One set moves the subscription and the upstream work onto the
 * RxJava IO scheduler and delivers results on the Android main thread. Another ties a BaseActivity
 * loader to a chain's lifetime, and the last disposes a subscription at most once. The
 * applyIOToUI, applySchedulers, withDialog and suffixed loader names only forward to the typed
 * versions. A change to threading or loader behaviour therefore belongs in the five scheduler
 * functions and the three applyLoaderDialog overloads.
 */
package com.melrerex.media_uploader.util

import android.app.Activity
import com.melrerex.media_uploader.ui.base.BaseActivity
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Upstream work runs on the IO pool and all downstream callbacks run on the main thread.
 */
inline fun Completable.applyIOToUICompletable(): Completable {
    // subscribeOn decides which thread the source subscribes and works on, wherever it sits in the
    // chain. observeOn only moves the events that come after it, so onComplete and onError reach
    // downstream code on the main thread.
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

inline fun <T> Single<T>.applyIOToUISingle(): Single<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

inline fun <T> Observable<T>.applyIOToUIObservable(): Observable<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

inline fun <T> Maybe<T>.applyIOToUIScheduler(): Maybe<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

inline fun <T> Flowable<T>.applyIOToUIFlowable(): Flowable<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Kotlin picks the overload by receiver type, so applyIOToUI builds the same chain on a
 * Completable, Single or Observable.
 */
inline fun Completable.applyIOToUI(): Completable = applyIOToUICompletable()

inline fun <T> Single<T>.applyIOToUI(): Single<T> = applyIOToUISingle()

inline fun <T> Observable<T>.applyIOToUI(): Observable<T> = applyIOToUIObservable()

inline fun Completable.applySchedulers(): Completable = applyIOToUICompletable()

/**
 * activity must be a BaseActivity. doFinally runs on completion, error and dispose, so the loader
 * is hidden in every case.
 */
inline fun Completable.applyLoaderDialog(activity: Activity?): Completable {
    // doOnSubscribe runs on the thread that subscribes at its position. Applied after the
    // scheduler helper, showLoader runs on the caller's thread. Applied before it, showLoader
    // would run on an IO thread. Both lambdas capture activity, so the chain keeps a reference to
    // it until it ends or is disposed.
    return doOnSubscribe { (activity as BaseActivity).showLoader() }
        .doFinally { (activity as BaseActivity).dismissLoader() }
}

inline fun <T> Single<T>.applyLoaderDialog(activity: Activity?): Single<T> {
    return doOnSubscribe { (activity as BaseActivity).showLoader() }
        .doFinally { (activity as BaseActivity).dismissLoader() }
}

inline fun <T> Observable<T>.applyLoaderDialog(activity: Activity?): Observable<T> {
    return doOnSubscribe { (activity as BaseActivity).showLoader() }
        .doFinally { (activity as BaseActivity).dismissLoader() }
}

inline fun Completable.applyLoaderDialogCompletable(activity: Activity?): Completable = applyLoaderDialog(activity)

inline fun <T> Single<T>.applyLoaderDialogSingle(activity: Activity?): Single<T> = applyLoaderDialog(activity)

inline fun <T> Observable<T>.applyLoaderDialogObservable(activity: Activity?): Observable<T> = applyLoaderDialog(activity)

inline fun Completable.withDialog(activity: Activity?): Completable = applyLoaderDialog(activity)

/**
 * Can be called on null or on an already disposed value.
 */
inline fun Disposable?.disposeIfNeeded() {
    // The isDisposed check makes a second call do nothing, so this can run from several cleanup
    // paths.
    if (this != null && !isDisposed) {
        dispose()
    }
}

/**
 * Both functions compile to a static method taking one Disposable, so this one needs its own JVM
 * name to avoid a signature clash.
 */
@JvmName("disposeIfNeededOf")
fun disposeIfNeeded(disposable: Disposable?) = disposable.disposeIfNeeded()
