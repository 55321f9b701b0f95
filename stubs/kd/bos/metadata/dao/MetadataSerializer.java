package kd.bos.metadata.dao;

/**
 * Stand-in for the host platform's metadata serializer; its binder is the model type.
 */
public class MetadataSerializer {
    private final String modelType;

    public MetadataSerializer(String modelType) {
        this.modelType = modelType;
    }

    public String getBinder() {
        return modelType;
    }
}
