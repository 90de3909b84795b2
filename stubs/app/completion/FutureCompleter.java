// Stand-in for Firebase's scheduled-call completer: the future a scheduled call completes.
package app.completion;

import app.futures.ResultFuture;

public final class FutureCompleter {
    public ResultFuture future;
}
