package kd.bos.dataentity;

/**
 * Stand-in for the host platform's type container: creates an instance of a class by name.
 */
public class TypesContainer {
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className, e);
        }
    }
}
