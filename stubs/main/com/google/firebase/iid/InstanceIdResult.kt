// Stand-in for firebase-iid's InstanceIdResult (see FirebaseInstanceId.kt).
package com.google.firebase.iid

class InstanceIdResult(val id: String, val token: String)
