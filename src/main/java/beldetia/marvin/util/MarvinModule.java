package beldetia.marvin.util;

/**
 * A module that a host loads by name and calls through {@link #modfunc(Object)}.
 */
public abstract class MarvinModule {

    public abstract Object modfunc(Object arg);

    /**
     * Returns a new instance of the module class of that name in beldetia.marvin.modules,
     * or null when there is none.
     */
    public static Object load(String name, Object arg) {
        try {
            return Class.forName("beldetia.marvin.modules." + name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
