/*
 * Maps a ShareTarget to its label; any other type throws ClassCastException.
 */
package app.ads;

import java.util.function.Function;

public final class ResultValueExtractor implements Function{
    @Override public final Object apply(Object target){return((ShareTarget)target).label;}
}
