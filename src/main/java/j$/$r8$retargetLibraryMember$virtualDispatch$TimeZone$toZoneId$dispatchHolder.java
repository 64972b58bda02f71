package j$;

import j$.time.ZoneId;
import j$.util.DesugarTimeZone;

import java.util.TimeZone;

public class $r8$retargetLibraryMember$virtualDispatch$TimeZone$toZoneId$dispatchHolder {
    // Uses the subclass's own conversion when it provides one, otherwise the desugared default.
    public static ZoneId toZoneId(TimeZone timeZone) {
        // Subclasses implementing the dispatch interface keep their own override; checking it
        // first stops the generic desugared conversion from bypassing it.
        if (timeZone instanceof $r8$retargetLibraryMember$virtualDispatch$TimeZone$toZoneId$dispatchInterface) {
            return (($r8$retargetLibraryMember$virtualDispatch$TimeZone$toZoneId$dispatchInterface) timeZone).toZoneId_2();
        }
        // Any other TimeZone, including plain instances, falls back here.
        return DesugarTimeZone.toZoneId(timeZone);
    }
}
