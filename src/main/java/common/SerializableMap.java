package common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries a map through an Intent's extras under the key "map".
 */
public class SerializableMap implements Serializable {
    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, ?> map) {
        this.map = map == null ? null : new HashMap<String, Object>(map);
    }
}
