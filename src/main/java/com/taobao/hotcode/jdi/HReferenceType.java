/*
 * Presents a JDI ReferenceType through HWrapper: most queries forward to the underlying type,
 * wrapping returned mirrors and unwrapping mirror arguments. Modifier, strata, generic signature
 * and class object queries instead go to the VM's proxy type when the underlying name is an assist
 * class name. allFields hides fields named in Constants.HOTCODE_ADDED_FIELDS, appends the assist
 * type's new fields, and records both lists in two static maps keyed by the original class name.
 * fieldByName, getField and getValue read those maps, so allFields must run first; fieldByName
 * calls it itself. getValue reads assist-declared fields by calling getField in the debuggee, and
 * nestedTypes swaps in the latest versions of nested classes.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.Field;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.taobao.hotcode.ide.util.Constants;
import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.HotCodeUtil;
import com.taobao.hotcode.jdi.util.TypeUtil;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class HReferenceType extends HType implements ReferenceType {

    private static final Logger log = Logger.getLogger("rt");

    private boolean initialized;
    /**
     * When set, name() returns this value as is, skipping the underlying name and the caller
     * check.
     */
    private final String fakeName;
    /*
     * Maps class-name to user-defined Fields. Maintained when allFields is called.  (originName,fields)
     */
    //元数据
    private static Map<String, List<Field>> originFields = new ConcurrentHashMap<String, List<Field>>();
    /*
     * Maps class-name to hotcode added Fields. Maintained when allFields is called.    (originName,fields)
     */
    private static Map<String, List<Field>> hotcodeAddedFields = new ConcurrentHashMap<String, List<Field>>();

    public HReferenceType(HVirtualMachine virtualMachine, ReferenceType underlying, String fakeName) {
        super(virtualMachine, underlying);

        this.fakeName = fakeName;
    }

    /**
     * Same as the three-argument constructor with no fake name, so name() comes from the
     * underlying type.
     */
    public HReferenceType(HVirtualMachine virtualMachine, ReferenceType underlying) {
        this(virtualMachine, underlying, null);
    }

    @Override
    public String name() {
        if (this.fakeName != null) {
            return this.fakeName;
        }
        String result = super.name();
        // Index 0 of the new stack trace is name() itself, so index 1 is the method that called
        // name(); only the two callers named below get the trimmed name.
        StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
        if ((stackTraceElement.getClassName()
            .equals("com.intellij.debugger.ui.impl.watch.StackFrameDescriptorImpl") && stackTraceElement
            .getMethodName().equals("calcRepresentation"))
            || (stackTraceElement.getClassName().equals("com.intellij.debugger.engine.JavaStaticGroup") && stackTraceElement
            .getMethodName().equals("getComment"))) {
            // Everything from the first "$$A$" on is cut, e.g. "a.Foo$$A$2" becomes "a.Foo"; a
            // name without the marker, or with it at index 0, is returned whole.
            int index = result.indexOf("$$A$");
            if (index > 0) {
                return result.substring(0, index);
            }
        }
        return result;
    }

    @Override
    public String signature() {
        return super.signature();
    }

    /**
     * For an assist class name this returns the VM's proxy type for it, otherwise the underlying
     * type itself.
     */
    protected ReferenceType underlyingType() {
        if (HotCodeUtil.isAssistClassName(underlying().name())) {
            return hVirtualMachine().proxyType(underlying());
        }
        return underlying();
    }

    /**
     * Picks the type the same way as underlyingType.
     */
    protected ReferenceType proxyType() {
        if (HotCodeUtil.isAssistClassName(underlying().name())) {
            return hVirtualMachine().proxyType(underlying());
        }
        return underlying();
    }

    @Override
    protected ReferenceType underlying() {
        return (ReferenceType) super.underlying();
    }

    @Override
    public List<Field> allFields() {
        //Do not unset HOTCODE_ADDED_FIELDS, because field use it by allFields;  (最原始的数据)
        List<Field> raw = underlying().allFields();
        List<Field> origin = new ArrayList<Field>();
        List<Field> synthetic = new ArrayList<Field>();
        // Each raw field goes to exactly one list: names in HOTCODE_ADDED_FIELDS go to synthetic,
        // all others to origin, and both lists keep the underlying allFields order.
        for (Field field : raw) {
            if (!Constants.HOTCODE_ADDED_FIELDS.contains(field.name())) {
                origin.add(field);
            } else {
                synthetic.add(field);
            }
        }
        // Both maps are keyed by the original class name, so calls on any version of a class
        // overwrite the same entries and the latest call wins.
        originFields.put(HotCodeUtil.originalClassName(name()), origin);
        hotcodeAddedFields.put(HotCodeUtil.originalClassName(name()), synthetic);
        // The list cached above is the same object extended here, so the originFields entry also
        // holds the appended assist fields that fieldByName later searches.
        addAssistFields(origin);
        // Only origin is returned; the synthetic list is kept just for getField.
        return HWrapper.wrapFields(hVirtualMachine(), origin);
    }

    /**
     * Add Assist Field to $$Origin Field.
     *
     * @param origin
     */
    private void addAssistFields(List<Field> origin) {
        // With no assist type, or the assist class of index 0 ($$A$0), origin is left unchanged.
        ReferenceType assistType = hVirtualMachine().eventManager().getAssistType(name());
        if (assistType != null && !assistType.name().endsWith("$$A$0")) {
            List<Field> fields = assistType.allFields();
            List<Field> newFields = new ArrayList<Field>();
            boolean isNew = true;
            // An assist field is appended only when no origin field has the same name, e.g. origin
            // {a, b} and assist {b, c} give {a, b, c}; the origin field wins on a clash.
            for (Field field : fields) {
                for (Field originField : origin) {
                    if (field.name().equals(originField.name())) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    newFields.add(field);
                }
                // Resets the flag for the next assist field, since a match above left it false.
                isNew = true;
            }
            if (newFields.size() > 0) {
                origin.addAll(newFields);
            }
        }
    }

    @Override
    public Field fieldByName(String name) {
        // Run first so the cached entry for the original class name reflects the current fields.
        allFields();
        List<Field> fields = originFields.get(HotCodeUtil.originalClassName(name()));
        if (fields != null) {
            for (Field field : fields) {
                // Only fields whose declaring type has this type's exact name match, so inherited
                // fields and appended assist fields are skipped by this loop.
                if (field.declaringType().name().equals(name())) {
                    if (field.name().equals(name)) {
                        return HWrapper.wrap(hVirtualMachine(), field);
                    }
                }
            }
            // A name not found among declared fields is looked up on the assist type of the
            // original class, when there is one.
            ReferenceType assistType = hVirtualMachine().eventManager()
                .getAssistType(HotCodeUtil.originalClassName(name()));
            if (assistType != null) {
                return HWrapper.wrap(hVirtualMachine(), assistType.fieldByName(name));
            }
        }
        // Reached when nothing is cached for the original class name or there is no assist type.
        return HWrapper.wrap(hVirtualMachine(), underlying().fieldByName(name));
    }

    /**
     * Unlike allFields, this returns the underlying list without removing hotcode-added names or
     * adding assist fields.
     */
    @Override
    public List<Field> fields() {
        return HWrapper.wrapFields(hVirtualMachine(), underlying().fields());
    }

    @Override
    public List<Field> visibleFields() {
        return HWrapper.wrapFields(hVirtualMachine(), underlying().visibleFields());
    }

    @Override
    public List<Location> allLineLocations() throws AbsentInformationException {
        // Uses the VM's default stratum rather than this type's defaultStratum(), with a null
        // source name, which JDI treats as any source.
        return allLineLocations(hVirtualMachine().getDefaultStratum(), null);
    }

    @Override
    public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
        return HWrapper.wrapLocations(hVirtualMachine(), underlying().allLineLocations(stratum, sourceName));
    }

    @Override
    public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException {
        return locationsOfLine(hVirtualMachine().getDefaultStratum(), null, lineNumber);
    }

    @Override
    public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber)
        throws AbsentInformationException {
        return HWrapper
            .wrapLocations(hVirtualMachine(), underlying().locationsOfLine(stratum, sourceName, lineNumber));
    }

    /**
     * Taken from underlyingType, while the line-location queries use the underlying type itself.
     */
    @Override
    public List<String> availableStrata() {
        return underlyingType().availableStrata();
    }

    @Override
    public ClassLoaderReference classLoader() {
        return HWrapper.wrap(hVirtualMachine(), underlying().classLoader());
    }

    @Override
    public ClassObjectReference classObject() {
        return HWrapper.wrap(hVirtualMachine(), underlyingType().classObject());
    }

    @Override
    public int compareTo(ReferenceType o) {
        // The argument is unwrapped so the comparison is between raw JDI types.
        return underlying().compareTo(HWrapper.unwrap(o));
    }

    @Override
    public String defaultStratum() {
        return underlying().defaultStratum();
    }

    @Override
    public boolean failedToInitialize() {
        return underlying().failedToInitialize();
    }

    @Override
    public Value getValue(Field field) {
        // Fields declared by an assist class are read through the debuggee; all others, and any
        // failed attempt, fall through to the direct read at the end.
        if (HotCodeUtil.isAssistClassName(field.declaringType().name())) {
            String originClassName = HotCodeUtil.originalClassName(name());
            List<ReferenceType> referenceTypes = hVirtualMachine().getOriginReferenceType(originClassName);
            // Only the first reference type listed for the original class name is used.
            ReferenceType referenceType = referenceTypes.get(0);
            referenceType = HWrapper.wrap(hVirtualMachine(), referenceType);
            // Fills hotcodeAddedFields for the original class name, which getField on the next
            // line reads.
            referenceType.allFields();
            Field instanceField = getField(originClassName, "__hotcode_static_fields__");
            Value instanceFieldValue = referenceType.getValue(instanceField);

            // Skipped when the holder field's value is null or not an object, leaving the direct
            // read below.
            if (instanceFieldValue != null && instanceFieldValue instanceof ObjectReference) {
                // Calls the first method named getField on the holder object's type with two
                // mirrored strings: the field key built from access, name and signature, and the
                // field signature.
                Method method = ((ObjectReference) instanceFieldValue).referenceType().methodsByName("getField").get(0);
                List<Value> args = new ArrayList<Value>();
                String fieldKey = HotCodeUtil.getFieldKey(HotCodeUtil.fieldAccess(field), field.name(),
                    field.signature());
                args.add(hVirtualMachine().mirrorOf(fieldKey));
                args.add(hVirtualMachine().mirrorOf(field.signature()));
                // JDI invocations need a thread suspended by an event, so the breakpoint thread
                // recorded for the declaring type is preferred and the thread named main is the
                // fallback.
                ThreadReference thread = hVirtualMachine().eventManager()
                    .getBreakPointThread(field.declaringType().name());
                if (thread == null) {
                    thread = getMainThread();
                }
                try {
                    // Option 0 lets all threads resume while the call runs in the debuggee.
                    return ((ObjectReference) instanceFieldValue).invokeMethod(thread, method, args, 0);
                } catch (Exception e) {
                    // The error is logged and control falls to the direct read below.
                    log.error(e);
                }
            }
        }
        Value value = underlying().getValue(HWrapper.unwrap(field));
        return HWrapper.wrap(hVirtualMachine(), value);
    }

    @Override
    public Map<Field, Value> getValues(List<? extends Field> fields) {
        return getValuesHotCode(fields);
    }

    /**
     * Unwraps the fields, reads all values in one call, then wraps each key and value; the
     * assist-field routing of getValue is not applied here.
     */
    public Map<Field, Value> getValuesHotCode(List<? extends Field> fields) {
        Map<Field, Value> map = new HashMap<Field, Value>();

        map.putAll(underlying().getValues(HWrapper.unwrapFields(fields)));

        Map<Field, Value> result = new HashMap<Field, Value>();
        for (Map.Entry e : map.entrySet()) {
            result.put(HWrapper.wrap(hVirtualMachine(), (Field) e.getKey()),
                HWrapper.wrap(hVirtualMachine(), (Value) e.getValue()));
        }
        return result;
    }

    @Override
    public String genericSignature() {
        // The generic signature of the proxy or underlying type passes through
        // TypeUtil.fixGenericSig before being returned.
        return TypeUtil.fixGenericSig(underlyingType().genericSignature());
    }

    @Override
    public int modifiers() {
        return underlyingType().modifiers();
    }

    @Override
    public boolean isAbstract() {
        return underlyingType().isAbstract();
    }

    @Override
    public boolean isFinal() {
        return underlyingType().isFinal();
    }

    /**
     * Class state queries read the underlying type, while modifier queries go through
     * underlyingType.
     */
    @Override
    public boolean isInitialized() {
        return underlying().isInitialized();
    }

    @Override
    public boolean isPackagePrivate() {
        return underlyingType().isPackagePrivate();
    }

    @Override
    public boolean isPrepared() {
        return underlying().isPrepared();
    }

    @Override
    public boolean isPrivate() {
        return underlyingType().isPrivate();
    }

    @Override
    public boolean isProtected() {
        return underlyingType().isProtected();
    }

    @Override
    public boolean isPublic() {
        return underlyingType().isPublic();
    }

    @Override
    public boolean isStatic() {
        return underlyingType().isStatic();
    }

    @Override
    public boolean isVerified() {
        return underlying().isVerified();
    }

    @Override
    public List<Method> allMethods() {
        // Methods are wrapped but not filtered.
        return HWrapper.wrapMethods(hVirtualMachine(), underlying().allMethods());
    }

    @Override
    public List<Method> methods() {
        return HWrapper.wrapMethods(hVirtualMachine(), underlying().methods());
    }

    @Override
    public List<Method> methodsByName(String name, String signature) {
        return HWrapper.wrapMethods(hVirtualMachine(), underlying().methodsByName(name, signature));
    }

    @Override
    public List<Method> methodsByName(String name) {
        return HWrapper.wrapMethods(hVirtualMachine(), underlying().methodsByName(name));
    }

    @Override
    public List<Method> visibleMethods() {
        return HWrapper.wrapMethods(hVirtualMachine(), underlying().visibleMethods());
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ReferenceType> nestedTypes() {
        // Nested types come from the proxy type for assist classes. Generated names
        // (isHotCodeClassName and versioned "$$M$" names) are dropped before versions are resolved.
        ReferenceType targetType = underlyingType();
        // All loaded classes are fetched once from the raw VM and passed to latestType for each
        // nested type.
        List allTypes = hVirtualMachine().underlying().allClasses();
        List<ReferenceType> nestedTypes = new ArrayList<ReferenceType>();
        for (ReferenceType rt : targetType.nestedTypes()) {
            // 过滤原始类的父类类似于AClass$$这样的内部类
            if (!HotCodeUtil.isHotCodeClassName(rt.name()) && !rt.name().contains("$$M$")) {
                nestedTypes.add(rt);
            }
        }
        List<ReferenceType> result = new ArrayList<ReferenceType>();

        // Where a newer version exists and the original is redefineable, both are kept, original
        // first; otherwise only latest is added, e.g. [X] with newer Y gives [X, Y], and with no
        // newer version gives [X].
        for (ReferenceType rt : nestedTypes) {
            ReferenceType latest = hVirtualMachine().latestType(rt, allTypes);
            if (latest != rt && hVirtualMachine().isRedefineableType(rt)) {
                result.add(rt);
            }
            result.add(latest);
        }

        // Applies only when the configured IDE type is 4 and there is more than one entry.
        if (Configuration.getInstance().getIDEType() == 4 && result.size() > 1) {
            Throwable t = new Throwable();
            // Only adjust the result when IntelliJ looks up nested classes for breakpoints.
            if ("com.intellij.debugger.engine.PositionManagerImpl".equals(t.getStackTrace()[3].getClassName())
                && "findNested".equals(t.getStackTrace()[3].getMethodName())) {
                log.info("Fix nested classes for setting breakpoints under '" + underlying().name() + "'");
                // For a hotcode class name every entry also in nestedTypes is removed, leaving
                // only newer versions; otherwise the result is reset to the filtered originals
                // alone.
                if (HotCodeUtil.isHotCodeClassName(underlying().name())) {
                    result.removeAll(nestedTypes);
                } else {
                    result = nestedTypes;
                }
            }
        }
        // Wrapping happens last so the filtering above compares raw JDI types.
        return HWrapper.wrapReferenceTypes(hVirtualMachine(), result);
    }

    @Override
    public String sourceDebugExtension() throws AbsentInformationException {
        return underlying().sourceDebugExtension();
    }

    @Override
    public String sourceName() throws AbsentInformationException {
        return underlying().sourceName();
    }

    @Override
    public List<String> sourceNames(String stratum) throws AbsentInformationException {
        return underlying().sourceNames(stratum);
    }

    @Override
    public List<String> sourcePaths(String stratum) throws AbsentInformationException {
        return underlying().sourcePaths(stratum);
    }

    @Override
    public byte[] constantPool() {
        return underlying().constantPool();
    }

    @Override
    public int constantPoolCount() {
        return underlying().constantPoolCount();
    }

    @Override
    public List<ObjectReference> instances(long maxInstances) {
        return HWrapper.wrapObjectReferences(hVirtualMachine(), underlying().instances(maxInstances));
    }

    @Override
    public int majorVersion() {
        return underlying().majorVersion();
    }

    @Override
    public int minorVersion() {
        return underlying().minorVersion();
    }

    /**
     * Reads the hotcode-added fields cached by allFields for declareName, so allFields must have
     * run for that class; returns null when no name matches.
     */
    public static Field getField(String declareName, String fieldName) {
        List<Field> fields = hotcodeAddedFields.get(declareName);
        for (Field field : fields) {
            if (field.name().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    //获取主线程
    private ThreadReference getMainThread() {
        // Returns the first thread named "main", or null when none has that name.
        List<ThreadReference> threads = hVirtualMachine().allThreads();
        for (ThreadReference thread : threads) {
            if (thread.name().equals("main")) {
                return thread;
            }
        }
        return null;
    }
}
