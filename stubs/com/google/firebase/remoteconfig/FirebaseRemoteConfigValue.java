package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's value type (Firebase is not served by the registry): the
 * one accessor the app reads.
 */
public interface FirebaseRemoteConfigValue {
    String asString();
}
