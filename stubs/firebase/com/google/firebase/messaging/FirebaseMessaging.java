/*
 * Stand-in de FirebaseMessaging (Firebase Cloud Messaging), que no puede correr aquí:
 * la suscripción a un tema se completa sin servidor que envíe notificaciones.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging instancia = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instancia;
    }

    public Task<Void> subscribeToTopic(String tema) {
        return Tasks.forResult(null);
    }
}
