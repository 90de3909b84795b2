// Stand-in for UMP's consent form data: present when the last update says a form can be shown.
package com.google.android.gms.internal.consent_sdk;

public final class q_2 {
}
