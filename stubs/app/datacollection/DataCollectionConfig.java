// Stand-in for Firebase's data-collection default: enabled unless the app says otherwise.
package app.datacollection;

public final class DataCollectionConfig {
    public boolean defaultEnabled;
}
