// Stand-in for Play Core's update flow options: the update type (1 immediate, 0 flexible).
package playupdate;

public class UpdateFlowOptions {
    public final int type;

    private UpdateFlowOptions(int type) {
        this.type = type;
    }

    public static UpdateFlowOptions of(int type) {
        return new UpdateFlowOptions(type);
    }
}
