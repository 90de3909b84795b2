// Stand-in for the background work library's constraint listener: told each new tracker state.
package listeners;

public interface ConstraintListener {
    void onConstraintChanged(Object state);
}
