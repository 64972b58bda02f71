package j$;

import java.time.ZoneId;
import java.util.TimeZone;

public class $r8$retargetLibraryMember$virtualDispatch$TimeZone$toZoneId$dispatchHolder {
    // Uses the subclass's own conversion when it provides one, otherwise TimeZone's own.
    public static ZoneId toZoneId(TimeZone timeZone) {
        // Subclasses implementing the dispatch interface keep their own override; checking it
        // first stops the generic conversion from bypassing it.
        if (timeZone instanceof $r8$retargetLibraryMember$virtualDispatch$TimeZone$toZoneId$dispatchInterface) {
            return (($r8$retargetLibraryMember$virtualDispatch$TimeZone$toZoneId$dispatchInterface) timeZone).toZoneId_2();
        }
        // Any other TimeZone, including plain instances, falls back here.
        return timeZone.toZoneId();
    }
}
