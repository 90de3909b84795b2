// Stand-in for Firebase's app options: the identifiers an app instance is set up with; two are equal when all fields are.
package appinit;

import java.util.Arrays;
import java.util.Objects;

public final class AppOptions {
    public final String applicationId;
    public final String apiKey;
    public final String databaseUrl;
    public final String trackingId;
    public final String senderId;
    public final String storageBucket;
    public final String measurementId;
    public final String projectId;

    public AppOptions(String applicationId, String apiKey, String databaseUrl, String trackingId, String senderId, String storageBucket, String measurementId, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.trackingId = trackingId;
        this.senderId = senderId;
        this.storageBucket = storageBucket;
        this.measurementId = measurementId;
        this.projectId = projectId;
    }

    private Object[] fields() {
        return new Object[] {applicationId, apiKey, databaseUrl, trackingId, senderId, storageBucket, measurementId, projectId};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppOptions && Arrays.equals(fields(), ((AppOptions) other).fields());
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields());
    }
}
