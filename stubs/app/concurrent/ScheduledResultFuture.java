// Stand-in for Firebase's delayed-executor future: a settable future for a scheduled call.
package app.concurrent;

import app.futures.ResultFuture;

public class ScheduledResultFuture extends ResultFuture {
}
