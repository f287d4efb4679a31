package com.melrerex.media_uploader.util

import android.app.Activity
import com.melrerex.media_uploader.ui.base.BaseActivity
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Upstream work runs on the IO pool and all downstream callbacks run on the main thread.
 */
inline fun Completable.applyIOToUIScheduler(): Completable {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

inline fun <T> Single<T>.applyIOToUIScheduler(): Single<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

inline fun <T> Observable<T>.applyIOToUIScheduler(): Observable<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

inline fun <T> Maybe<T>.applyIOToUIScheduler(): Maybe<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * activity must be a BaseActivity. doFinally runs on completion, error and dispose, so the loader
 * is hidden in every case.
 */
inline fun Completable.applyLoaderDialog(activity: Activity?): Completable {
    return doOnSubscribe { (activity as BaseActivity).showLoader() }
        .doFinally { (activity as BaseActivity).hideLoaderDialog() }
}

inline fun <T> Single<T>.applyLoaderDialog(activity: Activity?): Single<T> {
    return doOnSubscribe { (activity as BaseActivity).showLoader() }
        .doFinally { (activity as BaseActivity).hideLoaderDialog() }
}

inline fun <T> Observable<T>.applyLoaderDialog(activity: Activity?): Observable<T> {
    return doOnSubscribe { (activity as BaseActivity).showLoader() }
        .doFinally { (activity as BaseActivity).hideLoaderDialog() }
}

/**
 * Can be called on null or on an already disposed value.
 */
inline fun Disposable?.disposeIfNeeded() {
    if (this != null && !isDisposed) {
        dispose()
    }
}
