package beldetia.marvin.util;

/**
 * A module that a host calls by an action name with its data.
 */
public interface CallbackIface {
    Object callback(String id, Object data);
}
