// Stand-in for desugar_jdk_libs' j$.time.ZoneId (core library desugaring): a time-zone id, written
// from the calls of src/main/java/j$/...$dispatchHolder.
package j$.time;

public class ZoneId {
    private final String id;

    private ZoneId(String id) {
        this.id = id;
    }

    public static ZoneId of(String id) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("empty zone id");
        return new ZoneId(id);
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
