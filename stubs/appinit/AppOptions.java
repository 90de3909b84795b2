// Stand-in for Firebase's app options: the identifiers an app instance is set up with; two are equal when all fields are.
package appinit;

import java.util.Arrays;
import java.util.Objects;

public final class AppOptions {
    public final String applicationId;
    public final String projectId;

    /**
     * Keeps only two IDs; Firebase's options keep all.
     */
    public AppOptions(String applicationId, String apiKey, String databaseUrl, String trackingId, String senderId, String storageBucket, String measurementId, String projectId) {
        this.applicationId = applicationId;
        this.projectId = projectId;
    }

    private Object[] fields() {
        return new Object[] {applicationId, projectId};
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
