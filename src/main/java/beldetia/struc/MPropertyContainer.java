package beldetia.struc;

import beldetia.struc.prop.MHCoords3DProp;

import java.util.HashMap;
import java.util.Map;

/**
 * Named properties of a molecule graph.
 */
public class MPropertyContainer {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Whether a property still describes its molecule: a stored set of 3D hydrogen positions
     * is valid while its atoms are in their graph and have not moved; other values always are.
     */
    public boolean isValid(Object value) {
        return !(value instanceof MHCoords3DProp) || ((MHCoords3DProp) value).isValid();
    }
}
