package article;

import java.util.LinkedHashSet;

import org.json.JSONObject;

/** One post being prepared for offline reading: the post, its image links and its cover link. */
public final class ArticleState {
    public final JSONObject post;
    // Insertion order is kept, so the cover (added first) and the body images stay in page order.
    public final LinkedHashSet<String> urls = new LinkedHashSet<>();
    // The resolved cover image link; "" when the post has none.
    public String link = "";

    /**
     * The post is kept as passed in. A link added to urls twice keeps its first position.
     */
    public ArticleState(JSONObject post) {
        this.post = post;
    }
}
