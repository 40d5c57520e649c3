// Stand-in for the Firebase instance-id device service (the real one needs Google Play services on a device):
// issues a locally generated id and token, kept until deleteInstanceId().
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private var result: InstanceIdResult? = null

    val instanceId: Task<InstanceIdResult>
        @Synchronized get() = Tasks.forResult(result ?: UUID.randomUUID().toString().let {
            InstanceIdResult(it, "$it:${UUID.randomUUID()}")
        }.also { result = it })

    @Synchronized
    fun deleteInstanceId() {
        result = null
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
