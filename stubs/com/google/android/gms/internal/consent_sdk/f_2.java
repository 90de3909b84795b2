// Stand-in for UMP's SDK configuration handed to the form builder.
package com.google.android.gms.internal.consent_sdk;

public final class f_2 {
}
