package sample;

/**
 * What the agent keeps in __hotcode_static_fields__ / __hotcode_instance_fields__: the values of
 * fields added by a reload, by field key. Here each value names its holder and the key asked for.
 */
public class FieldHolder {
    private final String label;

    public FieldHolder(String label) {
        this.label = label;
    }

    public Object getField(String key, String signature) {
        return label + ":" + key;
    }
}
