// Stand-in for UMP's ConsentRequestParameters: the parameters of a consent information update.
package consent;

public final class AdRequest {
}
