// Stand-in for Firebase's InstanceIdResult (firebase-iid): the token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
