/*
 * Wraps Firebase instance-ID calls in RxJava types. getToken turns the asynchronous instanceId
 * task into a Single that carries both the instance ID and the token. deleteToken wraps
 * instance-ID deletion in a Completable. The object holds no state of its own.
 */
package com.obravia.android.spencer.core.push.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

object FCMTokenManager {
    fun getToken() : Single<FCMToken> {
        return Single.create { emitter ->
            //getting the Firebase ID
            FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(OnCompleteListener { task ->
                        //checking the result
                        val result = task.result
                        // A successful task whose token is blank, such as "  ", still fails the
                        // Single, so subscribers only ever receive a non-blank token.
                        if (task.isSuccessful && result != null && !result.token.isBlank()) {
                            emitter.onSuccess(FCMToken(result.id, result.token))
                        } else {
                            emitter.onError(IllegalStateException("FCM token not available"))
                        }
                    })
        }
    }

    /**
     * Completion is signalled as soon as deleteInstanceId returns, and subscribeOn makes that call
     * run on an io thread rather than the subscriber's.
     */
    fun deleteToken() : Completable {
        return Completable.create {
            FirebaseInstanceId.getInstance().deleteInstanceId()
            it.onComplete()
        }.subscribeOn(Schedulers.io())

    }
}
