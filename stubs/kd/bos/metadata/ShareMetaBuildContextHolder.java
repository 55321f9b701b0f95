package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's holder of built metadata, each with its build context.
 */
public class ShareMetaBuildContextHolder {
    private final Map<AbstractMetadata, ShareMetaBuildContext> contexts = new LinkedHashMap<>();

    public void put(AbstractMetadata metadata, ShareMetaBuildContext context) {
        contexts.put(metadata, context);
    }

    public Map<AbstractMetadata, ShareMetaBuildContext> getContexts() {
        return contexts;
    }
}
