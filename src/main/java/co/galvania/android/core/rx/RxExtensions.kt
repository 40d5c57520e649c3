package co.galvania.android.core.rx

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import co.galvania.android.core.app.CoreActivity

import com.google.android.gms.tasks.Task

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

fun CompositeDisposable.safeDispose() {
    if (!isDisposed) dispose()
}

/** Emits the task's result, or its failure as an error. */
fun <T> Task<T>.toObservable(): Observable<T> = Observable.create { emitter ->
    addOnCompleteListener { task ->
        if (task.isSuccessful) {
            task.result?.let { emitter.onNext(it) }
            emitter.onComplete()
        } else {
            emitter.tryOnError(task.exception ?: IllegalStateException("Task failed"))
        }
    }
}

/** Disposes the subscription when the activity is destroyed; subscribe on the main thread. */
fun <T> Observable<T>.bindOnLifecycle(activity: CoreActivity): Observable<T> = doOnSubscribe { disposable ->
    activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) disposable.dispose()
    })
}
