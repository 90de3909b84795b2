/*
 * A provider whose get() picks what to build from the kind code, using first and second as the two
 * inputs of that variant. The variants are a component made by a spec's factory inside a scoped
 * container, a heartbeat controller built from a context and a string, and a data-collection
 * config. Nothing is cached here, so each get() runs the chosen construction again.
 */
package app.runtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import app.compat.StorageContexts;
import appinit.AppInstance;
import app.datacollection.DataCollectionConfig;
import app.events.EventPublisher;
import app.heartbeat.HeartbeatController;
import app.inject.Provider;

public final class SwitchProvider implements Provider {
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchProvider(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object get() {
        // Kind 0 expects (ComponentHost, ComponentSpec), kind 1 expects (Context, String), and any
        // other kind expects (AppInstance, Context). A mismatched pair fails with
        // ClassCastException.
        switch (kind) {
            case 0:
                ComponentHost host = (ComponentHost) first;
                ComponentSpec spec = (ComponentSpec) second;
                return spec.factory.create(new ScopedContainer(spec, host));
            case 1:
                return new HeartbeatController((Context) first, (String) second);
            default:
                AppInstance appInstance = (AppInstance) first;
                Context context = (Context) second;
                String persistenceKey = appInstance.persistenceKey();
                EventPublisher publisher = (EventPublisher) appInstance.components.get(EventPublisher.class);
                DataCollectionConfig config = new DataCollectionConfig();
                // Preferences come from the device-protected storage context. The file name ends
                // with the app instance's persistence key, so each instance keeps its own setting.
                Context storageContext = StorageContexts.deviceProtected(context);
                SharedPreferences sharedPreferences = storageContext.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey, 0);
                // Stored preference wins; otherwise the manifest meta-data, defaulting to enabled.
                boolean enabled = true;
                if (sharedPreferences.contains("firebase_data_collection_default_enabled")) {
                    enabled = sharedPreferences.getBoolean("firebase_data_collection_default_enabled", true);
                } else {
                    // A missing package, a null package manager or null meta-data all leave
                    // enabled at its default of true.
                    try {
                        PackageManager packageManager = storageContext.getPackageManager();
                        if (packageManager != null) {
                            // Flag 128 asks the package manager to include the manifest meta-data
                            // bundle.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(storageContext.getPackageName(), 128);
                            if (applicationInfo != null) {
                                BaseBundle metaData = applicationInfo.metaData;
                                if (metaData != null && metaData.containsKey("firebase_data_collection_default_enabled")) {
                                    enabled = applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException unused) {
                    }
                }
                config.defaultEnabled = enabled;
                return config;
        }
    }
}
