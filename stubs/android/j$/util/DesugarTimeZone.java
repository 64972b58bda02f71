// Stand-in for desugar_jdk_libs' j$.util.DesugarTimeZone (core library desugaring): TimeZone to
// ZoneId, written from the calls of src/main/java/j$/...$dispatchHolder.
package j$.util;

import j$.time.ZoneId;

import java.util.TimeZone;

public class DesugarTimeZone {

    public static ZoneId toZoneId(TimeZone timeZone) {
        return ZoneId.of(timeZone.getID());
    }
}
