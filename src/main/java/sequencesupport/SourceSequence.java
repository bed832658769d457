package sequencesupport;

import java.util.List;

/**
 * The items a mapped sequence reads, in order.
 */
public final class SourceSequence {
    public final List items;

    public SourceSequence(List items) {
        this.items = items;
    }
}
