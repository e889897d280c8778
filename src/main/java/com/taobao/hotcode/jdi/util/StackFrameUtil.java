/*
 * Cleans up stack traces and line locations that pass through HotCode-rewritten code.
 * filterHotCode drops frames that cannot be read, or that belong to generated methods, obsolete
 * methods, the reserved line numbers 65531 to 65533, or classes under "com.taobao.hotcode2". It
 * wraps the remaining frames through the HVirtualMachine, then lets eraseDupFrame collapse an
 * assist-class frame with the following frame of its original class. The location helpers apply
 * the same reserved-line test, and toString gives a fallback description for frames whose own
 * toString fails.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.taobao.hotcode.ide.util.Constants;
import com.taobao.hotcode.jdi.HVirtualMachine;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for handling stackstrace.
 */
public class StackFrameUtil {
    private static final Logger log = Logger.getLogger("sfu");

    public static List<StackFrame> filter(HVirtualMachine vm, List<StackFrame> frames) {
        // Delegates directly, and the input list is not modified.
        return filterHotCode(vm, frames);
    }

    private static String toString(StackFrame sf) {
        try {
            // Only InternalError is caught. The fallback adds its parts one at a time, so a
            // failure after the type name has been read gives "a.Foo (obsolete?)".
            return sf.toString();
        } catch (InternalError e) {
            String result = "";
            try {
                Location loc = sf.location();
                result += loc.declaringType().name();
                result += "." + loc.method().name();
                result += ":" + loc.lineNumber();
            } catch (InternalError ie) {
                result += " (obsolete?)";
            }
            return result;
        }
    }

    /**
     * Filter hotcode's proxy calls and emulated methods, fields:
     * * hotcode added methods
     * * '<obsolete>'
     * * line number 65531-65533,
     * * class names starts with "com.taobao.hotcode2".
     *
     * @param frames original stack frames.
     * @return filtered frames.
     */
    public static List<StackFrame> filterHotCode(HVirtualMachine vm, List<StackFrame> frames) {
        // Works on a copy, so reversing leaves the caller's list untouched; after the reversal,
        // iteration starts at the outermost frame.
        frames = new ArrayList<StackFrame>(frames);
        Collections.reverse(frames);
        // index counts down from size - 1 and so equals each frame's position in the original
        // list. For [f0, f1, f2] the visits are f2, f1, f0 with indices 2, 1, 0, even when some
        // frames are dropped.
        int index = frames.size();
        List result = new ArrayList();
        for (Iterator i = frames.iterator(); i.hasNext();) {
            StackFrame sf = (StackFrame) i.next();
            --index;
            Location loc;
            int lineNumber;
            String methodName;
            String declareTypeName;

            // All four values are read inside one try, so a failure on any of them drops the whole
            // frame.
            try {
                loc = sf.location();
                lineNumber = loc.lineNumber();
                methodName = loc.method().name();
                declareTypeName = loc.declaringType().name();
            } catch (InvalidStackFrameException e) {
                if (log.isEnabled()) {
                    log.info("Invalid stackframe (dropping): " + toString(sf));
                    log.error(e);
                }
                continue;
            } catch (InternalError e) {
                if (log.isEnabled()) {
                    log.info("Stepping error (dropping stack frame): " + toString(sf));
                    log.error(e);
                }
                continue;
            }
            // Each remaining check simply skips the frame, so their order does not change the
            // result.
            if (Constants.isHotCodeAddedMethod(methodName)) {
                continue;
            }
            if (methodName.equals("<obsolete>")) {
                continue;
            }
            if (isHotCodeLine(lineNumber)) {
                continue;
            }
            if (declareTypeName.startsWith("com.taobao.hotcode2")) {
                continue;
            }
            // The frame's original position, not its position in the filtered list, is passed to
            // the wrapper.
            result.add(vm.stackFrame(sf, index, sf));
        }

        // Restores innermost-first order before duplicates are erased, because eraseDupFrame
        // compares each frame with the one after it.
        Collections.reverse(result);
        result = eraseDupFrame(result);
        return result;
    }

    public static List<Location> filterHotCodeLines(List<Location> locs)
            throws AbsentInformationException {
        List<Location> result = new ArrayList<Location>(locs.size());
        for (Location l : locs) {
            if (!isHotCodeLine(l.lineNumber())) {
                result.add(l);
            }
        }
        return result;
    }

    public static Location findFirstNonGeneratedLocation(Location dfltLocation) {
        Location result = dfltLocation;
        try {
            // A null default, or one on an ordinary line, is returned as is; only a default on a
            // reserved line is replaced by the first remaining entry of its method's line
            // locations.
            if (dfltLocation != null &&
                    isHotCodeLine(dfltLocation.lineNumber())) {
                try {
                    // if we can't figure this out we'll just return dflt.
                    List<Location> locations = filterHotCodeLines(
                            result.method().allLineLocations());
                    // When every line of the method is reserved, the default is kept.
                    if (!locations.isEmpty()) {
                        result = locations.get(0);
                    }
                } catch (AbsentInformationException e) {
                    // don't know pass it on.
                }
            }
        } catch (InternalError e) {
            // don't know pass it on.
        }

        return result;
    }

    public static boolean isHotCodeLine(int lineNumber) {
        // The bounds are inclusive, so exactly 65531, 65532 and 65533 match.
        return lineNumber >= 65531 &&
                lineNumber <= 65533;
    }

    /**
     * Erase HOTCODE generated assist call frame from a frames list.
     *
     * @param frames origin frames.
     * @return modified frames, with some entry removed.
     */
    private static List<StackFrame> eraseDupFrame(List<StackFrame> frames) {
        int size = frames.size();
        List<StackFrame> result = new ArrayList<StackFrame>();
        // Each step keeps frame i. When frames i and i+1 are an assist frame followed by its
        // original-class frame, i+1 is skipped as well, so [a.Foo$$A$1.run, a.Foo.run, b.Bar.main]
        // becomes [a.Foo$$A$1.run, b.Bar.main].
        for (int i = 0; i < size; ) {
            // The last frame has no successor and is always kept; an empty list never enters the
            // loop and returns empty.
            if (i + 1 == size) {
                result.add(frames.get(i));
                return result;
            }
            Location current = frames.get(i).location();
            Location next = frames.get(i + 1).location();
            result.add(frames.get(i));
            if (assistClassWithSameLocation(current, next)) {
                i += 2;
            } else {
                ++i;
            }
        }
        return result;
    }

    private static boolean assistClassWithSameLocation(Location current, Location next) {
        String currentClassName = current.declaringType().name();
        String nextClassName = next.declaringType().name();
        // Line numbers are not compared. A pair matches when the first frame is in an assist class
        // and the second is not, the method names are equal, and stripping the assist suffix from
        // the first class gives the second.
        if (HotCodeUtil.isAssistClassName(currentClassName) &&
                !HotCodeUtil.isAssistClassName(nextClassName)) {
            return current.method().name().equals(next.method().name())
                    && HotCodeUtil.originalClassName(currentClassName).equals(nextClassName);
        }
        return false;
    }
}
