package com.zalnorex.livepsychic.api.model;

public class AppSettings {

    private boolean firebaseScreenViewEnabled;

    public boolean isFirebaseScreenViewEnabled() {
        return firebaseScreenViewEnabled;
    }
}
