/*
 * Checks, by reflection inside JUnit tests, that a type named by string has the expected kind,
 * parent, constructors, methods, fields, enum constants and modifiers, and reports each failure as
 * a localized English or Hungarian assertion message. A static factory such as theClass,
 * theInterface or theEnum resolves the type, runs kind and parent checks and stores the new
 * instance in the shared it field. Chained has... calls then pick a member and record its kind,
 * type, modifiers and declared exceptions in instance fields. Later that... calls test conditions
 * against that recorded state, so they must follow the member they refer to. Every failure goes
 * through Msg, which formats the text, clears a shared success flag that functional tests can
 * consult, and wraps the assertion error so its stack trace is trimmed unless verbose output is
 * chosen through the checks or errors system properties.
 */
package check;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.function.Executable;
import org.opentest4j.AssertionFailedError;
import org.opentest4j.MultipleFailuresError;
import org.opentest4j.ValueWrapper;

public class CheckThat {

    public static final Class<MethodOrderer.OrderAnnotation> classContentOrder = MethodOrderer.OrderAnnotation.class;
    /**
     * Fully qualified names of the static condition methods below, in the class#method form that
     * JUnit's condition annotations accept; as constant strings they can be used as annotation
     * values.
     */
    public static final String notApplicable = "check.CheckThat#theTypeDoesNotExist";
    public static final String functionalTest = "check.CheckThat#anyPreviousTestsFailed";
    public static final String structuralTestsFailed = "check.CheckThat#anyPreviousTestsFailed";
    public static final String onlyRunsWhenAllStructuralTestsSucceed = "Won't run functional tests if any structural tests failed";
    /**
     * Static fields initialize in textual order, so opts must be declared above usedLang and
     * verboseStackTrace, which read it; otherwise they would see null.
     */
    private static Map<String, String> opts = initOpts();

    public static final boolean IS_SIMPLIFYING_STACK_TRACE = true;
    public static final Locale usedLocale = Locale.getDefault();
    public static final Lang defaultUsedLang =
            usedLocale.getLanguage().equals("hu") ? Lang.HU : Lang.EN;
    /**
     * Language precedence: the lang entry of the checks property, then the lang system property,
     * then the default locale, then English. For example -Dchecks=lang-hu selects Hungarian even
     * on an English locale.
     */
    public static Lang usedLang = opts.getOrDefault("lang", "").toLowerCase().equals("hu") ? Lang.HU :
            Optional.ofNullable(System.getProperty("lang")).orElse("").toLowerCase().equals("hu") ? Lang.HU :
            usedLocale.getLanguage().equals("hu") ? Lang.HU :
            Lang.EN;
    /**
     * The subject of the latest factory call. Static helpers such as withParams,
     * withArgsAsInParent, hasNoDefaultCtor and RequiresField read it, so one must be built before
     * they run.
     */
    public static CheckThat it;
    /**
     * Entries of the form "name: type" for each instance field that hasField accepted since the
     * last construction; the withArgsSimilarToFields helpers turn them back into parameter types
     * in the same order.
     */
    public static List<String> fieldSignatures;
    /**
     * Cleared by any failing Msg check and read by anyPreviousTestsFailed.
     */
    public static boolean isAllPreviousTestsOK = true;
    private String className;
    private Class<?> clazz;
    private Class<?> parentClass;
    private ClassType classType;
    /**
     * Names registered by withTypeParameters; getType resolves any of them to Object, as erasure
     * does for an unbounded type variable.
     */
    private Set<String> typeParameterNames = new HashSet<>();
    private Method method;
    /**
     * Null means the class itself is inspected; the visibility, static, modifiable and abstract
     * flags below then hold the class modifiers, otherwise those of the last selected member.
     */
    private InspectedMemberType inspectedMemberType;
    private Condition inspectedMemberVisibility;
    private boolean isInspectedMemberStatic;
    private boolean isInspectedMemberModifiable;
    private boolean isInspectedMemberAbstract;
    private String name;
    private String signature;
    /**
     * The type in which member lookups and package-relative name resolution take place.
     */
    private Class<?> containingType;
    /**
     * Field type after hasField, return type after hasMethod; thatReturns and thatReturnsNothing
     * compare against it.
     */
    private Class<?> type;
    /**
     * Declared throws clause of the last constructor or method selected, which thatThrows
     * searches.
     */
    private Class<? extends Exception>[] exceptionTypes;
    private Optional<TestInfo> info = Optional.empty();
    /**
     * Class.forName cannot load primitive or void classes, so getType falls back to this table for
     * names such as int or void.
     */
    static Map<String, Class<?>> primitivesAndVoid =
            Map.of("void", void.class, "boolean", boolean.class,
                    "byte", byte.class, "short", short.class,
                    "char", char.class,
                    "int", int.class, "long", long.class,
                    "float", float.class, "double", double.class);
    /**
     * Verbose when the checks property holds "verbose" alone or "verbose-on", or when the errors
     * property equals verbose in any case.
     */
    public static boolean verboseStackTrace = "on".equals(opts.get("verbose")) ||
            Optional.ofNullable(System.getProperty("errors")).orElse("").toLowerCase().equals("verbose");

    /**
     * Captured at class initialization, before any constructor installs simpleHandler, so verbose
     * mode can reinstate the handler present at load time, which may be null.
     */
    public static final Thread.UncaughtExceptionHandler defaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Trims the stack trace of an uncaught throwable in place before printing it.
     */
    public static final Thread.UncaughtExceptionHandler simpleHandler =
            (t, e) -> {
                simplifyStackTrace(e);
                e.printStackTrace();
            };

    /**
     * True only while no factory call has completed, since it is assigned after the constructor
     * returns.
     */
    public static boolean theTypeDoesNotExist() {
        if (it == null) {
            return true;
        }
        return false;
    }

    public static boolean anyPreviousTestsFailed() {
        return !isAllPreviousTestsOK;
    }

    /**
     * Parses the checks property: entries are split on "_and_", empty ones dropped, and each
     * splits on "-" into key and value. For example "lang-hu_and_verbose" gives lang=hu and
     * verbose=on. A key with no dash gets the value "on", and anything after a second dash is
     * dropped.
     */
    private static Map<String, String> initOpts() {
        String separator = "_and_";
        String keyValueSeparator = "-";
        // Collectors.toMap throws IllegalStateException on a repeated key, so a key given twice
        // makes class initialization fail.
        return Arrays.stream(Optional.ofNullable(System.getProperty("checks")).orElse("").split(separator)).
                filter(opt -> !opt.isEmpty()).map(opt -> opt.split(keyValueSeparator)).
                collect(Collectors.toMap(
                        kv -> kv[0], kv -> (kv.length == 1) ? "on" : kv[1]));
    }

    @SafeVarargs
    public CheckThat(String className, ClassType classType, Consumer<CheckThat>... checks) {
        // Resets the shared field list so argument helpers see only fields of the class checked
        // now.
        CheckThat.fieldSignatures = new ArrayList<>();
        // Installs one of the two handlers for the whole JVM; the choice follows
        // verboseStackTrace.
        Thread.setDefaultUncaughtExceptionHandler(
                verboseStackTrace ? defaultHandler : simpleHandler);
        // A failed lookup ends the test here with a class-not-found message, so every later step
        // may rely on clazz.
        clazz = getClassByName(className, classType);
        String typeName = classType.getName(GrammarArticle.NO_ARTICLE);
        this.name = clazz.getSimpleName();
        // Word order follows the language: "class Foo" in English, "Foo osztály" in Hungarian.
        this.signature = (usedLang == Lang.HU) ? this.name + " " + typeName : typeName + " " + this.name;
        this.containingType = clazz;

        // Checks the kind before any other check, for example "Foo is not an enum" when an enum
        // was expected but a class was found.
        Msg.IS_RIGHT_CLASS_KIND.failOn(
                !classType.isProperType().test(clazz), className, classType.getName(GrammarArticle.INDEFINITE));

        if (classType == ClassType.AN_ENUM) {
            // Each constant name must match [A-Z][A-Z0-9_]*: RED_2 passes, Red and _X fail.
            Arrays.stream(clazz.getEnumConstants()).
                    map(e -> ((Enum)e).name()).forEach(name ->
                            Msg.ENUM_CONSTANT_IS_ALLCAPS.failOn( !name.matches("[A-Z][A-Z0-9_]*"),
                                    className, name));
        }
        // className and classType are set before the extra checks run, because those consumers
        // read that.className.
        this.className = className;
        this.classType = classType;

        // The extra checks run in the order given, and the first failure throws and stops the
        // rest.
        Arrays.stream(checks).forEach(c -> c.accept(this));
        // Recorded after the checks, so the flags describe the class itself until a has... call
        // selects a member.
        int modifiers = clazz.getModifiers();
        inspectedMemberVisibility = Condition.getVisibility(modifiers);
        isInspectedMemberModifiable = !Modifier.isFinal(modifiers);
        isInspectedMemberAbstract = Modifier.isAbstract(modifiers);
        isInspectedMemberStatic = Modifier.isStatic(modifiers);
    }

    /**
     * Resolves with no package and no type parameters, so the name must be fully qualified, in the
     * default package, or in java.lang or java.util. An unknown-type failure inside getType is
     * caught by getOrFail and replaced by the class-does-not-exist message.
     */
    private static Class<?> getClassByName(String className, ClassType classType) {
        return Msg.CLASS_NOT_EXISTS.getOrFail(
                () -> getType(className, Optional.empty(), Set.of()),
                className, classType.getName(GrammarArticle.NO_ARTICLE)
        );
    }

    /**
     * Wraps one resolved parent class in the array form that theClass takes as one parent stage.
     */
    public static ParentInfo[] withParent(String parentName) {
        Class<?> parent = getClassByName(parentName, ClassType.A_CLASS);
        return new ParentInfo[]{ new ParentInfo(parent) };
    }

    /**
     * Resolves each interface name and wraps it, keeping the given order.
     */
    public static ParentInfo[] withInterfaces(String... interfaceNames) {
        return Arrays.stream(interfaceNames).map(i -> getClassByName(i, ClassType.AN_INTERFACE))
                .map(ParentInfo::new)
                .toArray(ParentInfo[]::new);
    }

    public static ParentInfo[] withInterface(String interfaceName) {
        return withInterfaces(interfaceName);
    }

    public static CheckThat theClassWithParent(String className, String parentName)
            throws ClassNotFoundException {
        return theClassWithParent(className, getClassByName(parentName, ClassType.A_CLASS));
    }

    public static CheckThat theClassWithParent(String className, Class<?> parent) {
        return theClassWithParent(className, new ParentInfo(parent));
    }

    /**
     * Requires the given class to be the direct superclass, compared by identity.
     */
    public static CheckThat theClassWithParent(String className, ParentInfo parentInfo) {
        Class<?> parent = parentInfo.parent();
        String parentName = parent.getSimpleName();
        Consumer<CheckThat> checkParent =
                that -> {
                    // Only Exceptions reach this catch: a failed comparison throws an Error
                    // subclass, which passes through with its own message.
                    try {
                        that.parentClass = parent;
                        Msg.IS_NOT_PARENT_OF
                                .eqOrFail(
                                that.parentClass, that.clazz.getSuperclass(),
                                        parentName, that.className);
                    } catch (Exception e) {
                        Msg.MISSING_CLASS.fail(parentName);
                    }
                };
        CheckThat.it = new CheckThat(className, ClassType.A_CLASS, checkParent);
        return CheckThat.it;
    }

    /**
     * The direct superclass must be exactly Exception; deeper subclasses such as a subclass of
     * IOException fail.
     */
    public static CheckThat theCheckedException(String className) {
        Consumer<CheckThat> checkNonRte =
                that -> Msg.EXCEPTION_IS_UNCHECKED
                        .eqOrFail(Exception.class, that.clazz.getSuperclass(), that.className);
        CheckThat.it = new CheckThat(className, ClassType.A_CLASS, checkNonRte);
        return CheckThat.it;
    }

    /**
     * The direct superclass must be exactly RuntimeException.
     */
    public static CheckThat theUncheckedException(String className) {
        Consumer<CheckThat> checkRte =
                that -> Msg.EXCEPTION_IS_NOT_UNCHECKED
                        .eqOrFail(RuntimeException.class, that.clazz.getSuperclass(), that.className);
        CheckThat.it = new CheckThat(className, ClassType.A_CLASS, checkRte);
        return CheckThat.it;
    }

    /**
     * Rejects classes whose direct superclass is Exception or RuntimeException, then checks every
     * parent in every stage. A class extending IOException passes the first two checks since only
     * the direct superclass is compared.
     */
    public static CheckThat theClass(String className, ParentInfo[]... parentStages) {
        Consumer<CheckThat> checkNonException =
                that -> Msg.CLASS_IS_NOT_EXCEPTION.notEqOrFail(
                Exception.class, that.clazz.getSuperclass(), that.className);
        Consumer<CheckThat> checkNonUncheckedException =
                that ->
                        Msg.CLASS_IS_NOT_EXCEPTION.notEqOrFail(
                RuntimeException.class, that.clazz.getSuperclass(), that.className);
        Consumer<CheckThat> checkParent =
                that -> {
                    // Interfaces must be among those the class implements directly, as
                    // getInterfaces omits inherited ones; a class parent must be the direct
                    // superclass, so of two class parents at most one can pass.
                    for (ParentInfo[] pi : parentStages) {
                        for (ParentInfo parent : pi) {
                            Class<?> parentClass = parent.parent();
                            if (parentClass.isInterface()) {
                                Msg.CLASS_WRONG_PARENT.failOn(
                                        !Arrays.asList(that.clazz.getInterfaces()).contains(parentClass),
                                        that.className, parentClass.getName());
                            } else {
                                Msg.CLASS_WRONG_PARENT
                                        .eqOrFail(
                                                parentClass, that.clazz.getSuperclass(),
                                                that.className, parentClass.getName());
                            }
                        }
                    }
                };
        CheckThat.it = new CheckThat(className, ClassType.A_CLASS,
                checkNonException, checkNonUncheckedException, checkParent);
        return CheckThat.it;
    }

    public static CheckThat theInterface(String className) {
        CheckThat.it = new CheckThat(className, ClassType.AN_INTERFACE);
        return CheckThat.it;
    }

    public static CheckThat theEnum(String className) {
        CheckThat.it = new CheckThat(className, ClassType.AN_ENUM);
        return CheckThat.it;
    }

    /**
     * Comma-joined simple names with no spaces, for example (int.class, String.class) gives
     * "int,String".
     */
    private static String simpleParamText(Class<?>... params) {
        return Arrays.stream(params).map(Class::getSimpleName).collect(Collectors.joining(","));
    }

    /**
     * For example method bar(int) of Foo gives "method Foo.bar(int)" in English and "Foo.bar(int)
     * metódus" in Hungarian; inspectedMemberType must be set before the call.
     */
    private String methodSignature(String methodName, Class<?>... params) {
        return String.format(
                usedLang == Lang.HU ? "%2$s.%3$s(%4$s) %1$s" : "%s %s.%s(%s)",
                inspectedMemberType.getName(), clazz.getSimpleName(), methodName,
                simpleParamText(params)
        );
    }

    public CheckThat hasNoArgConstructor() {
        return hasConstructor(new ParamTypes());
    }

    /**
     * Selects a constructor by exact parameter types. A constructor's name is the class name, so
     * its signature reads like "constructor Foo.Foo(int)". Staticness and modifiability are not
     * recorded here; getTypeCondition rejects those conditions for constructors.
     */
    @SuppressWarnings("unchecked")
    public CheckThat hasConstructor(ParamTypes paramTypes) {
        Class<?>[] params = paramTypes.params;
        name = clazz.getSimpleName();
        inspectedMemberType = InspectedMemberType.CONSTRUCTOR;
        signature = methodSignature(name, params);
        try {
            // getDeclaredConstructor finds constructors of any visibility but throws
            // NoSuchMethodException rather than returning null, so the catch below is the path
            // that reports a missing constructor.
            Constructor<?> ctor = clazz.getDeclaredConstructor(params);
            Msg.HAS_CONSTRUCTOR_WITH_PARAMS.failOn(
                    ctor == null, className, simpleParamText(params));
            inspectedMemberVisibility = Condition.getVisibility(ctor.getModifiers());
            isInspectedMemberAbstract = Modifier.isAbstract(ctor.getModifiers());
            // Keeps the throws clause for thatThrows; the cast is unchecked because reflection
            // yields Class<?>[].
            exceptionTypes = (Class<? extends Exception>[]) ctor.getExceptionTypes();
        } catch (NoSuchMethodException e) {
            Msg.HAS_CONSTRUCTOR_WITH_PARAMS.fail(className, simpleParamText(params));
        }
        return this;
    }

    public CheckThat hasMethodWithNoParams(String name) {
        return hasMethod(name, new ParamTypes());
    }

    public static ParamTypes withNoParams() {
        return new ParamTypes();
    }

    public static ParamTypes withNoArgs() {
        return new ParamTypes();
    }

    /**
     * Rebuilds parameter types from the recorded "name: type" entries, in the order hasField
     * accepted the fields.
     */
    public static ParamTypes withArgsSimilarToFields() {
        return withParams(fieldSignatures.stream().toArray(String[]::new));
    }

    /**
     * Keeps only the named fields, but in recording order rather than the order of names; a name
     * never recorded is dropped without failing.
     */
    public static ParamTypes withArgsSimilarToFields(String... names) {
        Set<String> namesSet = Arrays.stream(names).collect(Collectors.toSet());
        return withParams(fieldSignatures.stream().
                filter(s -> namesSet.contains(s.split(":")[0])).toArray(String[]::new));
    }

    public static ParamTypes withArgs(String... names) {
        return withParams(names);
    }

    public static ParamTypes withArgs(Class<?>... types) {
        return withParams(types);
    }

    /**
     * Resolves through the shared it instance, so names are taken relative to that class's package
     * and its type parameters.
     */
    public static ParamTypes withParams(String... names) {
        return new ParamTypes(
                Arrays.stream(names).map(it::getType).toArray(Class<?>[]::new)
        );
    }

    /**
     * getConstructors lists only public constructors; the parent must have exactly one, and its
     * parameter types are returned.
     */
    public static ParamTypes withArgsAsInParent() {
        Constructor<?>[] ctors = CheckThat.it.clazz.getSuperclass().getConstructors();
        Msg.PARENT_WRONG_CONSTRUCTORS.eqOrFail(1, ctors.length, CheckThat.it.clazz.getSimpleName());
        return new ParamTypes(ctors[0].getParameterTypes());
    }

    public static ParamTypes withParams(Class<?>... types) {
        return new ParamTypes(types);
    }

    /**
     * Selects a method by exact name and parameter types. getDeclaredMethod sees only methods
     * declared in the class itself, so an inherited method is reported as missing. The return
     * type, modifiers and throws clause are then recorded for later that... calls.
     */
    @SuppressWarnings("unchecked")
    public CheckThat hasMethod(String methodName, ParamTypes paramTypes) {
        Class<?>[] params = paramTypes.params;
        name = methodName;
        inspectedMemberType = InspectedMemberType.METHOD;
        signature = methodSignature(methodName, params);
        containingType = clazz;
        method = Msg.METHOD_NOT_FOUND_IN_CLASS
                .getOrFail(() -> clazz.getDeclaredMethod(methodName, params),
                        clazz.getSimpleName(), classType.getName(GrammarArticle.NO_ARTICLE),
                        signature);
        // Overwrites the field type of any earlier hasField, so thatReturns refers to this method.
        type = method.getReturnType();
        int modifiers = method.getModifiers();
        isInspectedMemberStatic = Modifier.isStatic(modifiers);
        inspectedMemberVisibility = Condition.getVisibility(modifiers);
        isInspectedMemberModifiable = !Modifier.isFinal(modifiers);
        isInspectedMemberAbstract = Modifier.isAbstract(modifiers);
        checkInheritedMethod(method, params);
        exceptionTypes = (Class<? extends Exception>[]) method.getExceptionTypes();
        return this;
    }

    private void checkInheritedMethod(Method m, Class<?>... params) {
        // No check is performed for inherited methods.
    }

    /**
     * Accepts either "name: type", as in hasField("count: int"), or a bare name with the type
     * taken from the first class of the first ParamTypes. With a bare name at least one ParamTypes
     * holding at least one class must be given, or indexing throws.
     */
    public CheckThat hasField(String fieldName, ParamTypes... typeSpecs) {
        checkTarget();
        Class<?> type;
        String name;
        if (fieldName.contains(":")) {
            TypeWithName tn = TypeWithName.parse(fieldName);
            name = tn.name().get();
            type = getType(tn.typeName());
        } else {
            name = fieldName;
            type = typeSpecs[0].params[0];
        }

        this.name = name;
        inspectedMemberType = InspectedMemberType.FIELD;
        signature = getFldSig(name);

        try {
            Field field = clazz.getDeclaredField(name);
            // Field types are compared by identity, so a declared List does not satisfy an
            // expected ArrayList.
            Msg.FIELD_HAS_TYPE.eqOrFail(type, field.getType(), signature, type.getSimpleName());
            containingType = clazz;
            this.type = field.getType();
            isInspectedMemberStatic = Modifier.isStatic(field.getModifiers());
            inspectedMemberVisibility = Condition.getVisibility(field.getModifiers());
            isInspectedMemberModifiable = !Modifier.isFinal(field.getModifiers());
            isInspectedMemberAbstract = Modifier.isAbstract(field.getModifiers());
            // Only instance fields are recorded, since static ones are not expected among
            // constructor parameters.
            if (!isInspectedMemberStatic) {
                CheckThat.fieldSignatures.add("%s: %s".formatted(name, simplifyTypeName(this.type.getName())));
            }
        } catch(NoSuchFieldException e) {
            Msg.MISSING_UNIT.fail(className, classType.getName(GrammarArticle.NO_ARTICLE), signature);
        }
        return this;
    }

    /**
     * For example java.lang.String becomes String, while java.util.List stays as it is.
     */
    private String simplifyTypeName(String typeName) {
        if (typeName.startsWith("java.lang.")) {
            return typeName.replaceFirst("java.lang.", "");
        }
        return typeName;
    }

    private void checkTarget() {
        Thread.currentThread().getStackTrace();
    }

    /**
     * For example field count of Foo gives "field Foo.count", or "Foo.count adattag" in Hungarian.
     */
    private String getFldSig(String name) {
        return String.format(
                usedLang == Lang.HU ? "%2$s.%3$s %1$s" : "%s %s.%s",
                inspectedMemberType.getName(), clazz.getSimpleName(), name
        );
    }

    /**
     * Requires an enum; getEnumConstants returns null for other classes. The count is checked
     * first, then membership, then exact declaration order: for constants A,B,C the names A,C,B
     * pass the first two checks and fail on order.
     */
    public CheckThat hasEnumElements(String... elems) {
        Object[] constants = clazz.getEnumConstants();
        var names = Arrays.stream(constants).map(e -> ((Enum<?>) e).name()).toArray(String[]::new);
        Set<String> namesSet = Set.of(names);
        Msg.ENUM_HAS_WRONG_ELEMENT_COUNT.eqOrFail(
                constants.length, elems.length, className, classType.getName(GrammarArticle.NO_ARTICLE));
        for (String elem : elems) {
            Msg.ENUM_HAS_MISSING_ELEM.failOn(
                    ! namesSet.contains(elem), className, classType.getName(GrammarArticle.NO_ARTICLE), elem);
        }
        Msg.ENUM_ELEMS_WRONG_ORDER.failOn(
                ! Arrays.equals(names, elems), className, classType.getName(GrammarArticle.NO_ARTICLE));
        return this;
    }

    /**
     * Needs a preceding hasMethod. Passes when the named type declares a method with the same name
     * and parameter types; the name is resolved relative to the checked class's package.
     */
    public CheckThat thatIsInheritedFrom(String typeName) {
        var paramTypes = method.getParameterTypes();
        var methodName = method.getName();
        var parent = getType(typeName);
        Msg.NEEDS_TO_BE_INHERITED_FROM.getOrFail(
                () -> parent.getDeclaredMethod(methodName, paramTypes),
                signature, typeName
                );
        return this;
    }

    /**
     * assertAll runs every condition and reports all failures together rather than stopping at the
     * first.
     */
    public CheckThat thatIs(Condition... conds) {
        Assertions.assertAll(
                Arrays.stream(conds).map(this::getTypeCondition).toList());
        return this;
    }

    /**
     * Keeps the selected member, so field-level conditions such as GETTER and SETTER apply to it.
     */
    public CheckThat thatHas(Condition... conds) {
        shortenFailMsg(() -> Assertions.assertAll(
                Arrays.stream(conds).map(this::getRequiredMethodCond).toList()));
        return this;
    }

    /**
     * Clears the member kind so class-level conditions such as TEXTUAL_REPRESENTATION pass
     * checkIsCalledOnClass; later conditions then refer to the class until another member is
     * selected.
     */
    public CheckThat has(Condition... conds) {
        inspectedMemberType = null;
        shortenFailMsg(() -> Assertions.assertAll(
                Arrays.stream(conds).map(this::getRequiredMethodCond).toList()));
        return this;
    }

    /**
     * The condition list is built eagerly inside the wrapper, so a condition that does not fit the
     * current member fails before any lookup runs.
     */
    public CheckThat hasNo(Condition... conds) {
        inspectedMemberType = null;
        shortenFailMsg(() -> Assertions.assertAll(
                Arrays.stream(conds).map(this::getRequiredMethodNotPresentCond).toList()));
        return this;
    }

    public CheckThat thatHasNo(Condition... conds) {
        Assertions.assertAll(
                Arrays.stream(conds).map(this::getRequiredMethodNotPresentCond).toList());
        return this;
    }

    public CheckThat thatCalls(String... methodNames) {
        return this;
    }

    public static String theParent(String... names) {
        return "";
    }

    public static String theOtherConstructor(String... names) {
        return "";
    }

    public static String with(String... names) {
        return "";
    }

    public static String withAdditionalArgs(String... names) {
        return "";
    }

    public String that(String... names) {
        return "";
    }

    public static String createsEmpty(String... names) {
        return "";
    }

    public CheckThat hasNoArgTestMethods(String... names) {
        Arrays.stream(names).forEach(this::findTestMethod);
        return this;
    }

    private Method findTestMethod(String name, Class<?>... params) {
        try {
            Method m = clazz.getDeclaredMethod(name, params);
            if (m.getReturnType() == void.class) {
                Test test = m.getDeclaredAnnotation(Test.class);
                if (test != null) {
                    return m;
                }
            }
        } catch (Exception e) { }
        Msg.TEST_METHOD_INVALID.fail(clazz.getSimpleName(), name);
        // Never reached because fail always throws; it only gives the compiler a path that does
        // not return.
        throw new IllegalStateException();

    }

    public CheckThat hasTestMethodWithParams(String name, String... paramTypes) {
        return hasTestMethodWithParams(name,
                Arrays.stream(paramTypes).map(this::getType).toArray(Class<?>[]::new));
    }

    public CheckThat hasTestMethodWithParams(String name, Class<?>... params) {
        findTestMethod(name, params);
        return this;
    }

    /**
     * Translates a condition into the code it demands. Field conditions use the recorded field
     * name and type, class conditions the class itself. Several conditions demand more than one
     * member.
     */
    private List<ReqCode<?>> getRequiredMethodInfo(Condition cond) {
        return switch (cond) {
            // For field count of type int this demands int getCount() with no parameters; the get
            // prefix is used for boolean fields too.
            case GETTER -> {
                checkIsCalledOnField();
                yield List.of(new ReqCode<>(
                        new ReqCode.Method(type, prefixedName("get", name)),
                        Optional.empty()
                ));
            }
            // For field count of type int this demands void setCount(int).
            case SETTER -> {
                checkIsCalledOnField();
                yield List.of(new ReqCode<>(
                        new ReqCode.Method(void.class, prefixedName("set", name)),
                        Optional.empty(), type
                ));

            }
            case TEXTUAL_REPRESENTATION -> {
                checkIsCalledOnClass();
                yield List.of(new ReqCode<>(
                        new ReqCode.Method(String.class, "toString"),
                        Optional.of(Override.class)
                ));
            }
            // Demands both boolean equals(Object) and int hashCode().
            case EQUALITY_CHECK -> {
                checkIsCalledOnClass();
                yield List.of(new ReqCode<>(
                        new ReqCode.Method(boolean.class, "equals"),
                        Optional.of(Override.class), Object.class
                ), new ReqCode<>(
                        new ReqCode.Method(int.class, "hashCode"),
                        Optional.of(Override.class)
                ));
            }
            // Demands int compareTo taking the checked class itself, for example compareTo(Foo).
            case NATURAL_ORDERING -> {
                checkIsCalledOnClass();
                yield List.of(new ReqCode<>(
                        new ReqCode.Method(int.class, "compareTo"),
                        Optional.of(Override.class), clazz
                ));
            }
            // A no-parameter constructor that must be the only declared one, as
            // allowOtherConstructors is false.
            case DEFAULT_CONSTRUCTOR -> {
                checkIsCalledOnClass();
                yield List.of(new ReqCode<>(
                        new ReqCode.Constructor(Msg.MSG_DEFAULT_CONSTRUCTOR_IS_WRONG, false),
                        Optional.of(Override.class)
                ));
            }
            // Every condition not listed fails, whichever member is inspected; the throw satisfies
            // the switch expression's need to yield or throw.
            default -> {
                checkIsCalledOnField();
                Msg.MSG_WRONG_CHECK.fail();
                throw new IllegalStateException();
            }
        };
    }

    private void checkIsCalledOnField() {
        Msg.MSG_WRONG_CHECK.eqOrFail(InspectedMemberType.FIELD, inspectedMemberType);
    }

    private void checkIsCalledOnMethod() {
        Msg.MSG_WRONG_CHECK.eqOrFail(InspectedMemberType.METHOD, inspectedMemberType);
    }

    /**
     * Class-level conditions require that no member is selected, that is, after construction or
     * after has or hasNo.
     */
    private void checkIsCalledOnClass() {
        Msg.MSG_WRONG_CHECK.eqOrFail(null, inspectedMemberType);
    }

    /**
     * Capitalizes only the first letter: ("get", "count") gives "getCount", and an empty name
     * gives the bare prefix.
     */
    public static String prefixedName(String prefix, String name) {
        return prefix + ((name.isEmpty()) ? "" :
                Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    /**
     * Builds a check that each demanded member is absent. The shown conditions never yield an
     * empty list, since unlisted ones fail while the list is built.
     */
    private Executable getRequiredMethodNotPresentCond(Condition cond) {
        var methods = getRequiredMethodInfo(cond);
        if (methods.isEmpty()) {
            return () -> Msg.WRONG_CONDITION.fail();
        }
        return () -> methods.stream().forEach(m -> {
                    if (m.type instanceof ReqCode.Method t) {
                        // Absence means the lookup throws; finding the method fails with
                        // METHOD_IS_PRESENT.
                        Msg.METHOD_IS_PRESENT.getNoneOrFail(
                                () -> containingType.getDeclaredMethod(t.name(), m.types()),
                                cond, clazz.getSimpleName(),
                                classType.getName(GrammarArticle.NO_ARTICLE), signature
                        );
                    }
                    // Constructors are looked up on the shared it instance rather than this one's
                    // class.
                    if (m.type instanceof ReqCode.Constructor t) {
                        t.failMsg.getNoneOrFail(
                                () -> it.clazz.getDeclaredConstructor(m.types()),
                                className
                                );
                    }
        });
    }

    /**
     * Builds a check that each demanded member exists, takes exactly the demanded parameter types,
     * has the demanded return type and is public. The lookup is deferred until the returned
     * Executable runs.
     */
    private Executable getRequiredMethodCond(Condition cond) {
        var methods = getRequiredMethodInfo(cond);
        return () -> {
            methods.stream().forEach(m -> {
                if (m.type instanceof ReqCode.Method t) {
                    ExcSupplier<Method> fn =
                            () -> containingType.getDeclaredMethod(t.name(), m.types());
                    // With a field selected, the message names that field; otherwise it names only
                    // the class.
                    Method method =
                            (inspectedMemberType == InspectedMemberType.FIELD) ?
                                    Msg.METHOD_IS_MISSING_FOR_FLD.getOrFail(
                                            fn, cond, clazz.getSimpleName(),
                                            classType.getName(GrammarArticle.NO_ARTICLE),
                                            getFldSig(name)
                                    ) : Msg.METHOD_IS_MISSING_FOR_CLASS.getOrFail(
                                    fn, cond, clazz.getSimpleName(),
                                    classType.getName(GrammarArticle.NO_ARTICLE)
                            );
                    // The method was found by these parameter types, so this comparison holds
                    // whenever the lookup succeeded.
                    Msg.MSG_WRONG_PARAMS.arrayEqOrFail(
                            m.types(), method.getParameterTypes(), signature);
                    Msg.MSG_WRONG_RETURN_NONSPECIFIC.eqOrFail(
                            t.returnType(), method.getReturnType(), signature);
                    Condition visibility = Condition.getVisibility(method.getModifiers());
                    // Demanded methods must be public; any other visibility fails, even when the
                    // method exists.
                    Msg.WRONG_VISIBILITY.eqOrFail(
                            Condition.VISIBLE_TO_ALL, visibility, signature);
                }
                // The constructor must exist, and when other constructors are not allowed it must
                // be the only declared one.
                if (m.type instanceof ReqCode.Constructor t) {
                    t.failMsg.getOrFail(
                            () -> it.clazz.getDeclaredConstructor(m.types()),
                            className
                    );
                    if (!t.allowOtherConstructors()) {
                        t.failMsg.failOn(it.clazz.getDeclaredConstructors().length != 1, className);
                    }
                }
            });
            // Natural ordering also needs Comparable among the directly implemented interfaces;
            // generics are erased, so Comparable<Foo> matches Comparable.class.
            switch (cond) {
                case NATURAL_ORDERING -> {
                    Msg.MISSING_NATURAL_ORDERING_INTERFACE.failOn(
                            !Arrays.asList(clazz.getInterfaces()).contains(Comparable.class), signature);
                }
                default -> {

                }
            };
        };
    }

    /**
     * Builds a deferred check of one modifier-like condition against the recorded flags. The
     * subject word and member kind are captured now, so a later member selection does not change
     * the message.
     */
    private Executable getTypeCondition(Condition cond) {
        // In messages the subject is the class kind when no member is being inspected, and the
        // member kind otherwise.
        String nameBeforeASubject = (inspectedMemberType == null) ?
                classType.getName(GrammarArticle.NO_ARTICLE) : inspectedMemberType.getName();
        return switch (cond.type) {
            case STATICNESS -> {
                if (inspectedMemberType == InspectedMemberType.CONSTRUCTOR) {
                    yield () ->  Msg.INVALID_COND_FOR.fail(
                            InspectedMemberType.CONSTRUCTOR.getName());
                } else {
                    // failBy passes when the actual staticness equals the expected one. For
                    // example a static field expected INSTANCE_LEVEL fails with "field count needs
                    // to be instance-level", because INSTANCE_LEVEL is not the base condition.
                    yield () -> Msg.MSG_NEEDS_STATIC
                            .failBy(Condition.getStaticness(isInspectedMemberStatic), cond, name, nameBeforeASubject);
                }
            }
            case MODIFIABILITY -> {
                // Only fields can be checked for modifiability; any other member, or the class,
                // fails with an internal error.
                if (inspectedMemberType != InspectedMemberType.FIELD) {
                    yield () ->  Msg.COND_ONLY_VALID_FOR.fail(
                            InspectedMemberType.FIELD.getName());
                } else {
                    yield () ->  Msg.MSG_NEEDS_MODIFIABLE
                            .failBy(Condition.getModifiability(isInspectedMemberModifiable), cond, signature);
                }
            }
            case ABSTRACTNESS -> {
                // An abstract member maps to NOT_IMPLEMENTED, so expecting FULLY_IMPLEMENTED on it
                // fails with the "must be implemented" text.
                yield () ->  Msg.MSG_NEEDS_ABSTRACT
                        .failBy(Condition.getAbstractness(isInspectedMemberAbstract), cond, name, nameBeforeASubject);
            }
            case VISIBILITY -> {
                // For the class the message names the class; for a member it uses the member's
                // signature. Conditions compare as enum constants by identity.
                if (inspectedMemberType == null) {
                    yield () ->  Msg.MSG_VISIBILITY
                            .failOn(cond != inspectedMemberVisibility, name, nameBeforeASubject);
                } else {
                    yield switch (inspectedMemberType) {
                        case CONSTRUCTOR, METHOD, FIELD ->
                                () -> Msg.MSG_VISIBILITY_SIG.failOn(
                                        cond != inspectedMemberVisibility, signature);
                        default -> () -> Msg.INVALID_COND.fail();
                    };
                }
            }
            // Fails unless the class looks like it has only the compiler-supplied constructor, as
            // judged by hasNoDefaultCtor.
            case DEFAULT_CTOR -> {
                yield () -> Msg.MSG_DEFAULT_CONSTRUCTOR_IS_WRONG.failOn(
                        Condition.hasNoDefaultCtor(), it.className);
            }
            default -> () -> Msg.INVALID_COND.fail();
        };
    }

    /**
     * Compares by identity with the recorded type, so a method returning ArrayList fails when List
     * is expected.
     */
    public CheckThat thatReturns(Class<?> clazz) {
        Msg.MSG_WRONG_RETURN_TYPE.failOn(clazz != type, it.className);
        return this;
    }

    public CheckThat thatReturns(String typeName) {
        return thatReturns(getType(typeName));
    }

    /**
     * Only an exact match in the throws clause counts: a method declaring IOException cannot raise
     * FileNotFoundException by this test. The IllegalArgumentException is turned into a failure
     * message by getOrFail in thatCanRaise.
     */
    public boolean canThrowException(String typeName) {
        var types = it.method.getExceptionTypes();
        Class<?> exception = getType(typeName);
        if (Arrays.stream(types).noneMatch(t -> t == exception)) {
            throw new IllegalArgumentException();
        }
        return true;
    }

    /**
     * Needs a method to be selected. An unknown exception name also ends in
     * MSG_NEEDS_EXCEPTION_THROW, since getOrFail catches every Throwable.
     */
    public CheckThat thatCanRaise(String... typeNames) {
        checkIsCalledOnMethod();
        Arrays.stream(typeNames).forEach(type ->
                Msg.MSG_NEEDS_EXCEPTION_THROW
                        .getOrFail(() -> canThrowException(type), signature, type));
        return this;
    }

    /**
     * Only the direct superclass is compared, by identity.
     */
    public CheckThat thatHasParentClass(Class<?> parentClass) {
        Msg.WRONG_PARENT.eqOrFail(
                parentClass, clazz.getSuperclass(), className, parentClass.getSimpleName());
        return this;
    }

    public CheckThat thatHasParentClass(String parentName) {
        return thatHasParentClass(getType(parentName));
    }

    /**
     * Only interfaces the class implements directly count.
     */
    public CheckThat thatImplements(Class<?> clazzIFace) {
        Class<?>[] ifaces = clazz.getInterfaces();
        if (!Arrays.asList(ifaces).contains(clazzIFace)) {
            Msg.INTERFACE_NOT_IMPLEMENTED.fail(className, clazzIFace.getSimpleName());
        }
        return this;
    }

    public CheckThat thatImplements(String ifaceName) {
        return thatImplements(getType(ifaceName));
    }

    /**
     * Rejects names that do not resolve to an annotation type before searching for it.
     */
    public CheckThat thatHasAnnotation(String annotationName) {
        Class<?> annot = getType(annotationName);
        Msg.IS_NOT_ANNOT.failOn(!Annotation.class.isAssignableFrom(annot), annotationName);
        return thatHasAnnotation(annot);
    }

    /**
     * Searches annotations declared on the class itself, even when a member is selected; the
     * message names the current signature.
     */
    public CheckThat thatHasAnnotation(Class<?> clazzAnnot) {
        Arrays.stream(clazz.getDeclaredAnnotations())
                .filter(a -> a.annotationType() == clazzAnnot).findFirst().ifPresentOrElse(
                        foundAnnot -> {},
                        () -> Msg.MISSING_ANNOT.fail(signature, clazzAnnot.getSimpleName())
        );
        return this;
    }

    public CheckThat thatHasValue(Object o) {
        return this;
    }

    public CheckThat thatHasContent(String name, Object o) {
        return this;
    }

    /**
     * Rejects types that are not Exception subtypes before checking the throws clause.
     */
    @SuppressWarnings("unchecked")
    public CheckThat thatThrows(String exceptionName) {
        Class exc = getType(exceptionName);
        Msg.IS_NOT_EXCEPTION_TYPE.failOn(
                !Exception.class.isAssignableFrom(exc), exc.getSimpleName());
        return thatThrows(exc);
    }

    /**
     * Only checked exceptions are accepted, and they must appear by exact class in the throws
     * clause recorded by the last hasMethod or hasConstructor; asking about an unchecked one fails
     * as an internal error.
     */
    public <Exc extends Exception> CheckThat thatThrows(Class<Exc> exception) {
        if (!RuntimeException.class.isAssignableFrom(exception)) {
            Arrays.stream(exceptionTypes)
                    .filter(e -> e == exception).findFirst().ifPresentOrElse(foundExc -> {},
                            () -> Msg.METHOD_MAY_NOT_THROW
                                    .fail(signature, exception.getSimpleName())
                    );
        } else {
            Msg.CHECK_FOR_UNCHECKED.fail();
        }
        return this;
    }

    /**
     * Passes only when the recorded type is void.class.
     */
    public CheckThat thatReturnsNothing() {
        Msg.METHOD_MUST_NOT_RETURN.eqOrFail(void.class, type, signature);
        return this;
    }

    /**
     * Drops any "name:" prefix. The checked class's own simple name maps straight to clazz; other
     * names are resolved relative to the package of containingType.
     */
    private Class<?> getType(String typeName) {
        TypeWithName tn = TypeWithName.parse(typeName);
        if (clazz.getSimpleName().equals(tn.typeName())) { return clazz; }
        Package pckg = containingType.getPackage();
        return getType(tn.typeName(), Optional.of(pckg.getName()));
    }
    
    private Class<?> getType(String typeName, Optional<String> packageName) {
        return  getType(typeName, packageName, typeParameterNames);
    }

    /**
     * Resolution order: type parameter names, then words of an array phrase, then Class.forName as
     * given, then the given package, then java.lang and java.util, then primitives and void. For
     * example int gives int.class, String gives java.lang.String, List gives java.util.List.
     */
    private static Class<?> getType(String typeName, Optional<String> packageName, Set<String> typeParameterNames) {
        if (typeParameterNames.contains(typeName)) { return Object.class; }
        String[] parts = typeName.split(" ");
        // With three or more words, "array" or "vararg" as the first word builds an array of the
        // type named from the third word on, so "array of array of int" gives int[][]. Other
        // multi-word names, and any two-word name, keep only the first word.
        if (parts.length > 2) {
            if (Set.of("array", "vararg").contains(parts[0])) {
                String typeSpecToBeBuilt =
                        Arrays.stream(parts).skip(2).collect(Collectors.joining(" "));
                return getType(typeSpecToBeBuilt, packageName, typeParameterNames).arrayType();
            } else {
                return getType(parts[0], packageName, typeParameterNames);
            }
        } else {
            String simpleName = parts[0];
            try {
                return Class.forName(simpleName);
            } catch (ClassNotFoundException e) {
                // The package is only tried for names without a dot, since dotted names were
                // already tried as fully qualified.
                if (packageName.isPresent() && !simpleName.contains(".")) {
                    String inPackage = "%s.%s".formatted(packageName.get(), simpleName);
                    try {
                        return Class.forName(inPackage);
                    } catch (ClassNotFoundException ee) { }
                }

                // Set.of has no defined iteration order, so which of the two packages is tried
                // first is not fixed.
                for (String pckg: Set.of("java.lang", "java.util")) {
                    String inPackage = pckg + "." + simpleName;
                    try {
                        return Class.forName(inPackage);
                    } catch (ClassNotFoundException ee) { }
                }

                if (primitivesAndVoid.containsKey(simpleName)) {
                    return primitivesAndVoid.get(simpleName);
                }
                // Fails the test; the throw is never reached and only satisfies the compiler.
                Msg.UNKNOWN_TYPE.fail(typeName);
                throw new IllegalStateException();
            }
        }
    }

    private static <T,U> Function<T,U> noExc(ExcFunction<T,U> fn) {
        return t -> {
            try {
                return fn.apply(t);
            } catch (Exception e) {
                Assertions.fail(() -> e.toString());
                return null;
            }
        };
    }

    public CheckThat withTypeParameter(String typeParameter) {
        return withTypeParameters(typeParameter);
    }

    /**
     * Must run before any check that names these parameters; for example withTypeParameter("T")
     * then hasField("value: T") expects a field of type Object.
     */
    public CheckThat withTypeParameters(String... typeParameters) {
        Arrays.stream(typeParameters).forEach(typeParameterNames::add);
        return this;
    }

    public CheckThat withInitialValue(Object v) {
        return this;
    }

    /**
     * Walks the cause chain until it reaches null and trims each throwable's stack trace in place.
     */
    private static void simplifyWithCauses(Throwable th) {
        Stream.iterate(th, Objects::nonNull, t -> t.getCause()).forEach(CheckThat::simplifyStackTrace);
    }

    /**
     * Composes an extractor with a predicate, e.g. tests a frame's module name.
     */
    private static <T,U> Predicate<T> testOn(Function<T,U> fn, Predicate<U> predicate) {
        return t -> predicate.test(fn.apply(t));
    }

    /**
     * Keeps a frame only if its module name, when present, does not start with java. or jdk., and
     * its class name contains none of the listed parts. Classpath frames have a null module and
     * pass the first test. Frames of this class and its nested classes all contain its canonical
     * name and are dropped.
     */
    private static void simplifyStackTrace(Throwable th) {
        Set<String>
                skippedModulePrefixes = Set.of("java.", "jdk."),
                skippedClassParts = Set.of(".internal.", "org.junit.", "java.", "com.sun.",
                ".proxy.", CheckThat.class.getCanonicalName());
        Predicate<StackTraceElement> isOutsideSkippedModules = testOn(
                StackTraceElement::getModuleName,
                m -> (m == null) || skippedModulePrefixes.stream().noneMatch(m::startsWith)
        ), isOutsideSkippedClasses = testOn(StackTraceElement::getClassName,
                n -> skippedClassParts.stream().noneMatch(n::contains));
        th.setStackTrace(
                Arrays.stream(th.getStackTrace()).filter(isOutsideSkippedModules)
                        .filter(isOutsideSkippedClasses).toArray(StackTraceElement[]::new));
    }

    /**
     * In verbose mode failures pass through unchanged. Otherwise a group with exactly one
     * assertion failure becomes that single failure, a larger group becomes ToThePoints, a lone
     * assertion failure ToThePointEq, and any other Error a ToThePoint. Exceptions that are not
     * Errors pass through unwrapped.
     */
    public static void shortenFailMsg(Runnable r) {
        if (verboseStackTrace) {
            r.run();
            return;
        }
        try {
            r.run();
        } catch (MultipleFailuresError e) {
            List<Throwable> failures = e.getFailures();
            // A group holding one failure that is not an AssertionFailedError is wrapped as a
            // group.
            if ((failures.size() == 1)) {
                Throwable f = failures.get(0);
                if (f instanceof AssertionFailedError afe) {
                    throw new ToThePointEq(afe);
                }
            }
            throw new ToThePoints(e);
        } catch (AssertionFailedError e) {
            throw new ToThePointEq(e);
        } catch (Error e) {
            throw new ToThePoint(e);
        }
    }

    /**
     * Splits "name: type" at colons, stripping spaces: "count: int" gives name count and type int,
     * a text without a colon gives only a type, and "a:b:c" takes the first part as name and the
     * last as type.
     */
    public record TypeWithName(String typeName, Optional<String> name) {
        public static TypeWithName parse(String tn) {
            String[] nts = tn.split(":");
            Optional<String> name = (nts.length > 1) ?
                    Optional.of(nts[0].strip()) : Optional.empty();
            String typeName = nts[nts.length - 1].strip();
            return new TypeWithName(typeName, name);
        }
    }

    /**
     * A group failure that forwards its message and failures to the wrapped error and trims its
     * traces only when first asked.
     */
    public static class ToThePoints extends MultipleFailuresError {
        private MultipleFailuresError e;
        private boolean isSimplified = false;

        public ToThePoints(MultipleFailuresError error) {
            super(error.getMessage(), error.getFailures());
            this.e = error;
        }

        @Override
        public String getMessage() {
            return e.getMessage();
        }

        @Override
        public List<Throwable> getFailures() {
            return e.getFailures();
        }

        @Override
        public boolean hasFailures() {
            return e.hasFailures();
        }

        /**
         * Trimming mutates the wrapped error and each of its failures once; the flag keeps later
         * calls from repeating it.
         */
        @Override
        public StackTraceElement[] getStackTrace() {
            if (!isSimplified) {
                simplifyWithCauses(e);
                e.getFailures().stream().forEach(CheckThat::simplifyStackTrace);
                isSimplified = true;
            }
            return e.getStackTrace();
        }

        @Override
        public String toString() {
            // The dots in the canonical name act as regex wildcards, so the pattern also matches
            // the binary name with a dollar sign that Throwable.toString prints, leaving only the
            // message.
            return super.toString().replaceAll(this.getClass().getCanonicalName() + ": ", "");
        }
    }

    /**
     * A single assertion failure that keeps the expected and actual values of the wrapped one, so
     * IDEs can still show a comparison.
     */
    public static class ToThePointEq extends AssertionFailedError {
        private AssertionFailedError e;
        private boolean isSimplified = false;

        public ToThePointEq(AssertionFailedError error) {
            super(error.getMessage(), error.getExpected(), error.getActual(), error.getCause());
            this.e = error;
        }

        @Override
        public String getMessage() {
            return e.getMessage();
        }

        @Override
        public ValueWrapper getActual() {
            return e.getActual();
        }

        @Override
        public ValueWrapper getExpected() {
            return e.getExpected();
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            if (!isSimplified) {
                simplifyWithCauses(e);
                isSimplified = true;
            }
            return e.getStackTrace();
        }

        @Override
        public String toString() {
            return super.toString().replaceAll(this.getClass().getCanonicalName() + ": ", "");
        }
    }

    /**
     * Turns any Error into a RuntimeException whose trace is trimmed at once and whose message
     * states the underlying failure.
     */
    public static class ToThePoint extends RuntimeException {
        public ToThePoint(Error error) {
            super(error);
            simplifyWithCauses(error);
        }

        @Override
        public String getMessage() {
            // A group of several failures keeps its own message. A group of exactly one reports
            // that failure, and any other error reports itself, as "SimpleClassName: message".
            Throwable error = super.getCause();
            Throwable last = error;
            String name = error.getClass().getSimpleName();
            if (error instanceof MultipleFailuresError mfe) {
                var failures = mfe.getFailures();
                if (failures.size() > 1) {
                    return error.getMessage();
                } else {
                    last = failures.get(0);
                    name = last.getClass().getSimpleName();
                }
            }
            return name + ": " + last.getMessage();
        }

        @Override
        public synchronized Throwable getCause() {
            if (verboseStackTrace) {
                return super.getCause();
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            return super.toString().replaceAll(this.getClass().getCanonicalName() + ": ", "");
        }
    }

    /**
     * Marks a test method that should run only when the checked class declares a field matching
     * the value, written "name: type". The meta-annotated ExtendWith registers the condition below
     * whenever the annotation is used.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @ExtendWith(RequiresField.Ex.class)
    public @interface RequiresField {
        String value();

        class Ex implements ExecutionCondition {
            @Override
            public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {
                RequiresField v = context.getRequiredTestMethod().getDeclaredAnnotation(RequiresField.class);
                TypeWithName tn = TypeWithName.parse(v.value());
                String name = tn.name().get();
                // The type is compared by identity, so a field declared as a subtype or supertype
                // does not enable the test.
                if (isFieldAvailable(name, it.getType(v.value()))) {
                    return ConditionEvaluationResult.enabled("");
                } else {
                    return ConditionEvaluationResult.disabled(
                            "Field %s of type %s is unknown".formatted(name, tn.typeName())
                    );
                }
            }

            private boolean isFieldAvailable(String fieldName, Class<?> fieldType) {
                try {
                    if (it.clazz.getDeclaredField(fieldName).getType() == fieldType) {
                        return true;
                    } else {
                        return false;
                    }
                } catch(Exception e) {
                    return false;
                }
            }
        }
    }

    /**
     * One demanded member: a method with its return type and name, or a constructor with the
     * message to fail with, plus an optional annotation and the exact parameter types.
     */
    private record ReqCode<RT extends ReqCode.Type>
            (RT type, Optional<Class> annot, Class<?>... types) {
        sealed interface Type permits Constructor, Method { }
        record Method(Class<?> returnType, String name) implements Type {}
        record Constructor(Msg failMsg, boolean allowOtherConstructors) implements Type {}
    }

    public record ParentInfo(Class<?> parent) { }
    /**
     * Wraps a parameter-type array so it can sit beside other varargs; an empty one means no
     * parameters.
     */
    public record ParamTypes(Class<?>... params) { }

    /**
     * Carries only the message of a missing class definition and hides the stack trace unless
     * verbose output is on.
     */
    public static class NoClassFoundException extends RuntimeException {

        public NoClassFoundException(NoClassDefFoundError e) {
            super(e.getMessage());
        }

        @Override
        public synchronized Throwable getCause() {
            if (verboseStackTrace) {
                return super.getCause();
            } else {
                return null;
            }
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            if (verboseStackTrace) {
                return super.getStackTrace();
            } else {
                return new StackTraceElement[0];
            }
        }

        @Override
        public String toString() {
            final var classNotDefRepl = "%s: ".formatted(
                    this.getClass().getCanonicalName());
            String msg = super.toString()
                    .replaceFirst(classNotDefRepl, "")
                    .replaceAll("/", ".");
            return
                Msg.CLASS_NOT_EXISTS.getFormat(usedLang).formatted(
                        msg, ClassType.A_CLASS.getName(GrammarArticle.NO_ARTICLE)
            );
        }

    }

    /**
     * Each constant holds an English and a Hungarian format plus the exact classes of its
     * arguments, in that order. Arguments may be reordered with positional markers such as %2$s,
     * but their count must match the number of percent signs, which the constructor enforces.
     */
    public enum Msg {
        L10N_LANG_IS_MISSING(
                MsgConcerns.TEST_CONDITION,
                "Missing message text in English for %s",
                "A %s üzenet magyar szövege nincsen meg",
                String.class),
        L10N_WRONG_MSG_FMT_PARAMS(
                MsgConcerns.TEST_CONDITION,
                "Wrong message format parameters for %s",
                "A %s üzenet rosszul van paraméterezve",
                String.class),
        COND_ONLY_VALID_FOR(
                MsgConcerns.TEST_CONDITION,
                "Invalid condition: should only be invoked on a %s",
                "Érvénytelen feltétel: csak erre vonatkozhat: %s",
                String.class),
        INVALID_COND_FOR(
                MsgConcerns.TEST_CONDITION,
                "Invalid condition: should not be invoked on a %s",
                "Érvénytelen feltétel: erre nem vonatkozhat: %s",
                String.class),
        INVALID_COND(
                MsgConcerns.TEST_CONDITION,
                "Invalid condition",
                "Érvénytelen feltétel"
        ),
        CHECK_FOR_UNCHECKED(
                MsgConcerns.TEST_CONDITION,
                "Checking for unchecked exception",
                "Nem ellenőrzött kivétel dobásának vizsgálata"
        ),
        WRONG_CONDITION(
                MsgConcerns.TEST_CONDITION,
                "Wrong condition",
                "Hibás feltétel"
        ),
        MSG_WRONG_CHECK(
                MsgConcerns.TEST_CONDITION,
                "Wrong check",
                "Hibás vizsgálat"
        ),
        UNKNOWN_TYPE(
                "Unknown type: %s",
                "Ismeretlen típus: %s",
                String.class),
        IS_NOT_EXCEPTION_TYPE(
                "%s is not an exception type",
                "%s nem kivételtípus",
                String.class),
        METHOD_IS_MISSING_FOR_CLASS(
                "Missing method (%s) for %3$s %2$s",
                "Egy metódus (%s) hiányzik ebben: %s %s",
                Condition.class, String.class, String.class),
        METHOD_IS_MISSING_FOR_FLD(
                "Missing method (%s) for field in %3$s %2$s: %4$s",
                "Egy metódus (%s) hiányzik ehhez az adattaghoz (%s %s): %s",
                Condition.class, String.class, String.class, String.class),
        METHOD_IS_PRESENT(
                "A %s method was found for field in %3$s %2$s: %4$s",
                "Nem kívánt metódus (%s) érhető el ehhez az adattaghoz (%s %s): %s",
                Condition.class, String.class, String.class, String.class),
        MSG_WRONG_RETURN_SPECIFIC(
                "The return type of %s is not of type %s",
                "A %s visszatérése nem %s típusú",
                String.class, String.class),
        MSG_WRONG_RETURN_NONSPECIFIC(
                "Wrong return type for %s",
                "A %s visszatérése nem megfelelő",
                String.class),
        WRONG_VISIBILITY(
                "%s has wrong visibility",
                "A %s láthatósága nem megfelelő",
                String.class),
        MSG_WRONG_PARAMS(
                "Parameters for %s are wrong",
                "A %s paraméterei nem megfelelők",
                String.class),
        MISSING_CLASS(
                "Class %s does not exist",
                "A %s osztály nem létezik",
                String.class),
        IS_NOT_PARENT_OF(
                "Class %s is not the parent of class %s",
                "A %s osztály nem szülője a %s osztálynak",
                String.class, String.class),
        EXCEPTION_IS_UNCHECKED(
                "%s is not a checked exception",
                "A %s nem ellenőrzött kivétel",
                String.class),
        EXCEPTION_IS_NOT_UNCHECKED(
                "%s is not an unchecked exception",
                "A %s nem nem-ellenőrzött kivétel",
                String.class),
        CLASS_IS_NOT_EXCEPTION(
                "Class %s is not supposed to be an exception",
                "A %s osztálynak nem kivételnek kellene lennie",
                String.class),
        CLASS_WRONG_PARENT(
                "Class %s should have %s as the parent class",
                "A %s osztály szülője nem %s",
                String.class, String.class),
        CLASS_NOT_EXISTS(
                "%2$s %1$s does not exist",
                "A %s %s nem létezik",
                String.class, String.class),
        METHOD_MAY_NOT_THROW(
                "%s may not throw exception %s",
                "A %s nem válthat ki %s kivételt",
                String.class, String.class),
        WRONG_PARENT(
                "The parent class of %s is not %s",
                "A %s osztály szülője nem %s",
                String.class, String.class),
        INTERFACE_NOT_IMPLEMENTED(
                "Class %s does not implement interface %s",
                "A %s osztály nem implementálja a %s interfészt",
                String.class, String.class),
        IS_NOT_ANNOT(
                "%s is not an annotation",
                "A %s nem annotáció",
                String.class),
        METHOD_MUST_NOT_RETURN(
                "Method %s must not have a return value",
                "A %s metódusnak nem lehet visszatérési értéke",
                String.class),
        ENUM_CONSTANT_IS_ALLCAPS(
                "Element '%2$s' of enum %1$s is not in all caps",
                "A %s felsorolási típus '%s' eleme nem csupa nagybetűs",
                String.class, String.class),
        HAS_CONSTRUCTOR_WITH_PARAMS(
                "Class %s needs a constructor with the parameters (%s)",
                "A %s osztály nem rendelkezik (%s) paraméterezésű konstruktorral",
                String.class, String.class),
        FIELD_HAS_TYPE(
                "The type of %s is not %s",
                "A %s adattag típusa nem %s",
                String.class, String.class),
        MISSING_UNIT(
                "%2$s %1$s is missing %3$s",
                "A %s %s tartalmából hiányzik %s",
                String.class, String.class, String.class),
        IS_RIGHT_CLASS_KIND(
                "%s is not %s",
                "%s nem %s",
                String.class, String.class),
        METHOD_NOT_FOUND_IN_CLASS(
                "%2$s %1$s does not contain %3$s",
                "%s %s nem tartalmában nincsen %s",
                String.class, String.class, String.class),
        MISSING_INHERITED_ANNOTATION(
                "%s is inherited but not annotated as such",
                "%s felüldefiniálja a szülőtől öröklött megvalósítást, de ez nincsen jelölve",
                String.class),
        ENUM_HAS_WRONG_ELEMENT_COUNT(
                "The element count of %2$s %1$s is wrong",
                "%s %s elemszáma nem megfelelő",
                String.class, String.class),
        ENUM_ELEMS_WRONG_ORDER(
                "%2$s %1$s contains its elements in the wrong order",
                "A %s %s rossz sorrendben tartalmazza az elemeit",
                String.class, String.class),
        NEEDS_TO_BE_INHERITED_FROM(
                "%s needs to be inherited from class %s",
                "A %s nem a %s osztályból származik",
                String.class, String.class),
        ENUM_HAS_MISSING_ELEM(
                "%2$s %1$s does not contain element %3$s",
                "A %s %s nem tartalmazza ezt az elemet: %s",
                String.class, String.class, String.class),
        MISSING_ANNOT(
                "The %s has no annotation %s",
                "A %s nem rendelkezik %s annotációval",
                String.class, String.class),
        MISSING_ANNOT_SHORTMSG(
                "The %s is missing an %s annotation",
                "A %s kódjában szükséges, de hiányzik egy %s annotáció",
                String.class, String.class),
        MSG_VISIBILITY(
                "The visibility of %2$s %1$s is wrong",
                "A %s %s láthatósága nem megfelelő",
                String.class, String.class),
        MSG_VISIBILITY_SIG(
                "The visibility of %s is wrong",
                "A %s láthatósága nem megfelelő",
                String.class),
        /**
         * The three constants built with a condition type carry a second text pair used when the
         * expected condition is not the base one of its type.
         */
        MSG_NEEDS_ABSTRACT(
                Condition.Type.ABSTRACTNESS,
                "%2$s %1$s must be implemented",
                "A %s %s az elvárásokkal szemben nem rendelkezik megvalósítással",
                "%2$s %1$s must not be implemented",
                "A %s %s az elvárásokkal szemben rendelkezik megvalósítással",
                String.class, String.class),
        MSG_NEEDS_MODIFIABLE(
                Condition.Type.MODIFIABILITY,
                "%s must be modifiable",
                "A %s az elvárásokkal szemben nem módosítható",
                "%s must not be modifiable",
                "A %s nem lehet módosítható",
                String.class),
        MSG_NEEDS_STATIC(
                Condition.Type.STATICNESS,
                "%2$s %1$s needs to be usable without an instance",
                "A %s %s osztályszintű kellene, hogy legyen",
                "%2$s %1$s needs to be instance-level",
                "A %s %s példányszintű kellene, hogy legyen",
                String.class, String.class),
        TEST_METHOD_INVALID(
                "Class %s is missing tester method %s",
                "A %s osztályban nincsen megfelelő %s tesztelő metódus",
                String.class, String.class),
        MISSING_NATURAL_ORDERING_INTERFACE(
                "%s is missing the interface of natural ordering",
                "A %s nem használja a természetes rendezés interfészét",
                String.class
        ),
        MSG_DEFAULT_CONSTRUCTOR_IS_WRONG(
                "%s does not have a default constructor",
                "A %s nem rendelkezik alapértelmezett konstruktorral",
                String.class),
        MSG_WRONG_RETURN_TYPE(
                "%s has wrong return type",
                "A %s visszatérési típusa nem megfelelő",
                String.class),
        MSG_NEEDS_EXCEPTION_THROW(
                "%s has to be able to raise exception %s",
                "A %s nem képes a következő fajta kivételt kiváltani: %s",
                String.class, String.class),
        MISSING_ANNOTATION(
                "%s: %s is missing an annotation",
                "%s: A %s nem tartalmaz egy elvárt annotációt",
                Condition.class, String.class
        ),
        PARENT_WRONG_CONSTRUCTORS(
                "Unexpected constructor(s) in parent of %s",
                "A %s szülőjének konstruktora(i) nem az elvártaknak megfelelők",
                String.class
        );

        /**
         * An instance field rather than a static one, as an enum constructor may not read the
         * enum's own non-constant static fields; it prefixes internal messages, e.g. "Internal
         * error: Wrong check".
         */
        private final Map<Lang, String> internalMsgPrefix =
                Map.of(Lang.EN, "Internal error: ", Lang.HU, "Rendszerhiba: ");
        /**
         * Present only for messages built with a Condition.Type; failBy relies on it.
         */
        public final Optional<Condition.Type> conditionType;
        public final MsgConcerns concerns;
        /**
         * Key true holds the main texts, key false the negated ones, each mapping language to
         * format.
         */
        private Map<Boolean, Map<Lang, String>> condToLangToTxt;
        Class<?>[] typeParams;

        Msg(String enText, String huText, Class<?>... types) {
            this(MsgConcerns.USER_CODE, enText, huText, types);
        }

        Msg(MsgConcerns concerns, String enText, String huText, Class<?>... types) {
            this(concerns, Optional.empty(), enText, huText, Optional.empty(), Optional.empty(), types);
        }

        Msg(Condition.Type conditionType,
                String enText, String huText, String enNegatedText, String huNegatedText,
                Class<?>... types) {
            this(MsgConcerns.USER_CODE, Optional.of(conditionType), enText, huText,
                    Optional.of(enNegatedText), Optional.of(huNegatedText), types);
        }

        /**
         * Percent signs are counted as characters, so a literal %% would count as two arguments. A
         * mismatch throws IllegalStateException while the enum initializes, which makes the whole
         * enum unusable.
         */
        Msg(MsgConcerns concerns,
            Optional<Condition.Type> conditionType,
            String enText, String huText, Optional<String> enNegatedText, Optional<String> huNegatedText,
            Class<?>... types) {
            this.conditionType = conditionType;
            this.concerns = concerns;
            typeParams = types;
            condToLangToTxt = enNegatedText.isPresent() ?
                    Map.of(
                        true, msgMap(enText, huText),
                        false, msgMap(enNegatedText.get(), huNegatedText.get())
                    ) : Map.of(true, msgMap(enText, huText));
            condToLangToTxt.values().stream().forEach(map ->
                map.entrySet().stream().filter(entry ->
                        entry.getValue().chars().filter(c -> c == '%').count() != types.length
                ).findFirst().ifPresent(entry -> checkMsgFmt(entry, types)));
        }

        private void checkMsgFmt(Map.Entry<Lang, String> entry, Class<?>... types) {
            var count = entry.getValue().chars().filter(c -> c == '%').count();
            throw new IllegalStateException(
                    String.format("MsgType %s init: \"%s\" has %d format params but %d type args",
                    this, entry, count, types.length)
            );
        }

        public String getFormat(String code) {
            return getFormat(Lang.get(code));
        }

        public String getFormat(String code, boolean isCondTrue) {
            return getFormat(Lang.get(code), isCondTrue);
        }

        public String getFormat(Lang lang) {
            return getFormat(lang, true);
        }

        /**
         * Reads the language at call time, so texts follow the latest setLang.
         */
        public String getFormat(Lang lang, boolean isCondTrue) {
            return ((concerns == MsgConcerns.TEST_CONDITION) ? internalMsgPrefix.get(lang) : "") +
                    condToLangToTxt.get(isCondTrue).get(lang);
        }

        /**
         * While the constants are being built, constants not yet constructed are still null; this
         * check keeps msgMap and localizeMsg from using the two message-checking constants too
         * early.
         */
        private static boolean isEnumInitialValuesDone() {
            if (Msg.L10N_LANG_IS_MISSING == null || Msg.L10N_WRONG_MSG_FMT_PARAMS == null) {
                return false;
            }
            return true;
        }

        /**
         * Pairs texts with Lang.values() by position, so texts must be given English first, then
         * Hungarian.
         */
        private Map<Lang, String> msgMap(String... texts) {
            Lang[] languages = Lang.values();
            if (isEnumInitialValuesDone()) {
                Msg.L10N_LANG_IS_MISSING.eqOrFail(texts.length, languages.length, this);
            }
            return IntStream.range(0, languages.length).boxed()
                    .collect(Collectors.toMap(
                            i -> languages[i], i -> texts[i]));
        }

        /**
         * Runs before every failure is thrown, so the shared flag is cleared even when the error
         * is later caught and replaced, as getOrFail does.
         */
        private void testFailed() {
            isAllPreviousTestsOK = false;
        }

        /**
         * The message is built by a supplier, so formatting and argument checks run only when the
         * failure happens.
         */
        private void fail(Object... formatParams) {
            testFailed();
            shortenFailMsg(() -> Assertions.fail(() -> localizeMsg(formatParams)));
        }

        private void failOn(boolean isFail, Object... formatParams) {
            if (isFail) {
                testFailed();
                shortenFailMsg(() ->
                        Assertions.fail(() -> localizeMsg(true, formatParams)));
            }
        }

        private void failBy(Condition cond, Condition valid, Object... formatParams) {
            if (cond.equals(valid)) {
                return;
            }
            testFailed();
            // This selects the text variant by whether the expected condition is the base
            // condition of its type. For example, expecting NOT_IMPLEMENTED picks the false texts
            // of MSG_NEEDS_ABSTRACT ("must not be implemented"). It needs conditionType to be present,
            // so it is only valid on messages built with the Condition.Type constructor.
            boolean isCondTrue = this.conditionType.get().hasCondition(valid);
            shortenFailMsg(() ->
                    Assertions.fail(() -> localizeMsg(isCondTrue, formatParams)));
        }

        /**
         * Compares elements with equals, which for classes is identity.
         */
        private <T> void arrayEqOrFail(T[] expected, T[] actual, Object... formatParams) {
            failOn(!Arrays.equals(expected, actual), formatParams);
        }

        /**
         * Compares by reference. For classes and enum constants this is equality; boxed ints
         * compare equal this way only within the Integer cache range -128 to 127.
         */
        private <T> void eqOrFail(T expected, T actual, Object... formatParams) {
            failOn(expected != actual, formatParams);
        }

        private <T> void notEqOrFail(T expected, T actual, Object... formatParams) {
            failOn(expected == actual, formatParams);
        }

        /**
         * Any Throwable from the supplier, including an assertion failure raised inside it, is
         * replaced by this message. The throw after fail is never reached.
         */
        public <T> T getOrFail(ExcSupplier<T> fn, Object... formatParams) {
            try {
                return fn.get();
            } catch (Throwable t) {
                fail(formatParams);
                throw new IllegalStateException();
            }
        }

        /**
         * The reverse of getOrFail: the check passes only if the supplier throws.
         */
        public <T> void getNoneOrFail(ExcSupplier<T> fn, Object... formatParams) {
            // Any Throwable, not only NoSuchMethodException, counts as absence.
            try {
                fn.get();
            } catch (Throwable t) {
                return;
            }
            fail(formatParams);
        }

        private String localizeMsg(Object... formatParams) {
            return localizeMsg(true, formatParams);
        }

        /**
         * Before formatting, the number of arguments must equal the declared types, and each
         * argument's runtime class must equal its declared class exactly; a subclass instance does
         * not match.
         */
        private String localizeMsg(boolean isCondTrue, Object... formatParams) {
            if (isEnumInitialValuesDone()) {
                Msg.L10N_WRONG_MSG_FMT_PARAMS.eqOrFail(
                        formatParams.length, typeParams.length, this.toString());
                IntStream.range(0, formatParams.length)
                        .filter(i -> formatParams[i].getClass() != typeParams[i])
                        .mapToObj(i -> formatParams[i].getClass())
                        .findFirst().ifPresent(
                                cls -> Msg.L10N_WRONG_MSG_FMT_PARAMS.fail(cls)) ;
            }
            return String.format(getFormat(CheckThat.usedLang, isCondTrue), formatParams);
        }

        /**
         * TEST_CONDITION marks misuse of the checks themselves and adds the internal-error prefix;
         * USER_CODE marks faults in the code under test.
         */
        public enum MsgConcerns {
            USER_CODE,
            TEST_CONDITION
        }
    }

    public enum Lang {
        EN,
        HU;

        /**
         * Only HU in any case gives Hungarian; every other code gives English.
         */
        public static Lang get(String code) {
            return code.equalsIgnoreCase("HU") ? HU : EN;
        }

        public static String getTxt(String en, String hu) {
            return usedLang.equals(HU) ? hu : en;
        }

        /**
         * Changes language for all later messages and names; signatures built earlier keep their
         * old wording.
         */
        public static void setLang(String code) {
            usedLang = code.toUpperCase().equals("HU") ? HU : EN;
        }
    }

    public enum InspectedMemberType {

        CONSTRUCTOR("konstruktor", "constructor"),
        METHOD("metódus", "method"),
        FIELD("adattag", "field");

        private String enName, huName;

        /**
         * Hungarian comes first here, the reverse of the Msg text order.
         */
        InspectedMemberType(String huName, String enName) {
            this.enName = enName;
            this.huName = huName;
        }

        public String getName() {
            return (usedLang == Lang.HU) ? huName : enName;
        }
    }

    public enum GrammarArticle {
        NO_ARTICLE,
        DEFINITE,
        INDEFINITE;
    }

    /**
     * A supplier that may throw checked exceptions, so reflective lookups can be passed to
     * getOrFail and getNoneOrFail.
     */
    @FunctionalInterface
    public interface ExcSupplier<T> {
        T get() throws Exception;
    }

    private interface ExcFunction<T,U> {
        U apply(T t) throws Exception;
    }

    /**
     * Conditions come in groups sharing a Type. Within a modifier group one constant is marked
     * base, which decides the wording of a failure. Visibility constants carry a predicate over a
     * modifier int, which getVisibility uses to classify members.
     */
    public enum Condition {

        USABLE_WITHOUT_INSTANCE(Type.STATICNESS, true),
        INSTANCE_LEVEL(Type.STATICNESS),

        MODIFIABLE(Type.MODIFIABILITY, true),
        NOT_MODIFIABLE(Type.MODIFIABILITY),

        FULLY_IMPLEMENTED(Type.ABSTRACTNESS, true),
        NOT_IMPLEMENTED(Type.ABSTRACTNESS),

        GETTER(Type.REQUIRED_METHOD),
        SETTER(Type.REQUIRED_METHOD),
        INHERITED(Type.INHERITANCE),
        TEXTUAL_REPRESENTATION(Type.REQUIRED_METHOD),
        EQUALITY_CHECK(Type.REQUIRED_METHOD),
        NATURAL_ORDERING(Type.REQUIRED_METHOD),

        VISIBLE_TO_ALL(Type.VISIBILITY, Optional.of(Modifier::isPublic)),
        /**
         * isPackagePrivate matches when none of public, protected or private is set.
         */
        VISIBLE_TO_PACKAGE(Type.VISIBILITY, Optional.of(Condition::isPackagePrivate)),
        VISIBLE_TO_SUBCLASSES(Type.VISIBILITY, Optional.of(Modifier::isProtected)),
        VISIBLE_TO_NONE(Type.VISIBILITY, Optional.of(Modifier::isPrivate)),
        // package visible is the "default"

        DEFAULT_CONSTRUCTOR(Type.DEFAULT_CTOR, true)
        ;
        public final Optional<Predicate<Integer>> condition;
        public final Type type;
        public final boolean isBaseCondition;

        private static boolean isPackagePrivate(int m) {
            return Stream.<IntPredicate>of(Modifier::isPublic, Modifier::isProtected, Modifier::isPrivate)
                    .noneMatch(p -> p.test(m));
        }

        /**
         * True unless there is exactly one declared constructor, it takes no parameters, and it is
         * public exactly when the class is. This mirrors the compiler-supplied constructor, which
         * takes the class's access. A public class with a package-private no-argument constructor
         * thus counts as lacking one.
         */
        private static boolean hasNoDefaultCtor() {
            var ctors = it.clazz.getDeclaredConstructors();
            if (ctors.length != 1) { return true; }
            if (ctors[0].getParameterTypes().length != 0) { return true; }
            return Modifier.isPublic(it.clazz.getModifiers()) ^
                    Modifier.isPublic(ctors[0].getModifiers());
        }

        Condition(Type type, boolean isBaseCondition) {
            this(type, isBaseCondition, Optional.empty());
        }

        Condition(Type type) {
            this(type, false);
        }

        Condition(Type type, Optional<Predicate<Integer>> condition) {
            this(type, false, condition);
        }

        /**
         * Base conditions register themselves in Type.baseCondition as they are built; a second
         * base for the same type would replace the first.
         */
        Condition(Type type, boolean isBaseCondition,
                  Optional<Predicate<Integer>> condition) {
            this.type = type;
            this.isBaseCondition = isBaseCondition;
            this.condition = condition;
            if (isBaseCondition) {
                Type.baseCondition.put(type, this);
            }
        }

        /**
         * public, protected and private cannot be combined on a member, and package-private is the
         * case with none of them, so exactly one predicate matches any member's modifiers and
         * get() finds a value.
         */
        public static Condition getVisibility(int modifiers) {
            return Stream.of(
                    VISIBLE_TO_ALL, VISIBLE_TO_PACKAGE,
                    VISIBLE_TO_SUBCLASSES, VISIBLE_TO_NONE).
                    filter(v -> v.condition.get().test(modifiers)).findFirst().get();
        }

        public static Condition getStaticness(boolean isStatic) {
            return isStatic ? USABLE_WITHOUT_INSTANCE : INSTANCE_LEVEL;
        }

        public static Condition getModifiability(boolean isModifiable) {
            return isModifiable ? MODIFIABLE : NOT_MODIFIABLE;
        }

        public static Condition getAbstractness(boolean isAbstract) {
            return isAbstract ? NOT_IMPLEMENTED : FULLY_IMPLEMENTED;
        }

        public enum Type {
            STATICNESS, MODIFIABILITY, ABSTRACTNESS, VISIBILITY, REQUIRED_METHOD, INHERITANCE,
            DEFAULT_CTOR;

            public static Map<Type,Condition> baseCondition = new HashMap<>();

            /**
             * True only for the base condition of this type, e.g.
             * STATICNESS.hasCondition(USABLE_WITHOUT_INSTANCE).
             */
            public boolean hasCondition(Condition cond) {
                if (baseCondition.get(this) == cond) { return true; }
                else { return false; }
            }
        }
    }

    /**
     * Each kind is given as a Hungarian and an English phrase with a leading article, from which
     * bare, definite and indefinite forms are derived.
     */
    public enum ClassType {

        A_CLASS("az osztály", "a class"),
        AN_EXCEPTION("a kivétel", "an exception"),
        AN_UNCHECKED_EXCEPTION("a nem ellenőrzött kivétel", "an unchecked exception"),
        AN_INTERFACE("az interfész", "an interface"),
        AN_ENUM("az enum", "an enum");

        private Map<Lang, String> simpleName, defName, indefName;

        /**
         * For example "a nem ellenőrzött kivétel" gives "nem ellenőrzött kivétel".
         */
        private String txtButFirstWord(String txt) {
            return Arrays.stream(txt.split(" ")).skip(1).collect(Collectors.joining(" "));
        }

        /**
         * English "a class" gives bare "class", definite "the class" and indefinite "a class";
         * Hungarian "az osztály" gives "osztály", "az osztály" and "egy osztály".
         */
        ClassType(String huName, String enName) {
            simpleName = Map.of(
                    Lang.EN, txtButFirstWord(enName),
                    Lang.HU, txtButFirstWord(huName));
            defName = Map.of(Lang.EN, "the " + simpleName.get(Lang.EN), Lang.HU, huName);
            indefName = Map.of(Lang.EN, enName, Lang.HU, "egy " + simpleName.get(Lang.HU));
        }

        public String getName(GrammarArticle grammarArt) {
            Map<Lang,String> names = switch(grammarArt) {
                case NO_ARTICLE -> simpleName;
                case DEFINITE -> defName;
                case INDEFINITE -> indefName;
            };
            return names.get(CheckThat.usedLang);
        }

        /**
         * The two exception kinds need the direct superclass to be exactly Exception or
         * RuntimeException.
         */
        public Predicate<Class<?>> isProperType() {
            return switch (this) {
                case A_CLASS -> ClassType::isClass;
                case AN_EXCEPTION -> c -> isClass(c) && (c.getSuperclass() == Exception.class);
                case AN_UNCHECKED_EXCEPTION ->
                        c -> isClass(c) && (c.getSuperclass() == RuntimeException.class);
                case AN_INTERFACE -> Class::isInterface;
                case AN_ENUM -> Class::isEnum;
                default -> throw new IllegalStateException();
            };
        }

        /**
         * A plain class here is a top-level one that is not an interface or enum; anonymous, local
         * and member classes are excluded, so nested classes fail the class-kind check.
         */
        private static boolean isClass(Class<?> c) {
            return Stream.<Predicate<Class<?>>>of(Class::isInterface, Class::isEnum, Class::isAnonymousClass,
                            Class::isLocalClass, Class::isMemberClass
                    ).noneMatch(p -> p.test(c));
        }
    }

}
