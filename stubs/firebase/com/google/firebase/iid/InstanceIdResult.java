/*
 * Stand-in de InstanceIdResult (Firebase): el resultado de FirebaseInstanceId.getInstanceId().
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
