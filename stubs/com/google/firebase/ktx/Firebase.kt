// Stand-in for Firebase's Kotlin extensions entry point: the object that the product extensions
// (Firebase.remoteConfig) hang on.
package com.google.firebase.ktx

object Firebase
