// Stand-in for the R8 desugaring interface of TimeZone.toZoneId: a TimeZone subclass that converts
// itself, written from the calls of src/main/java/j$/...$dispatchHolder.
package j$;

import java.time.ZoneId;

public interface $r8$retargetLibraryMember$virtualDispatch$TimeZone$toZoneId$dispatchInterface {
    ZoneId toZoneId_2();
}
