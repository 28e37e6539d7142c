// Stand-in for the Firebase KTX entry point: the receiver of Firebase.remoteConfig.
package com.google.firebase.ktx

object Firebase
