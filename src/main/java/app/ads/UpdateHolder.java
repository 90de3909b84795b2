/*
 * Holds one final InAppUpdater reference and has no behaviour of its own.
 */
package app.ads;

public final class UpdateHolder
{
    public final InAppUpdater store;

    public UpdateHolder(InAppUpdater updater)
    {
        this.store = updater;
    }
}
