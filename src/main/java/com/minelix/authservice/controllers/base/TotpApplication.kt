/*
 * Initializes Firebase with the application context when the app process starts.
 */
package com.minelix.authservice.controllers.base

import android.app.Application
import com.google.firebase.FirebaseApp

class TotpApplication: Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate and before any activity or service is created.
        FirebaseApp.initializeApp(this)
    }
}
