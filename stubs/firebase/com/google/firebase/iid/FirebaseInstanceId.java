/*
 * Stand-in de FirebaseInstanceId (Firebase Cloud Messaging), que no puede correr aquí.
 * El token es lo que el token del dispositivo es para la app: aleatorio, uno por proceso,
 * el mismo en cada llamada. La Task es la real de play-services-tasks.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instancia = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instancia;
    }

    public String getToken() {
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(() -> token);
    }
}
